/*
 * Wraps one PozorListItem and exposes its fields as getters for display, returning the item's
 * strings unchanged. The has* checks go through TextUtils.isEmpty, so a null or empty field counts
 * as absent.
 */
package ru.pridelor.pozor;

import android.text.TextUtils;

import ru.pridelor.api.classes.PozorListItem;

public class PozorItemViewModel {

    private PozorListItem mItem;

    public PozorListItem getItem() {
        return mItem;
    }

    public PozorItemViewModel(PozorListItem item) {
        mItem = item;
    }

    public String getNumber() {
        return mItem.number;
}

    public boolean hasNumber() {
        return !TextUtils.isEmpty(mItem.number);
    }

    public String getCommentsCount() {
        return mItem.comment_count;
    }

    public String getViewsCount() {
        return mItem.see;
    }

    public String getJustified() {
        return mItem.justified;
    }

    public String getConvicted() {
        return mItem.convicted;
    }

    /**
     * Returns a boxed Boolean rather than a primitive, but the value is never null.
     */
    public Boolean hasMap() {
        return !TextUtils.isEmpty(mItem.map_xy);
    }

    public Boolean hasVideo() {
        return !TextUtils.isEmpty(mItem.video);
    }

    public String photoUrl() { return mItem.photoUrl; }

    public String getDate() {
        return mItem.date;
    }

    public String getTitle() {
        return mItem.title;
    }

}
