/*
 * Menu entry for one category, holding a caller-given id and title. createFragment puts both into
 * a bundle under literal keys for a list fragment, which it links back to this entry.
 */
package ru.pridelor.bricks;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import ru.pridelor.pozor.PozorListFragment;

/// <summary>
/// Брик для Позора
/// </summary>
public class Pozor extends Brick {

	public static String NAME = "Pozor";
	
	private final String id;
	private final String title;
	
	public Pozor(String id, String title){
		this.id = id;
		this.title = title;
	}

	@Override
	public String getTitle() {
		return title;
	}
	
	@Override
	public String getName() {
		// The simple class name plus the category id keeps names distinct; for example, id "3"
		// gives "Pozor3".
		return this.getClass().getSimpleName() + id;
	}
	

	@Override
	public Fragment createFragment() {

		Bundle bundle = new Bundle();
		bundle.putString("CATEGORY_ID_KEY", id);
		bundle.putString("CATEGORY_TITLE_KEY", title);
		return PozorListFragment.newInstance(bundle).setBrickInfo(this);
		
	}

}
