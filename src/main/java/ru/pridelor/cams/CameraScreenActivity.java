/*
 * Image-view screen for one camera's still picture. startActivity puts the item's url as a
 * one-element URL list, together with the item itself, into the intent. onCreate recovers the item
 * to set the title, and the item is also written to saved state.
 */
package ru.pridelor.cams;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import ru.pridelor.R;
import ru.pridelor.api.classes.CameraItem;
import ru.pridelor.imageview.ImageViewActivity;

/**
 * Shows the still image of a single camera.
 */
public class CameraScreenActivity extends ImageViewActivity {

	public static void startActivity(Context context, CameraItem item) {
 		Intent intent = new Intent(context,
	    		CameraScreenActivity.class);

		ArrayList<String> urls = new ArrayList<>();
		urls.add(item.url);

		intent.putExtra("IMAGE_URLS_KEY", urls);

		intent.putExtra(CameraScreenActivity.ITEM_KEY, item);
		// CLEAR_TOP finishes any activities above an existing instance of this screen instead of
		// stacking another one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	private static final String ITEM_KEY = "ITEM_KEY";
	private CameraItem mItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {

	    super.onCreate(savedInstanceState);

		// Intent extras are checked first and saved state second; one of them must hold the item
		// before the title is read from it.
		if(getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().containsKey(ITEM_KEY)){
			mItem = (CameraItem)getIntent().getExtras().getSerializable(ITEM_KEY);
		} else if (savedInstanceState != null && savedInstanceState.containsKey(ITEM_KEY)){
			mItem = (CameraItem)savedInstanceState.getSerializable(ITEM_KEY);
		}

		setTitle(mItem.title);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written before the super call so the item is in the bundle whenever the activity is
		// recreated.
		outState.putSerializable(ITEM_KEY, mItem);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_camera;
	}

	@Override
	protected void updateSubtitle(int position) {
	}
}
