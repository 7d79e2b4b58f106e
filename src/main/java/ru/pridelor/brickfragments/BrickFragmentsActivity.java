/*
 * Hosts one brick's fragment in R.id.container, chosen by the brick name passed in the launching
 * intent. startActivity puts that name into the intent, and onCreate looks the brick up in a
 * BricksList, sets the title from it and replaces the container with the brick's fragment, unless
 * the fragment already there has the same list name. The title is saved and restored across
 * recreation.
 */
package ru.pridelor.brickfragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;

import ru.pridelor.BaseActivity;
import ru.pridelor.R;
import ru.pridelor.bricks.Brick;
import ru.pridelor.bricks.BricksList;

public class BrickFragmentsActivity extends BaseActivity
{
	private final static String BRICK_KEY = "BrickFragmentsActivity.BRICK_KEY";
	private final static String TITLE_KEY = "BrickFragmentsActivity.TITLE_KEY";
	private CharSequence mTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.brick_activity);
		
		FragmentManager fm = getSupportFragmentManager();
		
		String brickName = null;
		// The name comes from the saved state when present and otherwise from the intent extras,
		// which startActivity always fills.
		if(savedInstanceState != null && savedInstanceState.containsKey(BRICK_KEY))
		{
			brickName = savedInstanceState.getString(BRICK_KEY);
		}
		else
		{
			brickName = getIntent().getExtras().getString(BRICK_KEY);
		}
		Brick brick = new BricksList().getBrick(brickName);
		
		Fragment f = fm.findFragmentById(R.id.container);
		// After recreation a restored fragment with a matching list name is kept, and the title
		// then comes from onRestoreInstanceState instead of the code below.
		if(f != null)
		{
			if(((IBrickFragmentBase)f).getListName().equals(brick.getName()))
				return;
			f.onDestroy();
		}

		mTitle = brick.getTitle();
		
		getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setTitle(mTitle);

		Fragment newFragment = brick.createFragment();
		fm.beginTransaction().replace(R.id.container, newFragment).commit();

		setTitle(mTitle);
	}

	public static void startActivity(Context ctx, String brickName)
	{
		startActivity(ctx, brickName, new Bundle());
	}
	
	public static void startActivity(Context ctx, String brickName, Bundle extras)
	{
		Intent i = new Intent(ctx, BrickFragmentsActivity.class);
		// Extras go in first, so the brick name always overwrites any BRICK_KEY among them.
		if (extras != null)
			i.putExtras(extras);
		i.putExtra(BRICK_KEY, brickName);
		ctx.startActivity(i);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// The saved title is applied before super, so both the window title and the action bar
		// show it again.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(TITLE_KEY))
			{
				mTitle = savedInstanceState.getCharSequence(TITLE_KEY);
				setTitle(mTitle);
				getSupportActionBar().setTitle(mTitle);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putCharSequence(TITLE_KEY, getTitle());
	}
}
