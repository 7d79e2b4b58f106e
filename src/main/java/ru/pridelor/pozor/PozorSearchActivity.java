/*
 * Hosts the search results screen: on first creation it adds a search fragment built from the
 * intent extras. When the activity is recreated, the fragment manager restores the fragment
 * already there instead.
 */
package ru.pridelor.pozor;

import android.os.Bundle;

import ru.pridelor.BaseActivity;
import ru.pridelor.R;
import ru.pridelor.bricks.Pozor;

public class PozorSearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pozor_search);

        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, PozorSearchFragment.newInstance(args).setBrickInfo(new Pozor(null, null)))
                    .commit();
        }
    }
}
