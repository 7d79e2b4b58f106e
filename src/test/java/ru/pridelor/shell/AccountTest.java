/*
 * Drives the account flow under Robolectric. A fresh MainActivity shows the signed-out drawer
 * header, and tapping that header starts LoginActivity, whose form is tried with empty, wrong and
 * right credentials against the SiteServer that setUp resets along with the stored cookies.
 * Robolectric only records startService calls, so runStartedServices builds and runs each recorded
 * service; that lets the push registration and the message-count work actually happen. header
 * reads the nick and unread-count text that the tests poll. The second test logs in straight
 * through ProfileApi, resets the server and expects opening messages to sign the user out and
 * start LoginActivity.
 */
package ru.pridelor.shell;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import ru.pridelor.LoginActivity;
import ru.pridelor.MainActivity;
import ru.pridelor.R;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.qms.list.MessagesActivity;
import ru.pridelor.start.Start;
import ru.pridelor.stub.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: login and logout, push registration, the new messages count, a login error. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Robolectric's application for the current test. Its shadow keeps the queues of started
     * activities and services that the tests drain.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Resetting before each test keeps rows such as push registrations from leaking between
        // tests, and clearing cookies means every test starts signed out at the HTTP level.
        SiteServer.start().reset();
        ProfileApi.clearCookies(app);
    }

    /** Runs the services the app asked to start (Robolectric only records them); returns their names. */
    private String runStartedServices() throws Exception {
        StringBuilder names = new StringBuilder();
        Intent intent;
        // getNextStartedService pops one recorded intent per call, so the loop ends once the queue
        // is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Needs an explicit component. An intent without one makes getComponent return null,
            // and the next call throws NullPointerException.
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            names.append(type.getSimpleName()).append(' ');
            // Runs create and then startCommand with flags 0 and startId 1, so the service does
            // its work inside the test. The names collect space-separated, for example
            // "RegistrationIntentService QmsService ".
            Robolectric.buildService(type.asSubclass(android.app.Service.class), intent).create().startCommand(0, 1);
        }
        // trim drops the trailing space. The result is an empty string when nothing was started.
        return names.toString().trim();
    }

    /**
     * Result has the form "nick / count text", for example "ivan / Личные сообщения (1)" once
     * signed in.
     */
    private static String header(Activity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        return ((TextView) nav.getHeaderView(0).findViewById(R.id.textViewNick)).getText() + " / "
                + ((TextView) nav.getHeaderView(0).findViewById(R.id.new_messages)).getText();
    }

    /**
     * Sets both fields and clicks sign-in. Validation errors show up through getError on the
     * EditTexts.
     */
    private static void fill(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in).performClick();
    }

    @Test
    public void loginPushMessagesCountAndLogout() throws Exception {
        SiteServer site = SiteServer.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(header(main).startsWith("Вход | Регистрация"));
        // Drains the services started on launch, so the assertion after login sees only the ones
        // that login triggers.
        runStartedServices();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getHeaderView(0).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), started.getComponent().getClassName());

        Activity login = Robolectric.buildActivity(LoginActivity.class, started).setup().get();
        EditText user = login.findViewById(R.id.username), password = login.findViewById(R.id.password);
        // An empty submit sets the required-field error on both fields at once, so no wait is
        // needed.
        fill(login, "", "");
        assertEquals("Обязательное поле", user.getError().toString());
        assertEquals("Обязательное поле", password.getError().toString());
        fill(login, "ivan", "wrong");
        // The wrong password is rejected by the server in the background, hence the wait for the
        // error to appear.
        assertTrue(Start.waitFor(() -> password.getError() != null));
        assertEquals("Неверный логин или пароль", password.getError().toString());
        assertFalse(AppPreferences.Profile.isLogined());
        fill(login, "ivan", "ivan123");
        // A successful login finishes LoginActivity. By then the profile is stored and a non-empty
        // avatar.png has been written to the files directory.
        assertTrue(Start.waitFor(login::isFinishing));
        assertEquals("ivan", AppPreferences.Profile.getUserName());
        assertTrue(new File(app.getFilesDir(), "avatar.png").length() > 0);

        // Login must start exactly these two services, in this order.
        assertEquals("RegistrationIntentService QmsService", runStartedServices());
        // Running the registration service writes one push row whose user is "1" for ivan.
        assertTrue(Start.waitFor(() -> site.rows("push").size() == 1));
        assertEquals("1", site.rows("push").get(0).g("user"));
        assertTrue(Start.waitFor(() -> header(main).equals("ivan / Личные сообщения (1)")));

        // Each of the next three triggers (refresh button, opening the drawer, boot broadcast)
        // must start QmsService once more.
        nav.getHeaderView(0).findViewById(R.id.infoRefresh).performClick();
        assertEquals("QmsService", runStartedServices());
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(nav, false);
        assertEquals("QmsService", runStartedServices());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered through the main looper, so it has to run before the queue is
        // checked.
        ShellTest.idle();
        assertEquals("QmsService", runStartedServices());

        // While signed in, the header tap opens MessagesActivity instead of the login screen.
        nav.getHeaderView(0).performClick();
        Activity messages = Robolectric.buildActivity(MessagesActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // Builds the options menu by hand and clicks the item whose title matches.
        RoboMenu menu = new RoboMenu(messages);
        messages.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if ("Выход".equals(menu.getItem(i).getTitle().toString())) ((RoboMenuItem) menu.getItem(i)).click();
        // Logging out goes through LoginActivity again, now showing who is signed in.
        Activity logout = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("Вы вошли как ivan", ((TextView) logout.findViewById(R.id.logged_in_text)).getText().toString());
        logout.findViewById(R.id.sign_out).performClick();
        assertTrue(Start.waitFor(logout::isFinishing));
        // Signing out deletes the push row that login created.
        assertEquals(0, site.rows("push").size());
        assertFalse(AppPreferences.Profile.isLogined());
        // The header text is passed as the failure message, so a mismatch shows what was actually
        // displayed.
        assertTrue(header(main), header(main).startsWith("Вход | Регистрация"));
    }

    @Test
    public void expiredSessionLogsOutAndOpensLogin() throws Exception {
        // Logs in through the API, with no form involved. Password is name plus "123".
        AppPreferences.Profile.setProfile(ProfileApi.login(app, "marina", "marina123"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(header(main).startsWith("marina"));
        // Reset between login and opening messages, so the next request with the saved profile
        // fails as an expired session.
        SiteServer.start().reset();
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        Robolectric.buildActivity(MessagesActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Header must fall back to the signed-out text, and a LoginActivity intent must be queued.
        assertTrue(Start.waitFor(() -> header(main).startsWith("Вход | Регистрация")));
        assertFalse(AppPreferences.Profile.isLogined());
        Intent login = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
