/*
 * Shows search results by reusing the list fragment with SearchLoader, which reads its query from
 * args. The menu opens a search dialog that targets this fragment. When the dialog returns
 * RESULT_OK, its extras replace args here and in the parent, and page 1 is reloaded.
 */
package ru.pridelor.pozor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import ru.pridelor.R;
import ru.pridelor.brickfragments.BrickFragmentBase;

/**
 * Фрагмент результатов поиска.
 */
public class PozorSearchFragment extends PozorListFragment {

    private final int SEARCH_REQUEST_CODE = 133;

    /**
     * This field hides the parent's args; onActivityResult updates both so that loadData sends the
     * new query.
     */
    Bundle args = null;

    public static BrickFragmentBase newInstance(Bundle args) {
        PozorSearchFragment fragment = new PozorSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle inState) {
        super.onActivityCreated(inState);
        // firstLoad skips the search when restored items are already present.
        firstLoad(); // для инициализации первой страницы
    }

    @Override
    protected int getLoaderId() {
        return SearchLoader.ID;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.args = savedInstanceState;
        if (this.args == null) {
            this.args = getArguments();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written after super, so on matching keys these values replace what the parent saved.
        outState.putAll(args);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pozor_search_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_search) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            // Any dialog already shown under this tag is removed first, so only one search dialog
            // is open at a time.
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            // On the back stack, so Back closes the dialog.
            ft.addToBackStack(null);
            DialogFragment newFragment = SearchDialogFragment.newInstance(args);
            newFragment.setTargetFragment(this, SEARCH_REQUEST_CODE);
            newFragment.show(ft, "dialog");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Если запрос поиска, принять новое значение запроса и загрузить первую стр
        if (requestCode == SEARCH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The dialog's result extras hold the new query fields.
            args = intent.getExtras();
            // loadData берёт аргументы из поля родительского класса
            if (args != null) {
                // The parent's args are replaced only when extras exist; otherwise the previous
                // query is searched again.
                super.args = args;
            }
            reloadData();
        }
    }
}
