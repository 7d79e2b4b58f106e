/*
 * Menu entry with a fixed title. It opens a hot-topics tabs fragment, created directly and linked
 * back to this entry.
 */
package ru.pridelor.bricks;

import android.support.v4.app.Fragment;

import ru.pridelor.brickfragments.HotTopicsTabsFragment;

/// <summary>
/// Брик для Горячих тем
/// </summary>
public class HotTopics extends Brick {

	@Override
	public Fragment createFragment() {
		return new HotTopicsTabsFragment().setBrickInfo(this);
	}
	

	@Override
	public String getTitle() {
		return "Главное";
	}

}
