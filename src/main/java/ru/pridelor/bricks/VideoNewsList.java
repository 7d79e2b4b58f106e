/*
 * Menu entry with a fixed title. It opens a video news list fragment from that fragment's factory
 * and links the fragment back to this entry.
 */
package ru.pridelor.bricks;

import android.support.v4.app.Fragment;

import ru.pridelor.videonews.VideoNewsListFragment;

/// <summary>
/// Брик для видео свежести
/// </summary>
public class VideoNewsList extends Brick {

    @Override
    public Fragment createFragment() {
        return VideoNewsListFragment.newInstance().setBrickInfo(this);
    }

    @Override
    public String getTitle() {
        return "ВидеоНовости";
    }

}
