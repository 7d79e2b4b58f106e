/*
 * Wraps two OkHttp clients that share one cookie jar. The jar is persisted to SharedPreferences.
 * Plain calls use mClient and never touch the disk cache. The *WithCache calls go through
 * mCachedClient, which stores replies and, on a network or HTTP error, serves the stored copy
 * through fromCache. Every non-2xx reply becomes a ShowInBrowserException carrying the code and
 * URL, whether it is thrown by execute or sent to onFailure by checked.
 */
package ru.pridelor.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.util.Pair;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import ru.pridelor.common.exceptions.ShowInBrowserException;

/**
 * Process-wide OkHttp client. Cookies live in SharedPreferences, so the session survives a
 * restart; the *WithCache calls keep replies in a disk cache and fall back to it when the site
 * fails.
 */
public class HttpClient {
    /**
     * Created lazily in getInstance under the class lock. It is built from the application
     * context, so it does not hold an activity.
     */
    private static HttpClient INSTANCE;

    /**
     * One entry per cookie. The key is "name|domain|path" and the value is the cookie's toString
     * text, which getSavedCookieStore parses back.
     */
    private final SharedPreferences mCookies;
    private final OkHttpClient mClient;
    private final OkHttpClient mCachedClient;

    private HttpClient(Context context) {
        mCookies = context.getSharedPreferences("HttpClient.Cookies", Context.MODE_PRIVATE);
        mClient = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                SharedPreferences.Editor editor = mCookies.edit();
                for (Cookie cookie : cookies) {
                    // Keying on name, domain and path makes a new cookie replace an earlier one
                    // with the same three parts. An already-expired cookie removes its entry,
                    // which is how a server deletes a cookie.
                    String key = cookie.name() + "|" + cookie.domain() + "|" + cookie.path();
                    if (cookie.expiresAt() < System.currentTimeMillis()) editor.remove(key);
                    else editor.putString(key, cookie.toString());
                }
                editor.commit();
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                List<Cookie> result = new ArrayList<>();
                // Every request re-reads all saved cookies and keeps those whose domain, path and
                // secure flag match the URL.
                for (Cookie cookie : getSavedCookieStore()) {
                    if (cookie.matches(url)) result.add(cookie);
                }
                return result;
            }
        }).build();
        // newBuilder keeps mClient's cookie jar and connection pool and adds a 10 * 1024 * 1024 =
        // 10485760-byte cache in the cache dir's "http" folder.
        mCachedClient = mClient.newBuilder()
                .cache(new Cache(new File(context.getCacheDir(), "http"), 10 * 1024 * 1024)).build();
    }

    public static synchronized HttpClient getInstance(Context context) {
        if (INSTANCE == null) INSTANCE = new HttpClient(context.getApplicationContext());
        return INSTANCE;
    }

    public List<Cookie> getSavedCookieStore() {
        List<Cookie> result = new ArrayList<>();
        for (Map.Entry<String, ?> entry : mCookies.getAll().entrySet()) {
            Cookie cookie = Cookie.parse(new HttpUrl.Builder().scheme("https")
                    .host(entry.getKey().split("\\|")[1]).build(), (String) entry.getValue());
            // Expired or unparsable entries are skipped but stay in the preferences until
            // saveFromResponse or clearCookies removes them.
            if (cookie != null && cookie.expiresAt() > System.currentTimeMillis()) result.add(cookie);
        }
        return result;
    }

    public void clearCookies() {
        mCookies.edit().clear().commit();
    }

    public String performGet(String url) throws IOException {
        return execute(mClient, new Request.Builder().url(url).build());
    }

    public String performPost(String url, List<Pair<String, String>> params) throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        for (Pair<String, String> param : params) {
            form.add(param.first, param.second);
        }
        return execute(mClient, new Request.Builder().url(url).post(form.build()).build());
    }

    /** Posts a page's form: each of args' keys is a field. */
    public String performPost(String url, Bundle args) throws IOException {
        List<Pair<String, String>> params = new ArrayList<>();
        // Each value is read with getString, so the fields are expected to hold strings. They are
        // sent in the bundle's key order.
        for (String key : args.keySet()) {
            params.add(new Pair<>(key, args.getString(key)));
        }
        return performPost(url, params);
    }

    /**
     * Sends filePath as the multipart part fieldName. A null fileName or mimeType is taken from
     * the file itself.
     */
    public String uploadFile(String url, String fieldName, String filePath, String fileName, String mimeType) throws IOException {
        File file = new File(filePath);
        if (fileName == null) fileName = file.getName();
        // Guessed from the file name's extension, so "a.jpg" gives image/jpeg. An unknown
        // extension gives null, which becomes application/octet-stream below.
        if (mimeType == null) mimeType = URLConnection.guessContentTypeFromName(fileName);
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(fieldName, fileName, RequestBody.create(
                        MediaType.parse(mimeType != null ? mimeType : "application/octet-stream"), file))
                .build();
        return execute(mClient, new Request.Builder().url(url).post(body).build());
    }

    public void performGetAsync(String url, Callback callback) {
        // OkHttp runs the callback on its own worker thread, not the main thread.
        mClient.newCall(new Request.Builder().url(url).build()).enqueue(checked(callback, false));
    }

    public String performGetWithCache(String url) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try {
            // An HTTP error also lands in the catch below, because execute throws it as an
            // IOException.
            return execute(mCachedClient, request);
        } catch (IOException e) {
            Response response = fromCache(request);
            // With no cached copy, the original network or HTTP error is rethrown, not a cache
            // failure.
            if (response == null) throw e;
            return response.body().string();
        }
    }

    public void performGetAsyncWithCache(String url, Callback callback) throws IOException {
        mCachedClient.newCall(new Request.Builder().url(url).build()).enqueue(checked(callback, true));
    }

    /**
     * The cached reply to request however old it is, or null when the cache has none.
     */
    private Response fromCache(Request request) throws IOException {
        // With FORCE_CACHE, OkHttp answers from the cache however stale the copy is. When nothing
        // is stored it answers 504 without a network call, which isSuccessful rejects.
        Response response = mCachedClient.newCall(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build()).execute();
        if (response.isSuccessful()) return response;
        response.close();
        return null;
    }

    private static String execute(OkHttpClient client, Request request) throws IOException {
        // try-with-resources closes the response on both paths. The body is read inside the block,
        // before the close.
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) throw httpError(response);
            return response.body().string();
        }
    }

    private static ShowInBrowserException httpError(Response response) {
        return new ShowInBrowserException("Сервер ответил ошибкой " + response.code(), response.request().url().toString());
    }

    /**
     * Hands only 2xx replies on to callback; an HTTP error goes to onFailure. With withCache, a
     * failure is answered from the cache when it holds the page.
     */
    private Callback checked(final Callback callback, final boolean withCache) {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                try {
                    // The cache lookup runs synchronously on OkHttp's callback thread.
                    Response response = withCache ? fromCache(call.request()) : null;
                    if (response != null) {
                        callback.onResponse(call, response);
                        return;
                    }
                } catch (IOException cacheError) {
                    // The cache failure is attached to the original error, and the original error
                    // is still the one reported.
                    e.addSuppressed(cacheError);
                }
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    callback.onResponse(call, response);
                } else {
                    // Closed here because the wrapped callback never receives this response.
                    // httpError then reads only the code and request, not the body.
                    response.close();
                    // Goes through this wrapper's onFailure, so in cache mode an HTTP error such
                    // as 500 is also answered from the cache when a copy exists.
                    onFailure(call, httpError(response));
                }
            }
        };
    }
}
