/*
 * Registers the JavaScript bridges for the video news page: the shared Developer interface and the
 * bridge for liking and disliking news and comments.
 */
package ru.pridelor.videonews.htmloutinterfaces;

import java.lang.ref.WeakReference;

import ru.pridelor.pageviewcontrol.htmloutinterfaces.Developer;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.IHtmlOutListener;
import ru.pridelor.videonews.NewsFragment;

public class HtmlOutManager extends ru.pridelor.pageviewcontrol.htmloutinterfaces.HtmlOutManager {
    public HtmlOutManager(NewsFragment control) {
        super(control);
    }

    @Override
    protected void fillInterfaces(WeakReference<IHtmlOutListener> control) {
        interfaces.add(new Developer(control));
        // The cast assumes the weakly held listener is a NewsFragment, and get() must not have
        // been cleared yet at this point.
        interfaces.add(new VideoNewsOut((NewsFragment)control.get()));
    }
}
