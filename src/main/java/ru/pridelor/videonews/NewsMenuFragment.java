/*
 * Adds an options menu to the news page with four actions: reload, font size, page style and save
 * page. Each action finds the news page fragment by tag and calls into it. The style picker offers
 * two built-in entries, then every ".css" file found under the "css" folder of the app's external
 * files directory. Both dialogs store their choice in AppPreferences. The font-size dialog also
 * changes the web view's font size while the slider moves, before anything is saved.
 */
package ru.pridelor.videonews;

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

public class NewsMenuFragment extends Fragment {

    public final static String ID = "TopicFragment.MenuFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment manager never calls onCreateOptionsMenu for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The inflated menu must contain the reload, font_size, style and save_page items, because
        // findItem returns null for a missing id and each result below is used without a check.
        inflater.inflate(R.menu.video_news_page, menu);

        //обновить
        menu.findItem(R.id.reload).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Reload is delegated to the news page fragment, so this menu holds no page data
                // of its own.
                getNewsFragment().reloadData();
                return true;
            }
        });
        //Размер шрифта
        menu.findItem(R.id.font_size).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showFontSizeDialog();
                return true;
            }
        });

        //выбор стиля
        menu.findItem(R.id.style).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    Context c = getActivity();

                    // Names and values are parallel lists matched by index: entry i in the dialog
                    // shows name i and stores value i. The two built-in entries take indexes 0 and
                    // 1.
                    final ArrayList<CharSequence> newstyleNames = new ArrayList<CharSequence>();
                    newstyleNames.add("Стандартный");
                    newstyleNames.add("Режим разработчика");

                    final ArrayList<CharSequence> newstyleValues = new ArrayList<CharSequence>();
                    newstyleValues.add(AppAssetsManager.getAssetsPath() + "forum/css/style.css");
                    newstyleValues.add(TopicApi.CSS_DEVELOPER);

                    // Any CSS files found are appended to both lists together, so the two lists
                    // keep the same length and order.
                    getStylesList(newstyleNames, newstyleValues, new File(c.getExternalFilesDir(null).getPath() + File.separator + "css"), ".css");

                    // indexOf returns -1 when the stored path is not in the list, for example
                    // after a CSS file was deleted, and the dialog then opens with no entry
                    // checked.
                    int curIndex = newstyleValues.indexOf(AppPreferences.Topic.getStyleCssPath());

                    AlertDialog dialog = new AlertDialog.Builder(getActivity())
                            .setTitle("Выбор стиля")
                            .setSingleChoiceItems(newstyleNames.toArray(new CharSequence[newstyleNames.size()]), curIndex, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The dialog position is the same index into the value list.
                                    // The page is refreshed only after the new path is stored, so
                                    // the refresh can read it.
                                    AppPreferences.Topic.setStyleCssPath(newstyleValues.get(which).toString());
                                    getNewsFragment().refreshPage();
                                }
                            })
                            .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create();
                    dialog.show();
                } catch (Throwable ex) {
                    // Any failure while building the list or the dialog is only logged, and the
                    // click still counts as handled.
                    AppLog.e(ex);
                }
                return true;
            }
        });
        menu.findItem(R.id.save_page).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    getNewsFragment().saveHtml();
                } catch (Throwable ex) {
                    AppLog.e(ex);
                }
                return true;
            }
        });
    }

    /**
     * Looks up the fragment by this exact tag and casts it. findFragmentByTag returns null when no
     * fragment has that tag.
     */
    private NewsFragment getNewsFragment() {
        return (NewsFragment) getFragmentManager().findFragmentByTag("ru.pridelor.topic.TopicFragment");
    }

    /**
     * The slider's progress is the font size minus one. Moving it resizes the text at once as a
     * preview. OK saves the size, and Cancel puts the web view back to the saved size.
     */
    private void showFontSizeDialog() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.font_size_dialog, null);
        final SeekBar seekBar = view.findViewById(R.id.value_seekbar);
        // progress is the font size minus one
        seekBar.setProgress(AppPreferences.getWebViewFontSize() - 1);
        final TextView textView = view.findViewById(R.id.value_textview);
        // With a stored size of 16, progress is 15 and the label shows "16".
        textView.setText("" + (seekBar.getProgress() + 1));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only the web view changes here. The preference is written only by the OK button.
                WebSettings set = getNewsFragment().getWebView().getSettings();
                set.setDefaultFontSize(progress + 1);
                textView.setText("" + (progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle("Размер шрифта")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The saved size is progress plus one, so progress 13 stores 14.
                        AppPreferences.setWebViewFontSize(seekBar.getProgress() + 1);
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        WebSettings set = getNewsFragment().getWebView().getSettings();
                        // Reapplies the stored size, which undoes whatever preview the slider set.
                        set.setDefaultFontSize(AppPreferences.getWebViewFontSize());
                    }
                });
        builder.create().show();
    }


    /**
     * заполняет массив файлами css
     *
     * @param newstyleNames  массив описаий
     * @param newstyleValues массив значений (имя файла стиля)
     * @param dir            путь, где будем рыться в стилях
     * @param mask           маска стиля
     */
    private static void getStylesList(ArrayList<CharSequence> newstyleNames, ArrayList<CharSequence> newstyleValues, File dir, String mask) {
        // A missing directory adds nothing and leaves the lists as they were.
        if (dir.exists()) {
            for (File file : dir.listFiles()) {
                if (file.isDirectory())
                    getStylesList(newstyleNames, newstyleValues, file, mask);
                else {
                    String filePath = file.getPath();
                    if (filePath.toLowerCase().endsWith(mask)) {
                        newstyleNames.add(file.getName());
                        newstyleValues.add(filePath);
                    }
                }
            }
        }
    }
}
