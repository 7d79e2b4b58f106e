/*
 * Hosts a single news fragment in the topic layout container. The fragment is built from the
 * launch intent's extras, or the one already restored there is reused. Back presses go to the
 * fragment's doBack, and the activity finishes when the fragment does not handle them. The Up
 * button jumps to the main screen. startActivity is the entry point that packs the page URL, id
 * and title into the extras the fragment reads.
 */
package ru.pridelor.videonews;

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

public class NewsActivity extends BrowserActivity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_activity);

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        createFragment();
    }

    private void createFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // On first launch a new fragment is created from the intent extras; after recreation the
        // restored fragment is re-added under the same tag. Both paths add a back stack entry, so
        // the count is at least one once created.
        if (f== null){
            ft.replace(R.id.topic_fragment_container, NewsFragment.newInstance(getIntent().getExtras()),"ru.pridelor.topic.TopicFragment");
        }else {
            ft.replace(R.id.topic_fragment_container,f,"ru.pridelor.topic.TopicFragment");
        }
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onBackPressed() {
        // With NewsFragment as the content, doBack returns false, so a back press finishes the
        // activity rather than popping that back stack entry.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0){
            finish();
        }else{
            FragmentBase.OnBackPressedListener f = (FragmentBase.OnBackPressedListener) getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
            if (f == null){
                finish();
            }else {
                boolean handleBack = f.doBack();
                if(!handleBack){
                    finish();
                    return;
                }
            }
        }
    }

    public static void startActivity(Context context, String pageUrl, CharSequence topicId, CharSequence topicTitle){

        Intent intent = new Intent(context,NewsActivity.class);
        intent.putExtra(NewsFragment.TOPIC_ID_KEY, topicId);
        intent.putExtra(NewsFragment.TOPIC_PAGE_URL_KEY, pageUrl.toString());
        intent.putExtra(NewsFragment.TOPIC_ID_KEY, topicId);
        intent.putExtra(NewsFragment.TOPIC_TITLE_KEY, topicTitle);
        // If a NewsActivity is already in the task, the activities above it are closed rather than
        // another copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }
    @Override
    public  boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home: {
                App.showMainActivityWithoutBack(this);
                finish();
                break;
            }
        }
        // Every item is reported as handled, so items other than Up never reach the superclass.
        return true;
    } 

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Fragment f  = getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
        Bundle data = new Bundle();
        // The fragment's state is written into its own nested bundle under a fixed key before the
        // activity saves its state.
        f.onSaveInstanceState(data);
        outState.putBundle("topic_fragment_container", data);
        super.onSaveInstanceState(outState);
    }

}
