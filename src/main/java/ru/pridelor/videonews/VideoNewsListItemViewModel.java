/*
 * Wraps one video news item for a row binding, exposing the item itself, its icon as the preview
 * image URL, and its title.
 */
package ru.pridelor.videonews;

import ru.pridelor.api.classes.VideoNewsListItem;

public class VideoNewsListItemViewModel {
    private VideoNewsListItem mItem;

    VideoNewsListItemViewModel(VideoNewsListItem item){
        mItem = item;
    }

    public VideoNewsListItem getItem() {
        return mItem;
    }

    public String getPreviewImgUrl(){
        return mItem.icon;
    }
    public String getTitle(){
        return mItem.title;
    }

}
