/*
 * Drives the cameras screen from the navigation drawer and checks four things: the two-column grid
 * of four camera cards and their Picasso thumbnails; pull-to-refresh emptying Picasso's memory
 * cache and reloading; the connection dialog when the server is closed; and opening a camera as
 * live video or as a still image. Each test must call open() first, because it sets main and grid,
 * which every other helper reads. The local waitFor advances the shadow clock on each poll, so
 * images that Picasso hands over after a delay can arrive.
 */
package ru.pridelor.cams;

import android.app.AlertDialog;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.pridelor.R;
import ru.pridelor.databinding.CameraItemBinding;
import ru.pridelor.start.Start;
import ru.pridelor.stub.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CamsTest {
    private AppCompatActivity main;
    private RecyclerView grid;

    /**
     * Resets the server, launches the app and picks the cameras drawer item. It then waits until
     * the fragment is in the container and has laid out all four cards.
     */
    private void open() throws Exception {
        SiteServer.start().reset();
        main = (AppCompatActivity) Start.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_cameras, 0);
        Start.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CameraItemsFragment);
        grid = main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list);
        assertTrue(Start.waitFor(() -> grid.getChildCount() == 4));
    }

    /** Start.waitFor with the clock running: Picasso hands its images over after a delay. */
    private static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        return Start.waitFor(() -> {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }

    /**
     * The cards are data-bound, so their binding is fetched back from the child view, not looked
     * up by id.
     */
    private CameraItemBinding card(int i) {
        return DataBindingUtil.getBinding(grid.getChildAt(i));
    }

    /** The widths of the images the cards show (0 for none). */
    private List<Integer> images() {
        List<Integer> widths = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) widths.add(width(card(i).imageViewAvatar));
        return widths;
    }

    /**
     * A view with no bitmap, or with a drawable of another type, counts as width 0. This makes
     * images() show which cards have received their picture so far.
     */
    private static int width(ImageView view) {
        Drawable d = view.getDrawable();
        return d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() != null ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
    }

    /**
     * SwipeRefreshLayout has no public way to fire its listener, so the private mListener field is
     * read by reflection and called directly. This depends on the support library keeping that
     * field name.
     */
    private void pullToRefresh() throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.refresh))).onRefresh();
    }

    @Test
    public void gridOfCamerasRefreshesAndFallsBackToTheCache() throws Exception {
        open();
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < 4; i++) titles.add(card(i).text1.getText().toString());
        assertEquals(Arrays.asList("Мост, въезд в центр", "Объездная, развязка", "Вокзальная площадь", "Северный мост"), titles);
        // thumbnails, not the full images
        assertTrue(waitFor(() -> images().equals(Arrays.asList(120, 120, 120, 120))));

        Picasso picasso = Picasso.with(main);
        // A non-empty snapshot shows that the thumbnails are in Picasso's memory cache before the
        // refresh.
        assertTrue(picasso.getSnapshot().size > 0);
        pullToRefresh();
        // The cache size is read right after onRefresh returns, so the refresh must clear it
        // synchronously.
        assertEquals(0, picasso.getSnapshot().size);
        assertTrue(waitFor(() -> picasso.getSnapshot().size > 0 && images().equals(Arrays.asList(120, 120, 120, 120))));

        // Closing the server makes the next refresh fail. That failure should raise the connection
        // dialog while the four earlier cards stay in the adapter.
        SiteServer.start().close();
        try {
            pullToRefresh();
            assertTrue(Start.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Проверьте соединение", shadowOf(error).getTitle());
            assertEquals(4, grid.getAdapter().getItemCount());
        } finally {
            // Restarting in finally keeps the server up for other tests even if an assertion above
            // fails.
            SiteServer.start().reset();
        }
    }

    @Test
    public void cameraShowsItsLiveVideoOrItsStillImage() throws Exception {
        open();
        card(0).cardView.performClick();
        CameraVideoActivity video = Robolectric.buildActivity(CameraVideoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("Мост, въезд в центр", video.getTitle());
        // The video screen loads its HTML as data, so the shadow's last loadDataWithBaseURL call
        // holds a video tag pointing at the first camera's stream.
        String page = shadowOf((WebView) video.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<video src=\"https://www.autosite.example/img/cam1.png\""));

        // a camera without a stream shows its full still image
        card(3).cardView.performClick();
        // The fourth camera has no stream, so clicking it must start CameraScreenActivity rather
        // than the video screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CameraScreenActivity.class.getName(), intent.getComponent().getClassName());
        CameraScreenActivity still = Robolectric.buildActivity(CameraScreenActivity.class, intent).setup().get();
        assertEquals("Северный мост", still.getTitle());
        // A still camera shows no subtitle, and its pager holds exactly one page for its single
        // image.
        assertNull(still.getSupportActionBar().getSubtitle());
        ViewPager pager = still.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertTrue(Start.waitFor(() -> width((ImageView) pager.getChildAt(0)) == 480));
    }
}
