/*
 * Registers the JavaScript bridges for a Pozor item page, the generic Developer interface and
 * PozorOut, both built from the same weakly referenced PozorItemFragment.
 */
package ru.pridelor.pozor.htmloutinterfaces;

import java.lang.ref.WeakReference;

import ru.pridelor.pageviewcontrol.htmloutinterfaces.Developer;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.IHtmlOutListener;
import ru.pridelor.pozor.PozorItemFragment;

public class HtmlOutManager extends ru.pridelor.pageviewcontrol.htmloutinterfaces.HtmlOutManager {

    public HtmlOutManager(PozorItemFragment control) {
        super(control);
    }

    @Override
    protected void fillInterfaces(WeakReference<IHtmlOutListener> control) {
        interfaces.add(new Developer(control));
        interfaces.add(new PozorOut(((PozorItemFragment) control.get())));
    }

}
