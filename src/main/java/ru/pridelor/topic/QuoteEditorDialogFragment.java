/*
 * Shows a dialog that fetches a post's quote text in the background, lets the user edit it, and on
 * the positive button inserts it into the quick-reply fragment. newInstance stores the post id in
 * the arguments, and onCreateDialog starts QuoteTask. QuoteTask's onPostExecute then hides the
 * progress view and either fills the text field or logs the error.
 */
package ru.pridelor.topic;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.PostApi;
import ru.pridelor.post.BaseQuickEditPostFragment;

/**
 * Loads the quote of a post from the site, lets the user edit it and inserts it into the quick
 * reply.
 */
public class QuoteEditorDialogFragment extends DialogFragment {
    private static final String POST_ID_KEY = "QuoteEditorDialogFragment.POST_ID_KEY";

    private EditText mQuoteView;
    private View mProgressView;

    public static QuoteEditorDialogFragment newInstance(String postId) {
        Bundle args = new Bundle();
        args.putString(POST_ID_KEY, postId);
        QuoteEditorDialogFragment fragment = new QuoteEditorDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.quote_editor, null);
        mQuoteView = view.findViewById(R.id.quote_text);
        mProgressView = view.findViewById(R.id.progress);
        // Only on first creation, so recreating the dialog does not start another fetch.
        if (savedInstanceState == null)
            new QuoteTask(getArguments().getString(POST_ID_KEY)).execute();
        return new AlertDialog.Builder(getActivity())
                .setTitle("Редактор цитаты")
                .setView(view)
                .setPositiveButton("Вставить", new DialogInterface.OnClickListener() {
                    // Requires a BaseQuickEditPostFragment under R.id.quick_post_fragment in the
                    // same fragment manager. The text as the user edited it is inserted, not the
                    // text that was fetched.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((BaseQuickEditPostFragment) getFragmentManager().findFragmentById(R.id.quick_post_fragment))
                                .insertTextToPost(mQuoteView.getText().toString());
                    }
                })
                .setNegativeButton("Отмена", null)
                .create();
    }

    private class QuoteTask extends AsyncTask<Void, Void, String> {
        private String mPostId;
        /**
         * Set on the background thread when the fetch fails, and read in onPostExecute to choose
         * between showing the error and showing the quote.
         */
        private Throwable mEx;

        QuoteTask(String postId) {
            mPostId = postId;
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                return PostApi.getPostQuote(App.getInstance(), mPostId);
            } catch (Throwable ex) {
                mEx = ex;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String quote) {
            // When the fragment is no longer attached, its views are left alone.
            if (getActivity() == null)
                return;
            // Progress is hidden whether the fetch failed or not.
            mProgressView.setVisibility(View.GONE);
            if (mEx != null)
                AppLog.e(getActivity(), mEx);
            else
                mQuoteView.setText(quote);
        }
    }
}
