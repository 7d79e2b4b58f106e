/*
 * Base class of the quick reply panel. onCreateView builds the text field, send button, optional
 * BB/smiley panel and attachments button. The panel's bridge is attached once the activity exists.
 * Sending runs isValidForSend, asks for confirmation if needed, and restarts the subclass's loader
 * with the text under POST_KEY plus whatever fillLoaderArgs adds. While it runs, input is
 * disabled. The loader callback re-enables input, clears the field after a successful send, and
 * passes the result to the subclass.
 */
package ru.pridelor.post;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import ru.pridelor.FragmentBase;
import ru.pridelor.R;
import ru.pridelor.common.SendResult;
import ru.pridelor.prefs.AppPreferences;

/**
 * Quick reply panel under a page: text field, BB/smiley panel, attachments and send. A subclass
 * checks the text, builds the send loader from the arguments and handles the result.
 */
public abstract class BaseQuickEditPostFragment extends FragmentBase implements LoaderManager.LoaderCallbacks<SendResult> {
    /**
     * The bundle key under which startSend hands the post text to the loader. createLoader reads
     * it from the args.
     */
    public static final String POST_KEY = "BaseQuickEditPostFragment.POST_KEY";

    private EditText mPostView;
    private View mSendButton;
    private PopupPanelView mPopupPanelView;

    /**
     * Called once in onCreateView. False hides the advanced button and leaves mPopupPanelView
     * null.
     */
    protected abstract Boolean hasPopupPanelView();

    protected abstract Boolean hasAttachs();

    /**
     * Null when the text may be sent, otherwise the message to show.
     */
    protected abstract String isValidForSend(String text);

    /**
     * Gets the args that startSend built: the text under POST_KEY and the entries added by
     * fillLoaderArgs.
     */
    protected abstract AsyncTaskLoader<SendResult> createLoader(int id, Bundle args);

    protected abstract void fillLoaderArgs(int id, Bundle args);

    protected abstract int getLoaderId();

    protected abstract void onLoadFinished(SendResult result);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.quick_post_fragment, container, false);
        mPostView = view.findViewById(R.id.txtPost);
        mSendButton = view.findViewById(R.id.btnSendPost);
        mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        ImageButton advancedButton = view.findViewById(R.id.advanced_button);
        if (hasPopupPanelView()) {
            mPopupPanelView = new PopupPanelView(14);
            mPopupPanelView.createView(inflater, advancedButton, mPostView);
        } else {
            advancedButton.setVisibility(View.GONE);
        }
        View attachsButton = view.findViewById(R.id.btnAttachments);
        // Without attachments the button is hidden. The dialog it opens inserts into this fragment
        // through insertTextToPost.
        if (hasAttachs()) {
            attachsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AttachsDialogFragment().show(getFragmentManager(), "dialog");
                }
            });
        } else {
            attachsButton.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The panel receives its bridge only after the activity exists.
        if (mPopupPanelView != null)
            mPopupPanelView.activityCreated(getActivity(), new PostHtmlOut());
    }

    /**
     * Asks first while the "confirm sending" setting is on; "Не спрашивать" turns it off.
     */
    private void send() {
        final String text = mPostView.getText().toString();
        // Validation comes first, so an invalid text never reaches the confirmation dialog.
        String error = isValidForSend(text);
        if (error != null) {
            Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Sends at once while the confirmation setting is off. "Не спрашивать" below turns it off
        // for later sends.
        if (!AppPreferences.Topic.getConfirmSend()) {
            startSend(text);
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle("Отправить сообщение?")
                .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startSend(text);
                    }
                })
                .setNeutralButton("Не спрашивать", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPreferences.Topic.setConfirmSend(false);
                        startSend(text);
                    }
                })
                .setNegativeButton("Нет", null)
                .create()
                .show();
    }

    private void startSend(String text) {
        Bundle args = new Bundle();
        args.putString(POST_KEY, text);
        // The subclass adds its entries after POST_KEY, so it can read or replace the text.
        fillLoaderArgs(getLoaderId(), args);
        setLoading(true);
        // restartLoader drops any previous loader with this id, so every send starts a fresh load
        // with the new args.
        getLoaderManager().restartLoader(getLoaderId(), args, this);
    }

    private void setLoading(boolean loading) {
        mSendButton.setEnabled(!loading);
        mPostView.setEnabled(!loading);
    }

    @Override
    public Loader<SendResult> onCreateLoader(int id, Bundle args) {
        return createLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<SendResult> loader, SendResult result) {
        setLoading(false);
        // The field is cleared only for a non-null result with no error and success set. Any other
        // outcome keeps the text so it can be sent again.
        if (result != null && result.getError() == null && result.getSuccess())
            mPostView.setText("");
        onLoadFinished(result);
    }

    @Override
    public void onLoaderReset(Loader<SendResult> loader) {
    }

    public void insertTextToPost(String text) {
        // getSelectionStart returns -1 when the field has no cursor, and the text then goes at the
        // start.
        int start = mPostView.getSelectionStart();
        mPostView.getText().insert(start == -1 ? 0 : start, text);
    }

    public void hidePopupWindow() {
        if (mPopupPanelView != null)
            mPopupPanelView.hidePopupWindow();
    }

    public void hideKeyboard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(mPostView.getWindowToken(), 0);
    }

    /**
     * Bridge of the BB/smiley panel. A BB tag frames the selection; without one it inserts the
     * opening tag, and the closing tag on the next press.
     */
    private class PostHtmlOut {
        /**
         * Tags opened without a selection and not closed yet. A tag is added only when it is
         * missing, so each tag appears at most once.
         */
        private List<String> openedBbCodes = new ArrayList<>();

        /**
         * Called from the panel's page on a background thread, so the insertion is posted to the
         * UI thread.
         */
        @JavascriptInterface
        public void insertTextToPost(final String text) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    BaseQuickEditPostFragment.this.insertTextToPost(text);
                }
            });
        }

        @JavascriptInterface
        public void insertBbToPost(final String tag) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Everything after "[/" comes from the tag with all "=" removed. Example: "b"
                    // closes as "[/b]" and "url=" closes as "[/url]".
                    String close = "[/" + tag.replace("=", "") + "]";
                    // Min and max handle a selection made backwards, where start is after end.
                    // Clamping to 0 covers the -1 returned when there is no cursor.
                    int start = Math.max(0, Math.min(mPostView.getSelectionStart(), mPostView.getSelectionEnd()));
                    int end = Math.max(0, Math.max(mPostView.getSelectionStart(), mPostView.getSelectionEnd()));
                    if (start != end) {
                        // The closing tag goes in first. Inserting the opening tag first would
                        // push the end position forward by its length.
                        mPostView.getText().insert(end, close);
                        mPostView.getText().insert(start, "[" + tag + "]");
                    } else if (openedBbCodes.remove(tag)) {
                        // Second press of a tag that is already open: it is closed at the cursor
                        // and removed from the open list.
                        mPostView.getText().insert(start, close);
                    } else {
                        // First press with no selection: only the opening tag is inserted. The tag
                        // is remembered so the next press closes it.
                        openedBbCodes.add(tag);
                        mPostView.getText().insert(start, "[" + tag + "]");
                    }
                }
            });
        }
    }
}
