/*
 * Menu entry with a fixed title. It opens a categories fragment built from an empty bundle and
 * linked back to this entry.
 */
package ru.pridelor.bricks;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pridelor.pozor.PozorCategoriesFragment;

/// <summary>
/// Брик для категорий Позора
/// </summary>
public class PozorCategories extends Brick {

	@Override
	public Fragment createFragment() {
		return PozorCategoriesFragment.newInstance(
				new Bundle()
		).setBrickInfo(this);
	}

	@Override
	public String getTitle() {
		return "Доска позора";
	}

}
