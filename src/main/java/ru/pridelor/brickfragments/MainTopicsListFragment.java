/*
 * Shows the topic list for one block, which is read from the fragment arguments. getLoadArgs
 * copies the block id into the loader bundle, and loadData asks MainApi for that block's items.
 * The block id is also written to the saved state, but only when arguments exist.
 */
package ru.pridelor.brickfragments;

import android.os.Bundle;

import ru.pridelor.App;
import ru.pridelor.api.MainApi;
import ru.pridelor.api.classes.ListData;

public class MainTopicsListFragment extends TopicItemListFragment {
    public static final String BLOCK_MAIN_ID_KEY = "MainTopicsListFragment.BLOCK_MAIN_ID_KEY";

    public static BrickFragmentBase newInstance(Bundle args) {
        BrickFragmentBase fragment = new MainTopicsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Bundle getLoadArgs() {
        Bundle args = new Bundle();
        // Only the block id is copied. loadData also reads PAGE_KEY, which this bundle does not
        // set, and Bundle.getInt returns 0 for an absent key.
        CharSequence blockId = Args.getCharSequence(BLOCK_MAIN_ID_KEY);
        args.putCharSequence(BLOCK_MAIN_ID_KEY, blockId);
        return args;
    }

    @Override
    protected ListData loadData(Bundle args) throws Exception {
        return MainApi.getAutoForumItems(App.getInstance(),
                args.getCharSequence(BLOCK_MAIN_ID_KEY), args.getInt(PAGE_KEY));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Args can be null when the fragment was made without arguments, so the block id is copied
        // only when it exists.
        if (Args != null) {
            CharSequence blockId = Args.getCharSequence(BLOCK_MAIN_ID_KEY);
            outState.putCharSequence(BLOCK_MAIN_ID_KEY, blockId);
        }
    }
}
