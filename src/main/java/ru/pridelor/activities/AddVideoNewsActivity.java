/*
 * Form for submitting a video news item with a title, URL, description and placement. Field text
 * is saved and restored across instance-state changes. The always-visible send menu action checks
 * the required fields. When they pass, it starts SendTask, which shows a blocking progress dialog
 * and calls VideoNewsApi.send in the background. On success it shows a moderation notice and
 * closes; on failure it shows an error toast and logs any caught exception.
 */
package ru.pridelor.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.BaseActivity;
import ru.pridelor.R;
import ru.pridelor.api.VideoNewsApi;

public class AddVideoNewsActivity extends BaseActivity {
    private static final String
            URL_KEY = "",
            TITLE_KEY = "",
            DESCRIPTION_KEY = "",
            PLACEMENT_KEY = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_video_news);
        titleEdit = findViewById(R.id.title);
        urlEdit = findViewById(R.id.url);
        descriptionEdit = findViewById(R.id.description);
        placementEdit = findViewById(R.id.placement);
    }

    /**
     * Runs after onCreate, so the edit fields assigned there already exist when their text is
     * restored.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            titleEdit.setText(savedInstanceState.getString(TITLE_KEY));
            urlEdit.setText(savedInstanceState.getString(URL_KEY));
            descriptionEdit.setText(savedInstanceState.getString(DESCRIPTION_KEY));
            placementEdit.setText(savedInstanceState.getString(PLACEMENT_KEY));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TITLE_KEY, titleEdit.getText().toString());
        outState.putString(URL_KEY, urlEdit.getText().toString());
        outState.putString(DESCRIPTION_KEY, descriptionEdit.getText().toString());
        outState.putString(PLACEMENT_KEY, placementEdit.getText().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem sendMenuItem = menu.add("Отправить").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                send();
                return true;
            }
        });
        sendMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Assigned in onCreate and read by the state-saving callbacks and send; those callbacks depend
     * on onCreate having run first.
     */
    EditText titleEdit, urlEdit, descriptionEdit, placementEdit;

    /**
     * Validates title, URL and description as required; placement may be empty and is sent as
     * typed.
     */
    private void send() {
        // Store values at the time of the send attempt.
        String title = titleEdit.getText().toString();
        String url = urlEdit.getText().toString();
        String description = descriptionEdit.getText().toString();
        String placement = placementEdit.getText().toString();

        // Each failing check overwrites focusView, so focus goes to the last empty field; for
        // example, with an empty title and an empty description the description gets focus.
        boolean cancel = false;
        View focusView = null;
        titleEdit.setError(null);
        urlEdit.setError(null);
        descriptionEdit.setError(null);

        // Check title
        if (TextUtils.isEmpty(title)) {
            titleEdit.setError("Обязательное поле");
            focusView = titleEdit;
            cancel = true;
        }
        // Check url
        if (TextUtils.isEmpty(url)) {
            urlEdit.setError("Обязательное поле");
            focusView = urlEdit;
            cancel = true;
        }
        // Check description
        if (TextUtils.isEmpty(description)) {
            descriptionEdit.setError("Обязательное поле");
            focusView = descriptionEdit;
            cancel = true;
        }
        if (cancel) {
            // There was an error; don't send and focus the last form field with an error.
            focusView.requestFocus();
        } else {
            SendTask sendTask = new SendTask(title, url, description, placement);
            sendTask.execute();
        }
    }

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, AddVideoNewsActivity.class));
    }

    /**
     * Performs one submission: the dialog opens before the network call, and the result is handled
     * back on the UI thread.
     */
    public class SendTask extends AsyncTask<Boolean, Void, Boolean> {

        private final ProgressDialog dialog;
        private String title;
        private String url;
        private String description;
        private String placement;

        protected Throwable mEx;
        private Runnable onCancelAction;

        SendTask(String title, String url, String description, String placement) {
            this.title = title;
            this.url = url;
            this.description = description;
            this.placement = placement;
            dialog = new ProgressDialog(AddVideoNewsActivity.this);
            dialog.setMessage("Отправка сообщения");
            // Not cancellable and not closed by outside touches, so the user cannot leave the form
            // while the send is running.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }

        /**
         * Stores the callback before cancelling, because onCancelled runs it; passing false lets
         * an in-flight network call finish instead of interrupting it.
         */
        public void cancel(Runnable onCancelAction) {
            this.onCancelAction = onCancelAction;
            cancel(false);
        }

        @Override
        protected Boolean doInBackground(Boolean[] params) {
            try {
                return VideoNewsApi.send(App.getInstance(), title, url, description, placement);
            } catch (Throwable e) {
                mEx = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // A failure while dismissing the dialog is logged rather than thrown, so the result
            // toast below still shows.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.e(AddVideoNewsActivity.this, e);
            }

            // Only a true result from a task that was not cancelled closes the form; every other
            // outcome keeps the entered text for another try.
            if (success && !isCancelled()) {
                Toast.makeText(AddVideoNewsActivity.this, "Видео отправлено. После проверки модератором оно станет активно", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(AddVideoNewsActivity.this, "Что-то пошло не так", Toast.LENGTH_SHORT).show();
                if (mEx != null) {
                    AppLog.e(AddVideoNewsActivity.this, mEx);
                }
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
    }
}
