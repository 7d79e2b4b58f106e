/*
 * Robolectric tests for private messages: the folder and message lists with paging, reading a
 * message and the new-message count, the reader's font, style and save menu, the reply and quote
 * forms, the recipient lookup, recovery after the site fails, and keeping typed text across
 * recreation. Before each test, setUp resets the SiteServer and stores a logged-in profile.
 * Results are checked in the server's "pm" rows through inbox(), in the web view's last loaded
 * HTML through html(), and in the new-message counter, which runCounter() updates by running the
 * started QmsService intents by hand.
 */
package ru.pridelor.qms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuBuilder;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import ru.pridelor.R;
import ru.pridelor.UrlManager;
import ru.pridelor.api.MessageApi;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.api.classes.MessageListItem;
import ru.pridelor.controls.AppWebView;
import ru.pridelor.news.NewsJobsTest;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.qms.list.MessagesActivity;
import ru.pridelor.qms.message.MessageActivity;
import ru.pridelor.qms.message.MessageFragment;
import ru.pridelor.qms.message.NewMessageActivity;
import ru.pridelor.services.QmsService;
import ru.pridelor.start.Start;
import ru.pridelor.stub.Row;
import ru.pridelor.stub.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 8: folders and messages, reading a message, reply and quote, a new message. */
@RunWith(RobolectricTestRunner.class)
public class MessagesJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Every test starts from the server's initial rows, logged in as user id "1".
        SiteServer.start().reset();
        AppPreferences.Profile.setProfile(ProfileApi.login(app, "ivan", "ivan123"));
    }

    @Test
    public void foldersAndMessagesTwentyAPage() throws Exception {
        // The twenty messages are sent under the second account's session to user "1", then the
        // stored profile goes back to user "1" before launch.
        ProfileApi.login(app, "marina", "marina123");
        for (int i = 1; i <= 20; i++) MessageApi.send(app, "1", "Вопрос " + i, "Текст " + i);
        AppPreferences.Profile.setProfile(ProfileApi.login(app, "ivan", "ivan123"));
        Activity main = Start.launch();
        // The forum's private-message link is handled in the app and starts MessagesActivity
        // through the application context, which is why the application shadow records it.
        assertTrue(UrlManager.tryOpenUrl(main, "https://www.motorforum.example/index.php?i=pm"));
        assertEquals(MessagesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        Activity messages = Robolectric.buildActivity(MessagesActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The folder list has two rows, and the first is the inbox.
        assertTrue(Start.waitFor(() -> Start.rows(messages.findViewById(R.id.container)).size() == 2));
        assertTrue(Start.rows(messages.findViewById(R.id.container)).get(0).contains("Входящие"));
        ListView folders = messages.findViewById(android.R.id.list);
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        assertTrue(Start.waitFor(() -> Start.rows(messages.findViewById(R.id.container)).toString().contains("Вопрос 20")));
        ListView list = messages.findViewById(android.R.id.list);
        // A page holds 20 messages, so the first page holds only the twenty just sent, newest
        // first.
        assertEquals(20, list.getAdapter().getCount());
        assertTrue(Start.rows(list).get(0).startsWith("marina | "));
        list.setSelection(19);
        // Selecting the last row loads the next page, which brings the two earlier messages: 22 in
        // all.
        assertTrue(Start.waitFor(() -> list.getAdapter().getCount() == 22));
        assertEquals("Шины", ((MessageListItem) list.getAdapter().getItem(20)).getTitle());
        // Bold marks an unread message; the one at 21 is unread and has id "1".
        assertFalse(bold(list, 20));
        assertEquals("Встреча клуба", ((MessageListItem) list.getAdapter().getItem(21)).getTitle());
        assertTrue(bold(list, 21));
        // A null view works here because the click is resolved by position.
        list.performItemClick(null, 21, 21);
        Intent open = shadowOf(messages).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("1", open.getStringExtra(MessageFragment.MESSAGE_ID_KEY));
    }

    @Test
    public void readingLowersTheNewCountAndMenuWorks() throws Exception {
        Activity main = Start.launch();
        TextView count = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.new_messages);
        // Runs the check the app started on launch, so the header shows one new message.
        runCounter();
        assertEquals("Личные сообщения (1)", count.getText().toString());
        MessageActivity.startActivity(main, "1", "Встреча клуба");
        Activity message = Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        AppWebView web = message.findViewById(R.id.webView);
        assertTrue(Start.waitFor(() -> html(web) != null));
        assertEquals("Встреча клуба", message.getTitle());
        assertTrue(html(web).contains("Привет! В субботу встреча клуба у озера, приедешь?"));
        // After reading, a fresh check lowers the count to zero.
        runCounter();
        assertEquals("Личные сообщения (0)", count.getText().toString());

        shadowOf(message).clickMenuItem(R.id.font_size);
        AlertDialog font = ShadowAlertDialog.getLatestAlertDialog();
        // Seekbar progress 11 sets a font size of 12, applied to the web view at once; the
        // preference is saved only after the positive button.
        NewsJobsTest.drag(font.findViewById(R.id.value_seekbar), 11);
        assertEquals(12, web.getSettings().getDefaultFontSize());
        font.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Start.waitFor(() -> AppPreferences.getWebViewFontSize() == 12));
        shadowOf(message).clickMenuItem(R.id.style);
        // Style item 1 reloads the page with a stylesheet that loads less-dev.js.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertTrue(Start.waitFor(() -> html(web).contains("forum/js/less-dev.js")));
        shadowOf(message).clickMenuItem(R.id.save_page);
        // The toast text after its prefix is the saved file's path, and the file must match the
        // HTML shown byte for byte.
        String saved = ShadowToast.getTextOfLatestToast().replace("Страница сохранена: ", "");
        assertEquals(html(web), new String(Files.readAllBytes(Paths.get(saved)), "UTF-8"));
    }

    @Test
    public void replyAndQuoteFillTheFormAndSend() throws Exception {
        Activity main = Start.launch();
        MessageActivity.startActivity(main, "1", "Встреча клуба");
        Activity message = Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Reply fills the recipient and a "Re: " subject and leaves the body empty; quote puts the
        // original text into a quote tag.
        shadowOf(message).clickMenuItem(R.id.reply);
        Activity reply = form(shadowOf(message).getNextStartedActivity());
        assertEquals("marina", text(reply, R.id.username));
        assertEquals("Re: Встреча клуба", text(reply, R.id.subject));
        assertEquals("", text(reply, R.id.message));
        shadowOf(message).clickMenuItem(R.id.quote_message);
        Activity quote = form(shadowOf(message).getNextStartedActivity());
        assertEquals("[quote=\"marina\"]Привет! В субботу встреча клуба у озера, приедешь?[/quote]", text(quote, R.id.message).trim());
        ((EditText) quote.findViewById(R.id.message)).append("Приеду!");
        shadowOf(quote).clickMenuItem(R.id.send_message);
        // A successful send finishes the form; the message then sits first in user "2"'s inbox,
        // sent from "1".
        assertTrue(Start.waitFor(quote::isFinishing));
        assertEquals("Сообщение отправлено", ShadowToast.getTextOfLatestToast());
        Row sent = inbox("2").get(0);
        assertEquals("1", sent.g("from"));
        assertEquals("Re: Встреча клуба", sent.g("title"));
        assertTrue(sent.g("text").endsWith("[/quote]\nПриеду!"));
    }

    @Test
    public void newMessageFindsRecipientByName() throws Exception {
        Activity messages = Robolectric.buildActivity(MessagesActivity.class).setup().get();
        MenuBuilder menu = new MenuBuilder(messages);
        // Builds the options menu into a MenuBuilder and performs its first item, which starts the
        // new-message form.
        messages.onCreateOptionsMenu(menu);
        menu.performItemAction(menu.getItem(0), 0);
        Activity form = Robolectric.buildActivity(NewMessageActivity.class, shadowOf(messages).getNextStartedActivity()).setup().get();
        EditText user = form.findViewById(R.id.username);
        EditText subject = form.findViewById(R.id.subject);
        // The lookup runs when the name field loses focus: an unknown name sets an error on the
        // field, and a partial name that matches several users opens a chooser.
        user.requestFocus();
        user.setText("Петров");
        subject.requestFocus();
        assertTrue(Start.waitFor(() -> user.getError() != null));
        assertEquals("Пользователь не найден!", user.getError().toString());

        user.requestFocus();
        user.setText("i");
        subject.requestFocus();
        assertTrue(Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ivan", chooser.getListView().getAdapter().getItem(0).toString());
        assertEquals("marina", chooser.getListView().getAdapter().getItem(1).toString());
        shadowOf(chooser).clickOnItem(1);

        // Sending with an empty subject and body marks both as required and sends nothing.
        shadowOf(form).clickMenuItem(R.id.send_message);
        assertEquals("Обязательное поле", subject.getError().toString());
        assertEquals("Обязательное поле", ((EditText) form.findViewById(R.id.message)).getError().toString());
        subject.setText("Шины");
        ((EditText) form.findViewById(R.id.message)).setText("Шины ещё продаются?");
        shadowOf(form).clickMenuItem(R.id.send_message);
        assertTrue(Start.waitFor(form::isFinishing));
        Row sent = inbox("2").get(0);
        assertEquals("1", sent.g("from"));
        assertEquals("Шины ещё продаются?", sent.g("text"));
    }

    @Test
    public void anErrorIsShownOnceAndTheMessageAfterTheSiteAnswers() throws Exception {
        Activity main = Start.launch();
        // With the server closed, loading the message fails and an error dialog appears. The
        // dialog is cleared and the server restarted; after a full stop-and-resume cycle the page
        // loads and no second dialog is shown.
        SiteServer.start().close();
        MessageActivity.startActivity(main, "1", "Встреча клуба");
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        assertTrue(Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        ShadowAlertDialog.reset();
        SiteServer.start();
        controller.pause().stop().restart().start().resume();
        AppWebView web = controller.get().findViewById(R.id.webView);
        assertTrue(Start.waitFor(() -> html(web) != null));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void recreatedFormsKeepWhatWasTyped() throws Exception {
        Activity main = Start.launch();
        MessageActivity.startActivity(main, "1", "Встреча клуба");
        Activity message = Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(message).clickMenuItem(R.id.quote_message);
        ActivityController<NewMessageActivity> quote = Robolectric.buildActivity(NewMessageActivity.class, shadowOf(message).getNextStartedActivity()).setup();
        assertTrue(Start.waitFor(() -> text(quote.get(), R.id.subject).length() > 0));
        ((EditText) quote.get().findViewById(R.id.subject)).setText("Суббота");
        ((EditText) quote.get().findViewById(R.id.message)).setText("Приеду!");
        // After recreation the form may load again; the test waits until the progress dialog is
        // gone, then checks that the typed text survived.
        quote.recreate();
        assertTrue(Start.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("Суббота", text(quote.get(), R.id.subject));
        assertEquals("Приеду!", text(quote.get(), R.id.message));

        NewMessageActivity.newMessageActivity(main);
        ActivityController<NewMessageActivity> blank = Robolectric.buildActivity(NewMessageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ((EditText) blank.get().findViewById(R.id.username)).setText("marina");
        // A blank new-message form keeps its recipient field across recreation as well.
        blank.recreate();
        assertEquals("marina", text(blank.get(), R.id.username));
    }

    private static boolean bold(ListView list, int position) {
        // Asks the adapter for a fresh row view, so the check works for rows that are off screen.
        Typeface face = ((TextView) list.getAdapter().getView(position, null, list).findViewById(android.R.id.text1)).getTypeface();
        return Typeface.DEFAULT_BOLD.equals(face);
    }

    /** Runs the new-message checks the app started, as the system would run the service. */
    private void runCounter() throws Exception {
        // Drains every started service intent and runs only the QmsService ones, synchronously;
        // other services are dropped.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; )
            if (QmsService.class.getName().equals(service.getComponent().getClassName()))
                Robolectric.buildIntentService(QmsService.class, service).handleIntent();
        Start.waitFor(() -> true);
    }

    private static Activity form(Intent intent) throws InterruptedException {
        Activity form = Robolectric.buildActivity(NewMessageActivity.class, intent).setup().get();
        // The form fills its subject in the background; the wait does not assert, so a form that
        // never fills is still returned.
        Start.waitFor(() -> text(form, R.id.subject).length() > 0);
        return form;
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    /** The user's inbox at the stand-in, newest first. */
    private static List<Row> inbox(String owner) throws Exception {
        // Keeps folder "1" rows for the given owner, and reverses the table's order so the latest
        // row comes first.
        List<Row> rows = SiteServer.start().rows("pm");
        rows.removeIf(r -> !r.g("owner").equals(owner) || !r.g("folder").equals("1"));
        java.util.Collections.reverse(rows);
        return rows;
    }

    private static String html(AppWebView web) {
        // Null until the web view has loaded data with a base URL, and otherwise the data of the
        // last such load.
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
