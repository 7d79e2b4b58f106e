package ru.pridelor.pageviewcontrol.htmloutinterfaces;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Chrome client of the page screens: the pages' script messages go to the log.
 */
public class AppWebChromeClient extends WebChromeClient {
    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        Log.d("AppWebChromeClient", message.sourceId() + ":" + message.lineNumber() + " " + message.message());
        return true;
    }
}
