package ru.pridelor.common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class FileUtils {

    private static final String ASSETS_PREFIX = "/android_asset/";

    /**
     * Reads a text file, from the app's assets when path starts with /android_asset/ (before
     * AppAssetsManager has copied them), else from the file system.
     */
    public static String readAssetsOrFileText(Context context, String path) {
        try (InputStream in = path.startsWith(ASSETS_PREFIX)
                ? context.getAssets().open(path.substring(ASSETS_PREFIX.length()))
                : new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Не удалось прочитать " + path, e);
        }
    }

    /**
     * The URL-decoded last path segment, e.g. "a%20b.jpg" for ".../a%20b.jpg?x=1" gives "a b.jpg".
     */
    public static String getFileNameFromUrl(String url) throws UnsupportedEncodingException {
        String name = url.replaceFirst("[?#].*$", "");
        return URLDecoder.decode(name.substring(name.lastIndexOf('/') + 1), "UTF-8");
    }

    /**
     * The file behind uri: a file: uri's own path, the media store's file, or else a copy of the
     * content in the cache dir. Null when the content cannot be read.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            int column = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            if (column >= 0 && cursor.moveToFirst() && cursor.getString(column) != null) return cursor.getString(column);
        } catch (IllegalArgumentException noDataColumn) {
            // the provider has no file path; the content is copied below
        } finally {
            if (cursor != null) cursor.close();
        }
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File file = new File(context.getCacheDir(), "image_" + System.currentTimeMillis() + (extension != null ? "." + extension : ""));
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
            return file.getPath();
        } catch (IOException e) {
            return null;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
