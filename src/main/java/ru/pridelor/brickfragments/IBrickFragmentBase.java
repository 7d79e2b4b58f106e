/*
 * Declares what each brick fragment provides to its host: action-bar settings, key and back
 * handling, and a list name.
 */
package ru.pridelor.brickfragments;

import android.view.KeyEvent;

public interface IBrickFragmentBase {

    public boolean getActionBarDisplayShowTitleEnabled();

    public int getActionBarNavigationMode();

    public boolean dispatchKeyEvent(KeyEvent event);

    public boolean onBackPressed();

    public String getListName();
}
