package ru.pridelor.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.FileProvider;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import ru.pridelor.R;
import ru.pridelor.stub.SiteServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): brings up the site stand-in, launches the app's launcher activity under
 * Robolectric through its manifest, prints what the main screen shows and writes its screenshot
 * to target/main-screen.png. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        SiteServer.start();
        Activity activity = launch();
        System.out.println("== title: " + texts(activity.findViewById(R.id.toolbar)));
        System.out.println("== drawer:");
        for (String item : drawerItems(activity)) System.out.println("   " + item);
        System.out.println("== rows:");
        for (String row : rows(activity.findViewById(R.id.container))) System.out.println("   " + row);
        File png = new File(System.getProperty("start.screenshot", "target/main-screen.png"));
        screenshot(activity, png);
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    /** Starts the launcher activity that the manifest names and lets its first loads finish. */
    public static Activity launch() throws Exception {
        // FileProvider keeps the roots it found in a static map; under Robolectric each test is a new
        // install with its own data dir, so they are found anew.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        settle(activity.findViewById(R.id.container));
        return activity;
    }

    /** Runs the main looper until the screen's list has rows from the site, or 20 s pass. */
    public static void settle(final View container) throws InterruptedException {
        waitFor(() -> !rows(container).isEmpty());
    }

    /** Runs the main looper, while the app's background work goes on, until done holds or 20 s pass. */
    public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        boolean result;
        while (!(result = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    public static List<String> drawerItems(Activity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i).getTitle().toString());
        return items;
    }

    /** The texts of each row of the first list shown under the view. */
    public static List<String> rows(View view) {
        List<String> rows = new ArrayList<>();
        AbsListView list = find(view);
        if (list == null) return rows;
        for (int i = 0; i < list.getChildCount(); i++) rows.add(texts(list.getChildAt(i)).trim());
        return rows;
    }

    private static AbsListView find(View view) {
        if (view instanceof AbsListView && view.isShown()) return (AbsListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " | ";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }

    private static void screenshot(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
