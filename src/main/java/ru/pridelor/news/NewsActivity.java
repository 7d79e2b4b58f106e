/*
 * Shows a single news item. startActivity packs the page address, id and title into the intent,
 * and onCreate hands those extras to a NewsFragment placed in the topic container. The Back key is
 * offered to that fragment first, and the home arrow returns to the main screen.
 */
package ru.pridelor.news;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import ru.pridelor.App;
import ru.pridelor.BrowserActivity;
import ru.pridelor.FragmentBase;
import ru.pridelor.R;

/**
 * Hosts one news NewsFragment in the topic container.
 */
public class NewsActivity extends BrowserActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_activity);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a configuration change the fragment manager has already recreated the fragment, so
        // it is reused instead of being rebuilt from the intent extras.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The fragment is registered under this exact tag string, so any lookup by tag has to use
        // the same text.
        ft.replace(R.id.topic_fragment_container, fragment == null ? NewsFragment.newInstance(getIntent().getExtras()) : fragment, "ru.pridelor.topic.TopicFragment");
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // The fragment handles Back first. The activity finishes only when there is no fragment or
        // when doBack returns false.
        FragmentBase.OnBackPressedListener fragment = (FragmentBase.OnBackPressedListener) getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
        if (fragment == null || !fragment.doBack())
            finish();
    }

    public static void startActivity(Context context, String url, CharSequence id, CharSequence title) {
        Intent intent = new Intent(context, NewsActivity.class);
        intent.putExtra(NewsFragment.PAGE_URL_KEY, url);
        intent.putExtra(NewsFragment.ID_KEY, id);
        intent.putExtra(NewsFragment.TITLE_KEY, title);
        // If a NewsActivity is already in the task, the activities above it are closed.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            App.showMainActivityWithoutBack(this);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
