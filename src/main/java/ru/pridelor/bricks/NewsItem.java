/*
 * Menu entry for one block id with a caller-given title. createFragment passes the id as a string
 * in a bundle to a news-item fragment that is linked back to this entry.
 */
package ru.pridelor.bricks;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pridelor.brickfragments.NewsItemBrickFragment;

/// <summary>
/// Брик для новостной свежести
/// </summary>
public class NewsItem extends Brick {

	private String blockMainId = "";
	private String title = "";
	
	public NewsItem(String blockMainId, String title){
		this.blockMainId = blockMainId;
		this.title = title;
	}
	
	@Override
	public String getName() {
		// Appending the id gives each instance its own name; for example, id "12" yields
		// "NewsItem12", so two blocks never collide on lookup by name.
		return this.getClass().getSimpleName() + blockMainId;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Fragment createFragment() {
		Bundle bundle = new Bundle();
		bundle.putString(NewsItemBrickFragment.BLOCK_MAIN_ID_KEY, blockMainId);
		return NewsItemBrickFragment.newInstance(bundle).setBrickInfo(this);
	}

}
