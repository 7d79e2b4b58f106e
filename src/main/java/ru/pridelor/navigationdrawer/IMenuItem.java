package ru.pridelor.navigationdrawer;

import android.content.Context;

/**
 * An item of the navigation drawer: it either opens a screen or only runs its action.
 */
public interface IMenuItem {

    String getName();

    String getTitle();

    Boolean canLoadFromStart();

    /**
     * Null when the item opens a screen instead.
     */
    Runnable action(Context context);
}
