/*
 * Looks up a fragment first in the manager that holds the given fragment, then in its child
 * manager, and tries the id before the tag. The instance methods pass this fragment to the static
 * ones, which accept any fragment, so other classes in the package can use the same lookups. A
 * null result means that both managers missed under both keys.
 */
package ru.pridelor;

import android.support.v4.app.Fragment;

/**
 * Base of the page and menu fragments. The find methods are shared with DialogFragmentBase.
 */
public class FragmentBase extends Fragment {

    /**
     * A fragment that consumes Back returns true from doBack.
     */
    public interface OnBackPressedListener {
        boolean doBack();
    }

    public Fragment findFragment(int id, String tag) {
        return findFragment(this, id, tag);
    }

    public Fragment findFragmentById(int id) {
        return findFragmentById(this, id);
    }

    public Fragment findFragmentByTag(String tag) {
        return findFragmentByTag(this, tag);
    }

    /**
     * If the id matches nothing in either manager, the tag is tried next, so a stale id still
     * finds a fragment registered under the tag.
     */
    static Fragment findFragment(Fragment fragment, int id, String tag) {
        Fragment res = findFragmentById(fragment, id);
        if (res == null)
            res = findFragmentByTag(fragment, tag);
        return res;
    }

    static Fragment findFragmentById(Fragment fragment, int id) {
        Fragment res = fragment.getFragmentManager().findFragmentById(id);
        if (res == null)
            res = fragment.getChildFragmentManager().findFragmentById(id);
        return res;
    }

    static Fragment findFragmentByTag(Fragment fragment, String tag) {
        Fragment res = fragment.getFragmentManager().findFragmentByTag(tag);
        if (res == null)
            res = fragment.getChildFragmentManager().findFragmentByTag(tag);
        return res;
    }
}
