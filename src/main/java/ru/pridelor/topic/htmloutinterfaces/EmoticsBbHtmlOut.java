/*
 * JavaScript bridge, through its @JavascriptInterface methods, that forwards emoticon and BB-code
 * taps from a web view to an EditPostActivity held weakly. Both methods post their work to the
 * activity's UI thread and cast the activity to EditPostActivity there. insertBbToPost keeps a
 * list of open tags so that, when frameTextInPost returns false, the next tap of the same code
 * yields the closing tag instead of the opening one.
 */
package ru.pridelor.topic.htmloutinterfaces;

import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.pridelor.AppLog;
import ru.pridelor.topic.EditPostActivity;

public class EmoticsBbHtmlOut {
    public static final String NAME = "HTMLOUT";

    /**
     * Weak, so the bridge does not keep the activity alive after it is destroyed.
     */
    private WeakReference<FragmentActivity> control;
    /**
     * Codes whose opening tag was inserted on its own and not yet closed. It is read and changed
     * only inside UI-thread runnables.
     */
    private List<String> openedBbCodes = new ArrayList<String>();

    public EmoticsBbHtmlOut(FragmentActivity control) {
        this.control = new WeakReference<FragmentActivity>(control);
    }

    @JavascriptInterface
    public void insertTextToPost(final String text) {
        control.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ((EditPostActivity) control.get()).insertTextToPost(text);
                } catch (Throwable ex) {
                    AppLog.e(control.get(), ex);
                }
            }
        });
    }

    @JavascriptInterface
    public void insertBbToPost(final String text) {
        // For example "b" gives "[b]" and "[/b]", and "quote=" gives "[quote=]" and "[/quote]";
        // every '=' is stripped from the closing tag.
        final String left = "[" + text + "]";
        final String right = "[/" + text.replace("=", "") + "]";

        control.get().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Read here, on the UI thread that also toggles the open state below.
                    final String finalAlternative = "[" + (openedBbCodes.contains(text) ? ("/" + text.replace("=", "")) : text) + "]";
                    // Open state toggles only when frameTextInPost returns false. For example, the
                    // first such tap of "b" records it as open, so the next alternative is "[/b]",
                    // and the tap after that clears it again.
                    if (!((EditPostActivity) control.get()).frameTextInPost(left, right, finalAlternative)) {
                        if (openedBbCodes.contains(text)) {
                            openedBbCodes.remove(text);
                        } else {
                            openedBbCodes.add(text);
                        }
                    }
                } catch (Throwable ex) {
                    AppLog.e(control.get(), ex);
                }
            }
        });
    }

}
