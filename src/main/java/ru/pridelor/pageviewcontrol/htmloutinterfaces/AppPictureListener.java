package ru.pridelor.pageviewcontrol.htmloutinterfaces;

import android.graphics.Picture;
import android.os.Handler;
import android.webkit.WebView;

import ru.pridelor.controls.AppWebView;

/**
 * Scrolls a freshly drawn page once and then unregisters itself: to the anchor when there is one,
 * to the bottom for scrollY -999 (last comments), otherwise to scrollY.
 */
@SuppressWarnings("deprecation")
public class AppPictureListener implements WebView.PictureListener {
    public static final int SCROLL_TO_BOTTOM = -999;

    private Handler mHandler;
    private AppWebView mWebView;
    private String mAnchor;
    private int mScrollY;

    public AppPictureListener(Handler handler, AppWebView webView, String anchor, int scrollY) {
        mHandler = handler;
        mWebView = webView;
        mAnchor = anchor;
        mScrollY = scrollY;
    }

    @Override
    public void onNewPicture(WebView view, Picture picture) {
        mWebView.setPictureListener(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAnchor != null)
                    mWebView.scrollTo(mAnchor);
                else if (mScrollY == SCROLL_TO_BOTTOM)
                    mWebView.evalJs("window.scrollTo(0, document.body.scrollHeight);");
                else
                    mWebView.scrollTo(0, mScrollY);
            }
        });
    }
}
