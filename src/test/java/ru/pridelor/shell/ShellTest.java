/*
 * Covers the app shell: drawer navigation and the screen remembered for the next start, the
 * options menu, and view links handed in from outside through IntentActivity. It also covers
 * bookmarks added from a topic list and from a web page, the context actions on a link inside a
 * WebView, and the network and site error dialogs. setUp resets SiteServer and clears cookies.
 * Most steps act, then idle the main looper or poll with Start.waitFor before asserting, because
 * fragment changes, dialogs and loaded rows arrive later. shown reduces a MainActivity screen to
 * "title:fragment class", and next pops the next started activity intent. idle, tap, find and
 * longPress are package-visible so other tests here can reuse them.
 */
package ru.pridelor.shell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;
import java.util.List;

import ru.pridelor.IntentActivity;
import ru.pridelor.MainActivity;
import ru.pridelor.R;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.bricks.Probki;
import ru.pridelor.forum.ForumTopicsActivity;
import ru.pridelor.providers.BookmarksProvider;
import ru.pridelor.topic.TopicFragment;
import ru.pridelor.start.Start;
import ru.pridelor.stub.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 5: start and navigation, options menu, links from outside, bookmarks, link actions, errors. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Robolectric's application; its shadow queues the activity intents that next() pops.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Reset before each test so bookmarks and server state from another test are not seen.
        SiteServer.start().reset();
        ProfileApi.clearCookies(app);
    }

    /**
     * Runs what is queued on the main looper, so posted fragment transactions, dialogs and toasts
     * take effect before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * For example "Новости:NewsContainerFragment". Throws NullPointerException if the container
     * holds no fragment.
     */
    private static String shown(Activity a) {
        Fragment f = ((AppCompatActivity) a).getSupportFragmentManager().findFragmentById(R.id.container);
        return a.getTitle() + ":" + f.getClass().getSimpleName();
    }

    /** Taps the item so titled in the latest list dialog (a context menu or a choice dialog). */
    static void tap(String title) {
        // Idling first lets a dialog that was just posted show up. Items are matched by toString
        // and only the first match is clicked; if nothing matches, an AssertionError names the
        // title.
        idle();
        // Always the most recently shown dialog, so tap must come right after the action that
        // opens it.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (title.equals(list.getAdapter().getItem(i).toString())) {
                shadowOf(d).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError(title + " not in dialog");
    }

    /**
     * Depth-first search that returns the view itself if it matches, otherwise the first match in
     * child order, or null when nothing matches.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // The instanceof test in the loop condition keeps leaf views from being cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static void longPress(ListView list, int position) {
        // getChildAt indexes the laid-out children, not adapter positions, so the two agree only
        // while the list is not scrolled.
        list.showContextMenuForChild(list.getChildAt(position));
    }

    /**
     * Pops one intent. Calling it and ignoring the result throws away a stale intent before an
     * action whose intent is checked.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawerOpensEachScreenAndTheLastOneReopens() throws Exception {
        // Start.launch returns the main activity; its first screen is the news container.
        Activity main = Start.launch();
        assertEquals("Новости:NewsContainerFragment", shown(main));
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The order of the ids fixes the order of the lines in the expected string below.
        int[] ids = {R.id.nav_main, R.id.nav_news, R.id.nav_probki, R.id.nav_cameras, R.id.nav_shame_desk,
                R.id.nav_video_news, R.id.nav_bookmarks, R.id.nav_site_services, R.id.nav_pages, R.id.nav_search, R.id.nav_forum};
        StringBuilder screens = new StringBuilder();
        for (int id : ids) {
            // Runs the drawer item's action, then idles so the fragment transaction completes
            // before shown reads the container.
            nav.getMenu().performIdentifierAction(id, 0);
            idle();
            screens.append(shown(main)).append('\n');
        }
        assertEquals("Главное:HotTopicsTabsFragment\nНовости:NewsContainerFragment\nНа дорогах:ProbkiFragment\n"
                + "Камеры он-лайн:CameraItemsFragment\nДоска позора:PozorCategoriesFragment\nВидеоНовости:VideoNewsListFragment\n"
                + "Закладки:BookmarksBrickFragment\nСервисы на сайте:SiteServicesListFragment\nПолезное:PagesBrickFragment\n"
                + "Поиск:WebPageFragment\nФорум:ForumFragment\n", screens.toString());
        // Discards any queued intent, so the next call after the photo-news item returns that
        // item's intent.
        next();
        nav.getMenu().performIdentifierAction(R.id.nav_send_video_photo_news, 0);
        // This item starts a separate activity and leaves the current screen as it was.
        assertEquals("ru.pridelor.photonews.PhotoNewsActivity", next().getComponent().getClassName());
        assertEquals("Форум:ForumFragment", shown(main));

        // A new MainActivity reopens the last drawer screen chosen, which is the forum here.
        Activity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Форум:ForumFragment", shown(again));
        // Passing the brick class name queues an intent for MainActivity. The screen it names must
        // open both in a fresh activity and through newIntent on a running one.
        MainActivity.startActivity(again, Probki.class.getName());
        Intent probki = next();
        assertEquals("На дорогах:ProbkiFragment", shown(Robolectric.buildActivity(MainActivity.class, probki).setup().get()));
        ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class).setup();
        // newIntent swaps the fragment through the looper, hence the idle.
        running.newIntent(probki);
        idle();
        assertEquals("На дорогах:ProbkiFragment", shown(running.get()));
    }

    @Test
    public void optionsMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The about dialog's title carries the version name and code.
        shadowOf(main).clickMenuItem(R.id.about);
        assertEquals("ПриДелор v1.0 c1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.discuss);
        // The discuss item opens an in-app topic, with the page URL in the extra key shown.
        Intent topic = next();
        assertEquals("ru.pridelor.topic.TopicActivity", topic.getComponent().getClassName());
        assertEquals("https://www.autosite.example/forum/viewtopic.php?p=2173869#2173869",
                topic.getStringExtra("TopicFragment.TOPIC_PAGE_URL_KEY"));
        shadowOf(main).clickMenuItem(R.id.privacy_policy);
        Intent privacy = next();
        // The privacy policy leaves the app through a plain ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://www.autosite.example/content/autosite/privacy/", privacy.getDataString());
    }

    /**
     * IntentActivity must route the link and finish itself at once; the intent it started is
     * returned.
     */
    private Intent openFromOutside(String url) {
        Activity a = Robolectric.buildActivity(IntentActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        assertTrue(a.isFinishing());
        return next();
    }

    @Test
    public void linksFromOutsideOpenTheirScreens() {
        // Each pair is an incoming URL and the class name expected after the package prefix.
        // Several hosts route to the same screens, and a bare site root goes to MainActivity.
        String[][] links = {
                {"https://www.autoforum.example/forum/viewtopic.php?t=1", "topic.TopicActivity"},
                {"https://www.autoforum.example/modules.php?name=forums&mode=vote&t=1", "topic.TopicActivity"},
                {"https://www.autoportal.example/content/news/view-1", "news.NewsActivity"},
                {"https://www.motorforum.example/ucp.php?i=pm", "qms.list.MessagesActivity"},
                {"https://www.autosite.example/content/pozor/view-2", "pozor.PozorItemActivity"},
                {"https://www.autosite.example/probki.php", "MainActivity"},
                {"https://www.autoportal.example/img/photo.jpg", "imageview.ImageViewActivity"},
                {"https://www.autosite.example", "MainActivity"}};
        for (String[] link : links) {
            Intent intent = openFromOutside(link[0]);
            // The URL is the failure message, so a wrong route shows which link failed.
            assertEquals(link[0], "ru.pridelor." + link[1], intent.getComponent().getClassName());
        }
        // The probki link carries the brick class in BRICK_KEY, and the pozor link carries "2"
        // from "view-2" as its id.
        assertEquals(Probki.class.getName(), openFromOutside(links[5][0]).getStringExtra("BRICK_KEY"));
        assertEquals("2", openFromOutside(links[4][0]).getStringExtra("PozorItemFragment.TOPIC_ID_KEY"));

        // A path with no screen falls back to a chooser wrapping the original VIEW intent and
        // shows the unsupported-link toast.
        Intent chooser = openFromOutside("https://www.autosite.example/content/weather/");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://www.autosite.example/content/weather/", inner.getDataString());
        assertEquals("Данная ссылка не поддерживается в приложении!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookmarksFromTopicListAndPageAreListedOpenedAndDeleted() throws Exception {
        // Opens the topic list for one forum URL, with a title extra.
        Activity topics = Robolectric.buildActivity(ForumTopicsActivity.class,
                new Intent(app, ForumTopicsActivity.class)
                        .putExtra("ForumTopicsFragment.TOPICS_URL_KEY", "https://www.motorforum.example/forum/viewforum.php?f=11")
                        .putExtra(ForumTopicsActivity.TITLE_KEY, "Автофорум")).setup().get();
        ListView list = topics.findViewById(android.R.id.list);
        // The waitFor result is not asserted, so an empty list fails at the long-press instead.
        Start.waitFor(() -> list.getChildCount() > 0);
        longPress(list, 0);
        // The long-press menu leads to a link submenu. Adding a bookmark from a list row needs no
        // title prompt and ends with a toast.
        tap("Ссылка..");
        tap("Добавить закладку");
        assertEquals("Закладка добавлена", ShadowToast.getTextOfLatestToast());

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_search, 0);
        idle();
        // The search screen is a WebView page. The hit-test result makes a long-press look like it
        // landed on a link with that URL.
        WebView page = main.findViewById(R.id.webView);
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE,
                "https://www.autoforum.example/forum/viewtopic.php?t=4"));
        page.showContextMenu();
        tap("Добавить закладку");
        // A page link needs a title. Confirming with the field empty gives a toast and a fresh
        // dialog, whose title is the link URL, so the latest dialog is fetched again.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Необходимо ввести заголовок", ShadowToast.getTextOfLatestToast());
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("https://www.autoforum.example/forum/viewtopic.php?t=4", shadowOf(ask).getTitle().toString());
        // find returns the first EditText in the dialog's view tree, the title field.
        find(ask.getWindow().getDecorView(), EditText.class).setText("Заправки");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Each row from Start.rows reads "text | url |". The list-row bookmark comes first, then
        // the page one.
        nav.getMenu().performIdentifierAction(R.id.nav_bookmarks, 0);
        View container = main.findViewById(R.id.container);
        Start.waitFor(() -> Start.rows(container).size() == 2);
        List<String> rows = Start.rows(container);
        assertEquals("Мойка самообслуживания: стоит ли? | https://www.autoforum.example/forum/viewtopic.php?t=6 |", rows.get(0));
        assertEquals("Заправки | https://www.autoforum.example/forum/viewtopic.php?t=4 |", rows.get(1));
        ListView bookmarks = container.findViewById(android.R.id.list);
        // Drains queued intents, so next() after the click returns the one it started.
        next();
        // Clicking a bookmark opens its URL as a topic.
        bookmarks.performItemClick(bookmarks.getChildAt(0), 0, bookmarks.getItemIdAtPosition(0));
        Intent open = next();
        assertEquals("ru.pridelor.topic.TopicActivity", open.getComponent().getClassName());
        assertEquals("https://www.autoforum.example/forum/viewtopic.php?t=6", open.getStringExtra(TopicFragment.TOPIC_PAGE_URL_KEY));
        // Deleting through the long-press menu leaves only the page bookmark.
        longPress(bookmarks, 0);
        tap("Удалить");
        Start.waitFor(() -> Start.rows(container).size() == 1);
        assertEquals(Arrays.asList("Заправки | https://www.autoforum.example/forum/viewtopic.php?t=4 |"), Start.rows(container));

        ContentValues values = new ContentValues();
        values.put("text", "Камеры");
        values.put("url", "https://www.autosite.example/cams");
        // Uses the content provider directly: insert returns the new item's URI, and a query on
        // that URI gives back the row.
        Uri added = app.getContentResolver().insert(BookmarksProvider.BOOKMARKS_CONTENT_URI, values);
        try (Cursor c = app.getContentResolver().query(added, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Камеры", c.getString(c.getColumnIndexOrThrow("text")));
        }
        // Two rows remain in the table, and the provider's own order puts the newly inserted one
        // first, unlike the screen above.
        try (Cursor c = app.getContentResolver().query(BookmarksProvider.BOOKMARKS_CONTENT_URI, null, null, null, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("Камеры", c.getString(c.getColumnIndexOrThrow("text")));
        }
    }

    @Test
    public void linkActions() throws Exception {
        // Each action is tried on a freshly opened context menu, since tapping an item closes it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_search, 0);
        idle();
        WebView page = main.findViewById(R.id.webView);
        // Percent-encoded path. The download title checked below is its decoded last segment,
        // "позор.jpg".
        String image = "https://www.autosite.example/img/%D0%BF%D0%BE%D0%B7%D0%BE%D1%80.jpg";
        shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        // Drains queued intents, so started[i] holds what action i started. Copy and download
        // start no activity, and their entries are not checked.
        next();
        String[] actions = {"Открыть изображение", "Открыть в браузере", "Поделиться", "Скопировать", "Скачать"};
        Intent[] started = new Intent[actions.length];
        for (int i = 0; i < actions.length; i++) {
            page.showContextMenu();
            tap(actions[i]);
            started[i] = next();
        }
        assertEquals("ru.pridelor.imageview.ImageViewActivity", started[0].getComponent().getClassName());
        assertEquals(Arrays.asList(image), started[0].getStringArrayListExtra("IMAGE_URLS_KEY"));
        // Open in browser goes through a chooser around a VIEW intent for the image.
        assertEquals(Intent.ACTION_CHOOSER, started[1].getAction());
        assertEquals(image, ((Intent) started[1].getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertEquals(Intent.ACTION_SEND, started[2].getAction());
        assertEquals(image, started[2].getStringExtra(Intent.EXTRA_TEXT));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(image, clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Copy puts the URL on the clipboard as the first item and confirms with a toast.
        assertEquals("Ссылка скопирована в буфер обмена", ShadowToast.getTextOfLatestToast());
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Download must queue exactly one request, for the image URL.
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(image, shadowOf(request).getUri().toString());
        assertEquals("позор.jpg", shadowOf(request).getTitle().toString());
    }

    @Test
    public void errorsShowTheirDialogs() throws Exception {
        Activity main = Start.launch();
        // Closing the server makes the forum load fail with a refused connection.
        SiteServer.start().close();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_forum, 0);
        View container = main.findViewById(R.id.container);
        Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog net = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Проверьте соединение", shadowOf(net).getTitle().toString());
        assertEquals("Отказано в соединении", shadowOf(net).getMessage().toString());
        // Restarted before the retry button is pressed, so the retried load succeeds and rows
        // appear.
        SiteServer.start();
        assertEquals("Повторить", net.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        net.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(Start.waitFor(() -> !Start.rows(container).isEmpty()));

        Robolectric.buildActivity(ForumTopicsActivity.class, new Intent(app, ForumTopicsActivity.class)
                .putExtra("ForumTopicsFragment.TOPICS_URL_KEY", "https://www.motorforum.example/forum/viewforum.php?f=99")).setup();
        // Waits for any dialog other than the network one. A forum id the server does not know
        // yields its error dialog, with the server's message.
        Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != net);
        AlertDialog site = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Ошибка", shadowOf(site).getTitle().toString());
        assertEquals("Не найдено: forum 99", shadowOf(site).getMessage().toString());
    }
}
