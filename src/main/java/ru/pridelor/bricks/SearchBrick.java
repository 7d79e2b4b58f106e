/*
 * Menu entry with a fixed title. Its fragment is a web page view of a fixed search address, linked
 * back to this entry.
 */
package ru.pridelor.bricks;

import android.support.v4.app.Fragment;

import ru.pridelor.webpages.WebPageFragment;

///<summary>
///Брик с поиском на сайте
///</summary>
public class SearchBrick extends Brick {
	
	@Override
	public Fragment createFragment(){
		return WebPageFragment.newInstance("https://www.autosite.example/api/content/search.php?token=YOUR_API_TOKEN").setBrickInfo(this);
	}
		
	@Override
	public String getTitle() {
		return "Поиск";
	}

}
