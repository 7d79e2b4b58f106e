/*
 * Exercises the board of entries under Robolectric against a stub SiteServer: category tabs and
 * cards, votes and media buttons, refresh and the offline cache, search by plate, an entry's web
 * page with its script bridge, commenting, adding an entry with photos and a map place, and the
 * map's location listening. setUp restarts and resets the site and clears cookies before each
 * test, so each starts from the same seeded data without a session, and login() adds one when
 * needed. Static helpers walk the view tree to read card texts, find views by type or content
 * description, and tap menu or spinner items, while Start.waitFor polls until asynchronous results
 * appear. A test that closes the site reopens it in a finally block.
 */
package ru.pridelor.pozor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import ru.pridelor.MainActivity;
import ru.pridelor.R;
import ru.pridelor.YandexMapActivity;
import ru.pridelor.api.PozorApi;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.controls.CustomSpinner;
import ru.pridelor.http.HttpClient;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.start.Start;
import ru.pridelor.stub.Row;
import ru.pridelor.stub.SiteServer;
import ru.yandex.yandexmapkit.MapView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the pozor board, search by plate, an entry's page, commenting on it and adding an entry. */
@RunWith(RobolectricTestRunner.class)
public class PozorJobsTest {
    /**
     * Reassigned whenever a test reopens the site after closing it.
     */
    private SiteServer site;

    @Before
    public void setUp() throws Exception {
        site = SiteServer.start();
        site.reset();
        ProfileApi.clearCookies(RuntimeEnvironment.getApplication());
    }

    private static void login() throws Exception {
        // The login result is also stored as the app's profile, so screens that read the stored
        // profile see a user and not only a session cookie.
        AppPreferences.Profile.setProfile(ProfileApi.login(RuntimeEnvironment.getApplication(), "ivan", "ivan123"));
    }

    /** The app's main screen with "Доска позора" picked in the drawer, its first tab loaded. */
    private static PozorCategoriesFragment board() throws Exception {
        FragmentActivity main = (FragmentActivity) Start.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_shame_desk, 0);
        // The fragment swap is asynchronous, so the container is polled before it is read.
        Start.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PozorCategoriesFragment);
        PozorCategoriesFragment board = (PozorCategoriesFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Returns only once the current tab shows at least one card.
        Start.waitFor(() -> list(board).getChildCount() > 0);
        return board;
    }

    static RecyclerView list(PozorCategoriesFragment f) {
        // Reads the current tab's fragment through the pager adapter; null comes back while that
        // page has no view yet, as just after a rotation, and callers guard for it.
        View page = f.mSectionsPagerAdapter.getItem(f.mViewPager.getCurrentItem()).getView();
        return page == null ? null : (RecyclerView) page.findViewById(R.id.list);
    }

    /** The card at that position, scrolled into view. */
    static View card(RecyclerView list, int position) throws Exception {
        // The target is clamped to the last loaded index, so a position past the end scrolls to
        // the bottom and loops until more cards arrive; asking for position 5 with 5 cards loaded
        // scrolls to 4 until the next page adds 5.
        Start.waitFor(() -> {
            list.scrollToPosition(Math.min(position, list.getAdapter().getItemCount() - 1));
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Answers an empty string instead of throwing when the card isn't bound, so wait conditions
     * can poll it.
     */
    static String at(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? "" : texts(holder.itemView);
    }

    static String texts(View v) {
        // Depth-first in child order, each visible TextView, buttons included, adds its text and a
        // bar, and hidden ones add nothing; visible "A" and "B" around a hidden "C" give "A|B|".
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText() + "|" : "";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    /**
     * Depth-first, the view itself first; null when nothing in the tree has that type.
     */
    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Matches the content description against the resource string and returns the first match; a
     * card without one throws.
     */
    static View button(View card, int description) {
        ArrayList<View> found = new ArrayList<>();
        card.findViewsWithText(found, card.getResources().getString(description), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    static MenuItem item(Menu menu, String title) {
        // Exact title match; null when the menu has no such item yet.
        for (int i = 0; i < menu.size(); i++) if (title.equals(menu.getItem(i).getTitle())) return menu.getItem(i);
        return null;
    }

    /** Taps the action with that title in the screen's bar. */
    static void tap(Activity activity, String title) throws Exception {
        Menu menu = ((Toolbar) find(activity.getWindow().getDecorView(), Toolbar.class)).getMenu();
        // The toolbar menu may be inflated later, so the wait runs only while the item is missing.
        if (item(menu, title) == null) Start.waitFor(() -> item(menu, title) != null);
        ((MenuBuilder) menu).performItemAction(item(menu, title), 0);
    }

    /** Picks the item with that title in a CustomSpinner's list. */
    static void pick(CustomSpinner s, String title) throws Exception {
        // Waits for the spinner's list and an enabled button, because the items load from the
        // site.
        Start.waitFor(() -> s.getItems().size() > 0 && s.findViewById(R.id.spinnerButton).isEnabled());
        s.findViewById(R.id.spinnerButton).performClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks every list entry whose text equals the title; nothing is clicked if none matches.
        for (int i = 0; i < items.getCount(); i++) if (title.equals(items.getItemAtPosition(i))) shadowOf(items).performItemClick(i);
        Start.waitFor(() -> true);
    }

    static String shown(CustomSpinner s) {
        // What the spinner currently shows is its button's label.
        return ((Button) s.findViewById(R.id.spinnerButton)).getText().toString();
    }

    @Test
    public void categoriesListVotesAndButtons() throws Exception {
        login();
        PozorCategoriesFragment board = board();
        List<String> tabs = new ArrayList<>();
        // The adapter's page titles in tab order.
        for (int i = 0; i < board.mViewPager.getAdapter().getCount(); i++) tabs.add("" + board.mViewPager.getAdapter().getPageTitle(i));
        assertEquals("[Все, Неправильная парковка, Опасное вождение, Хамство на дороге]", tabs.toString());
        RecyclerView list = list(board);
        // number, date, title, comments, views, justified, convicted; newest first, page 2 on scroll
        assertEquals("Н246СВ25|08.04.2024 07:40:00|Nissan Note|0|77|0|0|", texts(card(list, 1)));
        assertEquals("К777МР25|02.04.2024 17:45:00|Nissan X-Trail|1|240|0|1|", texts(card(list, 5)));
        // Seven cards after scrolling to position 5, so the second page has been appended to the
        // first.
        assertEquals(7, list.getAdapter().getItemCount());
        ImageView photo = (ImageView) find(card(list, 1), ImageView.class);
        Start.waitFor(() -> photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() == 120);
        assertEquals(120, photo.getDrawable().getIntrinsicWidth()); // the site's thumbnail, not no_image
        button(card(list, 1), R.string.media_justify).performClick();
        // Justifying card 1 raises its justified count from 0 to 1.
        assertTrue(Start.waitFor(() -> at(list, 1).endsWith("|77|1|0|")));
        button(card(list, 1), R.string.media_convict).performClick();
        // Convicting the same card moves the vote: justified drops to 0 and convicted becomes 1.
        assertTrue(Start.waitFor(() -> at(list, 1).endsWith("|77|0|1|")));
        // One row for item 6 with type 1 shows the second vote replaced the first instead of
        // adding to it.
        assertEquals("[1:1]", site.rows("pvote").stream().filter(v -> v.g("item").equals("6")).map(v -> v.g("user") + ":" + v.g("type")).collect(Collectors.toList()).toString());
        button(card(list, 5), R.string.media_play).performClick();
        Intent video = shadowOf(board.getActivity()).getNextStartedActivity();
        // The play button starts an ACTION_VIEW intent on the entry's video link.
        assertEquals(Intent.ACTION_VIEW + " https://www.autoportal.example/video/overtaking.mp4", video.getAction() + " " + video.getData());
        button(card(list, 5), R.string.media_map).performClick();
        // The map button starts an intent with a geo Uri built from the entry's coordinates.
        assertEquals("geo:43.1201,131.9012?q=43.1201%2C131.9012&ll=43.1201,131.9012&pt=43.1201,131.9012&z=16&l=map",
                shadowOf(board.getActivity()).getNextStartedActivity().getData().toString());
        // someone comments on the newest entry; pulling the list down shows it
        PozorApi.sendComment(RuntimeEnvironment.getApplication(), "7", "Опасно!");
        // SwipeRefreshLayout keeps its listener in a private field; it is read by reflection and
        // called directly because setRefreshing would not notify it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.getParent())).onRefresh();
        // The newest card now shows one comment, so the refresh reloaded the first page.
        assertTrue(Start.waitFor(() -> at(list, 0).equals("09.04.2024 18:05:00|Опасное вождение|1|12|0|0|")));
        // with the site down, a new start shows the cached page
        site.close();
        try {
            RecyclerView offline = list(board());
            // Offline the list holds 5 cards, the first page, not the 7 scrolled in, and it
            // carries the comment count from the refresh, so the cache was written by the refresh.
            assertEquals(5, offline.getAdapter().getItemCount());
            assertEquals("09.04.2024 18:05:00|Опасное вождение|1|12|0|0|", texts(card(offline, 0)));
        } finally {
            site = SiteServer.start();
        }
    }

    @Test
    public void tabsOfflineAndAfterRotation() throws Exception {
        // A controller is kept so the same activity can be recreated later.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) c.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_shame_desk, 0);
        Start.waitFor(() -> c.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof PozorCategoriesFragment);
        PozorCategoriesFragment first = (PozorCategoriesFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.container);
        Start.waitFor(() -> list(first).getAdapter().getItemCount() == 7);
        // offline, a tab never loaded shows no other tab's cached entries
        site.close();
        try {
            first.mViewPager.setCurrentItem(2);
            // Offline, the new tab's load ends in an error dialog and stops refreshing before the
            // count is checked.
            Start.waitFor(() -> ShadowDialog.getLatestDialog() != null && !((SwipeRefreshLayout) list(first).getParent()).isRefreshing());
            // The tab has its own cache, and it is empty, so no other tab's entries are shown.
            assertEquals(0, list(first).getAdapter().getItemCount());
        } finally {
            site = SiteServer.start();
        }
        // after a rotation a tab not loaded before loads, and a reload reaches the tab shown
        c.recreate();
        // Recreation replaces the fragment, so it is looked up again instead of reusing first.
        PozorCategoriesFragment board = (PozorCategoriesFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.container);
        board.mViewPager.setCurrentItem(1);
        // list(board) is null until the recreated tab's page has a view.
        assertTrue(Start.waitFor(() -> list(board) != null && at(list(board), 0).startsWith("Н246СВ25|")));
        login();
        PozorApi.sendComment(RuntimeEnvironment.getApplication(), "6", "Опять здесь");
        board.reloadData();
        // The comment count on the card rises to 1, so reloadData reloaded the tab on screen and
        // not a tab created before the rotation.
        assertTrue(Start.waitFor(() -> at(list(board), 0).equals("Н246СВ25|08.04.2024 07:40:00|Nissan Note|1|77|0|0|")));
    }

    /** Fills the open search dialog as a user does and taps "Найти". */
    private static void search(SearchDialogFragment dialog, int letter1, String number, int letter2, int letter3) throws Exception {
        // The letter spinners are set by index and the region by its title, as the caller passes
        // them.
        View v = dialog.getView();
        ((Spinner) v.findViewById(R.id.prefix1Spinner)).setSelection(letter1);
        ((EditText) v.findViewById(R.id.numberEditText)).setText(number);
        ((Spinner) v.findViewById(R.id.prefix2Spinner)).setSelection(letter2);
        ((Spinner) v.findViewById(R.id.prefix3Spinner)).setSelection(letter3);
        pick(dialog.regionsSpinner, "Приморский край");
        v.findViewById(R.id.searchButton).performClick();
        // The results screen is started from the dialog's search button and read by the caller
        // through the next started activity.
        Start.waitFor(() -> true);
    }

    @Test
    public void searchByPlate() throws Exception {
        PozorCategoriesFragment board = board();
        tap(board.getActivity(), "Поиск");
        Start.waitFor(() -> board.getFragmentManager().findFragmentByTag("dialog") != null);
        SearchDialogFragment dialog = (SearchDialogFragment) board.getFragmentManager().findFragmentByTag("dialog");
        // the regions come from the site, the home region preselected
        Start.waitFor(() -> dialog.regionsSpinner.getSelectedItem() != null);
        // The home region is preselected, not the first item.
        assertEquals("Тюменская область", shown(dialog.regionsSpinner));
        assertEquals(6, dialog.regionsSpinner.getItems().size());
        search(dialog, 5, "246", 8, 1);
        ActivityController<PozorSearchActivity> results = Robolectric.buildActivity(PozorSearchActivity.class, shadowOf(board.getActivity()).getNextStartedActivity()).setup();
        PozorSearchActivity found = results.get();
        RecyclerView list = (RecyclerView) found.findViewById(R.id.list);
        assertEquals("Н246СВ25|08.04.2024 07:40:00|Nissan Note|0|77|0|0|", texts(card(list, 0)));
        // Exactly one entry matches the plate.
        assertEquals(1, list.getAdapter().getItemCount());
        // searching again from the results replaces them
        shadowOf(found).clickMenuItem(R.id.menu_item_search);
        Start.waitFor(() -> true);
        SearchDialogFragment again = (SearchDialogFragment) found.getSupportFragmentManager().findFragmentByTag("dialog");
        // The dialog opened from the results comes back holding the previous query's number.
        assertEquals("246", ((EditText) again.getView().findViewById(R.id.numberEditText)).getText().toString());
        search(again, 3, "777", 4, 7);
        // The list instance is the same, so the new results replace the old ones in place.
        assertTrue(Start.waitFor(() -> at(list, 0).equals("К777МР25|02.04.2024 17:45:00|Nissan X-Trail|1|240|0|1|")));
        assertEquals(1, list.getAdapter().getItemCount());
        // more entries for the plate than a page holds: scrolling brings the next page
        login();
        // Five more entries with the same plate make the results longer than one page.
        for (int i = 0; i < 5; i++) PozorApi.send(RuntimeEnvironment.getApplication(), "1", new ArrayList<>(), "", false, "2", "4", false, "К", "777", "М", "Р", "25", "Снова он", false, "");
        shadowOf(found).clickMenuItem(R.id.menu_item_search);
        Start.waitFor(() -> true);
        search((SearchDialogFragment) found.getSupportFragmentManager().findFragmentByTag("dialog"), 3, "777", 4, 7);
        // Position 5 is reached only by scrolling, so the older entry appears after the five new
        // ones once the next page loads.
        assertEquals("К777МР25|02.04.2024 17:45:00|Nissan X-Trail|1|240|0|1|", texts(card(list, 5)));
        // the open dialog keeps its query and region on rotation
        shadowOf(found).clickMenuItem(R.id.menu_item_search);
        Start.waitFor(() -> true);
        // Recreated while the dialog is open, so the restored dialog must keep the chosen region
        // rather than the home one.
        results.recreate();
        SearchDialogFragment kept = (SearchDialogFragment) results.get().getSupportFragmentManager().findFragmentByTag("dialog");
        Start.waitFor(() -> kept.regionsSpinner.getSelectedItem() != null);
        assertEquals("Приморский край", shown(kept.regionsSpinner));
    }

    /** Calls a method of the page's HTMLOUT bridge, as the page's script does. */
    static void js(WebView web, String method, String... args) throws Exception {
        // Looks up the object registered as HTMLOUT and calls its public method taking no argument
        // or one String; only zero or one argument is supported.
        Object out = shadowOf(web).getJavascriptInterface("HTMLOUT");
        Method m = out.getClass().getMethod(method, args.length == 0 ? new Class[0] : new Class[]{String.class});
        m.setAccessible(true);
        m.invoke(out, (Object[]) args);
    }

    static String html(WebView web) {
        // Null before the page has loaded any data.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /** The entry's page, opened by tapping its card on the board. */
    static PozorItemActivity entry(int position) throws Exception {
        PozorCategoriesFragment board = board();
        // Tapping the card starts the entry's activity, which is built here from that intent.
        card(list(board), position).performClick();
        PozorItemActivity page = Robolectric.buildActivity(PozorItemActivity.class, shadowOf(board.getActivity()).getNextStartedActivity()).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        // Returns only after the entry's HTML has been loaded into the web view.
        Start.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        return page;
    }

    static void post(String url, String... kv) throws Exception {
        List<Pair<String, String>> form = new ArrayList<>();
        // Arguments alternate name and value; an odd count throws on the last name.
        for (int i = 0; i < kv.length; i += 2) form.add(new Pair<>(kv[i], kv[i + 1]));
        // Sent through the app's own client, so it carries the session login() set up; the reply
        // is later shown under that user.
        HttpClient.getInstance(RuntimeEnvironment.getApplication()).performPost(url, form);
    }

    @Test
    public void entryPage() throws Exception {
        login();
        // someone on the site answers marina's comment
        post("https://www.autosite.example/api/pozor/comments.php?id=1&token=T", "text", "Я тоже его видел.", "parent", "1");
        // Card 6 is the oldest entry, whose id is 1.
        PozorItemActivity page = entry(6);
        WebView web = (WebView) page.findViewById(R.id.webView);
        String html = html(web);
        assertEquals("Toyota Corolla А123ВС25", page.getSupportActionBar().getTitle());
        assertTrue(html, html.contains("<div class=\"pozor_text\">Встал поперёк двух мест у торгового центра.</div>"));
        assertTrue(html, html.contains("<img src=\"https://www.autosite.example/img/pozor1-b-s.png\" data-big=\"https://www.autosite.example/img/pozor1-b.png\""));
        assertTrue(html, html.contains("<b>marina</b> <span class=\"comment_date\">01.04.2024 09:00:00</span></div>\n<div class=\"comment_text\">Видел его там каждый день.</div>"));
        // Vote counts are rendered into the buttons' labels.
        assertTrue(html, html.contains("Оправдать 1</button>") && html.contains("Осудить 2</button>"));
        // A reply is rendered with the reply class and its own id.
        assertTrue(html, html.contains("<div class=\"comment reply\" id=\"c7\">\n<div class=\"comment_head\"><img class=\"avatar\" src=\"https://www.autosite.example/img/")
                && html.contains("<b>ivan</b> <span class=\"comment_date\">") && html.contains("<div class=\"comment_text\">Я тоже его видел.</div>"));
        // a form on the page is posted, then the page comes again
        PozorItemFragment fragment = (PozorItemFragment) page.getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
        Bundle form = new Bundle();
        form.putString("text", "Отправлено формой");
        // After posting, the fragment reloads the page, which must show the posted text.
        fragment.postData("https://www.autosite.example/api/pozor/comments.php?id=1&token=T", form, null);
        assertTrue(Start.waitFor(() -> html(web).contains("<div class=\"comment_text\">Отправлено формой</div>")));
        // the page's vote and like buttons
        js(web, "plus");
        Start.waitFor(() -> shadowOf(web).getLastEvaluatedJavascript().contains("Оправдать 2"));
        // A vote updates the button through evaluated script instead of reloading the page, and
        // the count rises from 1 to 2.
        assertEquals("setElementInnerHTML('acquit_button',\"Оправдать 2\");", shadowOf(web).getLastEvaluatedJavascript());
        js(web, "likePlus", "2");
        Start.waitFor(() -> shadowOf(web).getLastEvaluatedJavascript().contains("comment_2"));
        assertEquals("setElementInnerHTML(\"comment_2\",'1');", shadowOf(web).getLastEvaluatedJavascript());
        // next, then previous entry
        js(web, "showPage", "2");
        Start.waitFor(() -> html(web).contains("К777МР25"));
        assertEquals("Nissan X-Trail К777МР25", page.getSupportActionBar().getTitle());
        assertTrue(html(web).contains("onclick=\"HTMLOUT.showPage('1')\">&larr; Предыдущая"));
        js(web, "showPage", "1");
        Start.waitFor(() -> html(web).contains("А123ВС25"));
        // Back on the first entry, the vote and the like come from the site, so both were stored
        // there.
        assertTrue(html(web), html(web).contains("Оправдать 2</button>") && html(web).contains("<span id=\"comment_2\">1</span>"));
        // menu: font size, style, save page
        shadowOf(page).clickMenuItem(R.id.font_size);
        AlertDialog font = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SeekBar) font.findViewById(R.id.value_seekbar)).setProgress(19);
        font.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Start.waitFor(() -> AppPreferences.getWebViewFontSize() == 20));
        assertEquals(20, web.getSettings().getDefaultFontSize());
        shadowOf(page).clickMenuItem(R.id.style);
        // The second style makes the page load the style script.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
        assertTrue(Start.waitFor(() -> html(web).contains("forum/js/less-dev.js")));
        shadowOf(page).clickMenuItem(R.id.save_page);
        // The toast names the saved file's path, and the file holds exactly the HTML on screen.
        String saved = ShadowToast.getTextOfLatestToast().replace("Страница сохранена: ", "");
        assertEquals(html(web), new String(Files.readAllBytes(Paths.get(saved)), "UTF-8"));
    }

    @Test
    public void failedReloadThenStopAndStart() throws Exception {
        login();
        PozorCategoriesFragment board = board();
        card(list(board), 6).performClick();
        ActivityController<PozorItemActivity> c = Robolectric.buildActivity(PozorItemActivity.class, shadowOf(board.getActivity()).getNextStartedActivity()).setup();
        WebView web = (WebView) c.get().findViewById(R.id.webView);
        PozorItemFragment fragment = (PozorItemFragment) c.get().getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
        Start.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
        site.close();
        try {
            fragment.reloadData();
            // With the site closed, the reload ends in an error dialog.
            Start.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        } finally {
            site = SiteServer.start();
        }
        // the loader hands back its failed result: the entry stays, and reloads it
        c.pause().stop().start().resume();
        Start.waitFor(() -> true);
        assertEquals("Toyota Corolla А123ВС25", c.get().getSupportActionBar().getTitle());
        // The failed reload did not replace the entry: the page still shows entry 1.
        assertEquals("1", fragment.getPozorPage().id);
        login();
        PozorApi.sendComment(RuntimeEnvironment.getApplication(), "1", "Новый комментарий");
        fragment.reloadData();
        // Once the site is back, a reload shows the comment added meanwhile.
        assertTrue(Start.waitFor(() -> html(web) != null && html(web).contains("Новый комментарий")));
    }

    @Test
    public void commentOnEntry() throws Exception {
        PozorItemActivity page = entry(6);
        WebView web = (WebView) page.findViewById(R.id.webView);
        page.findViewById(R.id.btnShowHideEditPost).performClick();
        // The button shows the quick post panel.
        assertEquals(View.VISIBLE, page.findViewById(R.id.quick_post_panel).getVisibility());
        EditText text = (EditText) page.findViewById(R.id.txtPost);
        View send = page.findViewById(R.id.btnSendPost);
        text.setText("Согласен, паркуется так каждый день");
        // Send checks come in order: login, then empty text, then fewer than three characters.
        send.performClick();
        assertEquals("Необходимо залогиниться!", ShadowToast.getTextOfLatestToast());
        login();
        text.setText("");
        send.performClick();
        assertEquals("Текст сообщения не может быть пустым!", ShadowToast.getTextOfLatestToast());
        text.setText("ok");
        send.performClick();
        assertEquals("Текст сообщения не может быть меньше 3-х символов!", ShadowToast.getTextOfLatestToast());
        // The rejected sends added no comment rows; 3 is the count before the accepted send below.
        assertEquals(3, site.rows("comment").stream().filter(c -> c.g("kind").equals("z")).count());
        text.setText("Согласен, паркуется так каждый день");
        send.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Start.waitFor(() -> html(web).contains("<b>ivan</b> <span class=\"comment_date\">")));
        assertTrue(html(web).contains("<div class=\"comment_text\">Согласен, паркуется так каждый день</div>"));
        // A successful post hides the panel and clears its text.
        assertEquals(View.GONE, page.findViewById(R.id.quick_post_panel).getVisibility());
        assertEquals("", text.getText().toString());
    }

    /** Gives the app's picker result a photo file, as the gallery would. */
    static void pickPhoto(AddPozorActivity add, String name) throws Exception {
        // The add button starts a picker for a result, and the test answers that same intent.
        add.findViewById(R.id.add_image_button).performClick();
        Intent picker = shadowOf(add).getNextStartedActivityForResult().intent;
        File photo = new File(add.getCacheDir(), name);
        // Each file gets distinct contents derived from its name.
        Files.write(photo.toPath(), ("photo " + name).getBytes("UTF-8"));
        // receiveResult routes the result to the activity under the request code the picker was
        // started with.
        shadowOf(add).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    static List<View> pages(ViewPager pager) {
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) pages.add(pager.getChildAt(i));
        // Sorted by left edge, because the pager's child order need not match page order.
        pages.sort(Comparator.comparingInt(View::getLeft));
        return pages;
    }

    @Test
    public void addEntryWithPhotosAndPlace() throws Exception {
        login();
        PozorCategoriesFragment board = board();
        board.getView().findViewById(R.id.post_message).performClick();
        AddPozorActivity add = Robolectric.buildActivity(AddPozorActivity.class, shadowOf(board.getActivity()).getNextStartedActivity()).setup().get();
        // the lists come from the site, the home region preselected
        Start.waitFor(() -> add.regionsSpinner.getSelectedItem() != null);
        assertEquals("Тюменская область", shown(add.regionsSpinner));
        pick(add.categorySpinner, "Опасное вождение");
        pick(add.autoMarksSpinner, "Lada");
        pick(add.autoModelsSpinner, "Vesta");
        // The model list holds the two models of the chosen make.
        assertEquals(2, add.autoModelsSpinner.getItems().size());
        // "no car" and "no number" hide their fields
        add.dontautoCheckBox.performClick();
        add.dontnumberCheckBox.performClick();
        assertEquals(View.GONE, add.autoMarksSpinner.getVisibility());
        assertEquals(View.GONE, add.autoModelsSpinner.getVisibility());
        assertEquals(View.GONE, add.findViewById(R.id.numberLayout).getVisibility());
        add.dontautoCheckBox.performClick();
        add.dontnumberCheckBox.performClick();
        assertEquals(View.VISIBLE, add.autoModelsSpinner.getVisibility());
        assertEquals(View.VISIBLE, add.findViewById(R.id.numberLayout).getVisibility());
        ((Spinner) add.findViewById(R.id.prefix1Spinner)).setSelection(2);
        ((EditText) add.findViewById(R.id.numberEditText)).setText("404");
        ((Spinner) add.findViewById(R.id.prefix2Spinner)).setSelection(3);
        ((Spinner) add.findViewById(R.id.prefix3Spinner)).setSelection(11);
        ((EditText) add.findViewById(R.id.textEditText)).setText("Разворот через двойную сплошную.");
        // photos upload one by one; sending waits for them; one is removed
        pickPhoto(add, "a.jpg");
        pickPhoto(add, "b.jpg");
        tap(add, "Отправить");
        // Both photos are still uploading, so the send is refused.
        assertEquals("Необходимо дождаться загрузки фотографий на сервер!", ShadowToast.getTextOfLatestToast());
        ViewPager photos = (ViewPager) add.findViewById(R.id.images_container);
        // Both uploads reach the site and every progress bar is gone before a page is deleted.
        assertTrue(Start.waitFor(() -> site.rows("upload").size() == 2 && pages(photos).size() == 2
                && pages(photos).stream().allMatch(p -> p.findViewById(R.id.progressBar3).getVisibility() == View.GONE)));
        // The leftmost page, the first photo, is removed, leaving the second upload as the only
        // photo.
        pages(photos).get(0).findViewById(R.id.delete_image_button).performClick();
        Start.waitFor(() -> true);
        assertEquals(1, pages(photos).size());
        // the place: a long press on the map drops the flag, Select returns it
        add.findViewById(R.id.choose_location).performClick();
        Intent pickPlace = shadowOf(add).getNextStartedActivityForResult().intent;
        YandexMapActivity map = Robolectric.buildActivity(YandexMapActivity.class, pickPlace).setup().get();
        MapView mapView = (MapView) map.findViewById(R.id.map);
        // Select stays disabled until a point has been placed.
        assertFalse(map.findViewById(R.id.selectButton).isEnabled());
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The touch is held for a second on the main looper, so the map treats it as a long press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        mapView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Start.waitFor(() -> true);
        assertEquals("Вы можете передвигать точку", ShadowToast.getTextOfLatestToast());
        // The long press adds a single item to the first overlay.
        assertEquals(1, mapView.getMapController().getOverlayManager().getOverlays().get(0).getOverlayItems().size());
        map.findViewById(R.id.selectButton).performClick();
        // The map's result is handed back by hand under the request the form started it with.
        shadowOf(add).receiveResult(pickPlace, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // A chosen place shows the button that removes it.
        assertEquals(View.VISIBLE, add.findViewById(R.id.delete_location).getVisibility());
        tap(add, "Отправить");
        assertTrue(Start.waitFor(add::isFinishing));
        assertEquals("Сообщение отправлено.\nСпасибо за сотрудничество!\nПосле проверки модератором информация будет опубликована.", ShadowToast.getTextOfLatestToast());
        Row sent = site.rows("pozor").get(site.rows("pozor").size() - 1);
        // The stored row joins category, make, model, full number, region, text, map point and the
        // anonymous flag in that order.
        assertEquals("2|3|6|Е404КХ72|72|Разворот через двойную сплошную.|57.13726821,65.5449955|0", String.join("|", sent.g("cat"), sent.g("marka"), sent.g("model"),
                sent.g("number"), sent.g("region"), sent.g("text"), sent.g("map"), sent.g("anonym")));
        // Only the second upload is attached to the entry, since the first photo was deleted.
        assertEquals("[up2]", site.rows("photo").stream().filter(p -> p.g("kind").equals("z") && p.g("item").equals(sent.g("id"))).map(p -> p.g("name")).collect(Collectors.toList()).toString());
    }

    @Test
    public void mapWithCoarseLocationListensToTheNetworkUntilClosed() {
        // Only the coarse permission is granted, so the map may listen only to the network
        // provider.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<YandexMapActivity> map = Robolectric.buildActivity(YandexMapActivity.class).setup();
        ShadowLocationManager locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertEquals(0, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        map.pause().stop().destroy();
        // Destroying the map removes every location listener it had added.
        assertEquals(0, locations.getLocationUpdateListeners().size());
    }
}
