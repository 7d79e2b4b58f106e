/*
 * Drives the photo news form under Robolectric against a stub site server. It checks the form's
 * send-time checks, image picking through a chooser, per-image uploads and the final post. Picked
 * gallery images resolve through the Gallery provider, which is registered under the media store
 * authority and maps a media Uri's last segment to a file the test writes in the pictures
 * directory. AsyncTask work is queued in background instead of run, so the test decides when
 * uploads happen; upload() drains that queue and idles the main looper so the results reach the
 * screen. The second test saves and restores the screen, once through a Parcel, and checks that
 * the upload already running is neither started twice nor lost.
 */
package ru.pridelor.photonews;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import ru.pridelor.MainActivity;
import ru.pridelor.R;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.common.ImagePicker;
import ru.pridelor.start.Start;
import ru.pridelor.stub.Row;
import ru.pridelor.stub.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, job 5: photo news with images picked through ImagePicker and uploaded one by one. */
@RunWith(RobolectricTestRunner.class)
public class PhotoNewsJobsTest {
    /**
     * Fixed contents written into every gallery file and camera shot the test hands to the screen.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg==");

    private PhotoNewsActivity activity;
    private SiteServer site;
    /**
     * Filled by the executor set through ShadowPausedAsyncTask.overrideExecutor; tasks stay here
     * until upload() runs them, so assertions can see a page while its upload is still pending.
     */
    private final List<Runnable> background = new ArrayList<>();

    /**
     * Looked up on every call because activity is replaced when the screen is rebuilt from saved
     * state.
     */
    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.images_container);
    }

    /** The pages' progress bars that are shown. */
    private int uploading() {
        // Only pages the ViewPager has attached as children are counted, so a page it has not
        // created yet adds nothing.
        int n = 0;
        for (int i = 0; i < pager().getChildCount(); i++)
            if (pager().getChildAt(i).findViewById(R.id.progressBar3).getVisibility() == View.VISIBLE) n++;
        return n;
    }

    private String send() {
        // Cleared first so the text read after sending belongs to this send and not to an earlier
        // toast.
        ShadowToast.reset();
        // The send item must report itself handled; the toast it leaves, if any, is what the
        // caller checks.
        assertTrue(activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.send_post)));
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the add button and gets the picker the app starts. */
    private Intent pick() {
        activity.findViewById(R.id.add_image_button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Both the request code and the chooser action are asserted, so pick() fails if the add
        // button opens anything but the image chooser.
        assertEquals(ImagePicker.PICK_IMAGE_ID, picker.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        return picker.intent;
    }

    /** The media store as the gallery leaves it: each image's row names its file. */
    public static class Gallery extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query, whatever its projection or selection, answers one row whose DATA column
            // holds the path of IMG_<last segment>.png; a Uri ending in /2 yields the path of
            // IMG_2.png.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{image(uri.getLastPathSegment()).getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a PNG image.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only reads are served; an insert, delete or update by the screen throws and fails
            // the test.
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Used by both the provider and the test, so the path the provider reports is the file the
     * test wrote.
     */
    private static File image(String id) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_" + id + ".png");
    }

    /** A gallery pick of an image the test wrote: the result holds its media store Uri. */
    private void pickFromGallery(int id) throws Exception {
        pick();
        // The pictures directory may not exist in the test's sandbox, and without it the
        // FileOutputStream below could not create the file.
        image("" + id).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(image("" + id))) {
            out.write(PNG);
        }
        Uri uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        // The result carries only the media Uri, so the screen has to resolve the file path
        // through the Gallery provider registered in the test.
        activity.onActivityResult(ImagePicker.PICK_IMAGE_ID, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Runs the uploads the screen started, then lets it take their results. */
    private void upload() {
        while (!background.isEmpty()) background.remove(0).run();
        // Running a task only does its background part; idling delivers the results it posted to
        // the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> uploads() {
        List<String> ids = new ArrayList<>();
        // Upload ids in the order the site returns the rows; the first test indexes this list to
        // name the expected photos.
        for (Row r : site.rows("upload")) ids.add(r.g("id"));
        return ids;
    }

    @Test
    public void photoNewsIsSentWithTheUploadedImages() throws Exception {
        site = SiteServer.start();
        site.reset();
        // Media store queries made by the screen now reach Gallery instead of a real media
        // provider.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        MainActivity main = (MainActivity) Start.launch();
        // Without cookies the first send must fail for lack of a login.
        ProfileApi.clearCookies(main);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_send_video_photo_news));
        // Built from the intent the drawer item started, so the test checks that the item opens
        // this screen.
        activity = Robolectric.buildActivity(PhotoNewsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Set after setup: from here on each AsyncTask the screen starts waits in background.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        EditText title = (EditText) activity.findViewById(R.id.title_edittext), text = (EditText) activity.findViewById(R.id.text_edittext);

        // Each send fails on the first unmet condition: login, then title, then text, then at
        // least one photo, so every step satisfies one condition and reveals the next message.
        assertEquals("Необходимо залогиниться!", send());
        ProfileApi.login(activity, "marina", "marina123");
        assertEquals("Необходимо ввести заголовок!", send());
        title.setText("Яма на Республики");
        assertEquals("Необходимо ввести текст к новости!", send());
        text.setText("Глубокая яма у остановки.");
        assertEquals("Необходимо добавить хотя бы одну фотографию!", send());

        // first pick: the storage permission is asked for, then the picker opens
        activity.findViewById(R.id.add_image_button).performClick();
        // The first tap asks for the storage permission instead of opening the chooser; granting
        // it is what opens the picker.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        // A cancelled pick with no data must add no page.
        activity.onActivityResult(ImagePicker.PICK_IMAGE_ID, Activity.RESULT_CANCELED, null);
        assertEquals(0, pager().getAdapter().getCount());

        pickFromGallery(1);
        // Idling lets the screen add the page; its upload is queued but not run, so exactly one
        // progress bar shows.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, uploading());
        upload();
        assertEquals(0, uploading());
        // Removing the only image leaves the pager empty, so the image uploaded first is not part
        // of the post.
        pager().getChildAt(0).findViewById(R.id.delete_image_button).performClick();
        assertEquals(0, pager().getAdapter().getCount());

        pickFromGallery(2);
        upload();
        // a camera shot: the camera writes the file the picker's camera intent names, and returns no data
        Uri shot = ((Intent) pick().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Stripping the last segment must leave the provider's files prefix, so the shot lives
        // under the app's files directory under that segment's name.
        assertEquals("content://ru.pridelor.provider/files/", shot.toString().replace(shot.getLastPathSegment(), ""));
        try (OutputStream out = new FileOutputStream(new File(activity.getFilesDir(), shot.getLastPathSegment()))) {
            out.write(PNG);
        }
        // A camera returns no data, so the screen has to fall back to the output Uri it handed
        // out.
        activity.onActivityResult(ImagePicker.PICK_IMAGE_ID, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, uploading());
        // Sending while one image is still uploading is refused.
        assertEquals("Необходимо дождаться загрузки фотографий на сервер!", send());
        upload();
        assertEquals(0, uploading());
        // The second gallery image and the camera shot remain.
        assertEquals(2, pager().getAdapter().getCount());

        // The send itself runs as a queued task, so upload() is needed before the screen can
        // finish.
        send();
        upload();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Сообщение отправлено."));
        List<Row> news = site.rows("news");
        Row sent = news.get(news.size() - 1);
        assertEquals("Яма на Республики", sent.g("title"));
        assertTrue(sent.g("text").contains("Глубокая яма у остановки."));
        List<String> photos = new ArrayList<>();
        for (Row p : site.rows("photo")) if (p.g("item").equals(sent.g("id")) && p.g("kind").equals("n")) photos.add(p.g("name"));
        // The deleted first image's upload is left out: with upload ids 1, 2 and 3 the expected
        // list is [up2, up3], in that order.
        assertEquals("[up" + uploads().get(1) + ", up" + uploads().get(2) + "]", photos.toString());
    }

    @Test
    public void imageStillUploadingWhenTheScreenIsRestoredIsUploadedAgain() throws Exception {
        site = SiteServer.start();
        site.reset();
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        MainActivity main = (MainActivity) Start.launch();
        // Logged in and granted the permission up front, so the first tap opens the picker
        // directly.
        ProfileApi.login(main, "marina", "marina123");
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Built explicitly and reused so that every restored instance gets the same intent.
        Intent form = new Intent(main, PhotoNewsActivity.class);
        activity = Robolectric.buildActivity(PhotoNewsActivity.class, form).setup().get();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ((EditText) activity.findViewById(R.id.title_edittext)).setText("Яма на Республики");
        ((EditText) activity.findViewById(R.id.text_edittext)).setText("Глубокая яма у остановки.");
        // Leaves exactly one upload queued and not run.
        pickFromGallery(1);
        // after a rotation the running upload updates the same item: none starts again
        Bundle state = new Bundle();
        activity.onSaveInstanceState(state);
        activity = Robolectric.buildActivity(PhotoNewsActivity.class, form).setup(state).get();
        // After the restore the queue still holds one task: the new screen did not start a second
        // upload for the restored image.
        assertEquals(1, background.size());
        // the screen is destroyed behind the next picker and comes back from its parcelled state
        state = new Bundle();
        activity.onSaveInstanceState(state);
        // Writing the Bundle to a Parcel and reading it back forces the saved state to survive
        // marshalling, as when the process state is really parcelled.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(state);
        parcel.setDataPosition(0);
        // The test's class loader is passed so any custom Parcelable in the state can be read
        // back.
        activity = Robolectric.buildActivity(PhotoNewsActivity.class, form).setup(parcel.readBundle(getClass().getClassLoader())).get();
        // The task queued by the first screen runs now, and its result must reach the latest
        // screen for the send below to succeed.
        upload();
        send();
        upload();
        assertTrue(activity.isFinishing());
    }
}
