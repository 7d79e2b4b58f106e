/*
 * Activity with all BaseActivity behavior; its configuration-change override defers entirely to
 * the superclass.
 */
package ru.pridelor;

import android.content.res.Configuration;

public class BrowserActivity extends BaseActivity {
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
