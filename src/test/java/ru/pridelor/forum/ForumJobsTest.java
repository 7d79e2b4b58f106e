/*
 * Opens the hot-topics tabs and the forum structure through the drawer, and the topic-list
 * activity directly, against a freshly reset SiteServer. The tests read each row's visible text
 * through Start.rows and check the intents that clicks start. The topic list is also exercised for
 * paging, refresh after a new post, and its long-press menu with the bookmark action. next() skips
 * queued report-dialog intents, so each check sees the screen the click actually started.
 */
package ru.pridelor.forum;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import ru.pridelor.App;
import ru.pridelor.MainActivity;
import ru.pridelor.R;
import ru.pridelor.api.PostApi;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.api.classes.ForumItem;
import ru.pridelor.api.classes.TopicListItem;
import ru.pridelor.db.BookmarksTable;
import ru.pridelor.start.Start;
import ru.pridelor.stub.SiteServer;
import ru.pridelor.topic.TopicActivity;
import ru.pridelor.topic.TopicFragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Главное, the forum structure and a forum's topic list, through the app's screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ForumJobsTest {

    @Before
    public void setUp() throws Exception {
        SiteServer.start().reset();
    }

    /**
     * Launches the app, picks a drawer item, and idles the main looper so the fragment transaction
     * has run before the caller looks up views.
     */
    private static Activity drawer(int item) throws Exception {
        Activity main = Start.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** The next activity started, past ACRA's report dialog (under Robolectric the asset copy at start fails). */
    private static Intent next(Activity activity) {
        Intent intent;
        // Loops because several report intents may be queued, and returns null once the queue is
        // empty. String.valueOf keeps an intent without a component from throwing.
        do intent = shadowOf(activity).getNextStartedActivity(); while (intent != null && String.valueOf(intent.getComponent()).contains("acra"));
        return intent;
    }

    private static String url(Intent intent) {
        return intent.getStringExtra(TopicFragment.TOPIC_PAGE_URL_KEY);
    }

    @Test
    public void hotTopicsTabsListTopicsWithPreviewAndOpenLastPost() throws Exception {
        Activity main = drawer(R.id.nav_main);
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        FragmentPagerAdapter tabs = (FragmentPagerAdapter) pager.getAdapter();
        String[] titles = {"Форум", "Новости", "НЕавтофорум", "4х4", "Автоклубы", "Объявления"};
        String[] first = {"Мойка самообслуживания: стоит ли? | Стоит ли ездить на мойку самообслуживания зимой?",
                "Фото: ремонт дороги на набережной", "Что почитать в отпуске | Посоветуйте книгу в дорогу.",
                "Выезд на природу в выходные", "Клуб владельцев универсалов", "Куплю детское автокресло"};
        // Each tab is made current before its fragment's view is read. Its first row must contain
        // the expected topic, in some tabs followed by a preview after " | ".
        for (int i = titles.length - 1; i >= 0; i--) {
            pager.setCurrentItem(i);
            View tab = tabs.getItem(i).getView();
            assertEquals(titles[i], tabs.getPageTitle(i));
            assertTrue(Start.waitFor(() -> !Start.rows(tab).isEmpty()));
            assertTrue(Start.rows(tab).get(0), Start.rows(tab).get(0).contains(first[i]));
        }
        ListView list = (ListView) tabs.getItem(0).getView().findViewById(android.R.id.list);
        // The Forum tab is expected to hold 7 rows. Clicking row 1 must open its topic at the post
        // anchor ?p=42#42.
        assertTrue(Start.waitFor(() -> list.getCount() == 7));
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent topic = next(main);
        assertTrue(url(topic), url(topic).endsWith("?p=42#42"));
        TopicActivity opened = Robolectric.buildActivity(TopicActivity.class, topic).setup().get();
        WebView web = ((TopicFragment) opened.getSupportFragmentManager().findFragmentByTag(TopicFragment.ID)).getWebView();
        assertTrue(Start.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        // Robolectric does not report page progress by itself, so 100% is fired by hand. The 300
        // ms idle then lets the delayed script run, which must scroll to post 42.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("id=\"post_body_42\""));
        assertEquals("scrollToElement(\"42\");", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void hotTopicsTabsLoadAfterTheScreenIsRecreated() throws Exception {
        // A controller is used so recreate() can rebuild the activity as a configuration change
        // would. The second tab must still load rows in the new instance.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) screen.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_main, 0);
        Start.settle(screen.get().findViewById(R.id.container));
        screen.recreate();
        ViewPager pager = (ViewPager) screen.get().findViewById(R.id.pager);
        pager.setCurrentItem(1);
        View tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(1).getView();
        assertTrue(Start.waitFor(() -> !Start.rows(tab).isEmpty()));
        assertTrue(Start.rows(tab).get(0), Start.rows(tab).get(0).contains("Фото: ремонт дороги на набережной"));
    }

    @Test
    public void forumStructureShowsCategoriesForumsSubforumsAndOpensTopics() throws Exception {
        Activity main = drawer(R.id.nav_forum);
        ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
        // Only two category rows show at first. Expanding group 1 adds its forums and subforums to
        // the list of seven rows below.
        assertTrue(Start.waitFor(() -> list.getCount() == 2));
        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Автомобильный форум |", "Разное |", "НЕавтофорум |", "Объявления |", "Продам |", "Куплю |",
                "Обсуждение новостей |"), Start.rows(list));
        // Row 4, "Продам", is indented more than row 3, "Объявления", so a subforum is drawn
        // nested under its parent forum.
        assertTrue(list.getChildAt(4).getPaddingLeft() > list.getChildAt(3).getPaddingLeft());
        // Clicking row 2 must start ForumTopicsActivity with the forum's title and a topics URL
        // ending in f=14.
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent forum = next(main);
        assertEquals(ForumTopicsActivity.class.getName(), forum.getComponent().getClassName());
        assertEquals("НЕавтофорум", forum.getStringExtra(ForumTopicsActivity.TITLE_KEY));
        assertTrue(forum.getStringExtra(ForumTopicsFragment.TOPICS_URL_KEY).endsWith("f=14"));
    }

    /**
     * Long-presses a row, checks the three-item context menu, clicks the named item, and returns
     * the newest dialog. That dialog is the link submenu only when "Ссылка.." was picked; for the
     * other items, the caller reads the started intent instead.
     */
    private static AlertDialog longPress(ListView list, int row, String item) {
        list.getChildAt(row).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getListView().getCount(); i++) items.add(menu.getListView().getItemAtPosition(i).toString());
        assertEquals(Arrays.asList("К первому", "К последнему", "Ссылка.."), items);
        shadowOf(menu).clickOnItem(items.indexOf(item));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void forumTopicsPagedByFortyMoreOnScrollRefreshAndLongPressMenu() throws Exception {
        // The ForumItem is built with an empty name only to get forum 14's URL. The title reaches
        // the screen through its own extra.
        ForumTopicsActivity a = Robolectric.buildActivity(ForumTopicsActivity.class, new Intent(App.getInstance(), ForumTopicsActivity.class)
                .putExtra(ForumTopicsFragment.TOPICS_URL_KEY, new ForumItem(14, "").getUrl()).putExtra(ForumTopicsActivity.TITLE_KEY, "НЕавтофорум")).setup().get();
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // The first load shows 40 topics. Selecting the last row loads the next page, which adds
        // the remaining 2 for 42 in all.
        assertTrue(Start.waitFor(() -> list.getCount() == 40));
        assertTrue(Start.rows(list).get(0), Start.rows(list).get(0).startsWith("marina |  | Что почитать в отпуске"));
        list.setSelection(39);
        assertTrue(Start.waitFor(() -> list.getCount() == 42));
        assertEquals("Флудилка, часть 1", ((TopicListItem) list.getItemAtPosition(41)).getTitle());
        // Posting in topic 120 as ivan moves it to the top. Cookies are cleared afterwards so the
        // refresh loads the list as a guest.
        ProfileApi.login(App.getInstance(), "ivan", "ivan123");
        PostApi.sendPost(App.getInstance(), "120", "Поднимаю тему", new HashMap<String, String>());
        ProfileApi.clearCookies(App.getInstance());
        list.setSelection(0);
        ((SwipeRefreshLayout.OnRefreshListener) a.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // After refresh, the list is back to its first page of 40, with topic 120 first and ivan
        // as its last poster.
        assertTrue(Start.waitFor(() -> list.getCount() == 40));
        assertTrue(Start.rows(list).get(0), Start.rows(list).get(0).startsWith("ivan |  | Флудилка, часть 20"));
        longPress(list, 0, "К первому");
        assertTrue(url(next(a)).endsWith("?t=120"));
        longPress(list, 0, "К последнему");
        // The expected last-post link uses the id of the newest post row on the server, which is
        // the reply just sent.
        String last = SiteServer.start().rows("post").get(SiteServer.start().rows("post").size() - 1).g("id");
        assertTrue(url(next(a)).endsWith("?p=" + last + "#" + last));
        AlertDialog link = longPress(list, 0, "Ссылка..");
        List<CharSequence> actions = Arrays.asList(shadowOf(link).getItems());
        assertEquals(Arrays.asList("Открыть в браузере", "Поделиться", "Скопировать", "Добавить закладку"), actions);
        shadowOf(link).clickOnItem(actions.indexOf("Добавить закладку"));
        assertEquals("Закладка добавлена", ShadowToast.getTextOfLatestToast());
        // The cursor is closed by try-with-resources. The newest bookmark row must point at topic
        // 120.
        try (Cursor c = BookmarksTable.getCursor()) {
            assertTrue(c.moveToLast() && c.getString(c.getColumnIndex(BookmarksTable.COLUMN_URL)).endsWith("?t=120"));
        }
    }
}
