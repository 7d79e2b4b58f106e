/*
 * Shows one message in a single-fragment activity with an up arrow. The static helpers build an
 * intent that carries a message id and title. onCreate places a MessageFragment built from those
 * extras into the container, or reuses the one already restored there. The back key and the home
 * button both go through onBackPressed, which gives the fragment's doBack a chance to handle the
 * press before the activity finishes.
 */
package ru.pridelor.qms.message;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import ru.pridelor.BrowserActivity;
import ru.pridelor.FragmentBase;
import ru.pridelor.R;

public class MessageActivity extends BrowserActivity
{
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.topic_activity);
    getSupportActionBar().setDisplayShowHomeEnabled(false);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    createFragment();
  }

  private void createFragment()
  {
    // After a configuration change the fragment manager has already restored the previous fragment
    // into the container, so that fragment is reused and no new one is built from the intent
    // extras.
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    ft.replace(R.id.topic_fragment_container, fragment == null ? MessageFragment.newInstance(getIntent().getExtras()) : fragment, MessageFragment.ID);
    // Adding this transaction to the back stack keeps the entry count above zero while the
    // fragment is shown, so onBackPressed goes on to ask the fragment rather than finishing at
    // once.
    ft.addToBackStack(null);
    ft.commit();
  }

  @Override
  public void onBackPressed()
  {
    if (getSupportFragmentManager().getBackStackEntryCount() == 0)
    {
      finish();
      return;
    }

		// Whatever sits in the container is cast to OnBackPressedListener. When doBack returns
		// true the fragment has used the press and the activity stays open.
		final FragmentBase.OnBackPressedListener backHandler = (FragmentBase.OnBackPressedListener) getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
		if (backHandler == null)
    {
      finish();
      return;
    }

    if (!backHandler.doBack())
      finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    if (item.getItemId() == android.R.id.home)
    {
      // The up arrow behaves exactly like the back key.
      onBackPressed();
      return true;
    }

    return false;
  }

  public static void startActivity(Context context, String messageId, CharSequence messageTitle)
  {
    context.startActivity(getIntent(context, messageId, messageTitle));
  }

  public static Intent getIntent(Context context, String messageId, CharSequence messageTitle)
  {
    Intent intent = new Intent(context, MessageActivity.class);
    intent.putExtra(MessageFragment.MESSAGE_ID_KEY, messageId);
    intent.putExtra(MessageFragment.TITLE_KEY, messageTitle);
    // If a MessageActivity is already in the task, the activities above it are finished instead of
    // another copy being stacked on top.
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return intent;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.topic_fragment_container);
    Bundle fragmentInstance = new Bundle();
    // The fragment's state goes into its own bundle, nested in the activity state under the
    // container key.
    fragment.onSaveInstanceState(fragmentInstance);
    outState.putBundle("topic_fragment_container", fragmentInstance);
    super.onSaveInstanceState(outState);
  }
}
