/*
 * Robolectric tests drive the video news screens against the stub site, which is reset before each
 * test, with a profile logged in as "ivan". The helpers open the list from the drawer and wait for
 * six bound items. They reach a card's binding by scrolling to it and idling the main looper. They
 * open an item page and read its HTML back from the shadow WebView. Tests tap views, call the
 * page's JavaScript bridge by reflection or run options-menu items, then check toasts, started
 * intents, rendered text and the rows the stub site recorded.
 */
package ru.pridelor.videonews;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.SeekBar;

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

import java.util.List;

import ru.pridelor.MainActivity;
import ru.pridelor.R;
import ru.pridelor.activities.AddVideoNewsActivity;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.start.Start;
import ru.pridelor.stub.Row;
import ru.pridelor.stub.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, jobs 1-4: the video news list, an item's page, commenting on it and submitting a video. */
@RunWith(RobolectricTestRunner.class)
public class VideoNewsJobsTest {
    /**
     * Stub site, reset in setUp; tests read back what the app sent to it through rows(table),
     * which returns Row objects read with g(column).
     */
    private SiteServer site;

    @Before
    public void setUp() throws Exception {
        site = SiteServer.start();
        site.reset();
        // A logged-in profile is stored before any screen starts, so likes and comments start
        // authenticated; steps that check refusals clear the cookies first and log in again
        // afterwards.
        AppPreferences.Profile.setProfile(ProfileApi.login(RuntimeEnvironment.getApplication(), "ivan", "ivan123"));
    }

    private MainActivity openList() throws Exception {
        MainActivity main = (MainActivity) Start.launch();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_video_news));
        // list(main) is checked for null first because the fragment's view may not exist yet when
        // polling starts; getAdapter() would otherwise be called on null.
        Start.waitFor(() -> list(main) != null && list(main).getAdapter().getItemCount() == 6);
        return main;
    }

    private static RecyclerView list(Activity a) {
        return (RecyclerView) a.findViewById(R.id.list);
    }

    /**
     * Scrolling and then idling the main looper lets the RecyclerView lay out and bind the holder
     * at that position, so findViewHolderForAdapterPosition returns it even for a row that was off
     * screen. Each call fetches the holder again, so after a click that rebinds the row the caller
     * reads the current binding, not a stale one.
     */
    private static ru.pridelor.databinding.VideoNewsListItemBinding card(Activity a, int position) {
        list(a).scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ((VideoNewsItemsAdapter.ViewHolder) list(a).findViewHolderForAdapterPosition(position)).mBinding;
    }

    @Test
    public void listShowsCardsPagesLikesAndOpensItemsAndVideos() throws Exception {
        MainActivity main = openList();
        ru.pridelor.databinding.VideoNewsListItemBinding first = card(main, 0);
        // Position 0 is the newest item: 37 views, no comments and no likes.
        assertEquals("Новая развязка с воздуха", first.title.getText().toString());
        assertEquals("37", first.views.getText().toString());
        assertEquals("0", first.comments.getText().toString());
        assertEquals("0", first.likesCount.getText().toString());
        // the second page came with the scroll
        assertEquals("Обзор зимней резины", card(main, 5).title.getText().toString());
        // Before any vote, position 5 shows 2 comments and 2 likes.
        assertEquals("2", card(main, 5).comments.getText().toString());
        assertEquals("2", card(main, 5).likesCount.getText().toString());

        // With cookies cleared the like is refused with a login toast and the count stays at 2.
        // Resetting the toast shadow first makes the wait see only this click's toast, not an
        // older one.
        ProfileApi.clearCookies(main);
        ShadowToast.reset();
        card(main, 5).likeButton.performClick();
        Start.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Введите логин и пароль", ShadowToast.getTextOfLatestToast());
        assertEquals("2", card(main, 5).likesCount.getText().toString());
        ProfileApi.login(main, "ivan", "ivan123");
        card(main, 5).likeButton.performClick();
        // After logging in, a like moves 2 to 3 and the following dislike moves 3 to 1, so the
        // dislike after the like shifts the count by two.
        Start.waitFor(() -> "3".equals(card(main, 5).likesCount.getText().toString()));
        assertEquals("3", card(main, 5).likesCount.getText().toString());
        card(main, 5).dislikeButton.performClick();
        Start.waitFor(() -> "1".equals(card(main, 5).likesCount.getText().toString()));
        assertEquals("1", card(main, 5).likesCount.getText().toString());

        // getNextStartedActivity hands out started intents one at a time, so each check reads the
        // intent its own click produced: the card opens NewsActivity with the page URL and id "1",
        // and the preview sends ACTION_VIEW for the video file.
        card(main, 5).cardView.performClick();
        Intent item = shadowOf(main).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), item.getComponent().getClassName());
        assertEquals("https://www.autoportal.example/content/videonews/view-1", item.getStringExtra(NewsFragment.TOPIC_PAGE_URL_KEY));
        assertEquals("1", item.getStringExtra(NewsFragment.TOPIC_ID_KEY));
        card(main, 5).preview.performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.autoportal.example/video/winter-tyres.mp4", video.getDataString());

        // pull to refresh brings page 1 again, with what was added meanwhile on top
        ru.pridelor.api.VideoNewsApi.send(main, "Свежее видео", "https://example.org/v.mp4", "Описание", "");
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        // A video sent through the API before the refresh must appear: 6 items become 7, with its
        // title in position 0.
        Start.waitFor(() -> list(main).getAdapter().getItemCount() == 7 && "Свежее видео".equals(card(main, 0).title.getText().toString()));
        assertEquals("Свежее видео", card(main, 0).title.getText().toString());
    }

    @Test
    public void refreshWhileOfflineShowsTheCacheInPlaceOfTheList() throws Exception {
        MainActivity main = openList();
        // With the site closed the refresh cannot reach it, so the six loaded cards are replaced
        // by the cached content: a single card titled "Обзор зимней резины".
        site.close();
        ((SwipeRefreshLayout.OnRefreshListener) main.getSupportFragmentManager().findFragmentById(R.id.container)).onRefresh();
        assertTrue(Start.waitFor(() -> list(main).getAdapter().getItemCount() != 6));
        assertEquals(1, list(main).getAdapter().getItemCount());
        assertEquals("Обзор зимней резины", card(main, 0).title.getText().toString());
    }

    @Test
    public void listComesBackWithoutRepeatingItsLastPage() throws Exception {
        // The controller is kept, unlike with Start.launch, so the test can drive the lifecycle
        // itself.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_video_news));
        assertTrue(Start.waitFor(() -> list(main) != null && list(main).getAdapter().getItemCount() == 6));
        // Leaving and returning through pause, stop, restart, start and resume must leave exactly
        // 6 items after idling, so the last page is not appended again on return.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, list(main).getAdapter().getItemCount());
    }

    /**
     * The title extra is "Видео", but the test later expects the activity title to be the item's
     * own title, so the title shown comes from the loaded page and not from this extra.
     */
    private static NewsActivity openItem() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsActivity.class)
                .putExtra(NewsFragment.TOPIC_PAGE_URL_KEY, "https://www.autoportal.example/content/videonews/view-1")
                .putExtra(NewsFragment.TOPIC_ID_KEY, "1").putExtra(NewsFragment.TOPIC_TITLE_KEY, "Видео");
        NewsActivity activity = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        Start.waitFor(() -> html(activity).contains("Обзор зимней резины"));
        return activity;
    }

    /** The options menu as the activity and its fragments fill it; its items run as when tapped. */
    static MenuBuilder menu(Activity activity) {
        MenuBuilder menu = new MenuBuilder(activity);
        // A new MenuBuilder is filled on each call, so a menu taken before a screen changes its
        // items does not show the change.
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Calls the page's Java bridge as its script would. */
    private static void call(Object bridge, String method, String... args) throws Exception {
        // Only bridge methods taking no arguments or a single String are looked up; args becomes
        // the invoke argument array.
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, args.length == 0 ? new Class[0] : new Class[]{String.class});
        // setAccessible lets invoke succeed even when the bridge's class is not public.
        m.setAccessible(true);
        m.invoke(bridge, (Object[]) args);
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf((android.webkit.WebView) a.findViewById(R.id.webView));
    }

    private static String html(Activity a) {
        ShadowWebView.LoadDataWithBaseURL page = web(a).getLastLoadDataWithBaseURL();
        // Returns "" until a page has been loaded, so waits built on contains() can poll without
        // checking for null.
        return page == null ? "" : page.data;
    }

    @Test
    public void itemPageShowsNewsCommentsLikesAndMenu() throws Exception {
        NewsActivity activity = openItem();
        String html = html(activity);
        assertEquals("Обзор зимней резины", activity.getTitle().toString());
        assertTrue(html.contains("Отличный обзор, спасибо!"));
        assertTrue(html.contains("А как у неё с расходом зимой?"));

        Object bridge = web(activity).getJavascriptInterface("HTMLOUT");
        // "plus" likes the news item, and the page is updated by evaluated script rather than by a
        // reload: news_1 becomes 3, then likePlus with "5" sets comment_5 to 1.
        call(bridge, "plus");
        Start.waitFor(() -> web(activity).getLastEvaluatedJavascript().contains("news_1"));
        assertEquals("setElementInnerHTML('news_1','3');", web(activity).getLastEvaluatedJavascript());
        call(bridge, "likePlus", "5");
        Start.waitFor(() -> web(activity).getLastEvaluatedJavascript().contains("comment_5"));
        assertEquals("setElementInnerHTML('comment_5','1');", web(activity).getLastEvaluatedJavascript());
        MenuBuilder menu = menu(activity);
        menu.performIdentifierAction(R.id.reload, 0);
        // The reload rebuilds the page from the site, so finding both counts in the new HTML shows
        // the likes were stored there.
        Start.waitFor(() -> html(activity).contains("<b id=\"news_1\">3</b>"));
        assertTrue(html(activity).contains("<b id=\"comment_5\">1</b>"));
        menu.performIdentifierAction(R.id.font_size, 0);
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((SeekBar) dialog.findViewById(R.id.value_seekbar)).setProgress(21);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Seek bar progress 21 is saved as font size 22, so the stored size is the progress plus
        // one.
        assertEquals(22, AppPreferences.getWebViewFontSize());

        menu.performIdentifierAction(R.id.style, 0);
        shadowOf((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        // Choosing style entry 1 reloads the page with the less-dev.js script included.
        assertTrue(html(activity).contains("less-dev.js"));

        menu.performIdentifierAction(R.id.save_page, 0);
        // The toast text is passed as the assertion message, so a failure shows what was actually
        // displayed.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Страница сохранена"));
    }

    @Test
    public void commentIsPostedAndShownAndBadInputRefused() throws Exception {
        NewsActivity activity = openItem();
        activity.findViewById(R.id.btnShowHideEditPost).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quick_post_panel).getVisibility());
        EditText text = (EditText) activity.findViewById(R.id.txtPost);
        View send = activity.findViewById(R.id.btnSendPost);

        send.performClick();
        // Checks run in order: empty text, then "Ок" with its 2 characters, which is under the
        // 3-character minimum, then a logged-out send. Each case is refused with its own toast.
        assertEquals("Текст сообщения не может быть пустым!", ShadowToast.getTextOfLatestToast());
        text.setText("Ок");
        send.performClick();
        assertEquals("Текст сообщения не может быть меньше 3-х символов!", ShadowToast.getTextOfLatestToast());
        ProfileApi.clearCookies(activity);
        text.setText("Спасибо за сравнение");
        send.performClick();
        assertEquals("Необходимо залогиниться!", ShadowToast.getTextOfLatestToast());

        ProfileApi.login(activity, "ivan", "ivan123");
        // After login, sending first asks for confirmation; only the dialog's positive button
        // posts the comment.
        send.performClick();
        ((android.app.AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        Start.waitFor(() -> html(activity).contains("Спасибо за сравнение"));
        assertTrue(html(activity).contains("Спасибо за сравнение"));
        // A successful post hides the quick-post panel and empties the field.
        assertEquals(View.GONE, activity.findViewById(R.id.quick_post_panel).getVisibility());
        assertEquals("", text.getText().toString());
        // The newest comment is taken as the last element of the table's rows; it must point to
        // item 1 and user 1.
        Row comment = site.rows("comment").get(site.rows("comment").size() - 1);
        assertEquals("1", comment.g("item"));
        assertEquals("1", comment.g("user"));
    }

    @Test
    public void videoIsSubmittedFromTheListWithTheRequiredFields() throws Exception {
        MainActivity main = openList();
        main.findViewById(R.id.post_message).performClick();
        Intent form = shadowOf(main).getNextStartedActivity();
        // The form is started from the intent the list's post button produced, so any extras it
        // carries reach the activity.
        AddVideoNewsActivity activity = Robolectric.buildActivity(AddVideoNewsActivity.class, form).setup().get();
        MenuBuilder menu = menu(activity);
        EditText title = (EditText) activity.findViewById(R.id.title), url = (EditText) activity.findViewById(R.id.url),
                description = (EditText) activity.findViewById(R.id.description);

        title.setText("Гололёд на трассе");
        // Menu item id 0 is the send action. With only the title filled, the URL and description
        // are flagged as required and nothing is sent.
        menu.performIdentifierAction(0, 0);
        assertNull(title.getError());
        assertEquals("Обязательное поле", url.getError().toString());
        assertEquals("Обязательное поле", description.getError().toString());
        // The row count is taken before the valid send, so the new video must be the single row
        // added at index videos.
        int videos = site.rows("video").size();

        url.setText("https://example.org/ice.mp4");
        description.setText("Скользко после дождя");
        ((EditText) activity.findViewById(R.id.placement)).setText("Объездная");
        menu.performIdentifierAction(0, 0);
        // The activity finishing marks the end of a successful send.
        Start.waitFor(activity::isFinishing);
        assertEquals("Видео отправлено. После проверки модератором оно станет активно", ShadowToast.getTextOfLatestToast());
        List<Row> rows = site.rows("video");
        assertEquals(videos + 1, rows.size());
        Row video = rows.get(videos);
        // The fields are joined with "|" so one assertion covers them all and a failure shows
        // every value at once.
        assertEquals("Гололёд на трассе|https://example.org/ice.mp4|Скользко после дождя|Объездная|1",
                video.g("title") + "|" + video.g("url") + "|" + video.g("description") + "|" + video.g("placement") + "|" + video.g("user"));
    }
}
