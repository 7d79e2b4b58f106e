/*
 * Contributes the topic page's options menu and routes each item to the TopicFragment that the
 * same fragment manager holds under the tag TopicFragment.ID. Reload and save hand off straight to
 * that fragment. The style item builds a single-choice list of stylesheet paths, stores the chosen
 * path in AppPreferences, then refreshes the page. The font item opens a seek bar dialog that
 * previews sizes live on the topic web view and saves the size only on OK. The setHasOptionsMenu
 * call in onCreate is what makes the menu callback run at all.
 */
package ru.pridelor.topic;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.TopicApi;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.prefs.AppPreferences;

public class TopicMenuFragment extends Fragment {
    public static final String ID = "TopicFragment.MenuFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment manager never calls onCreateOptionsMenu on this fragment,
        // so none of the listeners below would be attached.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The findItem calls below need reload, font_size, style and save_page to exist in this
        // menu resource, since findItem returns null for an id it lacks.
        inflater.inflate(R.menu.topic_page, menu);
        menu.findItem(R.id.reload).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getTopicFragment().reloadData();
                // Returning true marks the click as consumed, so Android does not also dispatch it
                // to onOptionsItemSelected.
                return true;
            }
        });
        menu.findItem(R.id.font_size).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showFontSizeDialog();
                return true;
            }
        });
        menu.findItem(R.id.style).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    Context context = getActivity();
                    // names and newstyleValues are parallel lists: the label at index i belongs to
                    // the path at index i. The two fixed entries come first, then any found .css
                    // files.
                    ArrayList<CharSequence> names = new ArrayList<CharSequence>();
                    names.add("Стандартный");
                    names.add("Режим разработчика");

                    final ArrayList<CharSequence> newstyleValues = new ArrayList<CharSequence>();
                    newstyleValues.add(AppAssetsManager.getAssetsPath() + "forum/css/style.css");
                    newstyleValues.add(TopicApi.CSS_DEVELOPER);
                    // Recursively scans the css folder under the app's external files dir; for
                    // example css/dark.css and css/extra/blue.CSS add the labels "dark.css" and
                    // "blue.CSS" with their full paths.
                    getStylesList(names, newstyleValues, new File(context.getExternalFilesDir(null).getPath() + File.separator + "css"), ".css");

                    // The preselected row is the index of the saved path. If the saved path is not
                    // in the list, indexOf gives -1 and no row is checked.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Выбор стиля")
                            .setSingleChoiceItems(names.toArray(new CharSequence[names.size()]), newstyleValues.indexOf(AppPreferences.Topic.getStyleCssPath()), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    dialog.dismiss();
                                    // The tapped index maps to the same position in
                                    // newstyleValues, so the stored value is a path, not a label.
                                    AppPreferences.Topic.setStyleCssPath(newstyleValues.get(item).toString());
                                    getTopicFragment().refreshPage();
                                }
                            })
                            .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                } catch (Throwable ex) {
                    // Any failure, such as getExternalFilesDir returning null when storage is
                    // unavailable, is logged, and the click still counts as handled.
                    AppLog.e(ex);
                }
                return true;
            }
        });
        menu.findItem(R.id.save_page).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    getTopicFragment().saveHtml();
                } catch (Throwable ex) {
                    AppLog.e(ex);
                }
                return true;
            }
        });
    }

    private TopicFragment getTopicFragment() {
        // Looked up again on every call rather than cached. It yields null when no fragment with
        // that tag is attached.
        return (TopicFragment) getFragmentManager().findFragmentByTag(TopicFragment.ID);
    }

    /**
     * Each seek bar move applies size progress + 1 to the web view at once. OK stores that size in
     * preferences. Cancel reapplies the stored size, which discards the preview.
     */
    private void showFontSizeDialog() {
        View dlgContent = getActivity().getLayoutInflater().inflate(R.layout.font_size_dialog, null);
        final SeekBar seekBar = dlgContent.findViewById(R.id.value_seekbar);
        // seekbar progress is the font size minus one
        seekBar.setProgress(AppPreferences.getWebViewFontSize() - 1);
        final TextView textView = dlgContent.findViewById(R.id.value_textview);
        // For example, a stored size of 16 gives progress 15 and the label "16".
        textView.setText("" + (seekBar.getProgress() + 1));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                WebSettings webSettings = getTopicFragment().getWebView().getSettings();
                // Changes only the live web view setting; preferences stay untouched until OK.
                webSettings.setDefaultFontSize(progress + 1);
                textView.setText("" + (progress + 1));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        new AlertDialog.Builder(getActivity())
                .setTitle("Размер шрифта")
                .setView(dlgContent)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Saves the final position, for example progress 11 saves size 12.
                        AppPreferences.setWebViewFontSize(seekBar.getProgress() + 1);
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Undoes the preview by reapplying the size still held in preferences.
                        getTopicFragment().getWebView().getSettings().setDefaultFontSize(AppPreferences.getWebViewFontSize());
                    }
                })
                .create()
                .show();
    }

    /**
     * Walks dir depth first and appends every file whose path ends with ext: the bare file name
     * goes to names and the full path to values. A missing dir leaves both lists unchanged.
     */
    private static void getStylesList(ArrayList<CharSequence> names,
                                      ArrayList<CharSequence> values, File dir, String ext) {
        if (dir.exists()) {
            for (File curr : dir.listFiles()) {
                if (curr.isDirectory()) {
                    getStylesList(names, values, curr, ext);
                } else {
                    String path = curr.getPath();
                    // Only the path is lowercased, so ext must be given in lowercase: ".css"
                    // matches "A.CSS", but ".CSS" would match nothing.
                    if (path.toLowerCase().endsWith(ext)) {
                        names.add(curr.getName());
                        values.add(path);
                    }
                }
            }
        }
    }
}
