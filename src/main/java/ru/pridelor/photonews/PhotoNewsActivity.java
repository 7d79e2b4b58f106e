/*
 * Screen where a logged-in user writes a news post with a title, text and photos and sends it.
 * Each picked photo is added to a list shared with the pager's adapter and uploaded at once in its
 * own background task. On success the task sets the item's server id and state 1; on failure it
 * drops the item. Sending needs a title, text, at least one uploaded photo and no upload still
 * running. It then posts the title, text and collected ids in another task and closes the screen
 * on success. Title, text and the list survive recreation through the saved state bundle.
 */
package ru.pridelor.photonews;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.BaseActivity;
import ru.pridelor.R;
import ru.pridelor.api.PhotoNewsApi;
import ru.pridelor.api.classes.UploadResult;
import ru.pridelor.common.FileUtils;
import ru.pridelor.common.ImagePicker;
import ru.pridelor.imageview.ImageViewActivity;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.probki.AttachItem;

public class PhotoNewsActivity extends BaseActivity implements ImagesAdapter.IAdapterListener {
    /**
     * Bundle keys for the title, message and attachment list kept across recreation.
     */
    private static final String TITLE_KEY = "TITLE_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";
    private static final String ATTACHES_KEY = "ATTACHES_KEY";

    private EditText m_TitleEditor;
    private EditText m_TextEditor;
    private ImagesAdapter m_Adapter;
    private ViewPager m_ImagesContainer;
    ImageButton m_AddImageButton;
    /**
     * Single list backing both the adapter and the send step; the adapter holds this same object,
     * so it is replaced only before an adapter is built from it.
     */
    private ArrayList<AttachItem> uploadedFiles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_photo_news);

        m_TitleEditor = findViewById(R.id.title_edittext);
        m_TextEditor = findViewById(R.id.text_edittext);
        m_AddImageButton = findViewById(R.id.add_image_button);
        m_AddImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An IOException from starting the picker is only printed, and no image is added.
                try {
                    startPickImage();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        m_ImagesContainer = findViewById(R.id.images_container);
        TextView infoTextView = findViewById(R.id.info_textview);
        infoTextView.setText(Html.fromHtml("Если у Вас есть фото/видео ДТП или грубого нарушения ПДД, или другой интересный материал или новость на автомобильную тему - присылайте его к нам на почту: <a href=\"mailto:editor@news.example\">editor@news.example</a> или заполните эту форму (необходима авторизация).\u0020" +
                "Также можно присылать информацию о каком-либо прошедшем автособытии, ГИБДД, презентации, автовыставке, тест-драйве, открытие автосалона, автогонках, соревнованиях или о другом автомобильном мероприятии и мы опубликуем этот материал."));
        infoTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Restore runs before the adapter is built, so the adapter is created over the restored
        // list.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(ATTACHES_KEY)) {
                uploadedFiles = (ArrayList<AttachItem>) savedInstanceState.getSerializable(ATTACHES_KEY);
                // A copy restored in a new process, still in state 0, has no upload running for it,
                // so this screen uploads it again. After a rotation the running upload updates the
                // same item.
                for (AttachItem item : uploadedFiles) {
                    if (item.getState() == 0 && !item.isLive()) new UploadTask(item).execute();
                }
            }
            if (savedInstanceState.containsKey(TITLE_KEY)) {
                m_TitleEditor.setText(savedInstanceState.getString(TITLE_KEY));
            }
            if (savedInstanceState.containsKey(MESSAGE_KEY)) {
                m_TextEditor.setText(savedInstanceState.getString(MESSAGE_KEY));
            }
        }

        m_Adapter = new ImagesAdapter(this, uploadedFiles);
        m_Adapter.setAdapterListener(this);

        m_ImagesContainer.setAdapter(m_Adapter);

        // Page width depends on measured sizes, so compute it after layout
        m_ImagesContainer.post(new Runnable() {
            @Override
            public void run() {
                setAdapterPagesWidth();
            }
        });
    }

    /**
     * Sizes pages so the pager shows as many pages as the add button's width fits, rounded up.
     * Example: a 1080 px container and a 200 px button give ceil(5.4) = 6 pages, each 1/6 of the
     * width. A new adapter over the same list replaces m_Adapter, so later code that re-attaches
     * m_Adapter keeps this width.
     */
    private void setAdapterPagesWidth() {
        if (m_Adapter == null) return;
        int buttonWidth = m_AddImageButton.getMeasuredWidth();
        int containerWidth = m_ImagesContainer.getMeasuredWidth();
        double countInContainer = Math.ceil(containerWidth*1./buttonWidth);
        float width = (float) (1./countInContainer);
        m_Adapter = new ImagesAdapter(this, uploadedFiles);
        m_Adapter.setPageWidth(width);
        m_Adapter.setAdapterListener(this);
        m_ImagesContainer.setAdapter(m_Adapter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(TITLE_KEY, m_TitleEditor.getText().toString());
        outState.putString(MESSAGE_KEY, m_TextEditor.getText().toString());
        outState.putSerializable(ATTACHES_KEY, uploadedFiles);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == ImagePicker.PICK_IMAGE_ID) {
            Uri bitmapUri = null;
            try {
                bitmapUri = ImagePicker.getImageUriFromResult(this, resultCode, intent);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // A null Uri, from a cancelled pick or an IOException, adds nothing.
            if (bitmapUri == null) return;
            startAddImage(bitmapUri);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.proho_news, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.send_post) {
            sendPost();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks run in order and stop at the first failure with a toast: login, non-empty title,
     * non-empty text, then the attachment states.
     */
    private void sendPost() {
        if (!AppPreferences.Profile.isLogined()) {
            Toast.makeText(this, "Необходимо залогиниться!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(m_TitleEditor.getText().toString())) {
            Toast.makeText(this, "Необходимо ввести заголовок!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (TextUtils.isEmpty(m_TextEditor.getText().toString())) {
            Toast.makeText(this, "Необходимо ввести текст к новости!", Toast.LENGTH_SHORT).show();
            return;
        }
        // State 0: still uploading, state 1: uploaded
        int uploadedCount = 0;
        int uploadingCount = 0;
        for (AttachItem attach: uploadedFiles) {
            if (attach.getState() == 0) {
                uploadingCount++;
            }
            if (attach.getState() == 1) {
                uploadedCount++;
            }
        }
        // Example: states [1, 0] give uploaded 1 and uploading 1, so the user is asked to wait;
        // states [1, 1] pass. Items in any other state count toward neither.
        if (uploadedCount == 0) {
            Toast.makeText(this, "Необходимо добавить хотя бы одну фотографию!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (uploadingCount > 0) {
            Toast.makeText(this, "Необходимо дождаться загрузки фотографий на сервер!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Ids are taken from every item in the list, in list order.
        List<String> ids = new ArrayList<>();
        for (AttachItem item: uploadedFiles) {
            ids.add(item.getId());
        }
        new SendTask(m_TitleEditor.getText().toString(), m_TextEditor.getText().toString(), ids).execute();
    }

    /**
     * Request code matched in onRequestPermissionsResult to resume the pick.
     */
    private static final int READ_EXTERNAL_STORAGE_REQUEST = 111;

    public void pickImage() throws IOException {
        startActivityForResult(ImagePicker.getPickImageIntent(PhotoNewsActivity.this), ImagePicker.PICK_IMAGE_ID);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // If the permission is denied nothing happens; the user must tap the add button again.
        if (requestCode == READ_EXTERNAL_STORAGE_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                try {
                    pickImage();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Opens the picker directly when the read permission is held; otherwise asks for it and lets
     * onRequestPermissionsResult open the picker after a grant.
     */
    public void startPickImage() throws IOException {
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    READ_EXTERNAL_STORAGE_REQUEST);
        } else {
            pickImage();
        }
    }

    /**
     * The item starts with an empty id, which UploadTask fills in on success. It is appended and
     * shown as the last page before being handed to its upload task, which holds this same object.
     */
    private void startAddImage(Uri uri) {
        AttachItem item = new AttachItem("", FileUtils.getRealPathFromURI(App.getInstance(), uri));
        uploadedFiles.add(item);
        m_Adapter.notifyDataSetChanged();
        m_ImagesContainer.setCurrentItem(uploadedFiles.size() - 1);
        new UploadTask(item).execute();
    }

    @Override
    public void onDeleteClick(int position) {
        // Detaching and re-attaching the adapter rebuilds every page, so the positions captured by
        // page click listeners match the shortened list. notifyDataSetChanged alone would keep the
        // existing pages, because the adapter does not override getItemPosition.
        m_ImagesContainer.setAdapter(null);
        uploadedFiles.remove(position);
        m_ImagesContainer.setAdapter(m_Adapter);
    }

    @Override
    public void onItemClick(int currentItem) {
        // currentItem is the index the tapped page had when it was built; the item's local file
        // opens in the image viewer.
        AttachItem item = uploadedFiles.get(currentItem);
        ImageViewActivity.startActivity(this, item.getFilePath());
    }


    /**
     * Posts the title, text and attachment ids off the UI thread while a non-cancelable progress
     * dialog covers the screen.
     */
    public class SendTask extends AsyncTask<Boolean, Void, Boolean> {
        private String title;
        private String text;
        private List<String> attachFiles;

        protected Throwable mEx;
        private final ProgressDialog dialog;

        SendTask(String title, String text, List<String> attachFiles) {
            this.title = title;
            this.text = text;
            this.attachFiles = attachFiles;

            dialog = new ProgressDialog(PhotoNewsActivity.this);
            dialog.setMessage("Отправка сообщения");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog.show();
        }

        private Runnable onCancelAction;

        /**
         * Stores the action before cancelling. cancel(false) lets a send already in progress run
         * on, and the action then runs on the UI thread instead of onPostExecute.
         */
        public void cancel(Runnable onCancelAction) {
            this.onCancelAction = onCancelAction;
            cancel(false);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                // Any Throwable is kept in mEx and reported from onPostExecute on the UI thread.
                return PhotoNewsApi.send(App.getInstance(), title, text, "", attachFiles);
            } catch (Throwable e) {
                mEx = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // Dismissing can throw once the activity window is gone; catching it lets the result
            // still be handled.
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.e(PhotoNewsActivity.this, e);
            }

            // Only mEx picks the branch. An error is logged and the screen stays open with its
            // input; otherwise a thank-you toast shows and the activity finishes.
            if (mEx != null) {
                AppLog.e(PhotoNewsActivity.this, mEx);
            } else {
                Toast.makeText(PhotoNewsActivity.this, "Сообщение отправлено.\nСпасибо за сотрудничество!\nПосле проверки модератором информация будет опубликована.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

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
     * Uploads one attachment's file and records the outcome on that same AttachItem object.
     */
    public class UploadTask extends AsyncTask<Boolean, Pair<String, Integer>, UploadResult> {

        private AttachItem mAttachItem;

        UploadTask(AttachItem item) {
            this.mAttachItem = item;
        }

        private Runnable onCancelAction;

        public void cancel(Runnable onCancelAction) {
            this.onCancelAction = onCancelAction;
            cancel(false);
        }

        @Override
        protected UploadResult doInBackground(Boolean[] params) {
            try {
                // Errors are folded into an UploadResult so onPostExecute handles both outcomes
                // through one path.
                return PhotoNewsApi.uploadFile(App.getInstance(), mAttachItem.getFilePath());
            } catch (Throwable e) {
                UploadResult r = new UploadResult();
                r.setError(e);
                return r;
            }
        }

        @Override
        protected void onPostExecute(UploadResult result) {
            super.onPostExecute(result);
            // A null result changes nothing, so the item keeps its current state.
            if (result != null && result.getError() != null) {
                AppLog.e(PhotoNewsActivity.this, result.getError());
                try {
                    m_ImagesContainer.setAdapter(null);
                    // Removal by object rather than by index still finds the item after other
                    // pages were deleted, and does nothing if the user already removed it.
                    // Re-attaching the adapter rebuilds the pages and their positions.
                    uploadedFiles.remove(mAttachItem);
                    m_ImagesContainer.setAdapter(m_Adapter);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            } else if (result != null) {
                try {
                    // State 1 and the server id are what sendPost counts and sends.
                    mAttachItem.setState(1);
                    mAttachItem.setId(result.getId());
                    if (m_ImagesContainer != null) {
                        // Re-attaching an adapter returns the pager to its first page, so the
                        // current page is saved and restored. The rebuild redraws each page's
                        // progress bar from the new state.
                        int pos = m_ImagesContainer.getCurrentItem();
                        m_ImagesContainer.setAdapter(null);
                        m_ImagesContainer.setAdapter(m_Adapter);
                        m_ImagesContainer.setCurrentItem(pos);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

        @Override
        protected void onCancelled(UploadResult uploadResult) {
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
     * Returns this activity, for the permission helpers that take an Activity or Context.
     */
    private Activity getActivity() {
        return this;
    }
}
