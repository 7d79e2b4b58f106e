package ru.pridelor;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class DialogFragmentBase extends DialogFragment {
    /**
     * Searches by id before tag, and each lookup tries the parent manager before the child
     * manager.
     */
    public Fragment findFragment(int id, String tag) {
        Fragment res = findFragmentById(id);
        if (res == null)
            res = findFragmentByTag(tag);
        return res;

    }

    public Fragment findFragmentById(int id) {
        Fragment res = getFragmentManager().findFragmentById(id);
        if (res == null)
            res = getChildFragmentManager().findFragmentById(id);
        return res;

    }

    public Fragment findFragmentByTag(String tag) {
        Fragment res = getFragmentManager().findFragmentByTag(tag);
        if (res == null)
            res = getChildFragmentManager().findFragmentByTag(tag);
        return res;
    }
}
