/*
 * Shows a search dialog for a car number made of three letter prefixes, a number and a region, and
 * loads the region list in the background once the views exist. The query lives in the five
 * fields. onCreate fills them from saved state or from the arguments, onCreateView copies them
 * into the spinners and edit box, and onActivityCreated starts the region load, which needs
 * regionsSpinner to be assigned. Pressing search dismisses the dialog and passes the values to the
 * target fragment's onActivityResult as RESULT_OK extras, under the same keys that the arguments
 * use.
 */
package ru.pridelor.pozor;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.PozorApi;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.controls.CustomSpinner;

/**
 * Окно поиска
 */
public class SearchDialogFragment extends DialogFragment {

    /**
     * These keys are shared by the arguments, the saved state and the result extras, so one Bundle
     * format serves all three.
     */
    public static final String PREFIX1_KEY = "PREFIX1_KEY";
    public static final String PREFIX2_KEY = "PREFIX2_KEY";
    public static final String PREFIX3_KEY = "PREFIX3_KEY";
    public static final String NUMBER_KEY = "NUMBER_KEY";
    public static final String REGION_ID_KEY = "REGION_ID_KEY";

    /**
     * These fields hold the query. They are set in onCreate and overwritten only when search is
     * pressed.
     */
    private String prefix1;
    private String prefix2;
    private String prefix3;
    private String number;
    private String regionId;

    Spinner prefix1Spinner;
    Spinner prefix2Spinner;
    Spinner prefix3Spinner;
    EditText numberEditText;
    CustomSpinner regionsSpinner;

    /**
     * The number comes second in the parameter list but is stored under its own key, so callers
     * must keep this order: prefix1, number, prefix2, prefix3, regionId.
     */
    public static SearchDialogFragment newInstance(String prefix1, String number, String prefix2, String prefix3, String regionId) {
        SearchDialogFragment fragment = new SearchDialogFragment();
        Bundle args = new Bundle();
        args.putString(PREFIX1_KEY, prefix1);
        args.putString(PREFIX2_KEY, prefix2);
        args.putString(PREFIX3_KEY, prefix3);
        args.putString(NUMBER_KEY, number);
        args.putString(REGION_ID_KEY, regionId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The Bundle is read with the key constants, so result extras from an earlier search can be
     * passed back to reopen the dialog with that query.
     */
    public static SearchDialogFragment newInstance(Bundle args) {
        SearchDialogFragment fragment = new SearchDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments, so the values written in
        // onSaveInstanceState win after recreation.
        if (savedInstanceState == null)
            savedInstanceState = getArguments();
        prefix1 = savedInstanceState.getString(PREFIX1_KEY);
        prefix2 = savedInstanceState.getString(PREFIX2_KEY);
        prefix3 = savedInstanceState.getString(PREFIX3_KEY);
        number = savedInstanceState.getString(NUMBER_KEY);
        regionId = savedInstanceState.getString(REGION_ID_KEY);
        // A missing or empty region id falls back to "72", which selectById later tries to match
        // once the regions load.
        if (TextUtils.isEmpty(regionId))
            regionId = "72";
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The query survives recreation. The region is the one picked, since the reloaded region
        // list is reselected by id.
        outState.putString(PREFIX1_KEY, prefix1);
        outState.putString(PREFIX2_KEY, prefix2);
        outState.putString(PREFIX3_KEY, prefix3);
        outState.putString(NUMBER_KEY, number);
        outState.putString(REGION_ID_KEY, regionsSpinner.getSelectedItem() != null ? regionsSpinner.getSelectedItem().id : regionId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Regions load here instead of in onCreate because startRegions uses regionsSpinner, which
        // is assigned only in onCreateView.
        startRegions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDialog() is null when the fragment is embedded rather than shown as a dialog, so the
        // title is set only in dialog mode.
        if (getDialog() != null)
            getDialog().setTitle("Поиск по номеру автомобиля");
        View view = inflater.inflate(R.layout.dialogfragment_pozor_search, container, false);

        prefix1Spinner = view.findViewById(R.id.prefix1Spinner);
        prefix2Spinner = view.findViewById(R.id.prefix2Spinner);
        prefix3Spinner = view.findViewById(R.id.prefix3Spinner);
        numberEditText = view.findViewById(R.id.numberEditText);
        regionsSpinner = view.findViewById(R.id.regionsSpinner);

        String[] list = getResources().getStringArray(R.array.numberLetters);

        // Each stored prefix is found by its index in the numberLetters array. A null or unknown
        // prefix gives -1 and leaves the spinner at its default selection.
        int position = Arrays.asList(list).indexOf(prefix1);
        if (position != -1)
            prefix1Spinner.setSelection(position);

        position = Arrays.asList(list).indexOf(prefix2);
        if (position != -1)
            prefix2Spinner.setSelection(position);

        position = Arrays.asList(list).indexOf(prefix3);
        if (position != -1)
            prefix3Spinner.setSelection(position);

        numberEditText.setText(number);

        view.findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                prefix1 = prefix1Spinner.getSelectedItem().toString();
                prefix2 = prefix2Spinner.getSelectedItem().toString();
                prefix3 = prefix3Spinner.getSelectedItem().toString();
                number = numberEditText.getText().toString();
                // If no region is loaded or selected, an empty id is sent, and reopening with
                // these extras maps it back to "72" in onCreate.
                regionId = regionsSpinner.getSelectedItem() != null ? regionsSpinner.getSelectedItem().id : "";

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putString(PREFIX1_KEY, prefix1);
                bundle.putString(PREFIX2_KEY, prefix2);
                bundle.putString(PREFIX3_KEY, prefix3);
                bundle.putString(NUMBER_KEY, number);
                bundle.putString(REGION_ID_KEY, regionId);
                intent.putExtras(bundle);
                // The result goes straight to the target fragment, so the caller must call
                // setTargetFragment before showing the dialog, or getTargetFragment() returns null
                // here.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
            }
        });
        return view;
    }

    private void startRegions() {
        // The old items are cleared first, so a reload never shows a stale list while the request
        // runs.
        regionsSpinner.clearItems();
        new BackgroundTask(null, new IBackgroundListener() {
            @Override
            public ListData doInBackground(Bundle data) throws Exception {
                return PozorApi.loadRegions(App.getInstance());
            }

            @Override
            public void onPreExecute() {
                regionsSpinner.loading(true);
            }

            @Override
            public void onPostExecute(ListData result) {
                // Items are set before selectById so the saved id can be matched. On failure the
                // result is an empty ListData carrying the exception, which is logged after the
                // spinner leaves its loading state.
                regionsSpinner.setItems(result.getItems());
                regionsSpinner.loading(false);
                regionsSpinner.selectById(regionId);
                if (result.getEx() != null)
                    AppLog.e(getActivity(), result.getEx());
            }
        }).execute();
    }

    /**
     * This AsyncTask forwards its three phases to an IBackgroundListener; the Boolean params are
     * ignored and args is handed to the listener's doInBackground.
     */
    public class BackgroundTask extends AsyncTask<Boolean, Void, ListData> {

        protected Throwable mEx;

        private Bundle args;
        private IBackgroundListener listener;

        public BackgroundTask(Bundle args, IBackgroundListener listener) {
            this.args = args;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            listener.onPreExecute();
        }

        @Override
        protected ListData doInBackground(Boolean[] params) {
            try {
                return listener.doInBackground(args);
            }
            catch (Throwable e) {
                mEx = e;
            }
            ListData res = new ListData();
            res.setEx(mEx);
            return res;
        }

        @Override
        protected void onPostExecute(ListData result) {
            super.onPostExecute(result);
            listener.onPostExecute(result);
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread,
     * in AsyncTask order.
     */
    public interface IBackgroundListener {
        void onPreExecute();
        ListData doInBackground(Bundle data) throws Exception;
        void onPostExecute(ListData result);
    }

}
