package ru.pridelor.topic;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.BaseActivity;
import ru.pridelor.R;
import ru.pridelor.api.PostApi;
import ru.pridelor.api.classes.Post;
import ru.pridelor.post.AttachsDialogFragment;
import ru.pridelor.post.PopupPanelView;
import ru.pridelor.topic.htmloutinterfaces.EmoticsBbHtmlOut;

public class EditPostActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Post> {
    /**
     * Taken from App when the class is first loaded, so it is not a compile-time constant and
     * cannot be a switch case label.
     */
    public static final int EDIT_REQUEST_CODE = App.getInstance().getUniqueIntValue();
    private static final String POST_ID_KEY = "EditPostActivity.POST_ID_KEY";
    private static final String FORUM_ID_KEY = "EditPostActivity.FORUM_ID_KEY";
    private static final String POST_TEXT_KEY = "EditPostActivity.POST_TEXT_KEY";
    private EditText mEditPostView;
    private String mPostId;
    private String mForumId;
    private Post mLoadedPost;
    private View mProgressView;
    private Button send_button;
    private PopupPanelView mPopupPanelView = new PopupPanelView(14);

    public static void startActivity(Context context, String forumId, String postId) {
        Intent intent = getIntent(context, forumId, postId);
        context.startActivity(intent);
    }

    public static Intent getIntent(Context context, String forumId, String postId) {
        Intent intent = new Intent(context, EditPostActivity.class);
        intent.putExtra(POST_ID_KEY, postId);
        intent.putExtra(FORUM_ID_KEY, forumId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_post);
        // Cancelled is the default result. Only a successful send changes it to RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without extras both ids stay null, and the loader is then created with a null post id.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mPostId = getIntent().getStringExtra(POST_ID_KEY);
            mForumId = getIntent().getStringExtra(FORUM_ID_KEY);
        }

        findViewById(R.id.btnAttachments).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // Removes any dialog already tagged "dialog" before showing a new one, so repeated
                // taps never stack two attachment dialogs.
                Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                // The back stack entry lets Back undo the transaction and close the dialog.
                ft.addToBackStack(null);

                AttachsDialogFragment attachdf = EditPostAttachsDialogFragment.newInstance();
                attachdf.show(ft, "dialog");
            }

        });

        send_button = findViewById(R.id.btnSendPost);
        mProgressView = findViewById(R.id.smoothPb);

        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendPost();
            }
        });

        mEditPostView = findViewById(R.id.txtPost);
        mPopupPanelView.createView(getLayoutInflater(), findViewById(R.id.advanced_button), mEditPostView);
        // Send stays disabled until the post has loaded. onLoadFinished clears loading even when
        // the load failed.
        setLoading(true);

        // An existing loader is restarted so the post is fetched again through onCreateLoader with
        // this instance's mPostId. A recreated screen keeps its loader, whose post comes at start,
        // before the saved text is put back.
        Loader<Post> loader = getSupportLoaderManager().getLoader(PostLoader.ID);
        if (loader != null && savedInstanceState == null)
            getSupportLoaderManager().restartLoader(PostLoader.ID, null, this);
        else
            getSupportLoaderManager().initLoader(PostLoader.ID, null, this);

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        mPopupPanelView.activityCreated(this, new EmoticsBbHtmlOut(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return true;
        }

        // Every other menu item is also reported as handled.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(POST_ID_KEY, mPostId);
        outState.putString(FORUM_ID_KEY, mForumId);
        // Ids and text are stored under the same keys used for the intent extras.
        outState.putString(POST_TEXT_KEY, mEditPostView.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            mPostId = savedInstanceState.getString(POST_ID_KEY);
            mForumId = savedInstanceState.getString(FORUM_ID_KEY);
            mEditPostView.setText(savedInstanceState.getString(POST_TEXT_KEY));
        }
    }

    private void sendPost() {
        // Empty text is refused with a toast before any request is made.
        if (TextUtils.isEmpty(mEditPostView.getText().toString())) {
            Toast.makeText(this, "Необходимо ввести текст сообщения!", Toast.LENGTH_SHORT).show();
            return;
        }

        SendTask task = new SendTask(mForumId, mPostId, mEditPostView.getText().toString());
        task.execute(new Boolean[]{});
    }

    public void insertTextToPost(String text) {
        // getSelectionStart returns -1 when the field has no cursor, and the text then goes to the
        // beginning.
        int start = mEditPostView.getSelectionStart();

        if (mEditPostView.getText() != null)
            mEditPostView.getText().insert(start == -1 ? 0 : start, text);
    }

    /**
     * Wraps the selection in frameStart and frameEnd and returns true. With no selection it
     * inserts defText at the cursor and returns false.
     */
    public boolean frameTextInPost(String frameStart, String frameEnd, String defText) {
        int start = mEditPostView.getSelectionStart();
        int end = mEditPostView.getSelectionEnd();

        // A selection made backwards has end before start, so the two are swapped to keep start as
        // the lower index.
        if (end < start && end != -1) {
            int t = end;
            end = start;
            start = t;
        }

        if (start == -1)
            start = 0;
        if (end == -1)
            end = 0;

        if (start == end) {
            mEditPostView.getText().insert(start, defText);
            return false;
        }

        mEditPostView.getText().insert(start, frameStart);
        // Inserting frameStart shifted the selection, so end moves by its length. Selecting 2..5
        // with "[b]" places "[/b]" at 8.
        mEditPostView.getText().insert(end + frameStart.length(), frameEnd);

        return true;
    }

    @Override
    public Loader<Post> onCreateLoader(int i, Bundle bundle) {
        return new PostLoader(this, mPostId);
    }

    @Override
    public void onLoadFinished(Loader<Post> loader, Post post) {
        // Load errors arrive as a Post with an error set rather than as an exception. The text is
        // replaced only on success, and a null post, or the same post handed again when the screen
        // starts again, leaves the field unchanged.
        if (post != null && post.getError() != null) {
            AppLog.e(EditPostActivity.this, post.getError());
        } else if (post != null && post != mLoadedPost) {
            mLoadedPost = post;
            mEditPostView.setText(post.getText());
        }

        setLoading(false);
    }

    @Override
    public void onLoaderReset(Loader<Post> loader) {

    }

    /**
     * Loads the post text for editing. Every failure becomes a Post that carries the error, so
     * onLoadFinished always gets a result.
     */
    public static class PostLoader extends AsyncTaskLoader<Post> {
        public static final int ID = App.getInstance().getUniqueIntValue();
        Post mPost;
        private String mPostId;

        public PostLoader(Context context, String postId) {
            super(context);
            mPostId = postId;
        }

        /**
         * This is where the bulk of our work is done.  This function is
         * called in a background thread and should generate a new set of
         * data to be published by the loader.
         */
        @Override
        public Post loadInBackground() {
            try {
                return PostApi.loadForEdit(App.getInstance(), mPostId);
            } catch (Throwable ex) {
                Post post = new Post();
                post.setError(ex);
                return post;
            }
        }

        /* Runs on the UI thread */
        @Override
        public void deliverResult(Post post) {
            if (isReset()) {
                // An async query came in while the loader is stopped
                if (this.mPost != null) {
                    onReleaseResources();
                }
            }

            // The result is cached so that onStartLoading can deliver it again without a new
            // request.
            this.mPost = post;

            if (isStarted()) {
                super.deliverResult(post);
            }

            if (this.mPost != null) {
                onReleaseResources();
            }
        }

        /**
         * Starts an asynchronous load of the post data. When the result is ready the callbacks
         * will be called on the UI thread. If a previous load has been completed and is still valid
         * the result may be passed to the callbacks immediately.
         * <p/>
         * Must be called from the UI thread
         */
        @Override
        protected void onStartLoading() {
            if (mPost != null) {
                deliverResult(mPost);
            }

            // A new load is forced only when nothing is cached or the content was marked as
            // changed.
            if (takeContentChanged() || mPost == null) {
                forceLoad();
            }
        }

        /**
         * Must be called from the UI thread
         */
        @Override
        protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        /**
         * Handles a request to cancel a load.
         */
        @Override
        public void onCanceled(Post post) {
            super.onCanceled(post);

            // At this point we can release the resources associated with the post
            // if needed.
            onReleaseResources();
        }

        /**
         * Handles a request to completely reset the Loader.
         */
        @Override
        protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // At this point we can release the resources associated with the post
            // if needed.
            if (mPost != null) {
                onReleaseResources();
                // Clearing the cache makes the next start load again.
                mPost = null;
            }

        }

        /**
         * Helper function to take care of releasing resources associated
         * with an actively loaded data set.
         */
        protected void onReleaseResources() {
        }
    }

    /**
     * Sends the edited text. A progress dialog that cannot be cancelled covers the screen until
     * the request finishes.
     */
    public class SendTask extends AsyncTask<Boolean, Void, Boolean> {
        private final ProgressDialog dialog;
        private String forumId;
        private String postId;
        private String postText;
        private Runnable onCancelAction;
        protected Throwable mEx;

        public SendTask(String forumId, String postId, String postText) {
            this.forumId = forumId;
            this.postId = postId;
            this.postText = postText;

            dialog = new ProgressDialog(EditPostActivity.this);
            dialog.setMessage("Отправка сообщения");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setLoading(true);
            dialog.show();
        }

        /**
         * Passing false does not interrupt a running request. The action then runs from
         * onCancelled instead of onPostExecute.
         */
        public void cancel(Runnable onCancelAction) {
            this.onCancelAction = onCancelAction;
            this.cancel(false);
        }

        @Override
        protected Boolean doInBackground(Boolean... boolean_flag) {
            try {
                PostApi.editPost(App.getInstance(), forumId, postId, postText);
            } catch (Throwable ex) {
                // The error is kept for onPostExecute, which logs it and leaves the activity open.
                mEx = ex;
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);

            try {
                // Dismissing can throw if the activity window is already gone. That is only
                // logged, so the result is still handled.
                if (dialog.isShowing())
                    dialog.dismiss();
            } catch (Exception e) {
                AppLog.e(EditPostActivity.this, e);
            }

            setLoading(false);
            if (mEx != null) {
                AppLog.e(EditPostActivity.this, mEx);
            } else {
                // Reached only when editPost did not throw.
                setResult(RESULT_OK);
                finish();
            }
        }

        @Override
        protected void onCancelled(Boolean result) {
            if (onCancelAction != null)
                onCancelAction.run();
        }

        /**
         * Both overloads are overridden so the action runs on every API level. The result overload
         * does not call this one, so the action runs only once.
         */
        @Override
        protected void onCancelled() {
            if (onCancelAction != null)
                onCancelAction.run();
        }
    }

    /**
     * Shows the progress view and disables Send together, so no second send can start while one is
     * running.
     */
    public void setLoading(boolean isLoading) {
        mProgressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        send_button.setEnabled(!isLoading);
    }

}
