/*
 * Menu entry with a fixed title. createFragment builds a bookmarks fragment from an empty bundle
 * and links that fragment back to this entry.
 */
package ru.pridelor.bricks;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pridelor.brickfragments.BookmarksBrickFragment;

//Вкладки с закладками
public class BookmarksBrick extends Brick {

	@Override
	public Fragment createFragment() {
		return BookmarksBrickFragment.newInstance(
				new Bundle()
		).setBrickInfo(this);
	}
	
	@Override
	public String getTitle() {
		return "Закладки";
	}

}
