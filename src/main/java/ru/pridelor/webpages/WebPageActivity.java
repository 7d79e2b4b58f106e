/*
 * Hosts a WebPageFragment for one URL, passed in the launching intent under URL_KEY; startActivity
 * builds that intent.
 */
package ru.pridelor.webpages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import ru.pridelor.BaseActivity;
import ru.pridelor.R;

public class WebPageActivity extends BaseActivity {
    private static final String URL_KEY = "URL_KEY";

    public static void startActivity(Context context, String url){
        Intent intent = new Intent(context, WebPageActivity.class);
        intent.putExtra(URL_KEY, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_page);

        // After recreation the fragment manager restores the existing fragment, so one is added
        // only on the first create; adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, WebPageFragment.newInstance(
                            getIntent().getExtras().getString(URL_KEY))).commit();

        }
    }
}
