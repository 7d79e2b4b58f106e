/*
 * Application class that sets up process-wide services at startup and acts as a static hub for the
 * rest of the app. onCreate installs crash reporting, loads assets, starts the QMS service,
 * prefetches static pages on a worker thread and activates analytics. Login changes and the
 * new-message count each go to their own listener list and are also sent as broadcasts, using the
 * action and key constants declared here. The shared image loader is configured lazily on first
 * use.
 */
package ru.pridelor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;

import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

import ru.pridelor.api.Security;
import ru.pridelor.brickfragments.PagesBrickFragment;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.common.Observer;
import ru.pridelor.gcm.RegistrationIntentService;
import ru.pridelor.http.HttpClient;
import ru.pridelor.services.QmsService;

/**
 * Crash reports carry the version code and name, OS version, device model, custom data, stack
 * trace and logcat; DIALOG mode asks the user before sending, using these string resources.
 */
@ReportsCrashes(
        mailTo = "crash-reports@mail.example",
        customReportContent = {ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT},
        resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
        resDialogOkToast = R.string.crash_dialog_ok_toast,
        resToastText = R.string.crash_toast_text,
        resDialogText = R.string.crash_dialog_text,
        resDialogTitle = R.string.crash_dialog_title,
        resDialogIcon = android.R.drawable.ic_dialog_info,
        mode = ReportingInteractionMode.DIALOG
)
public class App extends MultiDexApplication {
    // Set by the constructor and again in onCreate, so static helpers can reach a Context without
    // being given one.
    private static App INSTANCE;

    public App() {
        INSTANCE = this;
    }

    // Created while the application is being constructed, so it posts to that thread's looper (the
    // main thread when the system creates the app); setNewMessagesCount relies on this.
    Handler handler = new Handler();
    private static AtomicInteger m_AtomicInteger = new AtomicInteger();

    private Observer<ILoginChangeListener> loginChangeListeners = new Observer<>();
    private Observer<INewMessagesChangedListener> newMessagesChangeListeners = new Observer<>();
    private Boolean mImageLoaderInitialized = false;

    public static App getInstance() {
        if (INSTANCE == null)
            synchronized (App.class) {
                if (INSTANCE == null)
                    INSTANCE = new App();
            }
        return INSTANCE;
    }


    @Override
    public void onCreate() {
        super.onCreate();

        // Installed first so crashes during the rest of startup are captured.
        ACRA.init(this);

        INSTANCE = this;

        // Asset loading errors are logged, not rethrown, so the service start, page prefetch and
        // analytics setup still run.
        try {

            new AppAssetsManager(INSTANCE);

        } catch (Throwable e) {
            AppLog.e(INSTANCE, e);
        }
        reStartQmsService();

        downloadStaticPages();
        // создание конфигурации
        YandexMetricaConfig.Builder builder = YandexMetricaConfig.newConfigBuilder("YOUR_YANDEX_METRICA_API_KEY");

        // инициализация библиотеки
        YandexMetrica.activate(getApplicationContext(), builder.build());
        YandexMetrica.enableActivityAutoTracking(this);
    }

    public static void reStartQmsService() {
        startQmsService();
    }

    // Warms the HTTP cache for each page URL from PagesBrickFragment.getPages(), appending the
    // current security token as a token query parameter; an IOException on one page is printed and
    // the loop goes on to the next.
    private static void downloadStaticPages() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String url : PagesBrickFragment.getPages().values()) {
                    try {
                        HttpClient.getInstance(getInstance()).performGetWithCache(String.format("%s?token=%s", url, Security.getToken()));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    // Uses the application instance as the context so static callers work; starting an already
    // running service delivers the intent again rather than creating a second instance.
    private static void startQmsService() {
        Intent intent = new Intent(getInstance(), QmsService.class);

        getInstance().startService(intent);
    }

    // Atomic increment, so concurrent callers get distinct values: the first call returns 1, the
    // next 2.
    public static int getUniqueIntValue() {
        return m_AtomicInteger.incrementAndGet();
    }

    // Главная + стек
    public static void showMainActivityWithoutBack(Activity activity) {
        // The intent is built from the application context, which requires NEW_TASK; CLEAR_TOP
        // drops activities above an existing MainActivity, and finishing the caller keeps Back
        // from returning to it.
        Intent intent = new Intent(activity.getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    public static final String LOGIN_CHANGED_ACTION = "LOGIN_CHANGED_ACTION";
    public static final String LOGINED_KEY = "LOGINED_KEY";
    public static final String LOGIN_KEY = "LOGIN_KEY";
    public static final String QMS_COUNT_ACTION = "QMS_COUNT_ACTION";
    public static final String QMS_COUNT_KEY = "QMS_COUNT_KEY";

    private int newMessagesCount = 0;

    public int getNewMessagesCount() {
        return newMessagesCount;
    }

    // Safe to call from any thread: the field write and the notifications are posted to the
    // handler and run later, so getNewMessagesCount can still return the old value right after
    // this returns.
    public void setNewMessagesCount(final int newMessagesCount) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                App.INSTANCE.newMessagesCount = newMessagesCount;
                App.INSTANCE.doNewMessagesChanged(newMessagesCount);
            }
        });
    }

    public interface ILoginChangeListener {
        void changed(boolean isLogined, String username);
    }

    public void addLoginChangedListener(ILoginChangeListener listener) {
        loginChangeListeners.addWeakListener(listener);
    }

    // On login it starts push registration and restarts the QMS service before notifying
    // listeners; on logout only the notifications run. Null listener entries are skipped, and the
    // broadcast is sent after the listeners.
    public void doLoginChanged(boolean isLogined, String username) {

        if (isLogined) {
            getRegId();
            reStartQmsService();
        }

        if (loginChangeListeners != null)
            for (ILoginChangeListener listener : loginChangeListeners.getListeners()) {
                if (listener != null) {
                    listener.changed(isLogined, username);
                }
            }
        Intent intent = new Intent(LOGIN_CHANGED_ACTION);
        intent.putExtra(LOGINED_KEY, isLogined);
        intent.putExtra(LOGIN_KEY, username);
        sendBroadcast(intent);
    }

    public interface INewMessagesChangedListener {
        void onNewMessagesCountChanged(int newMessagesCount);
    }

    public void addNewMessagesChangedListener(INewMessagesChangedListener listener) {
        newMessagesChangeListeners.addWeakListener(listener);
    }

    public void doNewMessagesChanged(int newMessagesCount) {

        if (newMessagesChangeListeners != null)
            for (INewMessagesChangedListener listener : newMessagesChangeListeners.getListeners()) {
                if (listener != null) {
                    listener.onNewMessagesCountChanged(newMessagesCount);
                }
            }
        Intent intent = new Intent(QMS_COUNT_ACTION);
        intent.putExtra(QMS_COUNT_KEY, newMessagesCount);
        sendBroadcast(intent);
    }

    // The flag is set only after initImageLoader returns, so if that init throws it is tried again
    // on the next call.
    public ImageLoader getImageLoader() {
        if (!mImageLoaderInitialized) {
            initImageLoader();
            mImageLoaderInitialized = true;
        }
        return ImageLoader.getInstance();
    }

    private void initImageLoader() {

        // Five threads download in parallel, while images already cached are served by a separate
        // single thread so they don't queue behind downloads.
        int corePoolSize = 5;

        ExecutorService taskExecutor = Executors.newFixedThreadPool(corePoolSize);
        ExecutorService taskExecutorForCachedImages = Executors.newSingleThreadExecutor();

        // Create global configuration and initialize ImageLoader with this configuration
        int memoryCacheSize = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() * 1024 * 1024 / 8;

        // The memory cache gets one eighth of the app's memory class: for 64 MB, 64 * 1024 * 1024
        // / 8 = 8,388,608 bytes. Defaults: no_image for empty URIs, memory and disc caching,
        // integer-factor subsampling, and RGB_565 bitmaps at 2 bytes per pixel instead of 4.
        DisplayImageOptions defaultDisplayImageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.no_image) // resource or drawable
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .taskExecutor(taskExecutor)
                .taskExecutorForCachedImages(taskExecutorForCachedImages)
                .memoryCache(new UsingFreqLimitedMemoryCache(memoryCacheSize))
                .imageDownloader(new BaseImageDownloader(this, 5 * 1000, 30 * 1000))
                .defaultDisplayImageOptions(defaultDisplayImageOptions)
                .build(); // connectTimeout (5 s), readTimeout (30 s)
        ImageLoader.getInstance().init(config);
    }

    // For versionName 1.2 and versionCode 12 this appends " v1.2 c12" to the app name; if the
    // package lookup fails, the error is logged and only the name is returned.
    public String getProgramFullName() {
        String version = getString(R.string.app_name);
        try {
            String pkgName = getPackageName();
            int flags = PackageManager.GET_META_DATA;
            PackageManager pckManager = getPackageManager();
            PackageInfo pckInfo = pckManager.getPackageInfo(pkgName, flags);
            version += " v" + pckInfo.versionName + " c" + pckInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.e(null, e);
        }
        return version;
    }

    public void checkNewMessages() {
        try {
            Intent service = new Intent(this, QmsService.class);
            startService(service);
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    // Reads the font from assets on every call, creating a new Typeface each time.
    public Typeface createTypeface() {
        return Typeface.createFromAsset(getAssets(), "fonts/fontello.ttf");
    }

    public void getRegId() {
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
