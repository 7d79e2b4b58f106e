/*
 * Dialog listing the user's uploaded pictures. Opening it starts an AttachsTask with no file,
 * which only fetches the list. Picking an image through the upload button starts a second task
 * that uploads the file first and then fetches the list again. Both tasks fill the adapter on the
 * UI thread. Tapping a row hands the picture's BB code to the quick reply fragment found in the
 * same fragment manager, and then closes the dialog.
 */
package ru.pridelor.post;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.TopicApi;
import ru.pridelor.api.classes.Attach;
import ru.pridelor.common.FileUtils;

/**
 * The user's uploaded forum pictures, with an upload button. A tap inserts the picture's BB code
 * into the quick reply.
 */
public class AttachsDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
    /**
     * A per-process unique code, so this dialog's picker result cannot be confused with other
     * results.
     */
    private static final int PICK_IMAGE_REQUEST_CODE = App.getUniqueIntValue();

    private ArrayAdapter<Attach> mAdapter;
    private View mProgressView;
    private TextView mEmptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Вложения");
        View view = inflater.inflate(R.layout.attachs_dialog, container, false);
        mProgressView = view.findViewById(R.id.progress);
        mEmptyView = view.findViewById(android.R.id.empty);
        // Each row shows the BB code as text and the small image, loaded through the app's image
        // loader. Recycled rows are reused.
        mAdapter = new ArrayAdapter<Attach>(getActivity(), R.layout.attach_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.attach_item, parent, false);
                Attach attach = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(attach.getBbCode());
                App.getInstance().getImageLoader().displayImage(attach.getLittleSrc(), (ImageView) row.findViewById(android.R.id.icon));
                return row;
            }
        };
        ListView listView = view.findViewById(android.R.id.list);
        listView.setEmptyView(mEmptyView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.btnUpload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the picker from the fragment, so the result returns to this fragment's
                // onActivityResult.
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST_CODE);
            }
        });
        // A null path means nothing is uploaded; the task only loads the current list.
        new AttachsTask(null).execute();
        return view;
    }

    public ArrayAdapter<Attach> getAdapter() {
        return mAdapter;
    }

    /**
     * The quick reply fragment has to be in the same fragment manager under
     * R.id.quick_post_fragment, because the cast depends on it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((BaseQuickEditPostFragment) getFragmentManager().findFragmentById(R.id.quick_post_fragment))
                .insertTextToPost(mAdapter.getItem(position).getBbCode());
        dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            try {
                // The content URI is turned into a file path because the upload API takes a path.
                // Failures in this conversion are logged, and no upload starts.
                new AttachsTask(FileUtils.getRealPathFromURI(getActivity(), data.getData())).execute();
            } catch (Throwable ex) {
                AppLog.e(getActivity(), ex);
            }
        }
    }

    /**
     * Uploads the file, when there is one, then reloads the list.
     */
    private class AttachsTask extends AsyncTask<Void, Void, List<Attach>> {
        private String mFilePath;
        /**
         * Set in the background if the upload or the fetch fails, and reported later on the UI
         * thread.
         */
        private Throwable mEx;

        AttachsTask(String filePath) {
            mFilePath = filePath;
        }

        @Override
        protected void onPreExecute() {
            mProgressView.setVisibility(View.VISIBLE);
            mEmptyView.setText("Загрузка..");
        }

        @Override
        protected List<Attach> doInBackground(Void... params) {
            try {
                // The list is fetched after the upload, so a new picture appears right away.
                if (mFilePath != null)
                    TopicApi.uploadAttach(App.getInstance(), mFilePath);
                return TopicApi.getAttachs(App.getInstance()).getAttachs();
            } catch (Throwable ex) {
                mEx = ex;
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Attach> attachs) {
            // If the dialog was closed while the task was running, its views are no longer shown,
            // so the result is dropped.
            if (getActivity() == null)
                return;
            mProgressView.setVisibility(View.GONE);
            // Changes the empty-list text from the loading message to "no images", so an empty
            // result is labelled correctly.
            mEmptyView.setText("Нет изображений");
            // On failure the adapter keeps its previous items and only the error is logged.
            if (mEx != null) {
                AppLog.e(getActivity(), mEx);
            } else {
                mAdapter.clear();
                mAdapter.addAll(attachs);
            }
        }
    }
}
