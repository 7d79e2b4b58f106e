/*
 * Base class for screens that show a page in an AppWebView. onCreateView inflates the page layout,
 * prepares the web view and its chrome client, and registers the JavaScript bridges through an
 * HtmlOutManager. It can also hide the action bar while the page scrolls down, and it lays a
 * centred progress bar over the page. The other methods serve menu actions: bookmarking an
 * address, saving the rendered HTML, and dialogs that store a new style or font size and apply it
 * to the web view. The style dialog calls reloadData from IHtmlOutListener to re-render the page.
 */
package ru.pridelor.pageviewcontrol;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import ru.pridelor.AppLog;
import ru.pridelor.FragmentBase;
import ru.pridelor.R;
import ru.pridelor.api.TopicApi;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.common.AppUrlExtensions;
import ru.pridelor.controls.AppWebView;
import ru.pridelor.db.BookmarksTable;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.AppWebChromeClient;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.HtmlOutManager;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.IHtmlOutListener;
import ru.pridelor.prefs.AppPreferences;

/**
 * A page shown in an AppWebView: layout, JavaScript bridges, loading indicator, the style, font
 * size and link dialogs, and saving the page.
 */
public abstract class PageFragment extends FragmentBase implements IHtmlOutListener, IWebViewClientListener {
    protected AppWebView mWebView;
    /**
     * Offset to restore after the next render; AppPictureListener.SCROLL_TO_BOTTOM for the end.
     */
    protected int mScrollY;
    /**
     * Created in initHtmlOutManager, and only after mWebView exists, because building it also
     * registers every bridge on that web view.
     */
    protected HtmlOutManager mHtmlOutManager;
    private ProgressBar mProgressBar;
    /**
     * The scroll offset seen by the previous scroll event. Comparing against it tells whether the
     * page moved down or up.
     */
    private int mLastScrollY;

    protected int getViewResourceId() {
        return R.layout.topic_fragment;
    }

    /**
     * A subclass that needs its own bridges overrides this to build a different manager. It still
     * has to register that manager on mWebView.
     */
    protected void initHtmlOutManager() {
        mHtmlOutManager = new HtmlOutManager(this);
        mHtmlOutManager.registerInterfaces(mWebView);
    }

    /**
     * Subclasses return false to keep the action bar visible. The scroll listener is then never
     * attached.
     */
    protected Boolean autoHideActionBar() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated by the activity, so the quick-post <fragment> of the layout joins the
        // activity's fragment manager, where it and this page look each other up.
        View view = getActivity().getLayoutInflater().inflate(getViewResourceId(), container, false);
        mWebView = view.findViewById(R.id.webView);
        mWebView.initTopicPageWebView();
        mWebView.setWebChromeClient(new AppWebChromeClient());
        initHtmlOutManager();
        if (autoHideActionBar()) {
            mWebView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    // Example: mLastScrollY 100, y 150 hides the bar; y 80 shows it; y 0 always
                    // shows it. An event with an unchanged offset leaves the bar as it is.
                    int y = mWebView.getScrollY();
                    if (getActionBar() != null && y != mLastScrollY) {
                        if (y > mLastScrollY && y > 0)
                            getActionBar().hide();
                        else
                            getActionBar().show();
                    }
                    // Stored on every event, including when the action bar is null, so the next
                    // comparison always uses the latest offset.
                    mLastScrollY = y;
                }
            });
        }
        // Wrapping the inflated layout in a FrameLayout lets the progress bar float centred above
        // the page without changing the layout file.
        FrameLayout root = new FrameLayout(getActivity());
        root.addView(view);
        mProgressBar = new ProgressBar(getActivity());
        mProgressBar.setVisibility(View.GONE);
        root.addView(mProgressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    protected void setLoading(boolean loading) {
        // Shows only this fragment's own overlay progress bar.
        setProgressBarIndeterminateVisibility(loading);
    }

    @Override
    public void setProgressBarIndeterminateVisibility(boolean visibility) {
        // The bar exists only after onCreateView, so calls made before then are ignored.
        if (mProgressBar != null)
            mProgressBar.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    @Override
    public AppWebView getWebView() {
        return mWebView;
    }

    public ActionBar getActionBar() {
        // Returns null once the fragment is detached. Callers such as the scroll listener check
        // for null before using it.
        return getActivity() == null ? null : ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public void loadData(String url) {
        // Loads the address with 1 as the second argument of the two-argument overload.
        loadData(url, 1);
    }

    /**
     * Adds a bookmark titled like the screen.
     */
    public void showUrlChoice(String url) {
        AppUrlExtensions.showChoiceDialog(getActivity(), url, new AppUrlExtensions.UrlAction() {
            @Override
            public void run(String url) {
                try {
                    // Any failure, including a missing activity or title, is logged and no toast
                    // is shown.
                    BookmarksTable.addBookmark(getActivity().getTitle().toString(), null, url);
                    Toast.makeText(getActivity(), "Закладка добавлена", Toast.LENGTH_SHORT).show();
                } catch (Throwable ex) {
                    AppLog.e(getActivity(), ex);
                }
            }

            @Override
            public String getActionTitle() {
                return "Добавить закладку";
            }
        });
    }

    /**
     * Writes the shown page to files/pages/<screen title>.html in the app's storage.
     */
    public void saveHtml() {
        try {
            // getExternalFilesDir returns null when shared storage is unavailable. The page is
            // then written under the internal files directory.
            File base = getActivity().getExternalFilesDir(null);
            File dir = new File(base != null ? base : getActivity().getFilesDir(), "pages");
            dir.mkdirs();
            // Characters that file systems reject are replaced with underscores. Example: the
            // title "A/B: C?" becomes the file "A_B_ C_.html". A file with the same name is
            // overwritten.
            File file = new File(dir, getActivity().getTitle().toString().replaceAll("[\\\\/:*?\"<>|]", "_") + ".html");
            // Any failure, such as a directory that could not be created or a write error, lands
            // in the catch and is logged.
            Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
            writer.write(mWebView.getHtml() == null ? "" : mWebView.getHtml());
            writer.close();
            Toast.makeText(getActivity(), "Страница сохранена: " + file.getPath(), Toast.LENGTH_LONG).show();
        } catch (Throwable ex) {
            AppLog.e(getActivity(), ex);
        }
    }

    /**
     * The built-in style, the developer mode and every .css file under <external files>/css. The
     * page is reloaded, since the pages using this dialog get their style with the data.
     */
    public void showSelectStyleDialog() {
        // The two lists run in parallel: the display name at index i belongs to the path at index
        // i. The click handler relies on this when it reads values.get(which).
        final ArrayList<CharSequence> names = new ArrayList<>();
        final ArrayList<String> values = new ArrayList<>();
        names.add("Стандартный");
        values.add(AppAssetsManager.getAssetsPath() + "forum/css/style.css");
        names.add("Режим разработчика");
        values.add(TopicApi.CSS_DEVELOPER);
        File external = getActivity().getExternalFilesDir(null);
        if (external != null)
            addStyles(names, values, new File(external, "css"));
        new AlertDialog.Builder(getActivity())
                .setTitle("Выбор стиля")
                .setSingleChoiceItems(names.toArray(new CharSequence[names.size()]),
                        values.indexOf(AppPreferences.Topic.getStyleCssPath()), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                AppPreferences.Topic.setStyleCssPath(values.get(which));
                                // The chosen path is saved before the reload, so the reload
                                // already uses the new style.
                                reloadData();
                            }
                        })
                .setNegativeButton("Отмена", null)
                .create()
                .show();
    }

    /**
     * Walks the directory tree depth first. Matching is case-insensitive, so "Dark.CSS" is
     * included. Order follows File.listFiles and is not sorted.
     */
    private static void addStyles(ArrayList<CharSequence> names, ArrayList<String> values, File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null when the directory does not exist or cannot be read, so a missing
        // css folder simply adds nothing.
        if (files == null)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                addStyles(names, values, file);
            } else if (file.getName().toLowerCase().endsWith(".css")) {
                names.add(file.getName());
                values.add(file.getPath());
            }
        }
    }

    /**
     * Moving the bar previews the size; OK stores it, Cancel restores the stored one.
     */
    public void showFontSizeDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.font_size_dialog, null);
        final SeekBar seekBar = view.findViewById(R.id.value_seekbar);
        final TextView textView = view.findViewById(R.id.value_textview);
        // The seek bar counts from 0 and font sizes count from 1. Example: a stored size of 14
        // puts the bar at progress 13.
        seekBar.setProgress(AppPreferences.getWebViewFontSize() - 1);
        textView.setText(String.valueOf(seekBar.getProgress() + 1));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Applied right away to this web view as a preview. Nothing is stored until OK is
                // pressed.
                mWebView.getSettings().setDefaultFontSize(progress + 1);
                textView.setText(String.valueOf(progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        new AlertDialog.Builder(getActivity())
                .setTitle("Размер шрифта")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPreferences.setWebViewFontSize(seekBar.getProgress() + 1);
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Puts the web view back to the stored size, which drops the previewed
                        // size.
                        mWebView.getSettings().setDefaultFontSize(AppPreferences.getWebViewFontSize());
                    }
                })
                .create()
                .show();
    }
}
