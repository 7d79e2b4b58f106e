/*
 * Hosts a single item's screen, held in a fragment placed in one container. The static
 * startActivity helpers put the item id and title into the launch intent, and the fragment is
 * built from those extras. Back is first offered to the fragment, and the activity finishes when
 * the fragment does not handle it. Up returns to the main activity, and the fragment's state is
 * copied into the activity's saved state.
 */
package ru.pridelor.pozor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import ru.pridelor.App;
import ru.pridelor.BrowserActivity;
import ru.pridelor.FragmentBase;
import ru.pridelor.R;
import ru.pridelor.api.PozorApi;

public class PozorItemActivity extends BrowserActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_activity);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        createFragment();
    }


    private void createFragment() {

        // After recreation the fragment manager already holds the fragment, so it is reused; only
        // on a fresh start is a new one built from the intent extras.
        Fragment topic = getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (topic == null) {
            topic = PozorItemFragment.newInstance(getIntent().getExtras());
        }
        ft.replace(R.id.topic_fragment_container, topic, "ru.pridelor.topic.TopicFragment");
        // Adding to the back stack means the entry count is at least one after this call, which
        // onBackPressed relies on to consult the fragment.
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            // The fragment in the container must implement OnBackPressedListener, or this cast
            // throws. doBack returning true means it handled Back; otherwise the activity finishes
            // without popping the stack.
            FragmentBase.OnBackPressedListener fragment =
                    (FragmentBase.OnBackPressedListener)
                            getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
            if (fragment == null) {
                finish();
            } else {
                if (fragment.doBack()) {
                    return;
                }
                finish();
            }
        }
    }

    public static void startActivity(Context context, Uri topicUri) {
        // The id is taken from the URI's string form by PozorApi.getId, and a fixed title is used.
        startActivity(context, PozorApi.getId(topicUri.toString()), "Доска позора");
    }

    public static void startActivity(Context context, CharSequence topicId, CharSequence title) {
        Intent intent = new Intent(context, PozorItemActivity.class);
        // The extra keys are plain string literals, so any reader of these extras must use the
        // same strings.
        intent.putExtra("PozorItemFragment.TOPIC_ID_KEY", topicId);
        intent.putExtra("PozorItemFragment.TITLE_KEY", title);
        // With CLEAR_TOP, if this activity is already in the task, the activities above it are
        // finished and it is brought to the front.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up opens the main screen through App and then closes this one instead of returning
            // to the previous screen.
            App.showMainActivityWithoutBack(this);
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The fragment's state is written into a nested bundle stored under
        // "topic_fragment_container" in the activity's saved state.
        Fragment topic = getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
        Bundle bundle = new Bundle();
        topic.onSaveInstanceState(bundle);
        outState.putBundle("topic_fragment_container", bundle);
        super.onSaveInstanceState(outState);
    }

}
