/*
 * Hosts a single topic fragment in topic_fragment_container and routes the back button and the up
 * button. Back presses go to the fragment's doBack first, so it can step back through its own page
 * history. The activity finishes once doBack returns false or no fragment is found. startActivity
 * puts the URL, id and title into the intent under the fragment's own keys.
 */
package ru.pridelor.topic;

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

public class TopicActivity extends BrowserActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic_activity);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		createFragment();
	}

	private void createFragment() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A fragment already in the container, for example after recreation, is put back as it is.
		// Only when the container is empty is a new one built from the launch extras. The ID tag
		// lets other code find it.
		ft.replace(R.id.topic_fragment_container, (fragment == null) ? TopicFragment.newInstance(getIntent().getExtras()) : fragment, ru.pridelor.topic.TopicFragment.ID);
		// The back stack entry makes the entry count nonzero, so onBackPressed hands the press to
		// the fragment instead of finishing at once.
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			finish();
		} else {
			// The cast relies on the container holding a fragment that implements
			// OnBackPressedListener, as TopicFragment does.
			FragmentBase.OnBackPressedListener fragment = (FragmentBase.OnBackPressedListener) getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
			if (fragment == null) {
				finish();
				return;
			}
			// doBack returns false when the fragment's history has one page or fewer, so the
			// activity closes.
			if (!fragment.doBack()) {
				finish();
			}
		}
	}

	public static void startActivity(Context context, String url, CharSequence id, CharSequence title) {
		Intent intent = new Intent(context, TopicActivity.class);
		intent.putExtra(TopicFragment.TOPIC_ID_KEY, id);
		intent.putExtra(TopicFragment.TOPIC_PAGE_URL_KEY, url);
		intent.putExtra(TopicFragment.TOPIC_TITLE_KEY, title);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up opens the main activity and closes this one. Every other menu item is also
				// reported as handled.
				App.showMainActivityWithoutBack(this);
				finish();
				return true;
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {

		Fragment topicFragment = getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
		Bundle bundle = new Bundle();
		// The fragment's state is nested under its own key in the activity's bundle.
		topicFragment.onSaveInstanceState(bundle);
		out.putBundle("topic_fragment_container", bundle);
		super.onSaveInstanceState(out);
	}

}
