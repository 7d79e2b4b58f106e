/*
 * JavaScript bridge registered as "DEVOUT" next to the general HtmlOut bridge. A page calls
 * loadStyle to open the system file picker. HtmlOutManager passes the activity result to
 * onActivityResult, which reads the chosen file, keeps its text and pushes it into the page
 * through setDevStyle. Later pages read the kept text back with getStyle.
 */
package ru.pridelor.pageviewcontrol.htmloutinterfaces;

import android.app.Activity;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Scanner;

import ru.pridelor.App;
import ru.pridelor.AppLog;

/**
 * Bridge of the developer style mode ("DEVOUT"), used by forum/js/less-dev.js: the developer picks
 * a style file on the device and every page shown in this mode applies it until the app exits.
 */
public class Developer extends HtmlOut {
    public static final String NAME = "DEVOUT";
    private static final int PICK_STYLE_REQUEST_CODE = App.getUniqueIntValue();
    /**
     * Static, so one style text is shared by every Developer instance and stays for the life of
     * the process. It starts empty.
     */
    private static String sStyle = "";

    public Developer(WeakReference<IHtmlOutListener> control) {
        super(control);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @JavascriptInterface
    public String getStyle() {
        return sStyle;
    }

    @JavascriptInterface
    public void loadStyle() {
        // Bridge calls arrive on a background thread, and starting an activity has to happen on
        // the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                getControl().startActivityForResult(Intent.createChooser(intent, "Файл стиля"), PICK_STYLE_REQUEST_CODE);
            }
        });
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are left to the other bridges.
        if (requestCode != PICK_STYLE_REQUEST_CODE)
            return false;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContext().getContentResolver().openInputStream(data.getData());
                // The "\A" delimiter makes the whole stream a single token, so next() returns the
                // entire file. An empty file gives no token, and the style becomes "".
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                sStyle = scanner.hasNext() ? scanner.next() : "";
                scanner.close();
                // JSONObject.quote turns the CSS into a quoted, escaped JavaScript string literal,
                // so quotes and line breaks in the file cannot break the call.
                getControl().getWebView().evalJs("setDevStyle(" + JSONObject.quote(sStyle) + ");");
            } catch (Throwable ex) {
                AppLog.e(getActivity(), ex);
            }
        }
        // Returns true for its own request code even when the pick was cancelled, which tells the
        // manager the result has been handled.
        return true;
    }
}
