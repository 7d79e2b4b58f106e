/*
 * Drives the news side of MainActivity and NewsActivity: category pages mirrored by a toolbar
 * spinner, photo news added through PhotoNewsApi, the paged catalog, recovery after a failed first
 * start, lifecycle and recreation, comment pages reached through the HtmlOut JavaScript bridge,
 * the options menu, and posting a comment with its validation toasts. Each test resets the server
 * and clears cookies first. Page HTML is read through html() from the WebView shadow's last
 * loadDataWithBaseURL call, and pages are reached through page(), which waits for the pager to
 * turn.
 */
package ru.pridelor.news;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pridelor.MainActivity;
import ru.pridelor.R;
import ru.pridelor.UrlManager;
import ru.pridelor.api.PhotoNewsApi;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.api.interfaces.IListItem;
import ru.pridelor.controls.AppWebView;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.HtmlOut;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.start.Start;
import ru.pridelor.stub.Row;
import ru.pridelor.stub.SiteServer;
import ru.pridelor.topic.TopicActivity;
import ru.pridelor.topic.TopicFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: news categories, a news item with its comments and menu, commenting on a news item. */
@RunWith(RobolectricTestRunner.class)
public class NewsJobsTest {
    /**
     * The news item opened by both item tests. Its comments are expected in topic 1, which the
     * later tests check.
     */
    private static final String SNOW = "https://www.autoportal.example/content/news/autonews/view-8";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        SiteServer.start().reset();
        ProfileApi.clearCookies(app);
    }

    @Test
    public void categoriesAsPagesAndActionBarList() throws Exception {
        Activity main = Start.launch();
        ViewPager pager = main.findViewById(R.id.pager);
        // The toolbar's spinner is found by type, so find() walks the toolbar tree for the first
        // Spinner.
        Spinner spinner = find(main.findViewById(R.id.toolbar), Spinner.class);
        List<String> titles = Arrays.asList("Автоновости", "Происшествия", "Фотоновости", "Каталог");
        for (int i = 0; i < titles.size(); i++) {
            assertEquals(titles.get(i), pager.getAdapter().getPageTitle(i));
            assertEquals(titles.get(i), spinner.getAdapter().getItem(i).toString());
        }
        View autonews = page(pager, 0);
        assertEquals("На перекрёстке у рынка поставят светофор | Работы начнутся на следующей неделе. | 03.04.2024 12:00:00 |",
                Start.rows(autonews).get(0));
        // In a news row, the view with id comments holds the picture, and the test waits until its
        // drawable is set.
        ImageView picture = ((ListView) autonews.findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.comments);
        assertTrue(Start.waitFor(() -> picture.getDrawable() != null));

        // Choosing spinner item 2 must turn the pager to page 2, which page() waits for.
        spinner.setSelection(2);
        View photos = page(pager, 2);
        assertTrue(Start.waitFor(() -> Start.rows(photos).size() == 1));
        // PhotoNewsApi.send is made as ivan, whose profile is stored in AppPreferences from the
        // login result.
        AppPreferences.Profile.setProfile(ProfileApi.login(app, "ivan", "ivan123"));
        PhotoNewsApi.send(app, "Разметка на Ленина", "Нанесли новую разметку.", "", Collections.<String>emptyList());
        ((SwipeRefreshLayout.OnRefreshListener) ((FragmentPagerAdapter) pager.getAdapter()).getItem(2)).onRefresh();
        assertTrue(Start.waitFor(() -> Start.rows(photos).size() == 2));
        assertTrue(Start.rows(photos).get(0).startsWith("Разметка на Ленина"));

        pager.setCurrentItem(3);
        // Turning the pager must move the spinner too, so the link works both ways.
        assertEquals(3, spinner.getSelectedItemPosition());
        View catalog = page(pager, 3);
        ListView list = catalog.findViewById(android.R.id.list);
        // The catalog's first load has 10 entries. Selecting row 9 loads one more, for 11.
        assertTrue(Start.waitFor(() -> list.getAdapter().getCount() == 10));
        List<String> rows = Start.rows(catalog);
        assertTrue(rows.get(0).startsWith("Тонировка «Тень»"));
        assertTrue(rows.get(1).startsWith("Стоянка «Охрана»"));
        // Catalog rows have no comments view, so the lookup returns null.
        assertNull(list.getChildAt(0).findViewById(R.id.comments));
        list.setSelection(9);
        assertTrue(Start.waitFor(() -> list.getAdapter().getCount() == 11));
        assertEquals("Автосервис «Мотор»", ((IListItem) list.getAdapter().getItem(10)).getMain());

        // A null view is passed; only position 0 matters, and it opens the first catalog entry in
        // NewsActivity.
        list.performItemClick(null, 0, 0);
        Activity item = Robolectric.buildActivity(NewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppWebView web = item.findViewById(R.id.webView);
        assertTrue(Start.waitFor(() -> html(web) != null));
        assertEquals("Тонировка «Тень»", item.getTitle());
        assertTrue(html(web).contains("<b>Тонировка «Тень»</b><br/>ул. Портовая, 9<br/><a href=\"tel:+7 900 000-00-11\">+7 900 000-00-11</a><br/></div>"));
        // The entry page must contain neither the news icon nor the template's loop error text.
        assertFalse(html(web).contains("news_icon") || html(web).contains("Loop error"));
        // Catalog entries take no comments, so the button that shows the comment panel is hidden.
        assertEquals(View.GONE, item.findViewById(R.id.btnShowHideEditPost).getVisibility());
    }

    @Test
    public void refreshLoadsTheCategoriesAfterAFailedFirstStart() throws Exception {
        // The server is closed before the activity exists, so the first category load fails: an
        // alert appears and the pager has no pages.
        SiteServer.start().close();
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.pager);
        assertTrue(Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(0, pager.getAdapter().getCount());

        // start() brings the server back without a reset, and the refresh menu item must then load
        // the four categories.
        SiteServer.start();
        shadowOf(main).clickMenuItem(R.id.refresh);
        assertTrue(Start.waitFor(() -> pager.getAdapter().getCount() == 4));
        View autonews = page(pager, 0);
        assertTrue(Start.waitFor(() -> !Start.rows(autonews).isEmpty()));
    }

    @Test
    public void categoriesStayOnceWhenTheScreenComesBackAndPagesLoadAfterItIsRecreated() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Start.settle(screen.get().findViewById(R.id.container));
        // A full stop and restart must not add the categories a second time, so the count stays at
        // 4 rather than 8.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((ViewPager) screen.get().findViewById(R.id.pager)).getAdapter().getCount());
        // recreate() builds a new activity, whose pager and accidents page must load again.
        screen.recreate();
        ViewPager pager = screen.get().findViewById(R.id.pager);
        assertTrue(Start.waitFor(() -> pager.getAdapter().getCount() == 4));
        pager.setCurrentItem(1);
        View accidents = page(pager, 1);
        assertTrue(Start.waitFor(() -> Start.rows(accidents).size() == 3));
        assertTrue(Start.rows(accidents).get(0).startsWith("Первый снег"));
    }

    @Test
    public void nextStartShowsTheSitesFirstPageOverTheCache() throws Exception {
        // The first launch caches page 2's single item. A second launch must show the site's fresh
        // page with two items, not the cached one.
        ViewPager first = Start.launch().findViewById(R.id.pager);
        first.setCurrentItem(2);
        View cached = page(first, 2);
        assertTrue(Start.waitFor(() -> Start.rows(cached).size() == 1));
        AppPreferences.Profile.setProfile(ProfileApi.login(app, "ivan", "ivan123"));
        PhotoNewsApi.send(app, "Разметка на Ленина", "Нанесли новую разметку.", "", Collections.<String>emptyList());

        ViewPager next = Start.launch().findViewById(R.id.pager);
        next.setCurrentItem(2);
        View photos = page(next, 2);
        assertTrue(Start.waitFor(() -> Start.rows(photos).size() == 2));
        assertTrue(Start.rows(photos).get(0).startsWith("Разметка на Ленина"));
    }

    @Test
    public void newsItemWithPhotosCommentPagesAndMenu() throws Exception {
        Activity main = Start.launch();
        // tryOpenUrl must recognise the news URL, start NewsActivity and return true.
        assertTrue(UrlManager.tryOpenUrl(main, SNOW));
        Activity news = Robolectric.buildActivity(NewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppWebView web = news.findViewById(R.id.webView);
        assertTrue(Start.waitFor(() -> html(web) != null));
        assertEquals("Первый снег застал водителей на летней резине", news.getTitle());
        assertTrue(html(web).contains("Утром выпал снег"));
        assertTrue(html(web).contains("data-big=\"https://www.autoportal.example/img/snow-1.png\""));
        assertTrue(html(web).contains("Скоро сезон. Что ставите"));

        // The page calls back into the app through the JavaScript interface registered under
        // HtmlOut.NAME. The test calls its methods directly, as the page's script would.
        HtmlOut out = (HtmlOut) shadowOf(web).getJavascriptInterface(HtmlOut.NAME);
        out.nextPage();
        assertTrue(Start.waitFor(() -> html(web).contains("Вот это важный совет.")));
        // On the last comments page, the next button is rendered disabled.
        assertTrue(html(web).contains("<div class=\"next\"><a class=\"href_button_disable\">"));
        out.jumpToPage();
        // The result is ignored. The call only gives queued work a chance to run before the
        // page-list dialog is read.
        Start.waitFor(() -> true);
        AlertDialog pages = ShadowAlertDialog.getLatestAlertDialog();
        // Two comment pages are listed, and item 0 leads back to the first page.
        assertEquals(2, pages.getListView().getAdapter().getCount());
        shadowOf(pages).clickOnItem(0);
        assertTrue(Start.waitFor(() -> html(web).contains("Скоро сезон")));
        out.lastPage();
        assertTrue(Start.waitFor(() -> html(web).contains("Вот это важный совет.")));

        // Reload returns to the first comments page.
        menu(news, R.id.reload);
        assertTrue(Start.waitFor(() -> html(web).contains("Скоро сезон")));
        menu(news, R.id.open_topic);
        Intent topic = shadowOf(news).getNextStartedActivity();
        assertEquals(TopicActivity.class.getName(), topic.getComponent().getClassName());
        // Opening the item's topic carries topic id 1 to TopicActivity.
        assertEquals("1", topic.getStringExtra(TopicFragment.TOPIC_ID_KEY));

        menu(news, R.id.font_size);
        AlertDialog font = ShadowAlertDialog.getLatestAlertDialog();
        // Dragging to 19 must set the font size to 20 at once. The preference is only expected to
        // hold 20 after the positive button is pressed.
        drag(font.findViewById(R.id.value_seekbar), 19);
        assertEquals(20, web.getSettings().getDefaultFontSize());
        font.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Start.waitFor(() -> AppPreferences.getWebViewFontSize() == 20));

        menu(news, R.id.style);
        // Picking style item 1 must reload the page with the less-dev.js script.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Start.waitFor(() -> html(web).contains("forum/js/less-dev.js")));

        menu(news, R.id.save_page);
        // The toast carries the saved file's path after a fixed prefix. That file must hold
        // exactly the last loaded HTML, read as UTF-8.
        String saved = ShadowToast.getTextOfLatestToast().replace("Страница сохранена: ", "");
        assertEquals(html(web), new String(Files.readAllBytes(Paths.get(saved)), "UTF-8"));
    }

    @Test
    public void commentShownOnLastCommentsPage() throws Exception {
        Activity main = Start.launch();
        UrlManager.tryOpenUrl(main, SNOW);
        Activity news = Robolectric.buildActivity(NewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppWebView web = news.findViewById(R.id.webView);
        assertTrue(Start.waitFor(() -> html(web) != null));
        // The toggle button must show the quick-post panel.
        news.findViewById(R.id.btnShowHideEditPost).performClick();
        View panel = news.findViewById(R.id.quick_post_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());
        EditText text = news.findViewById(R.id.txtPost);
        View send = news.findViewById(R.id.btnSendPost);
        text.setText("Поставил липучку, доволен.");
        send.performClick();
        // A guest's send stops at this toast and does not post.
        assertEquals("Необходимо залогиниться!", ShadowToast.getTextOfLatestToast());

        AppPreferences.Profile.setProfile(ProfileApi.login(app, "ivan", "ivan123"));
        text.setText("");
        send.performClick();
        assertEquals("Текст сообщения не может быть пустым!", ShadowToast.getTextOfLatestToast());
        text.setText("Ок");
        send.performClick();
        assertEquals("Текст сообщения не может быть меньше 3-х символов!", ShadowToast.getTextOfLatestToast());
        // The count is taken after the rejected sends, so the check below proves that exactly one
        // post comes from the accepted send. No confirmation dialog has appeared so far.
        int posts = SiteServer.start().rows("post").size();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        text.setText("Поставил липучку, доволен.");
        send.performClick();
        // A valid text first asks for confirmation, and the positive button sends it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After sending, the view shows the last comments page, holding both the new comment and
        // the earlier last one, and the panel is hidden.
        assertTrue(Start.waitFor(() -> html(web).contains("Поставил липучку, доволен.")));
        assertTrue(html(web).contains("Вот это важный совет."));
        assertTrue(html(web).contains("<div class=\"next\"><a class=\"href_button_disable\">"));
        assertEquals(View.GONE, panel.getVisibility());
        List<Row> all = SiteServer.start().rows("post");
        assertEquals(posts + 1, all.size());
        // The new row must belong to topic 1 and to user 1, the id that ivan's login returns.
        assertEquals("1", all.get(posts).g("topic"));
        assertEquals("1", all.get(posts).g("user"));
    }

    /**
     * The wait's result is ignored, so if the pager never reaches the position, the view is
     * returned anyway.
     */
    private static View page(ViewPager pager, int position) throws InterruptedException {
        Start.waitFor(() -> pager.getCurrentItem() == position);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** Moves the bar as a finger would (Robolectric keeps the listener from the bar). */
    public static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * A fresh MenuBuilder is filled through the activity's own onCreatePanelMenu, so an item can
     * be fired without an action bar. The trailing wait lets the item's work run.
     */
    private static void menu(Activity activity, int id) throws InterruptedException {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        menu.performIdentifierAction(id, 0);
        Start.waitFor(() -> true);
    }

    /**
     * Returns null until loadDataWithBaseURL has been called on the WebView.
     */
    private static String html(AppWebView web) {
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * A depth-first search: returns the view itself if it matches, otherwise the first match among
     * its children in order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
