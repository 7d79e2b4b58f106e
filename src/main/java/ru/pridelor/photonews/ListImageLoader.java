/*
 * Provides one process-wide image loader, configured on first request. Empty or failing sources
 * show a fallback image, the default display options turn off memory and disk caching, and the
 * memory cache is frequency-limited and sized from the device's memory class. Double-checked
 * locking on a volatile field builds it at most once, even when several threads ask at the same
 * time.
 */
package ru.pridelor.photonews;

import android.app.ActivityManager;
import android.content.Context;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.util.concurrent.Executors;

import ru.pridelor.App;
import ru.pridelor.R;

public class ListImageLoader extends ImageLoader {

    private static volatile ListImageLoader instance = null;

    /**
     * The first call reads system services through App.getInstance(), so the application object
     * must already exist.
     */
    public static ListImageLoader getInstance() {
        if (instance == null) {
            synchronized (ListImageLoader.class) {
                if (instance == null) {
                    ListImageLoader loader = new ListImageLoader();
                    Executors.newSingleThreadExecutor();

                    ActivityManager am = (ActivityManager) App.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
                    int memoryClass = am.getMemoryClass();
                    // Integer arithmetic on the memory class, which ActivityManager reports in
                    // megabytes: for a class of 64 this gives 1000*10*64/8 = 80000.
                    int memoryCacheSize = 1000 * 10 * memoryClass / 8;

                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showImageForEmptyUri(R.drawable.no_image)
                            .showImageOnFail(R.drawable.no_image)
                            .cacheInMemory(false)
                            .cacheOnDisk(false)
                            .build();

                    StorageUtils.getCacheDirectory(App.getInstance());

                    ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(App.getInstance())
                            .memoryCache(new UsingFreqLimitedMemoryCache(memoryCacheSize))
                            .defaultDisplayImageOptions(options)
                            .build();

                    // Published only once configured, so the unlocked check never returns it early.
                    loader.init(configuration);
                    instance = loader;
                }
            }
        }
        return instance;
    }
}
