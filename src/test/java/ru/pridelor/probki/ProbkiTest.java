/*
 * Robolectric tests for the traffic screen: its list of chat messages, posting with attached
 * photos, and the image viewer. open() resets the SiteServer and may log in, then launches the app
 * and moves through the drawer to the traffic fragment, and it fills the shared fields main,
 * screen, list and media. The tests then drive those views and check the results against the
 * SiteServer's tables. The Media provider stands in for the media store, so camera and gallery
 * picks in pick() resolve to PNG files written by write(). Upload progress is read from the
 * notifications that the NotificationManager shadow has recorded.
 */
package ru.pridelor.probki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import ru.pridelor.R;
import ru.pridelor.api.ProbkiApi;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.api.classes.ProbkaListItem;
import ru.pridelor.imageview.ImageViewActivity;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.start.Start;
import ru.pridelor.stub.Row;
import ru.pridelor.stub.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProbkiTest {
    /**
     * Prefix of the image URLs the server hands out; the expected photo URLs are this plus a file
     * name.
     */
    private static final String AS = "https://www.autosite.example/img/";
    private final Context app = RuntimeEnvironment.getApplication();
    private AppCompatActivity main;
    private View screen;
    private ListView list;
    /**
     * Registered by open() under the media store authority, so the app's media queries reach it;
     * pick() and gallery() use it to map content uris to file paths.
     */
    private Media media;

    /**
     * The server reset and cookie clearing come before any login, so no session carries over from
     * another test. A null user leaves the app as a guest. The provider is set up before launch so
     * the app can resolve media uris from the start.
     */
    private void open(String user, String password) throws Exception {
        SiteServer.start().reset();
        ProfileApi.clearCookies(app);
        media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        if (user != null) AppPreferences.Profile.setProfile(ProfileApi.login(app, user, password));
        main = (AppCompatActivity) Start.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_probki, 0);
        // Waits until the container holds the traffic fragment before reading its view; until then
        // findFragmentById can return the previous fragment.
        Start.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ProbkiFragment);
        screen = main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        list = screen.findViewById(android.R.id.list);
        // More than ten rows, header included, means the first page has loaded; the first test
        // later expects 13 rows once page 2 arrives.
        assertTrue(Start.waitFor(() -> list.getCount() > 10));
    }

    /**
     * Positions are adapter positions, and position 0 is the header row, so the newest message is
     * at 1.
     */
    private String message(int position) {
        return ((ProbkaListItem) list.getItemAtPosition(position)).getMain().toString();
    }

    /**
     * Only visible rows have child views, so after scrolling the child index is position minus the
     * first visible position: for position 10 with row 7 at the top, that is child 3.
     */
    private View row(int position) throws Exception {
        list.setSelection(position);
        Start.waitFor(() -> list.getFirstVisiblePosition() <= position && position <= list.getLastVisiblePosition());
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View view, int id) {
        // Non-breaking spaces become plain spaces so assertions can be written with ordinary
        // spaces.
        return ((TextView) view.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    private void pullToRefresh() throws Exception {
        // Reads the refresh listener from SwipeRefreshLayout's private mListener field and calls
        // onRefresh directly, which skips the swipe gesture and its animation.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(screen.findViewById(R.id.refresh))).onRefresh();
    }

    @Test
    public void trafficScreenShowsLevelWeatherAndChat() throws Exception {
        open(null, null);
        // The header shows the server's traffic level, text and temperature; level 5 is checked
        // against the yellow light drawable through the resource id recorded by its shadow.
        assertEquals("5", text(screen, R.id.svetoforPoint));
        assertEquals("Движение плотное", text(screen, R.id.probkiText));
        assertEquals("+12", text(screen, R.id.weatherText));
        assertEquals(R.drawable.svetafor_yellow, shadowOf(((ImageView) screen.findViewById(R.id.svetoforImage)).getDrawable()).getCreatedFromResId());
        // The weather icon loads asynchronously, so the test waits for a drawable instead of
        // asserting at once.
        assertTrue(Start.waitFor(() -> ((ImageView) screen.findViewById(R.id.weatherImage)).getDrawable() != null));

        // the header row is no message: a long press on it offers no menu
        assertEquals(0, list.getFirstVisiblePosition());
        // At position 0 the first child is the header row.
        list.getChildAt(0).performLongClick();
        assertNull(ShadowDialog.getLatestDialog());

        // newest first; the header row is not a message and page 1 is not lost to page 2
        View first = row(1);
        assertEquals("Водитель", text(first, R.id.txtTopLeft));
        assertEquals("10.04.2024 09:30", text(first, R.id.txtTopRight));
        assertEquals("Спасибо всем за информацию!", text(first, R.id.text1));
        ImageView avatar = first.findViewById(R.id.imgAvatar);
        // The avatar is fetched in the background; the test waits until it is both visible and
        // drawn.
        assertTrue(Start.waitFor(() -> avatar.getVisibility() == View.VISIBLE && avatar.getDrawable() != null));
        assertEquals("Вот фото пробки у вокзала.", message(10));

        // the end of the list brings page 2
        row(list.getCount() - 1);
        // 13 rows: the header, the first page, and the messages page 2 appended after scrolling to
        // the last row.
        assertTrue(Start.waitFor(() -> list.getCount() == 13));
        assertEquals("Объездная стоит от заправки до моста.", message(12));

        // a photo opens the viewer on all of the message's photos at that one
        View photos = row(10);
        // The message at position 10 has two photos, and its third image slot carries no tag.
        assertNull(photos.findViewById(R.id.imgThree).getTag());
        photos.findViewById(R.id.imgTwo).performClick();
        // The viewer intent lists every photo of the message, not just the one clicked.
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList(AS + "jam.png", AS + "jam2.png"), viewer.getStringArrayListExtra("IMAGE_URLS_KEY"));
        ImageViewActivity images = Robolectric.buildActivity(ImageViewActivity.class, viewer).setup().get();
        // The subtitle is a 1-based page over the count, so opening on the second photo shows "2 /
        // 2" and paging to 0 shows "1 / 2".
        assertEquals("2 / 2", images.getSupportActionBar().getSubtitle());
        ((ViewPager) images.findViewById(R.id.pager)).setCurrentItem(0);
        assertEquals("1 / 2", images.getSupportActionBar().getSubtitle());

        // the context menu shares a message
        row(1).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the long-press menu shares; the shared text is the time, author and text, one
        // per line.
        shadowOf(menu).clickOnItem(0);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("10.04.2024 09:30\nВодитель\nСпасибо всем за информацию!", share.getStringExtra(Intent.EXTRA_TEXT).replace('\u00a0', ' '));

        // a message sent meanwhile shows on pull to refresh
        ProfileApi.login(app, "marina", "marina123");
        ProbkiApi.send(app, "Мост свободен", new ArrayList<String>());
        pullToRefresh();
        // Newest first, so the fresh message lands at position 1, just under the header.
        assertTrue(Start.waitFor(() -> "Мост свободен".equals(message(1))));
    }

    /** The device's media store, as far as the app and the system ask it here: a scanned file's uri and its path. */
    public static class Media extends ContentProvider {
        /**
         * A uri's last segment is a 1-based index into this list.
         */
        private final List<String> files = new ArrayList<>();

        /**
         * The id is the list size after adding, so the first path gets id 1 and path() subtracts
         * one to find it again.
         */
        Uri add(String path) {
            files.add(path);
            return Uri.parse("content://media/external/images/media/" + files.size());
        }

        String path(Uri uri) {
            return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, add(arg));
            return result;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{path(uri)});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri is reported as a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Nothing is stored on insert, and delete and update touch no rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picks from the source chooser on screen (0 camera, 1 gallery) and hands the app what the source gives back. */
    private void pick(int source, int resultCode, Intent data) throws Exception {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(source);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        if (source == 0) {
            // the camera writes its shot where the app asked
            Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            write(new File("file".equals(output.getScheme()) ? output.getPath() : media.path(output)));
        }
        shadowOf(main).receiveResult(started.intent, resultCode, data);
    }

    private static void write(File image) throws Exception {
        // Parent directories are created first, so writing into a missing folder does not fail.
        image.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(png());
        }
    }

    /** An image in the media store, as a gallery hands it back. */
    private Uri gallery() throws Exception {
        // The returned uri resolves through Media.query back to this file.
        File image = new File(app.getExternalFilesDir(null), "jam.png");
        write(image);
        return media.add(image.getPath());
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A real 64 by 48 PNG, all black, so image decoders in the app accept it.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    private List<Notification> uploads() {
        // Every notification posted so far. An upload updates its own notification, so index 0
        // moves from progress to done.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n) {
        // A missing text becomes the string "null" rather than a null.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private TextView badge() {
        // The counter badge is found by its position, as the second child of the attach button's
        // parent.
        return (TextView) ((android.view.ViewGroup) screen.findViewById(R.id.attach_button).getParent()).getChildAt(1);
    }

    @Test
    public void postWithPhotosFromGalleryAndCamera() throws Exception {
        open("ivan", "ivan123");
        screen.findViewById(R.id.post_message).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.quick_post_panel).getVisibility());
        ((TextView) screen.findViewById(R.id.post_text)).setText("Пробка на объездной, фото");

        screen.findViewById(R.id.attach_button).performClick();
        pick(1, Activity.RESULT_OK, new Intent().setData(gallery()));
        // Right after the pick, the notification shows progress. The badge reaching 1 marks the
        // upload as done, and the same notification then reports completion.
        assertEquals("Загрузка", text(uploads().get(0)));
        assertTrue(Start.waitFor(() -> "1".equals(badge().getText().toString())));
        assertEquals(View.VISIBLE, badge().getVisibility());
        assertEquals("Завершено", text(uploads().get(0)));

        // with an attachment the list of attachments comes first; "Добавить" goes on to the sources
        screen.findViewById(R.id.attach_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the source chooser opened by the positive button is showing
        // before pick() reads the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The camera returns no data; the app reads the file it named in EXTRA_OUTPUT.
        pick(0, Activity.RESULT_OK, null);
        assertTrue(Start.waitFor(() -> "2".equals(badge().getText().toString())));
        // The second upload posts a second notification.
        assertEquals(2, uploads().size());

        screen.findViewById(R.id.send_button).performClick();
        assertTrue(Start.waitFor(() -> "Пробка на объездной, фото".equals(message(1))));
        List<Row> chat = SiteServer.start().rows("chat");
        Row sent = chat.get(chat.size() - 1);
        // The server stores the sender's user id, here "1", next to the text.
        assertEquals("1 Пробка на объездной, фото", sent.g("user") + " " + sent.g("text"));
        int photos = 0;
        // Counts photo rows of kind "c" linked to the sent message's id; both attachments must be
        // there.
        for (Row photo : SiteServer.start().rows("photo")) if (photo.g("item").equals(sent.g("id")) && photo.g("kind").equals("c")) photos++;
        assertEquals(2, photos);
        assertEquals(2, ((ProbkaListItem) list.getItemAtPosition(1)).getBigPhotos().size());
        // A successful send clears the text, hides the badge and closes the panel.
        assertEquals("", text(screen, R.id.post_text));
        assertEquals(View.GONE, badge().getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.quick_post_panel).getVisibility());
    }

    @Test
    public void postRefusesGuestsEmptyTextAndFailedUploads() throws Exception {
        open(null, null);
        // The chat row count taken here proves at the end that nothing was added.
        int messages = SiteServer.start().rows("chat").size();
        screen.findViewById(R.id.post_message).performClick();
        ((TextView) screen.findViewById(R.id.post_text)).setText("Текст");
        screen.findViewById(R.id.send_button).performClick();
        // A guest's send is stopped in the app with a toast.
        assertTrue(ShadowToast.showedToast("Необходимо залогиниться!"));

        // a guest's upload is refused by the site: the notification says so, nothing is attached
        screen.findViewById(R.id.attach_button).performClick();
        pick(1, Activity.RESULT_OK, new Intent().setData(gallery()));
        // The upload itself starts, but the site refuses it, and the notification text starts with
        // the site's login prompt.
        assertTrue(Start.waitFor(() -> !uploads().isEmpty() && text(uploads().get(0)).startsWith("Введите логин и пароль")));
        assertEquals(View.GONE, badge().getVisibility());

        // a cancelled pick uploads nothing
        screen.findViewById(R.id.attach_button).performClick();
        pick(1, Activity.RESULT_CANCELED, null);
        // Still one notification: a cancelled pick starts no upload.
        assertEquals(1, uploads().size());

        // Now logged in, the only reason left to refuse the send is the empty text.
        AppPreferences.Profile.setProfile(ProfileApi.login(app, "ivan", "ivan123"));
        ((TextView) screen.findViewById(R.id.post_text)).setText("");
        screen.findViewById(R.id.send_button).performClick();
        assertTrue(ShadowToast.showedToast("Необходимо ввести текст!"));
        assertEquals(messages, SiteServer.start().rows("chat").size());
    }

    @Test
    public void imageViewerPagesImagesAndShowsALocalFile() throws Exception {
        // This test does not use open(); it resets the server itself and hosts the viewer from a
        // plain activity.
        SiteServer.start().reset();
        Activity host = Robolectric.setupActivity(Activity.class);
        // Start index 1 opens on the second of three images, so the subtitle is "2 / 3".
        ImageViewActivity.startActivity(host, new ArrayList<>(Arrays.asList(AS + "jam.png", AS + "cam1.png", AS + "cam2.png")), 1);
        ImageViewActivity images = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ViewPager pager = images.findViewById(R.id.pager);
        assertEquals("2 / 3", images.getSupportActionBar().getSubtitle());
        pager.setCurrentItem(2);
        assertEquals("3 / 3", images.getSupportActionBar().getSubtitle());
        // The ViewPager keeps only nearby pages as children; the test waits until every one of
        // them has drawn its image.
        assertTrue(Start.waitFor(() -> shown(pager) == pager.getChildCount()));

        // a photo the user picked is a bare path
        File picked = new File(app.getExternalFilesDir(null), "picked.png");
        write(picked);
        // The single-path form opens one page on a local file.
        ImageViewActivity.startActivity(host, picked.getPath());
        ImageViewActivity local = Robolectric.buildActivity(ImageViewActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        assertEquals("1 / 1", local.getSupportActionBar().getSubtitle());
        ViewPager one = local.findViewById(R.id.pager);
        assertTrue(Start.waitFor(() -> shown(one) == 1));
    }

    /** How many of the pager's pages show their image. */
    private static int shown(ViewPager pager) {
        // Each child is cast to ImageView, so a pager child of another kind makes this throw.
        int shown = 0;
        for (int i = 0; i < pager.getChildCount(); i++) if (((ImageView) pager.getChildAt(i)).getDrawable() != null) shown++;
        return shown;
    }
}
