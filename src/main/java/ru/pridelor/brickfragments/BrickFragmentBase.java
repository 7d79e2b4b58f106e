package ru.pridelor.brickfragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;

import ru.pridelor.bricks.Brick;

/**
 * Base of the fragments that bricks create. The brick name is kept in the arguments, so it
 * survives recreation and identifies the fragment.
 */
public abstract class BrickFragmentBase extends Fragment implements IBrickFragmentBase {
    private static final String BRICK_NAME_KEY = "BrickFragmentBase.BRICK_NAME_KEY";

    /**
     * The arguments, set in onCreate.
     */
    protected Bundle Args;

    public BrickFragmentBase setBrickInfo(Brick brick) {
        if (getArguments() == null)
            setArguments(new Bundle());
        getArguments().putString(BRICK_NAME_KEY, brick.getName());
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Args = getArguments();
    }

    @Override
    public String getListName() {
        return getArguments().getString(BRICK_NAME_KEY);
    }

    /**
     * Bricks that fetch data override this; the others have nothing to reload.
     */
    public void reloadData() {
    }

    @Override
    public boolean getActionBarDisplayShowTitleEnabled() {
        return true;
    }

    @Override
    public int getActionBarNavigationMode() {
        return ActionBar.NAVIGATION_MODE_STANDARD;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
