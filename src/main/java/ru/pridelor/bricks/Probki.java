/*
 * Menu entry with a fixed title. It opens a road-traffic fragment built from an empty bundle and
 * linked back to this entry.
 */
package ru.pridelor.bricks;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pridelor.probki.ProbkiFragment;

/// <summary>
/// Брик для пробок на дорогах
/// </summary>
public class Probki extends Brick {

	@Override
	public Fragment createFragment() {
		return ProbkiFragment.newInstance(
				new Bundle()
		).setBrickInfo(this);
	}
	
	@Override
	public String getTitle(){
		return "На дорогах";
	}
	
}
