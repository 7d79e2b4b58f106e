/*
 * Robolectric tests cover the screens that show site pages in a WebView, the site services list
 * and the drawer search, against the stub site. open() launches the app, runs a drawer item and
 * waits until the container holds a fragment of the wanted class, leaving the activity in main for
 * later intent and action-bar checks. cached() reads the URLs held by the OkHttp cache behind
 * HttpClient's private mCachedClient field through reflection. pullToRefresh calls a
 * SwipeRefreshLayout's private listener. The tests cover falling back to the cache, following
 * links, the image context menu, download cookies, a response arriving after its screen closed,
 * service links and search.
 */
package ru.pridelor.webpages;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.OkHttpClient;
import ru.pridelor.R;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.api.interfaces.IListItem;
import ru.pridelor.brickfragments.PagesBrickFragment;
import ru.pridelor.brickfragments.SiteServicesListFragment;
import ru.pridelor.http.HttpClient;
import ru.pridelor.imageview.ImageViewActivity;
import ru.pridelor.news.NewsActivity;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.start.Start;
import ru.pridelor.stub.SiteServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by open(), so tests that read it for started intents or the action bar must call
     * open() first.
     */
    private AppCompatActivity main;

    /** The view of the screen the drawer's item opens. */
    private View open(int item, Class<? extends Fragment> screen) throws Exception {
        main = (AppCompatActivity) Start.launch();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        FragmentManager fragments = main.getSupportFragmentManager();
        assertTrue(Start.waitFor(() -> screen.isInstance(fragments.findFragmentById(R.id.container))));
        return fragments.findFragmentById(R.id.container).getView();
    }

    /** The addresses the app's HTTP cache holds. */
    private Set<String> cached() {
        Set<String> urls = new HashSet<>();
        try {
            Field client = HttpClient.class.getDeclaredField("mCachedClient");
            client.setAccessible(true);
            // Any reflection or cache-reading failure becomes an AssertionError, so a test fails
            // at this point instead of seeing an empty set.
            for (Iterator<String> i = ((OkHttpClient) client.get(HttpClient.getInstance(app))).cache().urls(); i.hasNext(); ) urls.add(i.next());
        } catch (ReflectiveOperationException | IOException e) {
            throw new AssertionError(e);
        }
        return urls;
    }

    private static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        // Calling the private listener's onRefresh directly runs the refresh without simulating a
        // swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void usefulPagesComeFromTheCacheWhenTheSiteFails() throws Exception {
        SiteServer.start().reset();
        ProfileApi.clearCookies(app);
        AppPreferences.Profile.setProfile(ProfileApi.login(app, "ivan", "ivan123"));
        Set<String> pages = new HashSet<>();
        // Every useful page's URL, with this query appended, must appear among the cache keys
        // before the site is taken down.
        for (String url : PagesBrickFragment.getPages().values()) pages.add(url + "?token=YOUR_API_TOKEN");
        // fetched at the app's start
        assertTrue(Start.waitFor(() -> cached().containsAll(pages)));

        ListView list = open(R.id.nav_pages, PagesBrickFragment.class).findViewById(android.R.id.list);
        Set<String> titles = new HashSet<>();
        // Stays -1 unless a row titled "Погода" is found; its index is clicked later.
        int weather = -1;
        for (int i = 0; i < list.getCount(); i++) {
            String title = ((IListItem) list.getItemAtPosition(i)).getMain().toString();
            titles.add(title);
            if (title.equals("Погода")) weather = i;
        }
        assertEquals(new HashSet<>(Arrays.asList("Шинный калькулятор", "Алкотестер", "Таблица штрафов ГИБДД", "Новые ПДД",
                "Коды регионов на номерах", "Погода")), titles);

        // The site is closed only around opening the page; the finally block resets it so later
        // steps and tests find it running even if the wait fails.
        SiteServer.start().close();
        WebPageActivity page;
        WebView web;
        try {
            list.performItemClick(list.getChildAt(weather), weather, list.getItemIdAtPosition(weather));
            page = Robolectric.buildActivity(WebPageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            web = page.findViewById(R.id.webView);
            assertTrue(Start.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        } finally {
            SiteServer.start().reset();
        }
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf(web).getLastLoadDataWithBaseURL();
        assertTrue(shown.data, shown.data.contains("<h1>Погода</h1><p>Прогноз для водителей на сегодня.</p><p>Сейчас +12 °C</p>"));
        // The cached page is shown with the site root as its base URL, and the session cookie is
        // set for that host.
        assertEquals("https://autoportal.example", shown.baseUrl);
        assertTrue(CookieManager.getInstance().getCookie("https://autoportal.example").contains("username=ivan"));

        pullToRefresh(page.findViewById(R.id.refresh));
        // Compared by reference, so any new load after the refresh satisfies the wait.
        assertTrue(Start.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != shown));

        // links inside go through UrlManager
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.autoportal.example/content/news/autonews/view-1"));
        assertEquals(NewsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // a long press on the page's picture offers it, and the viewer shows that one image
        String picture = "https://www.autosite.example/img/weather-rain.png";
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, picture));
        web.showContextMenu();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Открыть изображение", choice.getListView().getAdapter().getItem(0).toString());
        shadowOf(choice).clickOnItem(0);
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(Arrays.asList(picture), viewer.getStringArrayListExtra("IMAGE_URLS_KEY"));
        // The viewer receives a one-item URL list, so its subtitle reads "1 / 1".
        assertEquals("1 / 1", Robolectric.buildActivity(ImageViewActivity.class, viewer).setup().get().getSupportActionBar().getSubtitle());

        // "Скачать" sends the session cookie with the site's picture, not to another host
        for (String image : Arrays.asList(picture, "https://images.example.org/rain.png")) {
            shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
            web.showContextMenu();
            // Entry 4 of the context menu is the download action. Request 0 is for the site's
            // picture and carries the cookie; request 1 is for another host and gets an empty
            // header value.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        }
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertTrue(shadowOf(downloads.getRequest(0)).getRequestHeaders().get(0).second.contains("username=ivan"));
        assertEquals("", shadowOf(downloads.getRequest(1)).getRequestHeaders().get(0).second);
    }

    @Test
    public void aPageThatComesAfterItsScreenWasLeftIsDropped() throws Exception {
        SiteServer.start().reset();
        Robolectric.buildActivity(WebPageActivity.class, new Intent(app, WebPageActivity.class)
                .putExtra("URL_KEY", PagesBrickFragment.getPages().get("Погода"))).create().start().stop().destroy();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void siteServicesOfferTheirLinks() throws Exception {
        ListView list = open(R.id.nav_site_services, SiteServicesListFragment.class).findViewById(android.R.id.list);
        // The list holds 8 services. Entry 2 opens a chooser that wraps an ACTION_VIEW of the
        // catalogue address.
        assertEquals(8, list.getCount());
        assertEquals("Автофирмы", ((IListItem) list.getItemAtPosition(2)).getMain().toString());
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent link = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.portal.example/content/catalog/", link.getDataString());
    }

    @Test
    public void drawerSearchOpensTheSiteSearch() throws Exception {
        SiteServer.start().reset();
        WebView web = open(R.id.nav_search, WebPageFragment.class).findViewById(R.id.webView);
        assertTrue(Start.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null));
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>Поиск</h1><form method=\"get\""));
        // The search screen is a WebPageFragment whose loaded page holds the search form, and it
        // sets the action bar title to "Поиск".
        assertEquals("Поиск", main.getSupportActionBar().getTitle());
    }
}
