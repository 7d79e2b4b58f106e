/*
 * Menu entry with a fixed title. It opens a forum fragment from that fragment's factory and links
 * the fragment back to this entry.
 */
package ru.pridelor.bricks;

import android.support.v4.app.Fragment;

import ru.pridelor.forum.ForumFragment;

/// <summary>
/// Брик для Форума
/// </summary>
public class Forum extends Brick {

	@Override
	public Fragment createFragment() {
		return ForumFragment.newInstance().setBrickInfo(this);
	}
	

	@Override
	public String getTitle() {
		return "Форум";
	}

}
