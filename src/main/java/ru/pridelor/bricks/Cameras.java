/*
 * Menu entry with a fixed title. It opens a camera list fragment, created directly and linked back
 * to this entry.
 */
package ru.pridelor.bricks;

import android.support.v4.app.Fragment;

import ru.pridelor.cams.CameraItemsFragment;

/// <summary>
/// Брик для картинок с камер
/// </summary>
public class Cameras extends Brick {

    @Override
    public Fragment createFragment() {
	return new CameraItemsFragment().setBrickInfo(this);
    }

    @Override
    public String getTitle() {
	return "Камеры он-лайн";
    }
}
