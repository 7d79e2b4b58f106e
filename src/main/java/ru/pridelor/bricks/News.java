/*
 * Menu entry with a fixed title. It opens a news container fragment, created directly and linked
 * back to this entry.
 */
package ru.pridelor.bricks;

import android.support.v4.app.Fragment;

import ru.pridelor.brickfragments.NewsContainerFragment;

///<summary>
///Брик с новостями
///</summary>
public class News extends Brick {

	@Override
	public Fragment createFragment() {
		return new NewsContainerFragment().setBrickInfo(this);
	}
	
	@Override
	public String getTitle() {
		return "Новости";
	}
	

}
