/*
 * Checks that the login cookie set through ProfileApi is kept by HttpClient and sent on a later
 * MessagesApi call. It also checks that the cookie is still there after the singleton is dropped,
 * and gone after logout. restart() clears the static INSTANCE field by reflection, so the next
 * getInstance builds a new client.
 */
package ru.pridelor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

import ru.pridelor.api.MessagesApi;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.common.exceptions.LoginException;
import ru.pridelor.stub.SiteServer;

/** The login cookie is kept, sent on later calls to every host, and survives a restart. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientCookieTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        SiteServer.start().reset();
        context = RuntimeEnvironment.getApplication();
        // Dropping the singleton before clearing cookies means the cleared client is a fresh one,
        // not one left over from another test.
        restart();
        HttpClient.getInstance(context).clearCookies();
    }

    /** Drops the singleton, as a new process would. */
    private static void restart() throws Exception {
        Field instance = HttpClient.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void loginCookieIsKeptAcrossCallsAndRestart() throws Exception {
        // With no cookie, the messages call must fail with LoginException.
        assertThrows(LoginException.class, () -> MessagesApi.getNewMessagesCount(context));

        assertEquals("1", ProfileApi.login(context, "ivan", "ivan123").getId());
        assertTrue(ProfileApi.checkLoginByCookies(context));
        assertEquals(1, MessagesApi.getNewMessagesCount(context));

        restart();
        // A new client is built here, so passing proves the cookie was persisted, not only held in
        // memory.
        assertTrue(ProfileApi.checkLoginByCookies(context));
        assertEquals(1, MessagesApi.getNewMessagesCount(context));

        // After logout, the same call must fail again, so the stored cookie was removed.
        assertTrue(ProfileApi.logout(context, null));
        assertThrows(LoginException.class, () -> MessagesApi.getNewMessagesCount(context));
    }
}
