/*
 * Hosts a ForumTopicsFragment for one forum URL and shows the given title in the action bar.
 * startActivity packs the URL and title into the intent. onCreate reads them back, falling back to
 * saved state for the URL, and adds the fragment only when the container is empty. The title is
 * saved with the instance state and reapplied on restore.
 */
package ru.pridelor.forum;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

import ru.pridelor.BaseActivity;
import ru.pridelor.R;

public class ForumTopicsActivity extends BaseActivity {
    public static final String TITLE_KEY = "BrickActivity.TITLE_KEY";

    /**
     * Default title ("Forum") used when the intent carries none.
     */
    private String mTitle = "Форум";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brick_activity);

        String url = null;
        // The intent's URL wins. Saved state is consulted only when the intent lacks the URL key.
        if (getIntent() != null && getIntent().getExtras().containsKey(ForumTopicsFragment.TOPICS_URL_KEY)) {    // при первичном запуске
            url = getIntent().getExtras().getString(ForumTopicsFragment.TOPICS_URL_KEY);
        } else if (savedInstanceState != null) {
            url = savedInstanceState.getString(ForumTopicsFragment.TOPICS_URL_KEY);
        }
        if (getIntent() != null && getIntent().getExtras().containsKey(TITLE_KEY)) {
            mTitle = getIntent().getExtras().getString(TITLE_KEY, mTitle);
        }

        createFragment(url);
        restoreActionBar();
    }

    public static void startActivity(Context context, String title, String url) {
        Intent intent = new Intent(context, ForumTopicsActivity.class);
        intent.putExtra(ForumTopicsFragment.TOPICS_URL_KEY, url);
        intent.putExtra(TITLE_KEY, title);
        // With CLEAR_TOP, an instance already in the task has the activities above it cleared
        // instead of being stacked again.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * создание фрагмента
     */
    public void createFragment(String url) {
        FragmentManager manager = getSupportFragmentManager();
        // After recreation the fragment manager has already restored the fragment. Returning here
        // avoids adding a duplicate.
        if (manager.findFragmentById(R.id.container) != null) {
            return;
        }
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(mTitle);

        ForumTopicsFragment fragment = ForumTopicsFragment.getInstance(url);
        manager.beginTransaction().replace(R.id.container, fragment).commit();
        setTitle(mTitle);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(mTitle);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current title is saved so a recreated activity keeps it.
        outState.putCharSequence(TITLE_KEY, getTitle());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This runs after onCreate, so a saved title overrides the one read from the intent.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(TITLE_KEY)) {
                mTitle = savedInstanceState.getString(TITLE_KEY);
                setTitle(mTitle);
                getSupportActionBar().setTitle(mTitle);
            }
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
}
