/*
 * Checks how AppJSONObject.create turns a raw reply body into a JSON object or an exception. It
 * covers empty, null and non-JSON bodies, failure replies with and without a login message, and
 * successful replies.
 */
package ru.pridelor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.pridelor.api.classes.AppJSONObject;
import ru.pridelor.common.exceptions.LoginException;
import ru.pridelor.common.exceptions.NotReportException;

/** The envelope every API reply goes through (AppJSONObject.create). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReplyRulesTest {

    @Test
    public void emptyNullAndNonJsonBodiesAreErrors() {
        assertEquals("Сервер вернул пустой ответ", assertThrows(NotReportException.class, () -> AppJSONObject.create("")).getMessage());
        assertThrows(NotReportException.class, () -> AppJSONObject.create(null));
        // A body of the word null with a trailing newline is still rejected as null.
        assertEquals("Сервер вернул null", assertThrows(NotReportException.class, () -> AppJSONObject.create("null\n")).getMessage());
        assertEquals("Сервер вернул неверный ответ", assertThrows(NotReportException.class, () -> AppJSONObject.create("<html>Ошибка 502</html>")).getMessage());
    }

    @Test
    public void failureWithLoginMessageAsksForLogin() {
        // An empty message counts as a login failure, like the two login texts, and each one
        // becomes the LoginException's message.
        for (String message : new String[]{"", "Неверный логин или пароль", "Введите логин и пароль"}) {
            assertEquals(message, assertThrows(LoginException.class,
                    () -> AppJSONObject.create("{\"success\":0,\"message\":\"" + message + "\"}")).getMessage());
        }
    }

    @Test
    public void failureWithOtherMessageIsShown() {
        // success given as the string "0" fails just like the number 0.
        assertEquals("Тема закрыта", assertThrows(NotReportException.class,
                () -> AppJSONObject.create("{\"success\":\"0\",\"message\":\"Тема закрыта\"}")).getMessage());
        // When there is no message, a fixed text is used instead.
        assertEquals("Сервер вернул ошибку без описания", assertThrows(NotReportException.class,
                () -> AppJSONObject.create("{\"success\":0}")).getMessage());
    }

    @Test
    public void successReplyIsReturned() throws Exception {
        assertEquals(5, AppJSONObject.create("{\"success\":1,\"counter\":5}").getInt("counter"));
        // A reply without a success field is accepted and its fields can be read.
        assertEquals(7, AppJSONObject.create("{\"counter\":7}").getInt("counter"));
    }
}
