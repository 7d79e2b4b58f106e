/*
 * Binds one camera list entry, a card with a title and an image, to a CameraItemViewModel and a
 * CameraItemsAdapter.ItemClickHandler. Each setter stores its value, marks a dirty bit and asks
 * the data binding runtime for a rebind. Later, executeBindings reads the bits and refreshes only
 * the views that depend on what changed. The static inflate and bind methods build an instance
 * from the camera_item layout. A cached OnClickListenerImpl passes card clicks on to the handler's
 * onItemClick.
 */
package ru.pridelor.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pridelor.BR;
import ru.pridelor.R;
import ru.pridelor.cams.CameraItemViewModel;
import ru.pridelor.cams.CameraItemsAdapter;
import ru.pridelor.videonews.VideoNewsItemsAdapter;

/**
 * The item and clickHandler fields are written without a lock, and only mDirtyFlags is guarded by
 * synchronized(this).
 */
public class CameraItemBinding extends ViewDataBinding {
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    public final CardView cardView;
    @NonNull
    public final ImageView imageViewAvatar;
    /**
     * Created on the first bind that has a non-null handler and reused after that; each later bind
     * only swaps the handler held inside it.
     */
    private OnClickListenerImpl mClickHandlerOnItemClickAndroidViewViewOnClickListener;
    /**
     * Bit 1 means the item changed, bit 2 the click handler, and bit 4 a full invalidation; -1
     * marks everything dirty until the constructor calls invalidateAll.
     */
    private long mDirtyFlags = -1;
    @Nullable
    private CameraItemsAdapter.ItemClickHandler mClickHandler;
    @Nullable
    private CameraItemViewModel mItem;
    @NonNull
    public final TextView text1;

    static {
        // Both are null because the layout has no included layouts and no view that is found only
        // by id; every bound view is found through its binding tag.
        sIncludes = null;
        sViewsWithIds = null;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because the superclass was given 0 local observable fields, so no field
        // change can reach this binding.
        return false;
    }

    public CameraItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // The array has 3 slots: the card root at index 0, the text at 1 and the image at 2.
        Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.cardView = (CardView) bindings[0];
        // Clears the tag that data binding placed on the view for mapping, leaving the view's tag
        // free for other code.
        this.cardView.setTag(null);
        this.imageViewAvatar = (ImageView) bindings[2];
        this.imageViewAvatar.setTag(null);
        this.text1 = (TextView) bindings[1];
        this.text1.setTag(null);
        setRootTag(root);
        // Schedules a first full bind so the views are filled even if no setter is ever called.
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Plain assignment rather than OR: bit 4 alone already covers both masks used in
            // executeBindings (4 & 5 and 4 & 6 are non-zero).
            this.mDirtyFlags = 4;
        }
        requestRebind();
    }

    public boolean hasPendingBindings() {
        synchronized (this) {
            if (this.mDirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Returns false for an unknown id so the caller knows the variable was not taken; a value of
     * the wrong type fails at the cast.
     */
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BR.item == variableId) {
            setItem((CameraItemViewModel) variable);
        } else if (BR.clickHandler == variableId) {
            setClickHandler((CameraItemsAdapter.ItemClickHandler) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(@Nullable CameraItemViewModel Item) {
        this.mItem = Item;
        synchronized (this) {
            // OR keeps any bits that are still pending, so a handler change made before the next
            // bind is not lost.
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Nullable
    public CameraItemViewModel getItem() {
        return this.mItem;
    }

    public void setClickHandler(@Nullable CameraItemsAdapter.ItemClickHandler ClickHandler) {
        this.mClickHandler = ClickHandler;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(BR.clickHandler);
        super.requestRebind();
    }

    @Nullable
    public CameraItemsAdapter.ItemClickHandler getClickHandler() {
        return this.mClickHandler;
    }

    protected void executeBindings() {
        long dirtyFlags;
        OnClickListenerImpl onClickListenerImpl = null;
        synchronized (this) {
            // Reading and clearing under the lock means a setter that runs during this pass sets
            // fresh bits and schedules another pass instead of being wiped.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        String title = null;
        String urlImage = null;
        CameraItemViewModel item = this.mItem;
        CameraItemsAdapter.ItemClickHandler clickHandler = this.mClickHandler;
        // Mask 5 covers an item change or a full invalidation; if only the handler changed (flags
        // 2), title and url are neither read nor applied.
        if (!((dirtyFlags & 5) == 0 || item == null)) {
            title = item.getTitle();
            urlImage = item.getUrl();
        }
        // Runs only for a non-null handler, so setValue always returns the cached listener here.
        if ((dirtyFlags & 6) != 0 && clickHandler != null) {
            OnClickListenerImpl onClickListenerImpl2;
            if (this.mClickHandlerOnItemClickAndroidViewViewOnClickListener == null) {
                onClickListenerImpl2 = new OnClickListenerImpl();
                this.mClickHandlerOnItemClickAndroidViewViewOnClickListener = onClickListenerImpl2;
            } else {
                onClickListenerImpl2 = this.mClickHandlerOnItemClickAndroidViewViewOnClickListener;
            }
            onClickListenerImpl = onClickListenerImpl2.setValue(clickHandler);
        }
        // If the handler is null, onClickListenerImpl stays null and the card's listener is
        // removed, e.g. setClickHandler(null) sets flags to 2, and 2 & 6 is non-zero.
        if ((dirtyFlags & 6) != 0) {
            this.cardView.setOnClickListener(onClickListenerImpl);
        }
        if ((dirtyFlags & 5) != 0) {
            // With a null item both values stay null, so the text is cleared and loadImage gets a
            // null url together with the no_image drawable.
            VideoNewsItemsAdapter.loadImage(this.imageViewAvatar, urlImage, getDrawableFromResource(this.imageViewAvatar, R.drawable.no_image));
            TextViewBindingAdapter.setText(this.text1, title);
        }
    }

    @NonNull
    public static CameraItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CameraItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.camera_item, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static CameraItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CameraItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.camera_item, null, false), bindingComponent);
    }

    @NonNull
    public static CameraItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static CameraItemBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A view whose tag is missing or different makes equals return false and ends in the
        // exception below.
        if ("layout/camera_item_0".equals(view.getTag())) {
            return new CameraItemBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    /**
     * Holds the current handler and forwards each click to its onItemClick.
     */
    public static class OnClickListenerImpl implements View.OnClickListener {
        private CameraItemsAdapter.ItemClickHandler value;

        public OnClickListenerImpl setValue(CameraItemsAdapter.ItemClickHandler value) {
            this.value = value;
            // Returning null for a null handler lets a caller pass the result straight to
            // setOnClickListener to clear the listener.
            if (value != null) {
                return this;
            }
            return null;
        }

        public void onClick(View view) {
            // value is non-null here when it was installed by executeBindings, which attaches this
            // listener only after setValue with a non-null handler.
            this.value.onItemClick(view);
        }
    }
}
