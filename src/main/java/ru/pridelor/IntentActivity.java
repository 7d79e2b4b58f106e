/*
 * Handles an incoming link: UrlManager.tryOpenUrl gets the intent's data URI, and if it is not
 * handled, a not-supported toast is shown and a chooser of other apps is offered.
 */
package ru.pridelor;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.dmitriy.tarasov.android.intents.IntentUtils;

public class IntentActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.intent_activity);

        // Any failure, including a missing data URI, is logged through AppLog, and finish still
        // runs, so this activity never stays open.
        try {
            if (!UrlManager.tryOpenUrl(this, getIntent().getData().toString(), false)) {
                Toast.makeText(this, "Данная ссылка не поддерживается в приложении!", Toast.LENGTH_SHORT).show();
                startActivity(Intent.createChooser(IntentUtils.openLink(getIntent().getData().toString()), "Выберите.."));
            }
        } catch (Throwable ex) {
            AppLog.e(ex);
        }
        finish();

    }
}
