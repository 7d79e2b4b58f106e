/*
 * Checks that launching the app against the stub site server shows the navigation drawer and the
 * news rows the server returns.
 */
package ru.pridelor;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import ru.pridelor.start.Start;
import ru.pridelor.stub.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsTheDrawerAndTheNewsFromTheSite() throws Exception {
        // Resets the server before launching, since the counts checked below depend on what it
        // serves.
        SiteServer.start().reset();
        Activity activity = Start.launch();
        assertEquals(12, Start.drawerItems(activity).size());
        List<String> rows = Start.rows(activity.findViewById(R.id.container));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("На перекрёстке у рынка поставят светофор"));
    }
}
