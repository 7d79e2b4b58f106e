/*
 * Exposes JavaScript-callable methods to the page's WebView to vote on comments, vote on the page
 * item, and load another page. WebView calls these methods on a background thread, so each one
 * posts its work to the UI thread with runOnUiThread. Votes run as AsyncTasks that show a progress
 * element through evalJs, call the API off the main thread, then hide the progress and write the
 * new counts into the page or toast the error. The fragment is held through a weak reference.
 */
package ru.pridelor.pozor.htmloutinterfaces;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.api.PozorApi;
import ru.pridelor.api.VideoNewsApi;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.HtmlOut;
import ru.pridelor.pozor.PozorItemFragment;

class PozorOut extends HtmlOut {

    /**
     * This typed reference is kept alongside the superclass's so the code can reach getWebView,
     * loadData and getPozorPage without casting.
     */
    private WeakReference<PozorItemFragment> mControl;

    PozorOut(PozorItemFragment control) {
        super(new WeakReference<>(control));
        mControl = new WeakReference<PozorItemFragment>(control);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void likePlus(String commentId) {
        likeComment(commentId, "plus");
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void likeMinus(String commentId) {
        likeComment(commentId, "minus");
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void showPage(String page) {
        // loadData touches the fragment's views, so it is posted to the UI thread rather than run
        // on the JavaScript bridge thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mControl.get().loadData(page, 1);
            }
        });
    }

    private class CommentsLikesTask extends AsyncTask<Boolean, Void, Integer> {

        protected Throwable mEx;
        private String type;
        private String commentId;

        CommentsLikesTask(String commentId, String type) {
            this.commentId = commentId;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            // JSONObject.quote turns the element id into a valid JavaScript string literal;
            // commentId 15 gives "progress_15".
            mControl.get().getWebView().evalJs("setElementDisplay(" + JSONObject.quote("progress_" + commentId) + ",'');");
        }

        @Override
        protected Integer doInBackground(Boolean[] params) {
            try {
                return VideoNewsApi.commentLike(App.getInstance(), commentId, type);
            } catch (Throwable e) {
                mEx = e;
            }
            // A null result means the call failed, and mEx holds the cause.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                // On error the message is toasted, but the progress element is still hidden, and
                // the counter is rewritten only when a count came back.
                if (mEx != null)
                    Toast.makeText(getActivity(), mEx.getMessage(), Toast.LENGTH_SHORT).show();
                mControl.get().getWebView().evalJs("setElementDisplay(" + JSONObject.quote("progress_" + commentId) + ",'none');");
                if (result != null) {
                    // The integer count is placed in a single-quoted JavaScript literal; 7 for
                    // comment 15 gives setElementInnerHTML("comment_15",'7');.
                    mControl.get().getWebView().evalJs("setElementInnerHTML(" + JSONObject.quote("comment_" + commentId) + ",'" + result +"');");
                }
            } catch (Throwable e) {
                AppLog.e(getActivity(), e);
            }
        }
    }

    /**
     * type is "plus" or "minus" from the two bridge methods. The task is started on the UI thread
     * because AsyncTask.execute is meant to be called there.
     */
    private void likeComment(String commentId, String type) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CommentsLikesTask(commentId, type).execute();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void plus() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The page id is read on the UI thread when the vote starts; true marks an acquit
                // vote, passed on as justify.
                new LikesTask(mControl.get().getPozorPage().id, true).execute();
            }
        });
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void minus() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new LikesTask(mControl.get().getPozorPage().id, false).execute();
            }
        });
    }

    private class LikesTask extends AsyncTask<Boolean, Void, JSONObject> {

        protected Throwable mEx;

        private String pozorId;
        private Boolean justify;

        LikesTask(String pozorId, Boolean justify) {
            this.pozorId = pozorId;
            this.justify = justify;
        }

        @Override
        protected void onPreExecute() {
            mControl.get().getWebView().evalJs("setElementDisplay(" + JSONObject.quote("pozor_progress_" + pozorId) + ",'');");
        }

        @Override
        protected JSONObject doInBackground(Boolean[] params) {
            try {
                return PozorApi.popular(App.getInstance(), pozorId, justify);
            } catch (Throwable e) {
                mEx = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            try {
                // The progress element is hidden first, so it disappears whether the request
                // succeeded or failed.
                mControl.get().getWebView().evalJs("setElementDisplay(" + JSONObject.quote("pozor_progress_" + pozorId) + ",'none');");
                if (mEx != null)
                    Toast.makeText(getActivity(), mEx.getMessage(), Toast.LENGTH_SHORT).show();
                else {
                    // optString returns an empty string for a missing key, so the buttons still
                    // show their labels with no count.
                    String justified = result.optString("justified");
                    String convicted = result.optString("convicted");
                    // Each count is HTML-encoded and then JSON-quoted, so a server value reaches
                    // the button as text inside a valid JavaScript string; convicted "12" gives
                    // the label "Осудить 12".
                    mControl.get().getWebView().evalJs("setElementInnerHTML('convict_button'," + JSONObject.quote("Осудить " + TextUtils.htmlEncode(convicted)) + ");");
                    mControl.get().getWebView().evalJs("setElementInnerHTML('acquit_button'," + JSONObject.quote("Оправдать " + TextUtils.htmlEncode(justified)) + ");");
                }
            } catch (Throwable e) {
                AppLog.e(getActivity(), e);
            }
        }
    }
}
