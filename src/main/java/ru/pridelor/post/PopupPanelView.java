/*
 * Builds a popup panel of BB-code and smiley buttons drawn in a WebView, and toggles it under the
 * editor's advanced button. createView must run first, since it creates the WebView and popup
 * window that activityCreated fills and the click handler shows. activityCreated must run before
 * the first tap, since the handler reads mActivity to hide the keyboard. The page's buttons call
 * methods on the object registered as the script bridge, and hidePopupWindow closes the panel from
 * outside.
 */
package ru.pridelor.post;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import ru.pridelor.pageviewcontrol.htmloutinterfaces.HtmlOut;

/**
 * Panel of BB-code and smiley buttons, toggled by the editor's advanced button. The buttons call
 * the bridge given to activityCreated: insertBbToPost(tag) and insertTextToPost(text).
 */
public class PopupPanelView {
    /**
     * Each code is passed to the bridge as written, but the button label drops "=", so "url="
     * shows as "url".
     */
    private static final String[] BB_CODES = {"b", "i", "u", "quote", "code", "img", "url="};
    /**
     * Each smiley is inserted with a space on either side, so ":)" arrives as " :) ".
     */
    private static final String[] SMILES = {":)", ":(", ";)", ":D", ":P", ":o", "8)", ":?", ":x", ":lol:"};

    private int mFontSize;
    private PopupWindow mPopupWindow;
    private WebView mWebView;
    private EditText mPostView;
    private FragmentActivity mActivity;

    /**
     * @param fontSize text size of the panel's buttons
     */
    public PopupPanelView(int fontSize) {
        mFontSize = fontSize;
    }

    public void createView(LayoutInflater inflater, final ImageButton advancedButton, EditText post) {
        mPostView = post;
        mWebView = new WebView(inflater.getContext());
        mPopupWindow = new PopupWindow(mWebView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupWindow.setOutsideTouchable(true);
        advancedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap hides the panel. Otherwise the keyboard is closed first, then the
                // panel drops below the button.
                if (mPopupWindow.isShowing()) {
                    hidePopupWindow();
                } else {
                    ((InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(mPostView.getWindowToken(), 0);
                    mPopupWindow.showAsDropDown(advancedButton);
                }
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface"})
    public void activityCreated(FragmentActivity activity, Object htmlOut) {
        mActivity = activity;
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDefaultFontSize(mFontSize);
        mWebView.addJavascriptInterface(htmlOut, HtmlOut.NAME);
        StringBuilder html = new StringBuilder("<html><body>");
        for (String code : BB_CODES)
            html.append("<button onclick=\"HTMLOUT.insertBbToPost('").append(code).append("')\">").append(code.replace("=", "")).append("</button> ");
        html.append("<br/>");
        for (String smile : SMILES)
            html.append("<button onclick=\"HTMLOUT.insertTextToPost(' ").append(smile).append(" ')\">").append(smile).append("</button> ");
        mWebView.loadDataWithBaseURL(null, html.append("</body></html>").toString(), "text/html", "UTF-8", null);
    }

    /**
     * Does nothing before createView has run or while the panel is hidden.
     */
    public void hidePopupWindow() {
        if (mPopupWindow != null && mPopupWindow.isShowing())
            mPopupWindow.dismiss();
    }
}
