/*
 * Topic-specific manager whose fillInterfaces override registers a Developer interface and a
 * TopicOut. The TopicOut is bound to the TopicFragment taken from the same weak listener, so the
 * cast assumes that listener is the TopicFragment passed to the constructor.
 */
package ru.pridelor.topic.htmloutinterfaces;

import java.lang.ref.WeakReference;

import ru.pridelor.pageviewcontrol.htmloutinterfaces.Developer;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.IHtmlOutListener;
import ru.pridelor.topic.TopicFragment;

public class HtmlOutManager extends ru.pridelor.pageviewcontrol.htmloutinterfaces.HtmlOutManager {
    public HtmlOutManager(TopicFragment control) {
        super(control);
    }

    @Override
    protected void fillInterfaces(WeakReference<IHtmlOutListener> control) {
        interfaces.add(new Developer(control));
        interfaces.add(new TopicOut((TopicFragment) control.get()));
    }
}
