package ru.pridelor.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A chooser of the gallery and the camera. The camera writes to a new file in the app's files
 * dir, shared through the FileProvider; its path is kept in the preferences in case the app is
 * restarted meanwhile.
 */
public class ImagePicker {
    public static final int PICK_IMAGE_ID = 234;
    private static final String CAMERA_FILE_KEY = "ImagePicker.CameraFile";

    public static Intent getPickImageIntent(Context context) throws IOException {
        File photo = File.createTempFile("photo_", ".jpg", context.getFilesDir());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(CAMERA_FILE_KEY, photo.getPath()).apply();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, "ru.pridelor.provider", photo))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        return Intent.createChooser(gallery, "Выберите изображение")
                .putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
    }

    /**
     * The picked image, or null when the pick was cancelled. A camera result comes without data
     * and means the file prepared by getPickImageIntent.
     */
    public static Uri getImageUriFromResult(Context context, int resultCode, Intent data) throws IOException {
        if (resultCode != Activity.RESULT_OK) return null;
        if (data != null && data.getData() != null) return data.getData();
        String path = PreferenceManager.getDefaultSharedPreferences(context).getString(CAMERA_FILE_KEY, null);
        if (path == null || new File(path).length() == 0) throw new FileNotFoundException("Снимок не сохранён");
        return Uri.fromFile(new File(path));
    }
}
