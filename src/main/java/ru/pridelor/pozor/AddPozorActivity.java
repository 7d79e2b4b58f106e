/*
 * Collects a road-incident report (category, car make and model, plate parts, region, text, video
 * link, optional map point and photos) and posts it to the server. On a fresh start three
 * dropdowns load through BackgroundTask, and the model list reloads each time a make is picked.
 * Each picked photo is added to the shared uploadedFiles list and uploaded at once by UploadTask,
 * which on success sets the item's state to 1 and stores the server id, or on error drops the
 * item. send refuses to submit while any item is still in state 0; otherwise SendTask posts all
 * fields with the uploaded ids behind a blocking progress dialog and closes the screen on success.
 * The attachment list and map point survive recreation through the saved instance state.
 */
package ru.pridelor.pozor;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.BaseActivity;
import ru.pridelor.R;
import ru.pridelor.YandexMapActivity;
import ru.pridelor.api.PozorApi;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.classes.StringPairListItem;
import ru.pridelor.api.classes.UploadResult;
import ru.pridelor.common.FileUtils;
import ru.pridelor.common.ImagePicker;
import ru.pridelor.controls.CustomSpinner;
import ru.pridelor.imageview.ImageViewActivity;
import ru.pridelor.photonews.ImagesAdapter;
import ru.pridelor.probki.AttachItem;

/**
 * Implements the images adapter listener so that delete and tap events from the photo pager come
 * back to onDeleteClick and onItemClick here.
 */
public class AddPozorActivity extends BaseActivity implements ImagesAdapter.IAdapterListener
{
    /**
     * Request code taken from App.getUniqueIntValue so that onActivityResult can tell the map
     * result apart from ImagePicker.PICK_IMAGE_ID.
     */
    private static final int SELECT_LOCATION_REQUEST = App.getUniqueIntValue();
    private static final String ATTACHES_KEY = "ATTACHES_KEY";
    private static final String MAPXY_KEY = "MAPXY_KEY";

    CustomSpinner categorySpinner;

    ImageButton m_AddImageButton;
    private ViewPager m_ImagesContainer;
    private ImagesAdapter m_Adapter;
    /**
     * One list shared by the adapter, both upload paths and send; state 0 marks an item still
     * waiting for its upload, and state 1 marks one that has a server id.
     */
    private ArrayList<AttachItem> uploadedFiles = new ArrayList<>();
    /**
     * Holds "x,y" from the map screen, or is empty when no point is chosen; it is saved, restored
     * and handed unchanged to SendTask.
     */
    private String mMapXy = "";

    CustomSpinner autoMarksSpinner;
    CustomSpinner autoModelsSpinner;
    CustomSpinner regionsSpinner;
    CheckBox dontautoCheckBox;
    CheckBox dontnumberCheckBox;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pozor);

        if(savedInstanceState != null){
            mMapXy = savedInstanceState.getString(MAPXY_KEY);
        }

        findViewById(R.id.choose_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddPozorActivity.this, YandexMapActivity.class);
                startActivityForResult(intent, SELECT_LOCATION_REQUEST);
            }
        });

        findViewById(R.id.delete_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the point only empties the string; send then passes an empty map value.
                mMapXy = "";
                findViewById(R.id.delete_location).setVisibility(View.GONE);
            }
        });

        categorySpinner = findViewById(R.id.categorySpinner);

        m_AddImageButton = findViewById(R.id.add_image_button);
        m_AddImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // If building the picker intent fails, the stack trace is printed and no image is
                // added.
                try {
                    pickImage();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        m_ImagesContainer = findViewById(R.id.images_container);

        // The adapter gets the same list reference, so later adds and removes on uploadedFiles
        // show up after a notify or an adapter reset.
        m_Adapter = new ImagesAdapter(AddPozorActivity.this, uploadedFiles);
        m_Adapter.setAdapterListener(AddPozorActivity.this);
        m_ImagesContainer.setAdapter(m_Adapter);

        // Deferred with post so that setAdapterPagesWidth runs after layout, when getMeasuredWidth
        // returns real sizes instead of zero.
        m_ImagesContainer.post(new Runnable() {
            @Override
            public void run() {
                setAdapterPagesWidth();
            }
        });

        dontautoCheckBox = findViewById(R.id.dontautoCheckBox);
        dontautoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Only hides the make and model dropdowns; send still reads their selections and
                // sends the checkbox value alongside them.
                autoMarksSpinner.setVisibility(isChecked ? View.GONE : View.VISIBLE);
                autoModelsSpinner.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        autoMarksSpinner = findViewById(R.id.autoMarksSpinner);
        // Picking a make reloads the models for that make's id; startLoadAutoModels empties the
        // old models list first.
        autoMarksSpinner.setOnItemSelectedListener(new CustomSpinner.IOnItemSelectedListener()
        {
            @Override
            public void onItemSelect(StringPairListItem data)
            {
                startLoadAutoModels(data.id);
            }
        });
        autoMarksSpinner.setHint("Марка:");
        autoModelsSpinner = findViewById(R.id.autoModelsSpinner);
        autoModelsSpinner.setHint("Модель:");

        dontnumberCheckBox = findViewById(R.id.dontnumberCheckBox);
        dontnumberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // Hides the plate-number inputs; send still reads the prefix spinners and the
                // number field whatever this box says.
                findViewById(R.id.numberLayout).setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        });

        regionsSpinner = findViewById(R.id.regionsSpinner);

        // On a fresh start the lists load here; on recreation they load in onRestoreInstanceState
        // instead, which skips any dropdown that already has items.
        if(savedInstanceState == null){
            startLoadSpinners();
        }else if(savedInstanceState.containsKey(ATTACHES_KEY)){
            uploadedFiles = (ArrayList<AttachItem >)savedInstanceState.getSerializable(ATTACHES_KEY);
            // A copy restored in a new process has no upload running for it, so it uploads again.
            // After a rotation the running upload updates the same item.
            for (AttachItem item : uploadedFiles)
                if (item.getState() == 0 && !item.isLive()) new UploadTask(item).execute();
        }
    }

    /**
     * Each list loads only while its dropdown is empty, so lists the dropdowns already hold are
     * not fetched again.
     */
    private void startLoadSpinners()
    {
        if(categorySpinner.getItems().size() == 0){
            startLoadCategories();
        }
        if(autoMarksSpinner.getItems().size() == 0){
            startLoadAutoMarks();
        }
        if(regionsSpinner.getItems().size() == 0){
            startRegions();
        }
    }

    /**
     * Clears the dropdown, shows its loading state, fetches on a worker thread, then fills it; the
     * other three loaders follow the same steps.
     */
    private void startLoadCategories(){
        categorySpinner.clearItems();
        BackgroundTask task = new BackgroundTask(null, new IBackgroundListener()
        {
            @Override
            public ListData doInBackground(Bundle args) throws Exception
            {
                return PozorApi.loadCategories(App.getInstance());
            }

            @Override
            public void onPreExecute()
            {
                categorySpinner.loading(true);
            }

            @Override
            public void onPostExecute(ListData result)
            {
                // On failure BackgroundTask hands back a ListData that carries the exception; its
                // items are still set and the loading state ends before the error is logged.
                categorySpinner.setItems(result.getItems());
                categorySpinner.loading(false);

                if(result.getEx() != null){
                    AppLog.e(AddPozorActivity.this, result.getEx());
                }
            }
        });
        task.execute();
    }

    private void startLoadAutoMarks()
    {
        autoMarksSpinner.clearItems();
        BackgroundTask task = new BackgroundTask(null, new IBackgroundListener()
        {
            @Override
            public ListData doInBackground(Bundle args) throws Exception
            {
                return PozorApi.loadAutoMarks(App.getInstance());
            }

            @Override
            public void onPreExecute()
            {
                autoMarksSpinner.loading(true);
            }

            @Override
            public void onPostExecute(ListData result)
            {
                autoMarksSpinner.setItems(result.getItems());
                autoMarksSpinner.loading(false);

                if(result.getEx() != null){
                    AppLog.e(AddPozorActivity.this, result.getEx());
                }
            }
        });
        task.execute();
    }

    /**
     * markId is the id of the make item just selected in autoMarksSpinner.
     */
    private void startLoadAutoModels(final String markId)
    {
        autoModelsSpinner.clearItems();
        BackgroundTask task = new BackgroundTask(null, new IBackgroundListener()
        {
            @Override
            public ListData doInBackground(Bundle args) throws Exception
            {
                return PozorApi.loadAutoModels(App.getInstance(), markId);
            }

            @Override
            public void onPreExecute()
            {
                autoModelsSpinner.loading(true);
            }

            @Override
            public void onPostExecute(ListData result)
            {
                autoModelsSpinner.setItems(result.getItems());
                autoModelsSpinner.loading(false);

                if(result.getEx() != null){
                    AppLog.e(AddPozorActivity.this, result.getEx());
                }
            }
        });
        task.execute();
    }

    private void startRegions()
    {
        regionsSpinner.clearItems();
        BackgroundTask task = new BackgroundTask(null, new IBackgroundListener()
        {
            @Override
            public ListData doInBackground(Bundle args) throws Exception
            {
                return PozorApi.loadRegions(App.getInstance());
            }

            @Override
            public void onPreExecute()
            {
                regionsSpinner.loading(true);
            }

            @Override
            public void onPostExecute(ListData result)
            {
                regionsSpinner.setItems(result.getItems());
                regionsSpinner.loading(false);
                // Preselects the region whose id is "72"; this has to come after setItems because
                // the item exists only once the list is filled.
                regionsSpinner.selectById("72");

                if(result.getEx() != null){
                    AppLog.e(AddPozorActivity.this, result.getEx());
                }
            }
        });
        task.execute();
    }

    /**
     * On recreation this runs after onCreate, so the dropdowns exist and only the empty ones are
     * reloaded.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        startLoadSpinners();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The whole attachment list is stored with each item's state and id, so onCreate can
        // restore it and restart uploads for items still in state 0.
        outState.putSerializable(ATTACHES_KEY, uploadedFiles);
        outState.putString(MAPXY_KEY, mMapXy);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds a single always-visible action whose click calls send and reports the event as
        // handled.
        MenuItem mi = menu.add("Отправить");
        mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                send();

                return true;
            }
        }).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * Reads every form field on the UI thread and starts SendTask; nothing is sent while a photo
     * upload is still pending.
     */
    private void send()
    {
        String category = "";
        if(categorySpinner.getSelectedItem() != null){
            category = categorySpinner.getSelectedItem().id;
        }
        // Counts items still in state 0; with three photos in states 1, 0 and 1 the count is 1, so
        // a toast appears and send returns without posting.
        int notuploadedAttachesCount = 0;
        for (AttachItem attachItem : uploadedFiles)
        {
            if(attachItem.getState() == 0){
                notuploadedAttachesCount++;
            }
        }
        if(notuploadedAttachesCount > 0){
            Toast.makeText(this, "Необходимо дождаться загрузки фотографий на сервер!", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only items that passed the check above remain, so every id collected here was stored by
        // a successful UploadTask.
        ArrayList<String> uploadedIds = new ArrayList<>();
        for (AttachItem attachItem : uploadedFiles)
        {
            uploadedIds.add(attachItem.getId());
        }
        String videoUrl = ((EditText)findViewById(R.id.videoEditText)).getText().toString();
        Boolean dontauto = dontautoCheckBox.isChecked();
        String marka = "";
        if(autoMarksSpinner.getSelectedItem() != null){
            marka = autoMarksSpinner.getSelectedItem().id;
        }
        String model = "";
        if(autoModelsSpinner.getSelectedItem() != null){
            model = autoModelsSpinner.getSelectedItem().id;
        }
        Boolean dontnumber = dontnumberCheckBox.isChecked();
        // The three prefix dropdowns are plain Spinners read through toString of the selected
        // entry, whereas the CustomSpinner fields send the id of their selected item.
        String prefix1 = ((Spinner)findViewById(R.id.prefix1Spinner)).getSelectedItem().toString();
        String number = ((EditText)findViewById(R.id.numberEditText)).getText().toString();
        String prefix2 = ((Spinner)findViewById(R.id.prefix2Spinner)).getSelectedItem().toString();
        String prefix3 = ((Spinner)findViewById(R.id.prefix3Spinner)).getSelectedItem().toString();
        String region = "";
        if(regionsSpinner.getSelectedItem() != null){
            region = regionsSpinner.getSelectedItem().id;
        }
        String text = ((EditText)findViewById(R.id.textEditText)).getText().toString();
        Boolean anonym = ((CheckBox)findViewById(R.id.anonymCheckBox)).isChecked();

        // The argument order must match the SendTask constructor, which passes the same order on
        // to PozorApi.send.
        new SendTask(category, uploadedIds, videoUrl, dontauto, marka, model, dontnumber, prefix1, number, prefix2, prefix3, region, text, anonym, mMapXy).execute();
    }

    public static void startActivity(Context context)
    {
        Intent intent = new Intent(context, AddPozorActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker branch ignores resultCode here; ImagePicker.getImageUriFromResult decides,
        // and a null uri or an IOException leaves the list unchanged.
        if (requestCode == ImagePicker.PICK_IMAGE_ID)
        {
            Uri uri = null;
            try {
                uri = ImagePicker.getImageUriFromResult(this, resultCode, data);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (uri == null) return;

            startAddImage(uri);
        }else if (requestCode == SELECT_LOCATION_REQUEST && resultCode == Activity.RESULT_OK){
            // The two doubles are joined with a comma; X = 57.15 and Y = 65.53 give "57.15,65.53",
            // so the string is never empty and the delete button always becomes visible here.
            mMapXy = data.getDoubleExtra("X", 0) + "," + data.getDoubleExtra("Y", 0);

            findViewById(R.id.delete_location).setVisibility(TextUtils.isEmpty(mMapXy) ? View.GONE : View.VISIBLE);
        }
    }

    public void pickImage() throws IOException
    {
        startActivityForResult(ImagePicker.getPickImageIntent(this), ImagePicker.PICK_IMAGE_ID);
    }

    /**
     * Creates an item with an empty id and the file's real path, shows it as the last pager page,
     * and starts its upload right away.
     */
    private void startAddImage(Uri uri)
    {
        AttachItem item = new AttachItem("", FileUtils.getRealPathFromURI(App.getInstance(), uri));
        uploadedFiles.add(item);
        m_Adapter.notifyDataSetChanged();
        m_ImagesContainer.setCurrentItem(uploadedFiles.size() - 1);
        new UploadTask(item).execute();
    }


    @Override
    public void onDeleteClick(int toBeDeletedIndex) {
        // Detaching and then reattaching the adapter makes the pager rebuild all its pages after
        // the list shrinks; the index comes from the adapter.
        m_ImagesContainer.setAdapter(null);
        uploadedFiles.remove(toBeDeletedIndex);
        m_ImagesContainer.setAdapter(m_Adapter);
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Opens the full-size viewer on the local file path, not on the server id.
        ImageViewActivity.startActivity(this, uploadedFiles.get(itemIndex).getFilePath());
    }

    // Sizes pages so that the container shows as many images as add-button widths fit into it
    private void setAdapterPagesWidth(){
        if (m_Adapter == null) {
            return;
        }

        double size_of_add_image_button = m_AddImageButton.getMeasuredWidth();
        double size_of_images_container = m_ImagesContainer.getMeasuredWidth();

        // The page width is one over the number of button widths that cover the container; a 1000
        // px container and a 240 px button give ceil(4.17) = 5, so each page takes 0.2 of the
        // width.
        float correct_width = (float) (1 / (Math.ceil(size_of_images_container * 1.0 / size_of_add_image_button)));

        // Replaces the adapter made in onCreate with one that knows the page width; because the
        // field is replaced, later adapter resets in the tasks use this new adapter.
        m_Adapter = new ImagesAdapter(AddPozorActivity.this, uploadedFiles);
        m_Adapter.setPageWidth(correct_width);
        m_Adapter.setAdapterListener(AddPozorActivity.this);
        m_ImagesContainer.setAdapter(m_Adapter);
    }

    /**
     * Uploads one attachment's file on a worker thread, then edits the shared list and the pager
     * on the UI thread.
     */
    public class UploadTask extends AsyncTask<Boolean, Pair<String, Integer>, UploadResult>
    {
        private Runnable onCancelAction;

        private AttachItem mAttachItem;

        UploadTask(AttachItem attachItem){
            mAttachItem = attachItem;
        }

        /**
         * Stores an action for onCancelled to run; cancel(false) lets an upload that is already
         * running finish instead of interrupting its thread.
         */
        public void cancel(Runnable action)
        {
            onCancelAction = action;
            cancel(false);
        }

        @Override
        protected UploadResult doInBackground(Boolean... params)
        {
            // Any Throwable becomes an UploadResult carrying the error, so onPostExecute handles a
            // failure as a normal result.
            UploadResult result = null;
            try {
                result = PozorApi.uploadFile(App.getInstance(), mAttachItem.getFilePath());
            }catch (Throwable ex){
                result = new UploadResult();
                result.setError(ex);
            }

            return result;
        }

        @Override
        protected void onPostExecute(UploadResult result)
        {
            super.onPostExecute(result);

            // On error the item is logged and removed from the list, and the pager is reset so
            // that its page disappears.
            if (result != null && result.getError() != null) {
                AppLog.e(getActivity(), result.getError());
                try {
                    m_ImagesContainer.setAdapter(null);
                    uploadedFiles.remove(mAttachItem);
                    m_ImagesContainer.setAdapter(m_Adapter);
                }catch (Throwable e){ e.printStackTrace();}
            } else if (result != null) {
                try {
                    // Marks the item as uploaded and keeps the server id that send collects; the
                    // current page is read before the reset and restored after it, so the view
                    // does not jump.
                    mAttachItem.setState(1);
                    mAttachItem.setId(result.getId());
                    if(m_ImagesContainer != null){
                        int currentItem = m_ImagesContainer.getCurrentItem();
                        m_ImagesContainer.setAdapter(null);
                        m_ImagesContainer.setAdapter(m_Adapter);
                        m_ImagesContainer.setCurrentItem(currentItem);
                    }
                }catch (Throwable e){e.printStackTrace();}
            }
        }

        @Override
        protected void onCancelled(UploadResult uploadResult)
        {
            // Both overloads run the same action; the framework calls the one with the result, and
            // because it does not call super the action runs only once.
            if(onCancelAction != null){
                onCancelAction.run();
            }
        }

        @Override
        protected void onCancelled()
        {
            if(onCancelAction != null){
                onCancelAction.run();
            }
        }
    }

    /**
     * Posts the finished report on a worker thread, shows a non-cancelable progress dialog while
     * it runs, and closes the activity when no exception was caught.
     */
    public class SendTask extends AsyncTask<Boolean, Void, Boolean>
    {
        protected Throwable mEx;

        private Runnable onCancelAction;

        private final String category;
        private List<String> attachFiles;
        private final String videoUrl;
        private final Boolean dontauto;
        private final String marka;
        private final String model;
        private final Boolean dontnumber;
        private final String prefix1;
        private final String number;
        private final String prefix2;
        private final String prefix3;
        private final String region;
        private final String text;
        private final Boolean anonym;
        private final String mapXY;
        /**
         * Built in the constructor on the UI thread and made non-cancelable, so the form cannot be
         * changed or left while the post is in progress.
         */
        private final ProgressDialog dialog;

        SendTask(String category, ArrayList<String> attachFiles, String videoUrl, Boolean dontauto, String marka, String model, Boolean dontnumber, String prefix1, String number, String prefix2, String prefix3, String region, String text, Boolean anonym, String mapXy)
        {
            this.category = category;
            this.attachFiles = attachFiles;
            this.videoUrl = videoUrl;
            this.dontauto = dontauto;
            this.marka = marka;
            this.model = model;
            this.dontnumber = dontnumber;
            this.prefix1 = prefix1;
            this.number = number;
            this.prefix2 = prefix2;
            this.prefix3 = prefix3;
            this.region = region;
            this.text = text;
            this.anonym = anonym;
            this.mapXY = mapXy;
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Отправка сообщения");
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dialog.show();
        }

        public void cancel(Runnable action)
        {
            onCancelAction = action;
            cancel(false);
        }

        @Override
        protected Boolean doInBackground(Boolean... params)
        {
            try
            {
                // The Boolean from PozorApi.send is returned as is; any Throwable is kept in mEx
                // and the task returns false.
                return PozorApi.send(App.getInstance(), category, attachFiles, videoUrl, dontauto, marka, model, dontnumber, prefix1, number, prefix2, prefix3, region, text, anonym, mapXY);
            }
            catch (Throwable e)
            {
                mEx = e;
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            super.onPostExecute(result);
            try {
                // Dismissing is guarded and wrapped so that a dialog that is already gone, or a
                // failed dismiss, is logged instead of aborting the result handling.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception e) {
                AppLog.e(getActivity(), e);
            }

            // The outcome depends on mEx alone: with no caught exception the thank-you toast shows
            // and the screen closes, while an error is only logged and the form stays open.
            if (mEx != null)
            {
                AppLog.e(getActivity(), mEx);
            }
            else
            {
                Toast.makeText(getActivity(), "Сообщение отправлено.\nСпасибо за сотрудничество!\nПосле проверки модератором информация будет опубликована.", Toast.LENGTH_SHORT).show();
                finish();
            }
        }

        @Override
        protected void onCancelled(Boolean result)
        {
            if(onCancelAction != null){
                onCancelAction.run();
            }
        }

        @Override
        protected void onCancelled()
        {
            if(onCancelAction != null){
                onCancelAction.run();
            }
        }
    }

    /**
     * Runs one list load: onPreExecute and onPostExecute call the listener on the UI thread, and
     * doInBackground calls it on a worker thread with the stored args.
     */
    public class BackgroundTask extends AsyncTask<Boolean, Void, ListData>
    {
        protected Throwable mEx;

        private Bundle args;
        private IBackgroundListener listener;

        BackgroundTask(Bundle args, IBackgroundListener listener)
        {
            this.args = args;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            listener.onPreExecute();
        }

        @Override
        protected ListData doInBackground(Boolean... params)
        {
            // A thrown load becomes a ListData carrying the exception, so the listener's
            // onPostExecute still runs and can end the dropdown's loading state.
            try{
                return listener.doInBackground(args);
            }catch (Throwable e){
                mEx = e;
                ListData result = new ListData();
                result.setEx(mEx);
                return result;
            }
        }

        @Override
        protected void onPostExecute(ListData result)
        {
            super.onPostExecute(result);

            listener.onPostExecute(result);
        }
    }

    /**
     * Callbacks that BackgroundTask calls in AsyncTask order: before the load, the load itself,
     * then after it with the result.
     */
    public interface IBackgroundListener{
        void onPreExecute();
        ListData doInBackground(Bundle arg) throws Exception;
        void onPostExecute(ListData result);
    }

    /**
     * Used inside the inner task classes, where this would refer to the task rather than the
     * activity.
     */
    private Activity getActivity()
    {
        return this;
    }
}
