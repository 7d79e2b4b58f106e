/*
 * Supplies the options menu for the news screen from a view-less fragment and routes each item to
 * the NewsFragment found in the topic container: open topic, reload, font size, style and save
 * page. The style dialog stores the chosen CSS path in AppPreferences and reloads, and NewsLoader
 * then passes that path to NewsApi.load. The font-size dialog previews each value directly on the
 * web view, stores it only on OK and restores the stored size on cancel. The style choices start
 * with the built-in stylesheet and the developer style, followed by every .css file found
 * recursively under the css folder in the app's external files directory.
 */
package ru.pridelor.news;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import ru.pridelor.FragmentBase;
import ru.pridelor.R;
import ru.pridelor.api.TopicApi;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.prefs.AppPreferences;

public class NewsMenuFragment extends FragmentBase {
    public static final String ID = "TopicFragment.MenuFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called, since this fragment has no view of its own.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Each item gets its own click listener, and each returns true to mark the click as
        // handled.
        inflater.inflate(R.menu.news_page, menu);
        /*Открыть тему */
        menu.findItem(R.id.open_topic).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //Непосредственно открываем тему
                getNewsFragment().openTopic();
                // openTopic itself shows a toast and does nothing while the topic id is not loaded
                // yet.
                return true;
            }
        });
        /*Перезагрузить страницу */
        menu.findItem(R.id.reload).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                //Непосредственно перезагружаем
                getNewsFragment().reloadData();
                // reloadData keeps the current scroll position across the reload.
                return true;
            }
        });
        /*Размер шрифта */
        menu.findItem(R.id.font_size).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showFontSizeDialog();
                return true;
            }
        });
        /*Стиль */
        menu.findItem(R.id.style).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    Context context = getActivity();
                    //Создаем диалог с выбором css-стилей
                    final ArrayList<CharSequence> names = new ArrayList<>();
                    // names and newstyleValues are parallel lists: entry i of one labels entry i
                    // of the other. Index 0 is the built-in stylesheet, 1 is the developer style,
                    // and any files found start at 2.
                    names.add("Стандартный");
                    names.add("Режим разработчика");
                    final ArrayList<CharSequence> newstyleValues = new ArrayList<>();
                    newstyleValues.add(AppAssetsManager.getAssetsPath() + "forum/css/style.css");
                    newstyleValues.add(TopicApi.CSS_DEVELOPER);
                    // Custom styles are looked up in a "css" folder inside the app's external
                    // files directory.
                    File css_forloader = new File(context.getExternalFilesDir(null).getPath() + File.separator + "css");
                    getStylesList(names, newstyleValues, css_forloader, ".css");

                    // The checked row is the index of the stored path among the values. Example:
                    // if the developer style is stored, row 1 is checked; a stored path not in the
                    // list gives -1 and no row is checked.
                    new AlertDialog.Builder(getActivity()).setTitle("Выбор стиля")
                            .setSingleChoiceItems(names.toArray(new CharSequence[names.size()]), newstyleValues.indexOf(AppPreferences.Topic.getStyleCssPath()), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // The choice is stored before the page is reloaded with it.
                                    AppPreferences.Topic.setStyleCssPath(newstyleValues.get(which).toString());
                                    getNewsFragment().reloadData();
                                }
                            })
                            .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
                catch (Throwable ex){
                    // Any exception while building the list or the dialog is logged, and the click
                    // is still reported as handled.
                    AppLog.e(ex);
                }
                return true;
            }
        });
        /*Сохранить страницу */
        menu.findItem(R.id.save_page).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                try {
                    //Непосредственно сохраняем текущую страницу
                    getNewsFragment().saveHtml();
                }
                catch (Throwable ex){
                    // Save failures are logged rather than thrown out of the menu callback.
                    AppLog.e(ex);
                }
                return true;
            }
        });

    }

    private NewsFragment getNewsFragment(){
        // Looked up on every call rather than kept in a field, so each handler reaches whichever
        // fragment currently fills the container.
        return (NewsFragment) findFragment(R.id.topic_fragment_container, "ru.pridelor.topic.TopicFragment");
    }
    
    private void showFontSizeDialog(){
        final View view = getActivity().getLayoutInflater().inflate(R.layout.font_size_dialog, null);
        final SeekBar seekBar = view.findViewById(R.id.value_seekbar);
        // The seek bar is zero-based while font sizes start at 1. Example: a stored size of 14
        // sets progress 13 and the label "14".
        seekBar.setProgress(AppPreferences.getWebViewFontSize() - 1);
        final TextView tv_value = view.findViewById(R.id.value_textview);
        tv_value.setText("" + (seekBar.getProgress() + 1));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // Dragging changes only the web view's live font size; the preference is left as
                // it was.
                WebSettings settings = getNewsFragment().getWebView().getSettings();
                settings.setDefaultFontSize(progress+1);
                tv_value.setText("" + (progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekbar) {
            }
        });
        new AlertDialog.Builder(getActivity()).setTitle("Размер шрифта")
                .setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The new size is stored only on OK, as progress + 1.
                        AppPreferences.setWebViewFontSize(seekBar.getProgress() + 1);
                    }
                })
                .setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancel undoes the preview by putting the stored size back on the web
                        // view.
                        WebSettings settings = getNewsFragment().getWebView().getSettings();
                        settings.setDefaultFontSize(AppPreferences.getWebViewFontSize());

                    }
                })
                .create()
                .show();
    }

    /**
     * Возвращает список css-стилей в папке
     *
     * @param names имена найденных файлов
     * @param files пути найденных файлов
     * @param path папка для поиска
     * @param ext расширение файлов
     */
    private static void getStylesList(ArrayList<CharSequence> names, ArrayList<CharSequence> files, File path, String ext) {
        // A missing folder adds nothing. Subfolders are searched recursively, and the extension
        // test ignores case, so "Dark.CSS" is listed under its file name with its full path as the
        // value.
        if (path.exists()) {
            File[] filelist = path.listFiles();
            for (File aFilelist : filelist) {
                if (aFilelist.isDirectory()) {
                    getStylesList(names, files, aFilelist, ext);
                } else {
                    String filePath = aFilelist.getPath();
                    if (filePath.toLowerCase().endsWith(ext)) {
                        names.add(aFilelist.getName());
                        files.add(filePath);
                    }
                }
            }
        }
    }
}
