/*
 * Menu entry with a fixed title. It opens a pages fragment built from an empty bundle and linked
 * back to this entry.
 */
package ru.pridelor.bricks;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pridelor.brickfragments.PagesBrickFragment;

public class PagesBrick extends Brick {

	@Override
	public Fragment createFragment() {
		return PagesBrickFragment.newInstance(
				new Bundle()
		).setBrickInfo(this);
	}

	@Override
	public String getTitle() {
		return "Полезное";
	}

}
