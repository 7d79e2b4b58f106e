/*
 * General JavaScript bridge of a page. Each exported method is called by page scripts on a
 * background thread, posts its work to the UI thread through runOnUi, and forwards it to the page
 * behind the weak reference. Paging calls go straight to the page, while jumpToPage and showImages
 * first build a dialog or a list of addresses. Subclasses add their own exported methods and can
 * claim activity results.
 */
package ru.pridelor.pageviewcontrol.htmloutinterfaces;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.pridelor.AppLog;
import ru.pridelor.imageview.ImageViewActivity;

/**
 * JavaScript bridge of a page, registered as "HTMLOUT": page navigation and the image viewer.
 * Bridge methods run off the UI thread, so each one posts its work to it.
 */
public class HtmlOut {
    public static final String NAME = "HTMLOUT";

    /**
     * A weak reference, so the web view's bridge does not keep the page fragment alive. get()
     * returns null once the page has been collected.
     */
    private WeakReference<IHtmlOutListener> control;

    public HtmlOut(WeakReference<IHtmlOutListener> control) {
        this.control = control;
    }

    public String getName() {
        return NAME;
    }

    protected IHtmlOutListener getControl() {
        return control.get();
    }

    public FragmentActivity getActivity() {
        return getControl().getActivity();
    }

    public Context getContext() {
        return getControl().getContext();
    }

    /**
     * By default this bridge claims no results, so HtmlOutManager moves on to the next bridge.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void runOnUi(final Runnable action) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failure inside a posted action is logged instead of crashing the UI thread.
                try {
                    action.run();
                } catch (Throwable ex) {
                    AppLog.e(getActivity(), ex);
                }
            }
        });
    }

    @JavascriptInterface
    public void firstPage() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                getControl().firstPage();
            }
        });
    }

    @JavascriptInterface
    public void prevPage() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                getControl().prevPage();
            }
        });
    }

    @JavascriptInterface
    public void nextPage() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                getControl().nextPage();
            }
        });
    }

    @JavascriptInterface
    public void lastPage() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                getControl().lastPage();
            }
        });
    }

    /**
     * page uses the same 1-based numbering that jumpToPage passes on.
     */
    @JavascriptInterface
    public void loadPage(final int page) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                getControl().loadPage(page);
            }
        });
    }

    /**
     * Offers every page of the current page set; the chosen one is loaded.
     */
    @JavascriptInterface
    public void jumpToPage() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // getCurrentPage is 1-based while the dialog's checked index is 0-based. Example:
                // 5 pages with page 3 current gives items "Страница 1".."Страница 5" and checks
                // index 2.
                int count = getControl().getPagesCount();
                CharSequence[] pages = new CharSequence[count];
                for (int i = 0; i < count; i++)
                    pages[i] = "Страница " + (i + 1);
                new AlertDialog.Builder(getActivity())
                        .setTitle("Перейти к странице")
                        .setSingleChoiceItems(pages, getControl().getCurrentPage() - 1, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Converts back to a page number: picking index 4 loads page 5.
                                getControl().loadPage(which + 1);
                            }
                        })
                        .setNegativeButton("Отмена", null)
                        .create()
                        .show();
            }
        });
    }

    /**
     * Opens the image viewer on a JSON array of image addresses at the given position.
     */
    @JavascriptInterface
    public void showImages(final String urlsJson, final int position) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                try {
                    // Invalid JSON, or an element that cannot be read as a string, ends in the
                    // JSONException handler and is logged. Nothing is opened then.
                    JSONArray array = new JSONArray(urlsJson);
                    ArrayList<String> urls = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++)
                        urls.add(array.getString(i));
                    // An empty array opens nothing.
                    if (urls.size() > 0)
                        ImageViewActivity.startActivity(getActivity(), urls, position);
                } catch (org.json.JSONException ex) {
                    AppLog.e(getActivity(), ex);
                }
            }
        });
    }
}
