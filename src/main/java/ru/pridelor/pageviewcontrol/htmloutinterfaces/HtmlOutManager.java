/*
 * Holds the JavaScript bridges of one page. The constructor fills the list, registerInterfaces
 * adds each bridge to the web view under its own name, and onActivityResult offers a result to the
 * bridges in list order until one claims it.
 */
package ru.pridelor.pageviewcontrol.htmloutinterfaces;

import android.annotation.SuppressLint;
import android.content.Intent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import ru.pridelor.controls.AppWebView;

/**
 * The JavaScript bridges of one page. Pages with their own bridge override fillInterfaces.
 */
public class HtmlOutManager {
    protected List<HtmlOut> interfaces = new ArrayList<>();

    public HtmlOutManager(IHtmlOutListener control) {
        // fillInterfaces runs from the constructor, so an override runs before the subclass's own
        // field initializers.
        fillInterfaces(new WeakReference<>(control));
    }

    protected void fillInterfaces(WeakReference<IHtmlOutListener> control) {
        // Developer comes first, so it sees activity results before the plain HtmlOut.
        interfaces.add(new Developer(control));
        interfaces.add(new HtmlOut(control));
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void registerInterfaces(AppWebView webView) {
        // Each bridge is exposed to page scripts under the name from getName, here "DEVOUT" and
        // "HTMLOUT".
        for (HtmlOut htmlOut : interfaces)
            webView.addJavascriptInterface(htmlOut, htmlOut.getName());
    }

    /**
     * Returns true when one of the bridges took the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        for (HtmlOut htmlOut : interfaces) {
            // Stops at the first bridge that claims the result, so at most one bridge handles each
            // result.
            if (htmlOut.onActivityResult(requestCode, resultCode, data))
                return true;
        }
        return false;
    }
}
