/*
 * Handles signing in and out. onCreate wires the two buttons and shows exactly one of the two
 * forms, chosen by the stored login state. login checks the fields, then runs an AccountTask that
 * calls ProfileApi, stores the Profile and saves the avatar. logout runs a task that sends the
 * push token to ProfileApi.logout. AccountTask calls run on a background thread, then dismisses
 * its dialog on the UI thread, calls done and closes the activity only when run returned true.
 */
package ru.pridelor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import ru.pridelor.api.ProfileApi;
import ru.pridelor.api.classes.Profile;
import ru.pridelor.common.exceptions.LoginException;
import ru.pridelor.gcm.RegistrationIntentService;
import ru.pridelor.prefs.AppPreferences;

/**
 * Signs in with a username and password. When already signed in it shows the user and offers
 * logout instead.
 */
public class LoginActivity extends BaseActivity {
    private EditText userNameView;
    private EditText passwordView;

    /**
     * newTask is needed when the context is not an activity; a null context means the App.
     */
    public static void startActivity(Context context, boolean newTask) {
        // The intent is built on the App context, so it is valid even when the caller passes null.
        Intent intent = new Intent(App.getInstance(), LoginActivity.class);
        if (newTask)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        (context != null ? context : App.getInstance()).startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        userNameView = findViewById(R.id.username);
        passwordView = findViewById(R.id.password);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });
        findViewById(R.id.sign_out).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logout();
            }
        });

        // The stored state decides which form shows, so the screen can be reached either signed in
        // or signed out.
        boolean logined = AppPreferences.Profile.isLogined();
        findViewById(R.id.login_form).setVisibility(logined ? View.GONE : View.VISIBLE);
        findViewById(R.id.logout_form).setVisibility(logined ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.logged_in_text)).setText("Вы вошли как " + AppPreferences.Profile.getUserName());
    }

    /**
     * Both fields are required; focus goes to the last empty one.
     */
    private void login() {
        final String userName = userNameView.getText().toString();
        final String password = passwordView.getText().toString();

        // Errors from an earlier attempt are cleared first, so only the current problems stay
        // marked.
        userNameView.setError(null);
        passwordView.setError(null);
        View focusView = null;
        if (TextUtils.isEmpty(userName)) {
            userNameView.setError("Обязательное поле");
            focusView = userNameView;
        }
        if (TextUtils.isEmpty(password)) {
            passwordView.setError("Обязательное поле");
            focusView = passwordView;
        }
        // No request is sent while either field is empty.
        if (focusView != null) {
            focusView.requestFocus();
            return;
        }

        new AccountTask("Вход") {
            // Set in run on the background thread and read in done on the UI thread. done runs
            // only after run returned true, so profile is set by then.
            private Profile profile;

            @Override
            Boolean run() throws Exception {
                profile = ProfileApi.login(App.getInstance(), userName, password);
                // The profile is stored before the avatar download. saveAvatar swallows its own
                // failures, so run still returns true.
                AppPreferences.Profile.setProfile(profile);
                saveAvatar(profile.getAvatarUrl());
                return true;
            }

            @Override
            void done() {
                App.getInstance().doLoginChanged(true, profile.getName());
            }
        }.execute();
    }

    /**
     * Unsubscribes the stored push token, then signs out.
     */
    private void logout() {
        new AccountTask("Выход") {
            @Override
            Boolean run() throws Exception {
                // The stored push token goes with the logout request, and the request's Boolean
                // result becomes the task's success flag.
                return ProfileApi.logout(App.getInstance(), RegistrationIntentService.getPushToken(App.getInstance()));
            }

            @Override
            void done() {
                // The token is cleared only after a successful logout. On failure it stays stored.
                RegistrationIntentService.setPushToken(App.getInstance(), null);
                App.getInstance().doLoginChanged(false, "Гость");
            }
        }.execute();
    }

    /**
     * The drawer header shows filesDir/avatar.png. Without it the header keeps its placeholder, so
     * a failed download does not fail the login.
     */
    private static void saveAvatar(String url) {
        try {
            // Called from AccountTask.run, so the image loads on the background thread.
            Bitmap avatar = App.getInstance().getImageLoader().loadImageSync(url);
            // MODE_PRIVATE without append replaces any earlier avatar.png.
            FileOutputStream out = App.getInstance().openFileOutput("avatar.png", Context.MODE_PRIVATE);
            avatar.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs an account request behind a progress dialog and closes the screen when it succeeds. A
     * refused login shows the site's message at the password field.
     */
    private abstract class AccountTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Built with the activity as context when the task is constructed in login or logout.
         */
        private final ProgressDialog dialog = new ProgressDialog(LoginActivity.this);
        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards.
         */
        private Throwable mEx;

        AccountTask(String message) {
            dialog.setMessage(message);
            // The dialog is not cancelable, so it cannot be dismissed while the request runs.
            dialog.setCancelable(false);
        }

        abstract Boolean run() throws Exception;

        abstract void done();

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Any Throwable becomes false with mEx set, so onPostExecute always receives a
            // non-null result.
            try {
                return run();
            } catch (Throwable ex) {
                mEx = ex;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            dialog.dismiss();
            if (success) {
                // done runs before finish, while the activity is still alive.
                done();
                finish();
            } else if (mEx instanceof LoginException) {
                passwordView.setError(mEx.getMessage());
                passwordView.requestFocus();
            } else if (mEx != null) {
                AppLog.e(LoginActivity.this, mEx);
            }
        }
    }
}
