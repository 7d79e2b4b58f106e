/*
 * Shows a form for writing a private message, either as a reply whose recipient, subject and
 * optional quoted text are fetched in the background, or to a user given by the caller or found by
 * name. The recipient's id in m_UserId is the state the listeners and tasks share: editing the
 * name clears it, and a pick from the user search dialog or the fetched reply sets it. Sending is
 * refused until it is set. Three AsyncTasks make the network calls off the UI thread and update
 * the views in onPostExecute. The field texts and the id are saved and restored when the activity
 * is recreated.
 */
package ru.pridelor.qms.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.BaseActivity;
import ru.pridelor.R;
import ru.pridelor.api.MessageApi;
import ru.pridelor.api.SearchApi;
import ru.pridelor.api.classes.ReplyMessage;

public class NewMessageActivity extends BaseActivity {
    /**
     * These keys name values in both the launch intent and the saved-state bundle; USERNAME_KEY
     * and USER_ID_KEY are read from each.
     */
    private static final String USERNAME_KEY = "USERNAME_KEY";
    private static final String SUBJECT_KEY = "SUBJECT_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";
    private static final String USER_ID_KEY = "USER_ID_KEY";
    private static final String MESSAGE_ID_KEY = "MESSAGE_ID_KEY";
    private static final String QUOTE_KEY = "QUOTE_KEY";
    private static final String URI_KEY = "URI_KEY";
    EditText userNameView;
    EditText subjectView;
    EditText messageView;
    View userProgressBar;
    /**
     * The id of the confirmed recipient. Null or empty means no recipient has been confirmed, and
     * the send action then stops with an error.
     */
    private String m_UserId;
    private String m_UserName;

    /**
     * Opens the form in reply mode: onCreate sees the non-empty message id and loads the original.
     * When quote is true, its text is also copied into the body.
     */
    public static void replyActivity(Context context, String messageId, Boolean quote) {
        Intent intent = new Intent(context, NewMessageActivity.class);
        intent.putExtra(MESSAGE_ID_KEY, messageId);
        intent.putExtra(QUOTE_KEY, quote);
        // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance of this screen
        // in the task before delivering the intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static void newMessageActivity(Context context, String userId, String userName) {
        Intent intent = new Intent(context, NewMessageActivity.class);
        intent.putExtra(USER_ID_KEY, userId);
        intent.putExtra(USERNAME_KEY, userName);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Passes empty strings, so the recipient starts unknown and must be found through the name
     * search before a message can be sent.
     */
    public static void newMessageActivity(Context context) {
        newMessageActivity(context, "", "");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_message);

        userNameView = findViewById(R.id.username);
        subjectView = findViewById(R.id.subject);
        messageView = findViewById(R.id.message);
        userProgressBar = findViewById(R.id.userProgressBar);

        // Without extras, every field starts blank and nothing is fetched.
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            m_UserId = bundle.getString(USER_ID_KEY, "");
            m_UserName = bundle.getString(USERNAME_KEY, "");
            String messageId = bundle.getString(MESSAGE_ID_KEY, "");
            boolean quote = bundle.getBoolean(QUOTE_KEY, false);
            // A recreated form keeps its saved fields; the message is fetched again only while the
            // saved recipient is empty, as it is before the first fetch comes back.
            if (!TextUtils.isEmpty(messageId) && (savedInstanceState == null || TextUtils.isEmpty(savedInstanceState.getString(USERNAME_KEY)))) {
                new GetMessageTask(messageId, quote).execute();
            } else {
                // This setText runs before the text watcher below is added, so it does not clear
                // the m_UserId just read from the intent.
                userNameView.setText(m_UserName);
            }
        }

        userNameView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // A user search runs only when focus leaves the field while no id is known, so a
                // name already confirmed is not searched again.
                if (!hasFocus && TextUtils.isEmpty(m_UserId)) {
                    if (TextUtils.isEmpty(userNameView.getText())) {
                        return;
                    }
                    new UsersTask(userNameView.getText().toString()).execute();
                }
            }
        });

        userNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any change to the text, including a programmatic setText, drops the confirmed
                // id, because the old id may no longer match the name shown.
                m_UserId = null;
                userNameView.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The saved name is the current field text. On restore the field is reset to that value.
        outState.putString(USERNAME_KEY, userNameView.getText().toString());
        outState.putString(SUBJECT_KEY, subjectView.getText().toString());
        outState.putString(MESSAGE_KEY, messageView.getText().toString());
        // Saving the id keeps a recipient picked from the search dialog across recreation, since
        // the picked id is not part of the field text.
        outState.putString(USER_ID_KEY, m_UserId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            m_UserName = savedInstanceState.getString(USERNAME_KEY, "");
            // This setText fires the watcher, which nulls m_UserId. The id must therefore be
            // restored on the next line, after it, or the restored form could not send.
            userNameView.setText(m_UserName);
            m_UserId = savedInstanceState.getString(USER_ID_KEY, "");
            subjectView.setText(savedInstanceState.getString(SUBJECT_KEY, ""));
            messageView.setText(savedInstanceState.getString(MESSAGE_KEY, ""));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.new_message, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every rule is checked before deciding, so all invalid fields show their errors at once
        // and no request is made while any rule fails.
        if (item.getItemId() == R.id.send_message) {
            String userName = userNameView.getText().toString();
            String subject = subjectView.getText().toString();
            String message = messageView.getText().toString();

            boolean cancel = false;
            View focusView = null;

            userNameView.setError(null);
            subjectView.setError(null);
            messageView.setError(null);

            if (TextUtils.isEmpty(userName)) {
                userNameView.setError("Обязательное поле");
                focusView = userNameView;
                cancel = true;
            }

            // An empty name also has no id, so this error replaces the required-field error set
            // just above on the same view.
            if (TextUtils.isEmpty(m_UserId)) {
                userNameView.setError("Пользователь не найден!");
                focusView = userNameView;
                cancel = true;
            }

            if (TextUtils.isEmpty(subject)) {
                subjectView.setError("Обязательное поле");
                focusView = subjectView;
                cancel = true;
            }

            if (TextUtils.isEmpty(message)) {
                messageView.setError("Обязательное поле");
                focusView = messageView;
                cancel = true;
            }

            // focusView ends up as the last failing field in check order. For example, if both the
            // name and the body are empty, focus moves to the body.
            if (cancel) {
                focusView.requestFocus();
            } else {
                new SendTask(m_UserId, subject, message).execute();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sends the message while a modal progress dialog is shown. The activity closes only on a
     * successful result.
     */
    public class SendTask extends AsyncTask<Boolean, Void, Boolean> {
        private final ProgressDialog dialog;
        String mMessage;
        protected Throwable mEx;
        private Runnable onCancelAction;
        private String userId;
        private String subject;

        SendTask(String userId, String subject, String message) {
            this.userId = userId;
            this.subject = subject;
            this.mMessage = message;
            dialog = new ProgressDialog(NewMessageActivity.this);
            dialog.setMessage("Отправка сообщения");
            // The dialog cannot be dismissed by the user, so the form stays blocked until
            // onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        /**
         * Stores a callback for the onCancelled overrides to run. cancel(false) does not interrupt
         * a request already running.
         */
        public void cancel(Runnable onCancelAction) {
            this.onCancelAction = onCancelAction;
            cancel(false);
        }

        @Override
        protected Boolean doInBackground(Boolean[] objects) {
            try {
                return MessageApi.send(App.getInstance(), userId, subject, mMessage);
            } catch (Throwable ex) {
                mEx = ex;
                return false;
            }
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            if (onCancelAction != null) {
                onCancelAction.run();
            }
        }

        @Override
        protected void onCancelled() {
            if (onCancelAction != null) {
                onCancelAction.run();
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            super.onPostExecute(success);

            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.e(NewMessageActivity.this, e);
            }
            // On failure the form is left as it was, so the user can retry. The exception, if any,
            // is only logged.
            if (success && !isCancelled()) {
                Toast.makeText(NewMessageActivity.this, "Сообщение отправлено", Toast.LENGTH_SHORT).show();
                finish();
            } else if (mEx != null) {
                AppLog.e(NewMessageActivity.this, mEx);
            }
        }
    }

    /**
     * Looks up users matching the typed name and lets the user pick one of them as the recipient.
     */
    public class UsersTask extends AsyncTask<Boolean, Void, Map<String, String>> {
        protected Throwable mEx;
        private String userName;

        UsersTask(String name) {
            userName = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The field is disabled during the search, so its text cannot change under the lookup.
            // onPostExecute enables it again.
            userNameView.setEnabled(false);
            userProgressBar.setVisibility(View.VISIBLE);
        }

        public void cancel() {
            cancel(false);
        }

        @Override
        protected Map<String, String> doInBackground(Boolean[] objects) {
            try {
                return SearchApi.findUsers(App.getInstance(), userName);
            } catch (Throwable ex) {
                mEx = ex;
                // An empty map is returned on failure so onPostExecute gets a non-null value. mEx
                // is checked first, so the error message is shown instead of a not-found error.
                return new HashMap<String, String>();
            }
        }

        @Override
        protected void onCancelled(Map<String, String> map) {

        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Map<String, String> map) {
            super.onPostExecute(map);
            userNameView.setEnabled(true);
            userProgressBar.setVisibility(View.GONE);
            if (mEx != null) {
                userNameView.setError(mEx.getMessage());
                return;
            }
            try {
                if (map.size() == 0) {
                    userNameView.setError("Пользователь не найден!");
                } else {
                    // Keys, which are ids, and values, which are names, go into two arrays at the
                    // same index. The dialog's row index then selects the matching id. For
                    // example, with a map of "7" to alpha and "9" to beta iterated in that order,
                    // tapping the second row sets m_UserId to "9".
                    final CharSequence[] ids = new CharSequence[map.size()];
                    CharSequence[] names = new CharSequence[map.size()];
                    int i=0;
                    Iterator<String> iterator = map.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        ids[i] = key;
                        names[i] = map.get(key);
                        i++;
                    }
                    AlertDialog alertDialog = new AlertDialog.Builder(NewMessageActivity.this)
                            .setTitle("Выберите получателя")
                            .setItems(names, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Only the id is set and the field text is not changed, so the
                                    // watcher does not clear the pick. Closing the dialog without
                                    // a choice leaves the id empty.
                                    m_UserId = ids[which].toString();
                                }
                            }).create();
                    alertDialog.show();
                }
            } catch (Throwable e) {
                AppLog.e(NewMessageActivity.this, e);
            }
        }
    }

    /**
     * Loads the message being replied to and fills the recipient, the subject and, when quoting,
     * the body.
     */
    public class GetMessageTask extends AsyncTask<Boolean, Void, ReplyMessage> {
        private final ProgressDialog dialog;
        protected Throwable mEx;
        private String messageId;
        private Runnable onCancelAction;
        private Boolean quote;

        GetMessageTask(String messageId, Boolean quote) {
            this.messageId = messageId;
            this.quote = quote;
            dialog = new ProgressDialog(NewMessageActivity.this);
            dialog.setMessage("Получение информации");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        public void cancel(Runnable onCancelAction) {
            this.onCancelAction = onCancelAction;
            cancel(false);
        }

        @Override
        protected ReplyMessage doInBackground(Boolean[] objects) {
            try {
                return MessageApi.getReplyMessage(App.getInstance(), messageId);
            } catch (Throwable ex) {
                mEx = ex;
                // A null result together with mEx tells onPostExecute to log instead of filling
                // the fields.
                return null;
            }
        }

        @Override
        protected void onCancelled(ReplyMessage replyMessage) {
            if (onCancelAction != null) {
                onCancelAction.run();
            }
        }

        @Override
        protected void onCancelled() {
            if (onCancelAction != null) {
                onCancelAction.run();
            }
        }

        @Override
        protected void onPostExecute(ReplyMessage replyMessage) {
            super.onPostExecute(replyMessage);

            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.e(NewMessageActivity.this, e);
            }
            // The recipient is left unset if loading fails, so sending stays blocked until a user
            // is found by name.
            if (replyMessage != null && !isCancelled()) {
                subjectView.setText(replyMessage.title);
                m_UserName = replyMessage.author_username;
                userNameView.setText(m_UserName);
                // This is assigned after setText on the previous line, because that call fires the
                // watcher, which clears m_UserId.
                m_UserId = replyMessage.author_id;
                if (quote) {
                    messageView.setText(replyMessage.text);
                }
            } else if (mEx != null) {
                AppLog.e(NewMessageActivity.this, mEx);
            }
        }
    }
}
