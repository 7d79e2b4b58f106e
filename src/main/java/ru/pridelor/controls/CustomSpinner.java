/*
 * A RelativeLayout that works as a picker. Tapping its button opens an AlertDialog listing the
 * titles of the held items. Picking a row stores that item as the selection, shows its title on
 * the button and notifies an optional listener. setItems and clearItems reset the selection and
 * leave the button disabled; loading(false) or a state restore with items enables it again. Items
 * and selection are written to a SavedState so they survive view recreation, and every item must
 * be a StringPairListItem because the code casts each one.
 */
package ru.pridelor.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pridelor.R;
import ru.pridelor.api.classes.StringPairListItem;
import ru.pridelor.api.interfaces.IListItem;

public class CustomSpinner extends RelativeLayout implements View.OnClickListener {
    Context context;
    ProgressBar progress;
    Button spinner;
    TextView hintTextView;
    /**
     * Items shown in the dialog; each element is cast to StringPairListItem, so any other
     * IListItem type throws ClassCastException.
     */
    List<IListItem> mItems = new ArrayList<IListItem>();
    private IOnItemSelectedListener itemSelectedListener;
    private StringPairListItem mSelectedItem = null;
    ArrayAdapter<String> emptyAdapter;

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Attaching to this view makes the layout's children our own children, so the lookups in
        // initViews can find them; it must run before initViews.
        LayoutInflater.from(this.context).inflate(R.layout.custom_spinner, this, true);
        String feeds[] = {};
        List<String> spinnerItems = new ArrayList<String>(Arrays.asList(feeds));
        this.emptyAdapter = new ArrayAdapter<String>(this.context,
                android.R.layout.simple_spinner_item,
                spinnerItems);
        initViews();
    }

    private void initViews() {
        this.spinner = this.findViewById(R.id.spinnerButton);
        this.spinner.setOnClickListener(this);
        this.progress = this.findViewById(R.id.spinnerProgress);
        this.hintTextView = this.findViewById(R.id.spinnerHint);
    }

    public void setHint(String text) {
        this.hintTextView.setVisibility(VISIBLE);
        this.hintTextView.setText(text);
    }

    public void setText(String text) {
        this.spinner.setText(text);
    }

    public void loading(boolean value) {
        // Besides blocking taps during loading, loading(false) is what enables the button after
        // setItems, since clearItems disabled it.
        this.spinner.setEnabled(!value);
        this.progress.setVisibility(value ? VISIBLE : GONE);
    }

    public void setOnItemSelectedListener(IOnItemSelectedListener listener) {
        this.itemSelectedListener = listener;
    }

    /**
     * Copies the element references into the internal list, so later changes to the passed list
     * are not seen here; the previous selection is dropped.
     */
    public void setItems(List<IListItem> list) {
        this.clearItems();
        this.mItems.addAll(list);
    }

    /**
     * Returns the live internal list, not a copy, so edits change what the next dialog shows.
     */
    public List<IListItem> getItems() {
        return this.mItems;
    }

    @Override
    public void onClick(View v) {
        // Titles are built in list order, so the dialog row index equals the index in mItems.
        CharSequence items[] = new CharSequence[this.mItems.size()];
        int i = 0;
        for (IListItem listItem : this.mItems) {
            items[i++] = ((StringPairListItem) listItem).title;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // which is the tapped row, for example 2 selects mItems.get(2).
                        CustomSpinner.this.selectItem(which);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void selectItem(int which) {
        StringPairListItem item = (StringPairListItem) this.mItems.get(which);
        this.selectItem(item);
    }

    private void selectItem(StringPairListItem item) {
        this.mSelectedItem = item;
        // A null selection falls back to the placeholder text.
        this.setText(this.mSelectedItem != null ? this.mSelectedItem.title : "--укажите--");
        // The listener fires on every pick, including re-picking the current item.
        if (this.itemSelectedListener != null) {
            this.itemSelectedListener.onItemSelect(this.mSelectedItem);
        }
    }

    public void clearItems() {
        // Stays disabled until loading(false) or a restore with a non-empty list enables it.
        this.spinner.setEnabled(false);
        this.mItems.clear();
        this.mSelectedItem = null;
        this.setText("--укажите--");
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.selectedItem = this.mSelectedItem;
        // Typed copy so the items can be written with writeParcelableArray.
        StringPairListItem[] items = new StringPairListItem[this.mItems.size()];
        int i = 0;
        for (IListItem item : this.mItems) {
            items[i++] = (StringPairListItem) item;
        }
        ss.items = items;
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        // Resets text to the placeholder and disables the button before the saved items are put
        // back.
        this.clearItems();
        Collections.addAll(this.mItems, ss.items);
        // The button is enabled only when at least one item was restored.
        if (this.mItems.size() > 0) {
            this.spinner.setEnabled(true);
        }

        this.mSelectedItem = ss.selectedItem;
        // Restoring the selection only updates the text; the listener is not called.
        if (this.mSelectedItem != null) {
            this.setText(mSelectedItem.title);
        }
    }


    public StringPairListItem getSelectedItem() {
        return mSelectedItem;
    }

    public void selectById(String id) {
        // A null or empty id is ignored and the current selection kept.
        if (TextUtils.isEmpty(id))
            return;

        for (IListItem item : this.mItems) {
            StringPairListItem stringPairListItem = (StringPairListItem) item;
            // The first item with an equal id is selected and reported to the listener; with no
            // match nothing changes.
            if (id.equals(stringPairListItem.id)) {
                this.selectItem(stringPairListItem);
                break;
            }
        }
    }

    /**
     * Parcel layout is the super state, a flag byte, the selected item only when the flag is 1,
     * then the item array; reading must follow the same order.
     */
    private static class SavedState extends BaseSavedState {
        /**
         * Выбранный элемент
         */
        StringPairListItem selectedItem;
        /**
         * список элементов
         */
        StringPairListItem[] items;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // The flag written in writeToParcel tells whether a selected item follows; skipping it
            // would misalign the array read.
            if (in.readByte() == 1) {
                this.selectedItem = in.readParcelable(StringPairListItem.class.getClassLoader());
            }

            Parcelable[] parcels = in.readParcelableArray(StringPairListItem.class.getClassLoader());
            if (parcels != null)
                this.items = Arrays.copyOf(parcels, parcels.length, StringPairListItem[].class);
            else
                this.items = null;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeByte((byte) (this.selectedItem != null ? 1 : 0));
            if (this.selectedItem != null) {
                out.writeParcelable(this.selectedItem, flags);
            }
            out.writeParcelableArray(this.items, flags);
        }

        /**
         * Used by the framework to rebuild SavedState from a parcel through the private
         * constructor.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    /**
     * Интерфейс обработчика выбора элемента
     */
    public interface IOnItemSelectedListener {
        void onItemSelect(StringPairListItem item);
    }
}
