/*
 * Dialog fragment whose lookup methods pass this fragment to FragmentBase's static helpers, so
 * dialogs search for fragments the same way ordinary fragments do.
 */
package ru.pridelor;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

public class DialogFragmentBase extends DialogFragment {
    public Fragment findFragment(int id, String tag) {
        return FragmentBase.findFragment(this, id, tag);
    }

    public Fragment findFragmentById(int id) {
        return FragmentBase.findFragmentById(this, id);
    }

    public Fragment findFragmentByTag(String tag) {
        return FragmentBase.findFragmentByTag(this, tag);
    }
}
