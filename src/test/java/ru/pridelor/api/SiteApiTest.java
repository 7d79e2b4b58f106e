/*
 * Checks login and forum posting by calling ProfileApi, PostApi and TopicApi directly, with the
 * Robolectric application as context. Before each test, the SiteServer is reset and the app's
 * cookies are cleared, so no session carries over between tests. Login is verified two ways: by
 * the user id it returns and by checkLoginByCookies, which shows that the session lives in the
 * cookie store.
 */
package ru.pridelor.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.HashMap;

import ru.pridelor.api.classes.TopicPage;
import ru.pridelor.common.exceptions.LoginException;
import ru.pridelor.stub.SiteServer;

/** Login and a forum reply against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SiteApiTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // start() is called before reset(), so the server is running no matter what an earlier
        // test did to it, including closing it.
        SiteServer.start().reset();
        context = RuntimeEnvironment.getApplication();
        // Without this, a cookie left by an earlier test's login would make checkLoginByCookies
        // pass by itself.
        ProfileApi.clearCookies(context);
    }

    @Test
    public void rightPasswordGivesUsernameCookie() throws Exception {
        assertEquals("1", ProfileApi.login(context, "ivan", "ivan123").getId());
        assertTrue(ProfileApi.checkLoginByCookies(context));
    }

    @Test
    public void wrongPasswordGivesSiteMessage() {
        // The exception message is expected to carry the site's own error text, passed through
        // unchanged.
        assertEquals("Неверный логин или пароль",
                assertThrows(LoginException.class, () -> ProfileApi.login(context, "ivan", "wrong")).getMessage());
        // A failed login must leave no session cookie behind.
        assertFalse(ProfileApi.checkLoginByCookies(context));
    }

    @Test
    public void replyShowsOnTopicsLastPage() throws Exception {
        ProfileApi.login(context, "marina", "marina123");
        assertTrue(PostApi.sendPost(context, "1", "Проверено: [b]шипы[/b]", new HashMap<String, String>()));
        // The URL asks for start=30 of topic 1. After marina's reply, the topic is expected to
        // span two pages, and this page must contain the reply.
        TopicPage page = TopicApi.load(context, "https://www.autoforum.example/forum/viewtopic.php?t=1&start=30");
        assertEquals(2, page.getPagesCount());
        // The BBCode [b] tag in the sent text is expected back as an HTML <b> element.
        assertTrue(page.getBody().contains("Проверено: <b>шипы</b>"));
    }
}
