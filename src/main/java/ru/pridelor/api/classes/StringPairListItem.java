/*
 * A list row made of an id and a title: the title is both the main text and the sort key, and the
 * other slots are null. It passes through a Parcel by writing id then title and reading them back
 * in that order.
 */
package ru.pridelor.api.classes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An id/title pair: the pozor reference lists (makes, models, regions, categories), news categories
 * and private-message folders.
 */
public class StringPairListItem extends ListItem implements Parcelable {

    public String id;
    public String title;

    /**
     * CREATOR needs this no-argument constructor to build items from a parcel.
     */
    public StringPairListItem() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public CharSequence getId() {
        return id;
    }

    @Override
    public CharSequence getMain() {
        return title;
    }

    @Override
    public CharSequence getSortOrder() {
        return title;
    }

    @Override
    public CharSequence getSubMain() {
        return null;
    }

    @Override
    public CharSequence getTopLeft() {
        return null;
    }

    @Override
    public CharSequence getTopRight() {
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in createFromParcel.
        dest.writeString(id);
        dest.writeString(title);
    }

    public static final Creator<StringPairListItem> CREATOR = new Creator<StringPairListItem>() {
        @Override
        public StringPairListItem createFromParcel(Parcel in) {
            // Always builds the base class, so a subclass such as NewsCategoryItem comes back as a
            // plain StringPairListItem without its extra fields.
            StringPairListItem item = new StringPairListItem();
            item.id = in.readString();
            item.title = in.readString();
            return item;
        }

        @Override
        public StringPairListItem[] newArray(int size) {
            return new StringPairListItem[size];
        }
    };
}
