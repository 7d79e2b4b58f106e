package ru.pridelor.pageviewcontrol.htmloutinterfaces;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import ru.pridelor.controls.AppWebView;

/**
 * The page a JavaScript bridge works for: its screen, its web view and its paging.
 */
public interface IHtmlOutListener {
    Context getContext();

    FragmentActivity getActivity();

    AppWebView getWebView();

    void startActivityForResult(Intent intent, int requestCode);

    int getPagesCount();

    int getCurrentPage();

    void firstPage();

    void prevPage();

    void nextPage();

    void lastPage();

    void loadPage(int page);

    void reloadData();

    void refreshPage();
}
