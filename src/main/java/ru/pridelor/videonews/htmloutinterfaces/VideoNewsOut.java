/*
 * Bridges page JavaScript to like and dislike requests for a news item and its comments. Each
 * method callable from JavaScript moves onto the UI thread and starts an AsyncTask. The task shows
 * a progress element in the page and calls VideoNewsApi on a background thread. It then hides the
 * progress element and writes the returned count back into the page through evalJs. The fragment
 * is held weakly, so the bridge does not keep it alive.
 */
package ru.pridelor.videonews.htmloutinterfaces;

import android.os.AsyncTask;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.api.VideoNewsApi;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.HtmlOut;
import ru.pridelor.videonews.NewsFragment;

class VideoNewsOut extends HtmlOut{
    /**
     * Weak reference to the owning fragment; each task calls get() on it to reach the news page
     * and its WebView.
     */
    private WeakReference<NewsFragment> mControl;

    VideoNewsOut(NewsFragment control){
        super(new WeakReference<>(control));
        mControl = new WeakReference<NewsFragment>(control);
    }

    @JavascriptInterface
    public void likePlus(final String commentId){
        likeComment(commentId, "plus");
    }

    @JavascriptInterface
    public void likeMinus(final String commentId){
        likeComment(commentId, "minus");
    }

    private static String escapeJs(String value) {
        if (value == null) return "null";
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>'
                    || c < 0x20 || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void likeComment(final String commentId, final String type){
        // JavascriptInterface methods are called on a WebView background thread, but an AsyncTask
        // has to be created and executed on the UI thread, hence this step.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new CommentsLikesTask(commentId, type).execute();
            }
        });
    }

    @JavascriptInterface
    public void plus(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The news id is read when the click is handled, so both the fragment and its
                // loaded news page must exist at that moment.
                new LikesTask(mControl.get().getNewsPage().getId(), "plus").execute();
            }
        });
    }

    @JavascriptInterface
    public void minus(){
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new LikesTask(mControl.get().getNewsPage().getId(), "minus").execute();
            }
        });
    }

    /**
     * Like or dislike request for the news item itself; the count it returns is written into the
     * element news_<id>.
     */
    private class LikesTask extends AsyncTask<Boolean, Void, Integer>{
        protected  Throwable mEx;
        private String newsId;
        private String type;

        LikesTask(String newsId, String type) {
            this.newsId = newsId;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            // Shows the progress element by clearing its display style.
            mControl.get().getWebView().evalJs("setElementDisplay('newsprogress_" + escapeJs(newsId) + "','');");
        }

        @Override
        protected Integer doInBackground(Boolean[] params) {
            try {
                return VideoNewsApi.newsLike(App.getInstance(), newsId, type);
            } catch (Throwable e) {
                // The failure is kept for onPostExecute, which shows its message on the UI thread;
                // the null result then skips the count update.
                mEx = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                if (mEx != null) {
                    Toast.makeText(getActivity(), mEx.getMessage(), Toast.LENGTH_SHORT).show();
                }
                // The progress element is hidden whether or not the request failed.
                mControl.get().getWebView().evalJs("setElementDisplay('newsprogress_" + escapeJs(newsId) + "','none');");
                if(result != null) {
                    mControl.get().getWebView().evalJs("setElementInnerHTML('news_" + escapeJs(newsId) + "','" + result + "');");
                }
            } catch (Throwable e) {
                AppLog.e(getActivity(), e);
            }
        }
    }

    /**
     * Same flow as LikesTask for a single comment, using the progress_<id> and comment_<id>
     * elements and the comment-like API.
     */
    private class CommentsLikesTask extends AsyncTask<Boolean, Void, Integer>{
        protected  Throwable mEx;
        private String commentId;
        private String type;

        CommentsLikesTask(String commentId, String type) {
            this.commentId = commentId;
            this.type = type;
        }

        @Override
        protected void onPreExecute() {
            mControl.get().getWebView().evalJs("setElementDisplay('progress_" + escapeJs(commentId) + "','');");
        }

        @Override
        protected Integer doInBackground(Boolean[] params) {
            try {
                return VideoNewsApi.commentLike(App.getInstance(), commentId, type);
            } catch (Throwable e) {
                mEx = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            try {
                if (mEx != null) {
                    Toast.makeText(getActivity(), mEx.getMessage(), Toast.LENGTH_SHORT).show();
                }
                mControl.get().getWebView().evalJs("setElementDisplay('progress_" + escapeJs(commentId) + "','none');");
                if(result != null) {
                    mControl.get().getWebView().evalJs("setElementInnerHTML('comment_" + escapeJs(commentId) + "','" + result + "');");
                }
            } catch (Throwable e) {
                // Errors while updating the page, for example when the weak reference has already
                // been cleared, are logged instead of thrown.
                AppLog.e(getActivity(), e);
            }
        }
    }
}
