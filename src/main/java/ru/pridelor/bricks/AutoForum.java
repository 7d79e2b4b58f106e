/*
 * Menu entry tied to one main-block id. The constructor fetches the title once through MainApi,
 * and createFragment passes the id in a bundle to a topics-list fragment that is linked back to
 * this entry.
 */
package ru.pridelor.bricks;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pridelor.api.MainApi;
import ru.pridelor.brickfragments.MainTopicsListFragment;

public class AutoForum extends Brick {

	private CharSequence blockMainId = "";
	private String title = "";

	public AutoForum(CharSequence blockMainId){
		this.blockMainId = blockMainId;
		title = MainApi.getTitle(this.blockMainId);
	}
	
	@Override
	public String getName() {
		// Appending the id keeps names distinct across instances, so BricksList-style lookups can
		// tell them apart; for example, id "5" gives "AutoForum5".
		return this.getClass().getSimpleName() + blockMainId;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Fragment createFragment() {
		Bundle bundle = new Bundle();
		bundle.putCharSequence(MainTopicsListFragment.BLOCK_MAIN_ID_KEY, blockMainId);
		return MainTopicsListFragment.newInstance(bundle).setBrickInfo(this);
	}

}
