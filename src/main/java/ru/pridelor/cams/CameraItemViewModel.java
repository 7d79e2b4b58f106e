/*
 * Read-only wrapper that the adapter binds to each row. It exposes a camera item's title, its
 * small image URL for the list, and the wrapped item.
 */
package ru.pridelor.cams;

import ru.pridelor.api.classes.CameraItem;

public class CameraItemViewModel {
	private CameraItem mItem;

	CameraItemViewModel(CameraItem item) {
		mItem = item;
	}

	public String getTitle() {
		return mItem.title;
	}

	public String getUrl() {
		return mItem.smallUrl;
	}

	public CameraItem getItem() {
		return mItem;
	}
}
