/*
 * Menu entry that shows no fragment. Its action launches a separate activity for sending photos or
 * news.
 */
package ru.pridelor.bricks;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import ru.pridelor.photonews.PhotoNewsActivity;

/// <summary>
/// Брик для отсылки фото и новостей 
/// </summary>
public class SendPhotoNews extends Brick {

	@Override
	public Runnable action(final Context context) {
 		// The runnable keeps the given context and starts the activity only when run, so the
 		// caller decides when to launch it.
 		return new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(context,
						PhotoNewsActivity.class);
				context.startActivity(intent);
			}
		};
	}
	
	@Override
	public Fragment createFragment() {
		return null;
	}
	
	/**
	 * Returning false means this entry is not loaded at start, because it has no fragment to show.
	 */
	@Override
	public Boolean canLoadFromStart()
	{
		return false;
	}
	
	@Override
	public String getTitle() {
		return "Прислать новость или фото";
	}

}
