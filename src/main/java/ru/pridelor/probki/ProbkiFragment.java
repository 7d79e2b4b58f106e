/*
 * Shows a paged feed of traffic messages under a header with a traffic score, a light colour and
 * the weather, and lets a logged-in user post a message with photos. The list comes from a
 * background loader that calls ProbkiApi.getList. onLoadFinished copies the header fields into the
 * shared list data and redraws the header, while ListAdapter draws each row with an avatar and up
 * to three preview photos. Photos picked from the camera or gallery come back through
 * onActivityResult and are uploaded by UploadTask, which shows a status notification; each success
 * is kept in uploadedFiles and counted by a badge on the attach button. Pressing send runs
 * SendTask with the text and the attachment ids; on success the draft is cleared and the list
 * reloaded. The draft text and attachment list are saved in instance state and restored in
 * onCreate and onCreateView, before onActivityCreated builds the badge.
 */
package ru.pridelor.probki;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dmitriy.tarasov.android.intents.IntentUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.readystatesoftware.viewbadger.BadgeView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.ProbkiApi;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.classes.ProbkaListItem;
import ru.pridelor.api.classes.ProbkiListData;
import ru.pridelor.api.classes.UploadResult;
import ru.pridelor.api.interfaces.IListItem;
import ru.pridelor.brickfragments.BrickFragmentBase;
import ru.pridelor.brickfragments.BrickFragmentListBase;
import ru.pridelor.common.FileUtils;
import ru.pridelor.imageview.ImageViewActivity;
import ru.pridelor.prefs.AppPreferences;

/**
 * Relies on the base class for getData(), getListView(), reloadData() and setLoading(). It
 * supplies that base with a ProbkiListData model, its own loader and its own adapter.
 */
public class ProbkiFragment extends BrickFragmentListBase {

    public static BrickFragmentBase newInstance(Bundle args) {
        ProbkiFragment result = new ProbkiFragment();
        result.setArguments(args);
        return result;
    }

    /**
     * Returning ProbkiListData is what lets onLoadFinished and setHeaderData cast getData() to
     * ProbkiListData to read and write the header fields.
     */
    @Override
    protected ListData createListData() {
        return new ProbkiListData();
    }

    /**
     * The layout must contain post_text, quick_post_panel, attach_button, post_message and
     * send_button, because onCreateView looks each of them up and uses it at once.
     */
    @Override
    protected int getViewResourceId() {
        return R.layout.fragment_probki;
    }

    /**
     * Shared by every UploadTask this fragment starts, to post its notification and then update
     * it.
     */
    private NotificationManager mNotifyManager;
    private static final String MESSAGE_KEY = "MESSAGE_KEY";
    private static final String ATTACHES_KEY = "ATTACHES_KEY";

    /**
     * The two request codes are compared in onActivityResult to tell a camera result from a
     * gallery result. They are static, so a fragment recreated while the other activity was open
     * compares against the same values that started it.
     */
    private static final int REQUEST_CAMERA = App.getUniqueIntValue();
    private static final int SELECT_FILE = App.getUniqueIntValue();

    private ImageView svetoforImage;
    private ImageView weatherImage;
    private TextView svetoforPoint;
    private TextView probkiText;

    private TextView weatherText;

    private EditText post_text;

    public ImageButton attach_button;
    private View mQuickPostPanel;
    private ImageButton btnShowHideEditPost;


    /**
     * Attachments already uploaded for the current draft. Their ids go out with the message, and
     * their count drives the badge. The list is saved as a Serializable and emptied only by
     * clearPostData or by removing entries in the attachments dialog.
     */
    private ArrayList<AttachItem> uploadedFiles = new ArrayList<AttachItem>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mNotifyManager = (NotificationManager) App.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        App.getInstance().getImageLoader();

        // Only the attachment list is restored here; the draft text waits for onCreateView,
        // because the EditText does not exist yet.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ATTACHES_KEY)) {
                uploadedFiles = (ArrayList<AttachItem>) savedInstanceState.getSerializable(ATTACHES_KEY);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // post_text is read directly, so this relies on the view having been created by the time
        // state is saved.
        outState.putString(MESSAGE_KEY, post_text.getText().toString());
        outState.putSerializable(ATTACHES_KEY, uploadedFiles);
    }

    BadgeView badge;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The badge is anchored to attach_button, which onCreateView assigns, so this must run
        // after the view exists. Its count uses the list that onCreate restored, so a restored
        // draft with two photos shows "2" at once.
        badge = new BadgeView(getActivity(), attach_button);
        badge.setBadgeBackgroundColor(Color.GRAY);
        badge.setText(Integer.toString(uploadedFiles.size()));
        if (uploadedFiles.size() > 0) {
            badge.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        post_text = result.findViewById(R.id.post_text);
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(MESSAGE_KEY)) {
                post_text.setText(savedInstanceState.getString(MESSAGE_KEY));
            }
        }
        mQuickPostPanel = result.findViewById(R.id.quick_post_panel);
        attach_button = result.findViewById(R.id.attach_button);
        attach_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachsDialog();
            }
        });
        btnShowHideEditPost = result.findViewById(R.id.post_message);
        btnShowHideEditPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMessagePanelVisibility();
            }
        });
        result.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The send button checks login first, then non-empty text, and only then builds
                // the attachment id list; either failing check shows a toast and sends nothing.
                if (!AppPreferences.Profile.isLogined()) {
                    Toast.makeText(getActivity(), "Необходимо залогиниться!", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (TextUtils.isEmpty(post_text.getText().toString())) {
                    Toast.makeText(getActivity(), "Необходимо ввести текст!", Toast.LENGTH_SHORT).show();
                    return;
                }

                ArrayList<String> attachs = new ArrayList<String>();
                // Only the server ids of uploaded attachments are sent; the local file paths stay
                // in AttachItem for the attachments dialog.
                for (AttachItem file : uploadedFiles) {
                    attachs.add(file.getId());
                }

                // The empty Boolean array is ignored by SendTask.doInBackground; it only satisfies
                // the execute signature.
                new SendTask(post_text.getText().toString(), attachs).execute(new Boolean[0]);

            }
        });

        // The header is inflated without a parent because ListView.addHeaderView supplies the
        // layout parameters when it adds the view.
        View vHeaderList = inflater.inflate(R.layout.probki_header, null);

        svetoforImage = vHeaderList.findViewById(R.id.svetoforImage);
        weatherImage = vHeaderList.findViewById(R.id.weatherImage);

        svetoforPoint = vHeaderList.findViewById(R.id.svetoforPoint);
        probkiText = vHeaderList.findViewById(R.id.probkiText);
        weatherText = vHeaderList.findViewById(R.id.weatherText);


        // Filling the header from the data already held lets a recreated view show the last
        // traffic score before any new load finishes.
        setHeaderData(getData());

        // Passing false marks the header as not selectable, so taps on it are ignored.
        getListView().addHeaderView(vHeaderList, null, false);


        // A long press on a row opens onCreateContextMenu; the header is filtered out there by its
        // negative id.
        registerForContextMenu(getListView());
        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // The header row (id -1) is no message: it gets no menu.
        if (((AdapterView.AdapterContextMenuInfo) menuInfo).id < 0) return;
        android.view.MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.probki_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // For a data row, the list's header wrapper reports the wrapped adapter's id, and
        // ListAdapter.getItemId returns the position in the data list. With one header, list
        // position 3 has id 2 and maps to items.get(2).
        ProbkaListItem probka = (ProbkaListItem) getData().getItems().get((int) info.id);

        switch (item.getItemId()) {
            case R.id.item_share:
                // The shared text is the date with its HTML stripped by Html.fromHtml, then the
                // author, then the message, each on its own line.
                startActivity(IntentUtils.shareText("На дорогах", String.format("%s\n%s\n%s", Html.fromHtml(probka.dateString), probka.author, probka.message)));
                return true;
            default:
                return super.onContextItemSelected(item);

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void toggleMessagePanelVisibility() {

        // Only GONE counts as hidden; a panel that is VISIBLE or INVISIBLE is hidden by a toggle.
        if (mQuickPostPanel.getVisibility() == View.GONE) {
            showMessagePanel();
        } else {
            hideMessagePanel();
        }
    }

    public void showMessagePanel() {
        // The button icon is swapped along with the panel so it shows the action the next tap will
        // take.
        this.btnShowHideEditPost.setImageResource(R.drawable.ic_menu_edit_close);
        mQuickPostPanel.setVisibility(View.VISIBLE);

    }

    public void hideMessagePanel() {
        btnShowHideEditPost.setImageResource(R.drawable.ic_menu_edit);
        mQuickPostPanel.setVisibility(View.GONE);

    }

    @Override
    protected AsyncTaskLoader<ListData> createLoader(int id, Bundle args) {
        // The loader gets the raw args bundle, from which ItemsLoader reads the page number.
        return new ItemsLoader(getActivity(), args);
    }

    @Override
    protected BaseAdapter createAdapter() {
        // The adapter is given the live item list of getData(), so items the base class adds to
        // that list appear after notifyDataSetChanged without a new adapter.
        return new ListAdapter(getActivity(), App.getInstance().getImageLoader(), getData().getItems());
    }

    @Override
    public void onLoadFinished(Loader<ListData> loader, ListData data) {
        // Header fields are copied into getData() and not read from newData, because setHeaderData
        // and the adapter read getData(). They are copied only after a successful page 1 load; otherwise
        // the old values stay and the header is redrawn with them.
        super.onLoadFinished(loader, data);
        if (data != null && data.getEx() == null && data instanceof ProbkiListData && ((ProbkiListData) data).getPoint() != null) {
            ProbkiListData resultData = (ProbkiListData) getData();
            ProbkiListData newData = (ProbkiListData) data;

            resultData.setIcon(newData.getIcon());
            resultData.setPoint(newData.getPoint());
            resultData.setWeatherIcon(newData.getWeatherIcon());
            resultData.setWeatherTemperature(newData.getWeatherTemperature());
        }
        setHeaderData(getData());
    }

    /**
     * Returns without touching any view when the data is null, of another type, or has an empty
     * point. In each of these cases the header keeps whatever it showed before.
     */
    private void setHeaderData(ListData data) {
        if (data == null) {
            return;
        }
        if (!(data instanceof ProbkiListData)) {
            return;
        }
        ProbkiListData resultData = (ProbkiListData) data;
        if (TextUtils.isEmpty(resultData.getPoint())) {
            return;
        }
        try {
            svetoforPoint.setText(resultData.getPoint());
            // Only the exact strings green, yellow and red change the light image; any other icon
            // value leaves the previous image in place.
            if ("green".equals(resultData.getIcon())) {
                svetoforImage.setImageResource(R.drawable.svetafor_green);
            } else if ("yellow".equals(resultData.getIcon())) {
                svetoforImage.setImageResource(R.drawable.svetafor_yellow);
            } else if ("red".equals(resultData.getIcon())) {
                svetoforImage.setImageResource(R.drawable.svetafor_red);
            }

            String text = "";
            // The point is parsed as an integer score from 1 to 10 and mapped to a fixed label.
            // For example, "5" gives the dense-traffic label, and "3" and "4" share one label. A
            // number outside 1 to 10 leaves the label empty. A non-numeric point throws, which the
            // catch below logs, after svetoforPoint and the light image have already been updated.
            switch (Integer.parseInt(resultData.getPoint())) {
                case 1:
                    text = "Дороги свободны";
                    break;
                case 2:
                    text = "Дороги почти свободны";
                    break;
                case 3:
                    text = "Местами затруднения";
                    break;
                case 4:
                    text = "Местами затруднения";
                    break;
                case 5:
                    text = "Движение плотное";
                    break;
                case 6:
                    text = "Движение затрудненное";
                    break;
                case 7:
                    text = "Серьезные пробки";
                    break;
                case 8:
                    text = "Многокилометровые пробки";
                    break;
                case 9:
                    text = "Город стоит";
                    break;
                case 10:
                    text = "Пешком быстрее";
                    break;
            }
            probkiText.setText(text);

            // The temperature and weather icon are shown as received, with no check for null or an
            // empty value.
            weatherText.setText(((ProbkiListData) data).getWeatherTemperature());
            App.getInstance().getImageLoader().displayImage(((ProbkiListData) data).getWeatherIcon(), weatherImage, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                }

            });
        } catch (Throwable ex) {
            // Catches the parse failure above, among others, so a bad header value is logged
            // instead of crashing the view.
            AppLog.e(getActivity(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed picker results are ignored, so no upload starts.
        if (resultCode == Activity.RESULT_OK) {

            String selectedImagePath = null;
            if (requestCode == REQUEST_CAMERA) {
                // selectImage told the camera to write temp.jpg at the root of external storage,
                // so the result is found by scanning that directory for the same name.
                File f = new File(Environment.getExternalStorageDirectory().toString());
                for (File temp : f.listFiles()) {
                    if (temp.getName().equals("temp.jpg")) {
                        f = temp;
                        break;
                    }
                }

                selectedImagePath = f.getAbsolutePath();
            } else if (requestCode == SELECT_FILE) {

                // A gallery pick returns a content Uri; FileUtils turns it into a file path
                // because UploadTask works with paths.
                Uri selectedImageUri = data.getData();
                selectedImagePath = FileUtils.getRealPathFromURI(App.getInstance(), selectedImageUri);
            }


            // An upload starts only when a path was found, so a null or empty path from either
            // branch does nothing.
            if (!TextUtils.isEmpty(selectedImagePath)) {
                new UploadTask(selectedImagePath).execute(new Boolean[0]);
            }
        }
    }

    /**
     * Keeps the badge count and visibility in step with uploadedFiles: it is shown for one or more
     * attachments and hidden at zero. It needs the badge from onActivityCreated.
     */
    private void refreshBadge() {
        badge.setText(Integer.toString(uploadedFiles.size()));
        if (uploadedFiles.size() > 0) {
            badge.show();
        } else {
            badge.hide();
        }
    }

    private void showAttachsDialog() {

        // With no attachments yet, the list dialog is skipped and the picker opens directly.
        if (uploadedFiles.size() == 0) {
            selectImage();
            return;
        }

        // The names array is built in list order, so the index the dialog reports for a tapped
        // name is also that attachment's index in uploadedFiles.
        CharSequence[] items = new CharSequence[uploadedFiles.size()];
        int i = 0;
        for (AttachItem item : uploadedFiles) {
            try {
                // Only the file name is shown; if it cannot be decoded, the full path is shown
                // instead.
                items[i] = FileUtils.getFileNameFromUrl(item.getFilePath());
            } catch (UnsupportedEncodingException e) {
                items[i] = item.getFilePath();
            }
            i++;
        }

        new AlertDialog.Builder(getActivity())
                .setCancelable(true)
                .setTitle("Вложения")
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface itemsDialog, final int itemIndex) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Подтвердите")
                                .setMessage("Удалить изображение?")
                                .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // Removing by the captured index drops the attachment from
                                        // the draft, then updates the badge and closes the list,
                                        // which would otherwise still show the removed name.
                                        uploadedFiles.remove(itemIndex);
                                        refreshBadge();
                                        itemsDialog.dismiss();
                                    }
                                }).setNegativeButton("Отмена", null)
                                .create()
                                .show();
                    }

                })
                .setPositiveButton("Добавить", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        selectImage();
                    }
                }).setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    private void selectImage() {
        final CharSequence[] items = {"Сделать фото", "Выбрать из галереи"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Добавить фото");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes its full-size photo to this fixed file instead of
                    // returning a thumbnail; onActivityResult looks it up by the same name.
                    File f = new File(android.os.Environment.getExternalStorageDirectory(), "temp.jpg");
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f));
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else if (item == 1) {
                    Intent intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("image/*");
                    // The chooser lets the user pick which gallery app answers the image pick.
                    startActivityForResult(Intent.createChooser(intent, "Выбрать изображение"), SELECT_FILE);
                }
            }
        }).setNegativeButton("Отмена", null);

        builder.show();

    }

    /**
     * Uses two row layouts, one with and one without photos. The type of each row comes from
     * whether the item has any preview photos. The adapter also acts as the image listener for the
     * preview loads.
     */
    private class ListAdapter extends BaseAdapter implements ImageLoadingListener {
        private final LayoutInflater mInflater;
        private final int WITHOUT_IMAGES_TYPE = 0;
        private final int WITH_IMAGES_TYPE = 1;
        private ImageLoader mImageLoader;

        ListAdapter(Context context, ImageLoader imageLoader, ArrayList<? extends IListItem> data) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.mImageLoader = imageLoader;
            this.mData = data;
        }

        protected ArrayList<? extends IListItem> mData;

        public void setData(ArrayList<? extends IListItem> data) {
            this.mData = data;
        }

        @Override
        public int getCount() {
            return mData == null ? 0 : mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id equals the position in the data list; onContextItemSelected relies on this to
            // index getData().getItems().
            return position;
        }


        @Override
        public int getViewTypeCount() {
            // Two types make ListView recycle rows per layout, so a convertView passed to getView
            // always has the layout for that row's type.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            ProbkaListItem item = (ProbkaListItem) getItem(position);
            // An item with at least one preview photo gets the photo layout, even if it has fewer
            // than three photos.
            return item.getPreviewPhotos().size() == 0 ? WITHOUT_IMAGES_TYPE : WITH_IMAGES_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;
            View v;
            // New rows are inflated for their type and their child views cached in a ViewHolder
            // stored as the row tag. Recycled rows reuse that holder, which avoids repeated
            // findViewById calls.
            if (convertView == null) {
                holder = new ViewHolder();
                int viewType = getItemViewType(position);

                // In the text-only layout, imgOne, imgTwo and imgThree stay null; tryLoadPreview
                // checks imgOne to detect that case.
                if (viewType == WITHOUT_IMAGES_TYPE) {
                    v = mInflater.inflate(R.layout.probki_list_item, parent, false);

                    holder.TopLeft = v.findViewById(R.id.txtTopLeft);
                    holder.TopRight = v.findViewById(R.id.txtTopRight);
                    holder.Main = v.findViewById(R.id.text1);
                    holder.AvatarView = v.findViewById(R.id.imgAvatar);


                } else {
                    v = mInflater.inflate(R.layout.probki_photos_list_item, parent, false);

                    holder.TopLeft = v.findViewById(R.id.txtTopLeft);
                    holder.TopRight = v.findViewById(R.id.txtTopRight);
                    holder.Main = v.findViewById(R.id.text1);
                    holder.AvatarView = v.findViewById(R.id.imgAvatar);
                    holder.imgOne = v.findViewById(R.id.imgOne);
                    holder.imgOne.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (holder.imgOne.getTag() != null) {
                                // The tag holds the item's full list of large photos, and the
                                // index says which one to open first, so tapping the second
                                // preview opens the viewer at photo 1.
                                ImageViewActivity.startActivity(getActivity(), (ArrayList<String>) holder.imgOne.getTag(), 0);
                            }
                        }
                    });
                    holder.imgTwo = v.findViewById(R.id.imgTwo);
                    holder.imgTwo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (holder.imgTwo.getTag() != null) {
                                ImageViewActivity.startActivity(getActivity(), (ArrayList<String>) holder.imgTwo.getTag(), 1);
                            }
                        }
                    });
                    holder.imgThree = v.findViewById(R.id.imgThree);
                    holder.imgThree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (holder.imgThree.getTag() != null) {
                                ImageViewActivity.startActivity(getActivity(), (ArrayList<String>) holder.imgThree.getTag(), 2);
                            }
                        }
                    });
                }

                v.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                v = convertView;
            }

            // Every recycled row has all its text overwritten here, so no value from a previous
            // item can remain.
            ProbkaListItem item = (ProbkaListItem) mData.get(position);
            holder.TopLeft.setText(item.getTopLeft());
            holder.TopRight.setText(item.getTopRight());
            holder.Main.setText(item.getMain());

            // While the avatar loads, the view is invisible and it is shown again on completion.
            // Items with no avatar URL get a placeholder image instead.
            if (item.getAvatarUrl() != null) {
                mImageLoader.displayImage(item.getAvatarUrl(), holder.AvatarView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                        view.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        view.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {

                    }
                });
            } else
                holder.AvatarView.setImageResource(R.drawable.no_image);

            // Each of the three slots is filled or cleared on every bind, so a recycled photo row
            // never keeps a preview from an earlier item.
            tryLoadPreview(holder, holder.imgOne, 0, item);
            tryLoadPreview(holder, holder.imgTwo, 1, item);
            tryLoadPreview(holder, holder.imgThree, 2, item);

            return v;
        }

        // Rows without photos have no preview views, so they are only cleared when imgOne exists
        private void tryLoadPreview(final ViewHolder holder, ImageView imageView, int position, ProbkaListItem item) {
            // For example, an item with two previews loads slots 0 and 1, and slot 2 is cleared
            // with a null tag so a tap on it opens nothing.
            if (item.getPreviewPhotos().size() > position) {
                // The tag stores the large photos, not the preview, so the click handler can open
                // the full set.
                imageView.setTag(item.getBigPhotos());
                mImageLoader.displayImage(item.getPreviewPhotos().get(position), imageView, ListAdapter.this);
            } else if (holder.imgOne != null) {
                imageView.setTag(null);
                imageView.setImageResource(android.R.color.transparent);
            }
        }

        class ViewHolder {
            TextView TopLeft;
            TextView TopRight;
            TextView Main;
            ImageView AvatarView;
            ImageView imgOne;
            ImageView imgTwo;
            ImageView imgThree;
        }

        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    }

    /**
     * Static so it holds no reference to the fragment. It keeps the last result so that a restart
     * re-delivers it without a new request.
     */
    private static class ItemsLoader extends AsyncTaskLoader<ListData> {

        public static final int ID = App.getUniqueIntValue();

        private Bundle args;

        ItemsLoader(Context context, Bundle args) {
            super(context);
            this.args = args;
        }

        @Override
        public ListData loadInBackground() {
            try {
                // The page number comes from the loader args and defaults to 1 when the key is
                // missing.
                return ProbkiApi.getList(App.getInstance(), args.getInt("BrickFragmentListBase.URL_KEY", 1));
            } catch (Throwable ex) {
                // Any failure comes back as a ListData carrying the exception instead of being
                // thrown. onLoadFinished sees getEx() set and leaves the header fields unchanged.
                ListData result = new ListData();
                result.setEx(ex);
                return result;
            }

        }

        @Override
        public void deliverResult(ListData data) {
            if (isReset() && data != null) {
                // An async query came in while the loader is stopped.  We
                // don't need the result.
                if (data != null) {
                    onReleaseResources();
                }
            }
            // The result is cached even when the loader is stopped, so the next onStartLoading can
            // deliver it.
            mResult = data;

            if (isStarted()) {
                // If the Loader is currently started, we can immediately
                // deliver its results.
                super.deliverResult(data);
            }

            if (data != null) {
                onReleaseResources();
            }
        }

        /**
         * A cached result is delivered at once, and a fresh load still starts if the content
         * changed or nothing was cached yet.
         */
        @Override protected void onStartLoading() {
            if (mResult != null) {
                deliverResult(mResult);
            }

            if (takeContentChanged() || mResult == null) {
                // If the data has changed since the last time it was loaded
                // or is not currently available, start a load.
                forceLoad();
            }
        }

        /**
         * Stopping cancels the running load; a result that still arrives is cached by
         * deliverResult but not passed on.
         */
        @Override protected void onStopLoading() {
            // Attempt to cancel the current load task if possible.
            cancelLoad();
        }

        ListData mResult;

        @Override public void onCanceled(ListData data) {
            super.onCanceled(data);

            // At this point we can release the resources associated with the result
            // if needed.
            onReleaseResources();
        }

        /**
         * After a reset the cache is dropped, so the next start always runs a new load.
         */
        @Override protected void onReset() {
            super.onReset();

            // Ensure the loader is stopped
            onStopLoading();

            // At this point we can release the resources associated with the result
            // if needed.
            if (mResult != null) {
                onReleaseResources();
                mResult = null;
            }
        }

        protected void onReleaseResources() {

        }
    }


    /**
     * Posts one message on a background thread while a progress dialog blocks the screen, then
     * clears the draft and reloads the list on success.
     */
    public class SendTask extends AsyncTask<Boolean, Void, Boolean> {
        private final ProgressDialog dialog;
        String mMessage;
        private List<String> attachFiles;

        SendTask(String message, List<String> attachFiles) {
            this.mMessage = message;
            this.attachFiles = attachFiles;
            // The dialog is built on the caller's thread with the fragment's activity, and it
            // cannot be dismissed by the user while the send runs.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Отправка сообщения");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        protected Throwable mEx;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog.show();
        }


        /**
         * cancel(false) does not interrupt doInBackground; the stored callback runs later in
         * onCancelled on the UI thread.
         */
        public void cancel(Runnable onCancel) {
            onCancelAction = onCancel;
            cancel(false);
        }

        private Runnable onCancelAction;

        @Override
        protected Boolean doInBackground(Boolean[] params) {
            try {
                return ProbkiApi.send(App.getInstance(), mMessage, attachFiles);
            } catch (Throwable ex) {
                mEx = ex;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            try {
                // Dismissing is wrapped because the dialog's window may already be gone if the
                // activity went away during the send.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception ex) {
                AppLog.e(getActivity(), ex);
            }
            setLoading(false);
            // The draft is cleared and the feed reloaded only when the server reported success and
            // the task was not cancelled; on failure the draft stays so the user can retry.
            if (result && !isCancelled()) {
                clearPostData();
                reloadData();
            }
            // The stored exception is only logged here; no message is shown to the user.
            if (mEx != null) {
                AppLog.e(getActivity(), mEx);
            }
        }

        /**
         * AsyncTask calls onCancelled(Result) after a cancelled run, and its default would forward
         * to onCancelled(); this override does not call super, so each overload runs the callback
         * on its own.
         */
        @Override
        protected void onCancelled(Boolean aBoolean) {
            if (onCancelAction != null) {
                onCancelAction.run();
            }
        }

        @Override
        protected void onCancelled() {
            if (onCancelAction != null) {
                onCancelAction.run();
            }
        }
    }

    /**
     * Resets the draft after a successful send: it empties the text and attachments, hides the
     * badge and collapses the post panel.
     */
    private void clearPostData() {
        post_text.setText("");
        uploadedFiles.clear();
        // Has the same effect as refreshBadge on an empty list.
        badge.setText("0");
        badge.hide();

        hideMessagePanel();
    }

    /**
     * Uploads one file in the background and reports its progress and outcome through a system
     * notification. On success it adds the returned id and path to uploadedFiles.
     */
    public class UploadTask extends AsyncTask<Boolean, Pair<String, Integer>, UploadResult> {

        /**
         * A new value per task keeps concurrent uploads in separate notifications; the task reuses
         * it to update its own notification.
         */
        private int NOTIFY_ID = App.getUniqueIntValue();
        private final NotificationCompat.Builder mBuilder;
        private String filePath;

        UploadTask(String filePath) {
            this.filePath = filePath;

            // The builder is kept for the whole task, so each later notify call reposts the same
            // notification with changed fields.
            mBuilder = new NotificationCompat.Builder(App.getInstance());

        }

        public void cancel(Runnable onCancel) {
            onCancelAction = onCancel;
            cancel(false);
        }

        private Runnable onCancelAction;

        @Override
        protected void onPreExecute() {
            // If the name cannot be decoded, the full path is used as the notification title.
            String fileName = filePath;
            try {
                fileName = FileUtils.getFileNameFromUrl(filePath);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            mBuilder
                    .setContentTitle(fileName)
                    .setContentText("Загрузка")
                    .setSmallIcon(android.R.drawable.stat_sys_upload);

            mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
        }

        @Override
        protected UploadResult doInBackground(Boolean[] params) {
            try {
                return ProbkiApi.uploadFile(App.getInstance(), filePath);

            } catch (Throwable ex) {
                UploadResult result = new UploadResult();
                result.setError(ex);
                return result;
            }
        }

        @Override
        protected void onProgressUpdate(Pair<String, Integer>... values) {
            super.onProgressUpdate(values);
            // The second value of the first pair is used as progress on a scale of 0 to 100.
            mBuilder.setProgress(100, values[0].second, false);
            mNotifyManager.notify(NOTIFY_ID, mBuilder.build());
        }

        @Override
        protected void onPostExecute(UploadResult result) {
            super.onPostExecute(result);

            // On success the icon and text change to done; on error the message is shown with the
            // file path. Setting progress to (0, 0) removes the progress bar. A null result
            // changes nothing before the repost below.
            if ((result != null) && (result.getError() == null)) {
                mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
                mBuilder.setContentText("Завершено").setProgress(0, 0, false);
            } else if ((result != null) && (result.getError() != null)) {
                mBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
                mBuilder.setContentText(result.getError().getMessage() + ": " + filePath).setProgress(0, 0, false);
            }

            // Because the ID remains unchanged, the existing notification is
            // updated.
            mNotifyManager.notify(NOTIFY_ID, mBuilder.build());


            // Only a result without an error becomes an attachment, so failed uploads never reach
            // the message sent by SendTask.
            if ((result != null) && (result.getError() == null)) {
                uploadedFiles.add(new AttachItem(result.getId(), result.getFilePath()));
                refreshBadge();
            }

        }

        @Override
        protected void onCancelled(UploadResult uploadResult) {
            if (onCancelAction != null) {
                onCancelAction.run();
            }
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
            mBuilder.setContentText("Отправка отменена").setProgress(0, 0, false);

            // Because the ID remains unchanged, the existing notification is
            // updated.
            mNotifyManager.notify(NOTIFY_ID, mBuilder.build());

        }

        @Override
        protected void onCancelled() {
            if (onCancelAction != null) {
                onCancelAction.run();
            }
            mBuilder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
            mBuilder.setContentText("Отправка отменена").setProgress(0, 0, false);

            // Because the ID remains unchanged, the existing notification is
            // updated.
            mNotifyManager.notify(NOTIFY_ID, mBuilder.build());

        }
    }

}
