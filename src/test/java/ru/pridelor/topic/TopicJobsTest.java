/*
 * Drives TopicActivity against SiteServer: reading pages and anchors with back navigation, the
 * options menu, quick reply with its checks, BB panel and attachments, editing, deleting and
 * quoting posts, the user menu and a poll vote. controller and activity hold the current
 * TopicActivity, web its AppWebView, and html the last page rendered. open builds the activity for
 * a viewtopic query, shownIn binds those fields and fires the WebView load callbacks, and shown
 * waits for getHtml to return a new string. Every step that makes the topic render again must be
 * followed by shown, or html stays stale. page() returns the HTMLOUT bridge, so tests call what
 * the page's javascript links call, and link() hands a URL to the WebViewClient as if a link were
 * tapped.
 */
package ru.pridelor.topic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;

import ru.pridelor.App;
import ru.pridelor.R;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.controls.AppWebView;
import ru.pridelor.post.AttachsDialogFragment;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.qms.message.NewMessageActivity;
import ru.pridelor.start.Start;
import ru.pridelor.stub.Row;
import ru.pridelor.stub.SiteServer;
import ru.pridelor.topic.htmloutinterfaces.TopicOut;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Reading a topic and what its page offers, through TopicActivity against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TopicJobsTest {
    private ActivityController<TopicActivity> controller;
    private TopicActivity activity;
    private AppWebView web;
    /**
     * The last rendered page. shown compares it by reference, so a new render with identical text
     * still counts as new.
     */
    private String html;

    @Before
    public void setUp() throws Exception {
        // Reset so posts deleted or edited by one test are back for the next.
        SiteServer.start().reset();
        ProfileApi.clearCookies(App.getInstance());
    }

    private static void login(String name) throws Exception {
        // Accounts use the name plus "123" as password. The returned profile is stored, so the app
        // treats the user as signed in.
        AppPreferences.Profile.setProfile(ProfileApi.login(App.getInstance(), name, name + "123"));
    }

    private void open(String url) throws Exception {
        // url is the query after the question mark, for example "t=1" for topic 1.
        controller = Robolectric.buildActivity(TopicActivity.class, new Intent(App.getInstance(), TopicActivity.class)
                .putExtra(TopicFragment.TOPIC_PAGE_URL_KEY, "https://www.pridelor.ru/forum/viewtopic.php?" + url)).setup();
        shownIn(controller.get());
    }

    private void shownIn(TopicActivity shown) throws Exception {
        activity = shown;
        // The fragment is found by its TopicFragment.ID tag, and the test works on its WebView.
        web = ((TopicFragment) activity.getSupportFragmentManager().findFragmentByTag(TopicFragment.ID)).getWebView();
        // Fires the client callbacks a real page load would run.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        shown();
    }

    /** Waits for the next page the topic renders and lets its load callbacks and delayed scroll run. */
    private void shown() throws Exception {
        // Kept in a local because the lambda needs an effectively final value, and != compares
        // references, so any newly produced string counts.
        String before = html;
        assertTrue(Start.waitFor(() -> web.getHtml() != null && web.getHtml() != before));
        // Advancing the clock 300 ms lets the delayed scroll posted after the load run before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        html = web.getHtml();
    }

    private TopicOut page() {
        // The object the topic registered under "HTMLOUT"; calling its methods stands in for
        // javascript links.
        return (TopicOut) shadowOf(web).getJavascriptInterface("HTMLOUT");
    }

    private void link(String url) {
        // The path is prefixed with the forum host. The return value is ignored, and only what the
        // app does in response is checked.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.autoforum.example/" + url);
    }

    /** The next activity started, past ACRA's report dialog (under Robolectric the asset copy at start fails). */
    private static Intent next(Activity activity) {
        Intent intent;
        // Skips any intent whose component mentions "acra". String.valueOf turns a null component
        // into "null", so such intents are kept.
        do intent = shadowOf(activity).getNextStartedActivity(); while (intent != null && String.valueOf(intent.getComponent()).contains("acra"));
        return intent;
    }

    private String subtitle() {
        // Reads as "page / pages", for example "1 / 2". A null subtitle becomes "null".
        return String.valueOf(activity.getSupportActionBar().getSubtitle());
    }

    private String js() {
        // The last script string passed to evaluateJavascript, for example scrollToElement("33");.
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs what opens a dialog (a page's call to its bridge), then clicks the item that reads text. */
    private static void choose(Runnable open, String text) {
        // Idling after open lets the dialog appear. The match is on each item's toString, and a
        // miss throws with the text as message.
        open.run();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        for (int i = 0; i < items.getCount(); i++)
            if (text.equals(items.getItemAtPosition(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        throw new AssertionError(text);
    }

    private static void button(int which) {
        // which is one of AlertDialog's BUTTON constants; the idle lets the click's effects run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    private EditText reply() {
        // The quick-reply text field in the topic's post panel.
        return (EditText) activity.findViewById(R.id.txtPost);
    }

    @Test
    public void readingPagesAnchorsAndBack() throws Exception {
        // Topic 1 has two pages; page 1 ends with post 30 and holds no post 31.
        open("t=1");
        assertEquals("Зимняя резина: шипы или липучка?", activity.getSupportActionBar().getTitle());
        assertEquals("1 / 2", subtitle());
        assertTrue(html.contains("<div class=\"post_body\" id=\"post_body_30\">Обкатку не забывайте") && !html.contains("post_body_31"));
        assertTrue(html.contains("<div class=\"navi\" id=\"top_navi\">") && html.contains("href=\"javascript:HTMLOUT.nextPage()\""));
        page().nextPage();
        shown();
        // After nextPage the activity is recreated, and page 2 must survive it. shownIn rebinds
        // the fields to the new activity.
        shownIn(controller.recreate().get());
        assertEquals("2 / 2", subtitle());
        assertTrue(html.contains("id=\"post_body_31\"") && html.contains("id=\"post_body_35\""));
        // Post 33 is on the shown page, so the link only scrolls and nothing reloads. Post 5 is on
        // page 1, so that link loads the page and then scrolls.
        link("forum/viewtopic.php?p=33#33");
        assertEquals("scrollToElement(\"33\");", js());
        link("forum/viewtopic.php?p=5#5");
        shown();
        assertEquals("1 / 2", subtitle());
        assertEquals("scrollToElement(\"5\");", js());
        page().lastPage();
        shown();
        assertEquals("2 / 2", subtitle());
        page().firstPage();
        shown();
        assertEquals("1 / 2", subtitle());
        choose(() -> page().jumpToPage(), "Страница 2");
        shown();
        assertEquals("2 / 2", subtitle());
        // Pages visited: 1, 2, recreate, 1, 2, 1, 2 and then 1 after prevPage. Back returns to 2,
        // then to 1, and the activity is still not finishing.
        page().prevPage();
        shown();
        activity.onBackPressed();
        shown();
        assertEquals("2 / 2", subtitle());
        activity.onBackPressed();
        shown();
        assertEquals("1 / 2", subtitle());
        assertFalse(activity.isFinishing());
        // Post 33 is on page 2 while page 1 is shown, so this loads. The anchor's apostrophe has
        // to survive inside the double-quoted script argument.
        link("forum/viewtopic.php?p=33#o'brien");
        shown();
        assertEquals("scrollToElement(\"o'brien\");", js());
    }

    @Test
    public void topicMenuReloadFontSizeStyleAndSavePage() throws Exception {
        open("t=1");
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Reload renders the page again. Afterwards a link to post 33 on page 2 loads that page
        // and scrolls to it.
        web.setScrollY(700);
        menu.performIdentifierAction(R.id.reload, 0);
        shown();
        link("forum/viewtopic.php?p=33#33");
        shown();
        assertEquals("scrollToElement(\"33\");", js());

        menu.performIdentifierAction(R.id.font_size, 0);
        ((SeekBar) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.value_seekbar)).setProgress(21);
        assertEquals(22, web.getSettings().getDefaultFontSize());
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(22, AppPreferences.getWebViewFontSize());

        // Developer mode swaps the style.css stylesheet for the less-dev.js script, and the page
        // is rendered again.
        choose(() -> menu.performIdentifierAction(R.id.style, 0), "Режим разработчика");
        shown();
        assertTrue(html.contains("forum/js/less-dev.js") && !html.contains("style.css"));

        menu.performIdentifierAction(R.id.save_page, 0);
        // The toast text after its prefix is the saved file path. The file must hold exactly the
        // current html in UTF-8.
        String saved = ShadowToast.getTextOfLatestToast().replace("Страница сохранена: ", "");
        assertEquals(html, new String(Files.readAllBytes(new File(saved).toPath()), "UTF-8"));
    }

    private static void call(Object bridge, String method, String arg) throws Exception {
        // Looked up by reflection on the runtime class; setAccessible lets the call through when
        // that class is not public.
        Method m = bridge.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(bridge, arg);
    }

    private void send(String text) {
        reply().setText(text);
        activity.findViewById(R.id.btnSendPost).performClick();
        // Idle so the toast or dialog the click produces exists before it is checked.
        idle();
    }

    @Test
    public void quickReplyChecksPanelAttachmentsAndPosting() throws Exception {
        // Topic 3. Clicking the show/hide button makes the quick-post panel visible.
        open("t=3");
        View panel = activity.findViewById(R.id.quick_post_panel);
        activity.findViewById(R.id.btnShowHideEditPost).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Checks run in this order: the sign-in check comes first, then empty text, then text
        // shorter than three characters ("Д" has one).
        send("Проверьте сайлентблоки");
        assertEquals("Необходимо залогиниться!", ShadowToast.getTextOfLatestToast());
        login("ivan");
        send("");
        assertEquals("Текст сообщения не может быть пустым!", ShadowToast.getTextOfLatestToast());
        send("Д");
        assertEquals("Текст сообщения не может быть меньше 3-х символов!", ShadowToast.getTextOfLatestToast());

        reply().setText("");
        activity.findViewById(R.id.advanced_button).performClick();
        PopupWindow popup = shadowOf(App.getInstance()).getLatestPopupWindow();
        WebView panelPage = (WebView) popup.getContentView();
        assertTrue(popup.isShowing());
        Object bridge = shadowOf(panelPage).getJavascriptInterface("HTMLOUT");
        // Two insertBbToPost calls with "b" open and then close the tag around the inserted text,
        // giving "[b] :) [/b]".
        call(bridge, "insertBbToPost", "b");
        call(bridge, "insertTextToPost", " :) ");
        call(bridge, "insertBbToPost", "b");
        idle();
        assertEquals("[b] :) [/b]", reply().getText().toString());

        activity.findViewById(R.id.btnAttachments).performClick();
        idle();
        // The attachments dialog is found by the tag "dialog". Upload starts a picker for a
        // result.
        AttachsDialogFragment attachs = (AttachsDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        attachs.getView().findViewById(R.id.btnUpload).performClick();
        File image = new File(activity.getCacheDir(), "photo.png");
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        // The picker's result is a file URI for a small file with PNG header bytes written to the
        // cache directory.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(image)));
        assertTrue(Start.waitFor(() -> attachs.getAdapter().getCount() == 1));
        ListView list = (ListView) attachs.getView().findViewById(android.R.id.list);
        // Clicking the uploaded attachment appends its [img] BB code at the end of the reply.
        list.performItemClick(list.getChildAt(0), 0, 0);
        String bb = "[img]https://www.autoforum.example/img/up1.png[/img]";
        assertEquals("[b] :) [/b]" + bb, reply().getText().toString());

        send("Проверьте [b]сайлентблоки[/b] " + bb);
        // Sending asks for confirmation. After it the topic renders again with the BB code turned
        // into HTML, and the panel is hidden.
        button(AlertDialog.BUTTON_POSITIVE);
        shown();
        assertTrue(html, html.contains("Проверьте <b>сайлентблоки</b> <img src=\"https://www.autoforum.example/img/up1.png\">"));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void editPostLoadsSavesAndTopicShowsIt() throws Exception {
        login("ivan");
        open("t=5");
        // The bridge arguments after the post id differ between posts 41 and 42: "1","1" versus
        // "0","0".
        assertTrue(html.contains("href=\"javascript:HTMLOUT.showPostMenu('41','1','1')\"") && html.contains("showPostMenu('42','0','0')"));
        choose(() -> page().showPostMenu("41", "1", "1"), "Редактировать");
        // The editor is started for a result and loads the post text in the background, hence the
        // wait.
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        ActivityController<EditPostActivity> editing = Robolectric.buildActivity(EditPostActivity.class, edit).setup();
        EditText text = (EditText) editing.get().findViewById(R.id.txtPost);
        assertTrue(Start.waitFor(() -> text.getText().toString().equals("Посоветуйте регистратор до 10 тысяч.")));
        text.setText("");
        editing.get().findViewById(R.id.btnSendPost).performClick();
        // An empty text is refused with a toast and nothing is sent.
        assertEquals("Необходимо ввести текст сообщения!", ShadowToast.getTextOfLatestToast());
        text.setText("Посоветуйте регистратор до 12 тысяч.");
        // The changed text must survive a stop and restart, and then a recreate, after which the
        // send button is enabled again.
        editing.pause().stop().restart().start().resume();
        assertEquals("Посоветуйте регистратор до 12 тысяч.", text.getText().toString());
        EditPostActivity editor = editing.recreate().get();
        assertTrue(Start.waitFor(() -> editor.findViewById(R.id.btnSendPost).isEnabled()));
        assertEquals("Посоветуйте регистратор до 12 тысяч.", ((EditText) editor.findViewById(R.id.txtPost)).getText().toString());
        editor.findViewById(R.id.btnSendPost).performClick();
        assertTrue(Start.waitFor(editor::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Passing RESULT_OK back to the topic makes it reload and show the edited text.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
        shown();
        assertTrue(html.contains("Посоветуйте регистратор до 12 тысяч.") && !html.contains("до 10 тысяч"));
    }

    private void delete(String id) throws Exception {
        // The confirm dialog's positive button deletes; then the page renders again without that
        // post's body.
        choose(() -> page().showPostMenu(id, "1", "1"), "Удалить");
        button(AlertDialog.BUTTON_POSITIVE);
        shown();
        assertFalse(html.contains("id=\"post_body_" + id + "\""));
    }

    @Test
    public void deleteTwoPostsInOneTopic() throws Exception {
        login("ivan");
        open("t=1");
        delete("5");
        delete("9");
        assertTrue(html.contains("id=\"post_body_1\"") && html.contains("id=\"post_body_32\""));
        // matches() needs the whole id to match, so ids such as 35 or 59 do not count as 5 or 9.
        for (Row post : SiteServer.start().rows("post")) assertFalse(post.g("id").matches("5|9"));
    }

    @Test
    public void quoteChoicesFillTheReply() throws Exception {
        open("t=3");
        assertTrue(html.contains("href=\"javascript:HTMLOUT.quote('39','Водитель')\""));
        // The empty quote puts the author in the tag with a blank line inside, and opens the
        // quick-post panel.
        choose(() -> page().quote("39", "Водитель"), "Пустая цитата");
        assertEquals("[quote=\"Водитель\"]\n\n[/quote]", reply().getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.quick_post_panel).getVisibility());

        reply().setText("");
        choose(() -> page().quote("38", "sergey"), "Редактор цитаты");
        AlertDialog editor = ShadowAlertDialog.getLatestAlertDialog();
        EditText quote = (EditText) editor.findViewById(R.id.quote_text);
        // The quote editor fetches the post text in the background. Its positive button copies the
        // text into the reply.
        assertTrue(Start.waitFor(() -> quote.getText().length() > 0));
        assertEquals("[quote=\"sergey\"]Стучит спереди справа на мелких кочках. Куда смотреть?[/quote]\n", quote.getText().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(quote.getText().toString(), reply().getText().toString());

        reply().setText("");
        ((ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", " стоек "));
        choose(() -> page().quote("39", "Водитель"), "Цитата буфера");
        assertEquals("[quote=\"Водитель\"]стоек[/quote]", reply().getText().toString());
    }

    @Test
    public void userMenuInsertsNickWritesMessageAndShowsProfile() throws Exception {
        open("t=3");
        assertTrue(html.contains("href=\"javascript:HTMLOUT.showUserMenu('4','Водитель')\""));
        choose(() -> page().showUserMenu("4", "Водитель"), "Вставить ник");
        // Insert nick writes the nick in bold followed by a comma and a space.
        assertEquals("[b]Водитель[/b], ", reply().getText().toString());
        choose(() -> page().showUserMenu("4", "Водитель"), "Написать сообщение");
        // next(activity) skips report-dialog intents, so this is the message screen with the nick
        // filled in.
        Intent message = next(activity);
        assertEquals(NewMessageActivity.class.getName(), message.getComponent().getClassName());
        Activity newMessage = Robolectric.buildActivity(NewMessageActivity.class, message).setup().get();
        assertEquals("Водитель", ((EditText) newMessage.findViewById(R.id.username)).getText().toString());
        choose(() -> page().showUserMenu("4", "Водитель"), "Посмотреть профиль");
        Intent profile = next(activity);
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        // The profile opens outside the app through a VIEW URL ending in the user's id.
        assertTrue(profile.getDataString(), profile.getDataString().endsWith("mode=viewprofile&u=4"));
    }

    @Test
    public void pollVoteIsSentAndResultsShown() throws Exception {
        login("marina");
        open("t=2");
        assertTrue(html.contains("<form action=\"modules.php\" method=\"get\">") && html.contains("name=\"vote_id\" value=\"2\""));
        // The link carries the vote form's query; handling it submits the vote and the results
        // page renders.
        link("modules.php?vote_id=2&topic_id=2&mode=vote&mode=vote");
        shown();
        assertTrue(html.contains("Всего проголосовало : 3"));
        // The third vote row must hold user 2 and option 2.
        Row vote = SiteServer.start().rows("vote").get(2);
        assertEquals("2 2", vote.g("user") + " " + vote.g("option"));
    }
}
