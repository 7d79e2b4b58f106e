/*
 * Binds one entry of the pozor list to a PozorItemViewModel and a PozorItemAdapter
 * ItemClickHandler. It fills the number, date, title, photo, justify/convict buttons and
 * view/comment counts, and shows or hides the number, video and map controls. Setters mark dirty
 * bits and request a rebind. executeBindings then refreshes the item-driven views when bits 1 or 4
 * are set, and the click listeners when bits 2 or 4 are set. Five cached listener classes each
 * forward clicks to one handler method. The static inflate and bind methods create the binding
 * from the pozor_item layout.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pridelor.BR;
import ru.pridelor.R;
import ru.pridelor.pozor.PozorItemAdapter.ItemClickHandler;
import ru.pridelor.pozor.PozorItemViewModel;
import ru.pridelor.videonews.VideoNewsItemsAdapter;

/**
 * Only mDirtyFlags is guarded by synchronized(this); the item and handler fields are plain writes.
 */
public class PozorItemBinding extends ViewDataBinding {
    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    @NonNull
    public final CardView cardView;
    @NonNull
    public final TextView dateTextView;
    @NonNull
    public final ImageButton hasvideo;
    /**
     * Each of the five cached listeners is created once, the first time a non-null handler is
     * bound, and is reused after that with only its handler replaced.
     */
    private OnClickListenerImpl2 mClickHandlerOnConvictClickAndroidViewViewOnClickListener;
    private OnClickListenerImpl4 mClickHandlerOnItemClickAndroidViewViewOnClickListener;
    private OnClickListenerImpl mClickHandlerOnJustifyClickAndroidViewViewOnClickListener;
    private OnClickListenerImpl1 mClickHandlerOnMapClickAndroidViewViewOnClickListener;
    private OnClickListenerImpl3 mClickHandlerOnVideoClickAndroidViewViewOnClickListener;
    /**
     * Bit 1 means the item changed, bit 2 the handler, and bit 4 a full invalidation; -1 marks all
     * bits until invalidateAll runs in the constructor.
     */
    private long mDirtyFlags = -1;
    @Nullable
    private ItemClickHandler mClickHandler;
    @Nullable
    private PozorItemViewModel mItem;
    @NonNull
    public final LinearLayout labels;
    /**
     * These buttons have no id of their own in the layout; mboundView4 is the map button, 6
     * justify, 7 convict, 9 comments and 10 views.
     */
    @NonNull
    private final Button mboundView10;
    @NonNull
    private final ImageButton mboundView4;
    @NonNull
    private final Button mboundView6;
    @NonNull
    private final Button mboundView7;
    @NonNull
    private final Button mboundView9;
    @NonNull
    public final TextView numberTextView;
    @NonNull
    public final ImageView photoImageView;
    @NonNull
    public final TextView titleTextView;

    static {
        sIncludes = null;
        // The labels layout has no binding expression, so it is located by its id and placed at
        // index 11, the last of the 12 slots.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.labels, 11);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    public PozorItemBinding(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        // Slots 0 to 10 hold the bound views in layout order, and slot 11 holds the labels view
        // that was looked up by id.
        Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.cardView = (CardView) bindings[0];
        this.cardView.setTag(null);
        this.dateTextView = (TextView) bindings[2];
        this.dateTextView.setTag(null);
        this.hasvideo = (ImageButton) bindings[5];
        this.hasvideo.setTag(null);
        // Unlike the other views, its tag is not cleared, because it carries no binding tag.
        this.labels = (LinearLayout) bindings[11];
        this.mboundView10 = (Button) bindings[10];
        this.mboundView10.setTag(null);
        this.mboundView4 = (ImageButton) bindings[4];
        this.mboundView4.setTag(null);
        this.mboundView6 = (Button) bindings[6];
        this.mboundView6.setTag(null);
        this.mboundView7 = (Button) bindings[7];
        this.mboundView7.setTag(null);
        this.mboundView9 = (Button) bindings[9];
        this.mboundView9.setTag(null);
        this.numberTextView = (TextView) bindings[1];
        this.numberTextView.setTag(null);
        this.photoImageView = (ImageView) bindings[8];
        this.photoImageView.setTag(null);
        this.titleTextView = (TextView) bindings[3];
        this.titleTextView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Setting bit 4 alone is enough, since both masks in executeBindings (5 and 6) include
            // it.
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
     * Returns false for an unknown variable id; a value of the wrong type throws
     * ClassCastException at the cast.
     */
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        if (BR.item == variableId) {
            setItem((PozorItemViewModel) variable);
        } else if (BR.clickHandler == variableId) {
            setClickHandler((ItemClickHandler) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(@Nullable PozorItemViewModel Item) {
        this.mItem = Item;
        synchronized (this) {
            // OR keeps pending bits so that several setter calls before one bind all take effect.
            this.mDirtyFlags |= 1;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Nullable
    public PozorItemViewModel getItem() {
        return this.mItem;
    }

    public void setClickHandler(@Nullable ItemClickHandler ClickHandler) {
        this.mClickHandler = ClickHandler;
        synchronized (this) {
            this.mDirtyFlags |= 2;
        }
        notifyPropertyChanged(BR.clickHandler);
        super.requestRebind();
    }

    @Nullable
    public ItemClickHandler getClickHandler() {
        return this.mClickHandler;
    }

    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            // The snapshot and reset under the lock let a setter that runs during the bind
            // schedule a new pass instead of being cleared.
            dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0;
        }
        String date = null;
        String views = null;
        String justify = null;
        String photoUrl = null;
        String convict = null;
        String title = null;
        int numberViewVISIBLE = 0;
        String comments = null;
        int hasvideoViewVISIBLE = 0;
        String number = null;
        int hasMapViewVISIBLEViewGONE = 0;
        PozorItemViewModel item = this.mItem;
        ItemClickHandler clickHandler = this.mClickHandler;
        // Everything in this block feeds only views refreshed under the same mask 5 below, so a
        // handler-only change (flags 2) skips all item reads.
        if ((dirtyFlags & 5) != 0) {
            boolean hasVideo;
            boolean hasMap;
            // These defaults apply when the item is null: no number, no video and no map, so the
            // number becomes INVISIBLE and both buttons become GONE.
            boolean numberBoolean = false;
            Boolean hasVideoItem = null;
            Boolean hasMapItem = null;
            // The number is shown only when hasNumber() is true, whatever getNumber() returns.
            if (item != null) {
                hasVideoItem = item.hasVideo();
                date = item.getDate();
                views = item.getViewsCount();
                justify = item.getJustified();
                photoUrl = item.photoUrl();
                title = item.getTitle();
                convict = item.getConvicted();
                comments = item.getCommentsCount();
                hasMapItem = item.hasMap();
                number = item.getNumber();
                numberBoolean = item.hasNumber();
            }
            if ((dirtyFlags & 5) != 0) {
                if (numberBoolean) {
                    dirtyFlags |= 64;
                } else {
                    dirtyFlags |= 32;
                }
            }
            // safeUnbox turns a null Boolean into false, so an item whose hasVideo() returns null
            // hides the video button.
            hasVideo = ViewDataBinding.safeUnbox(hasVideoItem);
            hasMap = ViewDataBinding.safeUnbox(hasMapItem);
            // INVISIBLE rather than GONE, so the number view keeps its space in the layout even
            // when hidden.
            if (numberBoolean) {
                numberViewVISIBLE = View.VISIBLE;
            } else {
                numberViewVISIBLE = View.INVISIBLE;
            }
            if ((dirtyFlags & 5) != 0) {
                if (hasVideo) {
                    dirtyFlags |= 256;
                } else {
                    dirtyFlags |= 128;
                }
            }
            if ((dirtyFlags & 5) != 0) {
                if (hasMap) {
                    dirtyFlags |= 16;
                } else {
                    dirtyFlags |= 8;
                }
            }
            // GONE frees the button's space, unlike the number view above.
            if (hasVideo) {
                hasvideoViewVISIBLE = View.VISIBLE;
            } else {
                hasvideoViewVISIBLE = View.GONE;
            }
            // This value follows hasMap and drives the map button mboundView4.
            if (hasMap) {
                hasMapViewVISIBLEViewGONE = View.VISIBLE;
            } else {
                hasMapViewVISIBLEViewGONE = View.GONE;
            }
        }
        // These stay null when the handler is null, so the block at the mask-6 check below
        // detaches every listener.
        OnClickListenerImpl onClickListenerImpl = null;
        OnClickListenerImpl3 onClickListenerImpl3 = null;
        OnClickListenerImpl2 onClickListenerImpl2 = null;
        OnClickListenerImpl4 onClickListenerImpl4 = null;
        OnClickListenerImpl1 onClickListenerImpl12 = null;
        // All five listeners are refreshed together whenever the handler changes or everything is
        // invalidated, and all of them share the same handler.
        if ((dirtyFlags & 6) != 0 && clickHandler != null) {
            OnClickListenerImpl onClickListenerImpl42;
            if (this.mClickHandlerOnJustifyClickAndroidViewViewOnClickListener == null) {
                onClickListenerImpl42 = new OnClickListenerImpl();
                this.mClickHandlerOnJustifyClickAndroidViewViewOnClickListener = onClickListenerImpl42;
            } else {
                onClickListenerImpl42 = this.mClickHandlerOnJustifyClickAndroidViewViewOnClickListener;
            }
            // setValue returns the listener itself here, because the handler was checked for null
            // above.
            onClickListenerImpl = onClickListenerImpl42.setValue(clickHandler);
            OnClickListenerImpl1 onClickListenerImpl13;
            if (this.mClickHandlerOnMapClickAndroidViewViewOnClickListener == null) {
                onClickListenerImpl13 = new OnClickListenerImpl1();
                this.mClickHandlerOnMapClickAndroidViewViewOnClickListener = onClickListenerImpl13;
            } else {
                onClickListenerImpl13 = this.mClickHandlerOnMapClickAndroidViewViewOnClickListener;
            }
            onClickListenerImpl12 = onClickListenerImpl13.setValue(clickHandler);
            OnClickListenerImpl2 onClickListenerImpl22;
            if (this.mClickHandlerOnConvictClickAndroidViewViewOnClickListener == null) {
                onClickListenerImpl22 = new OnClickListenerImpl2();
                this.mClickHandlerOnConvictClickAndroidViewViewOnClickListener = onClickListenerImpl22;
            } else {
                onClickListenerImpl22 = this.mClickHandlerOnConvictClickAndroidViewViewOnClickListener;
            }
            onClickListenerImpl2 = onClickListenerImpl22.setValue(clickHandler);
            OnClickListenerImpl3 onClickListenerImpl32;
            if (this.mClickHandlerOnVideoClickAndroidViewViewOnClickListener == null) {
                onClickListenerImpl32 = new OnClickListenerImpl3();
                this.mClickHandlerOnVideoClickAndroidViewViewOnClickListener = onClickListenerImpl32;
            } else {
                onClickListenerImpl32 = this.mClickHandlerOnVideoClickAndroidViewViewOnClickListener;
            }
            onClickListenerImpl3 = onClickListenerImpl32.setValue(clickHandler);
            OnClickListenerImpl4 onClickListenerImpl43;
            if (this.mClickHandlerOnItemClickAndroidViewViewOnClickListener == null) {
                onClickListenerImpl43 = new OnClickListenerImpl4();
                this.mClickHandlerOnItemClickAndroidViewViewOnClickListener = onClickListenerImpl43;
            } else {
                onClickListenerImpl43 = this.mClickHandlerOnItemClickAndroidViewViewOnClickListener;
            }
            onClickListenerImpl4 = onClickListenerImpl43.setValue(clickHandler);
        }
        // Example: setClickHandler(null) sets flag 2, 2 & 6 is non-zero, and each of the five
        // views gets a null listener, so none of them reacts to clicks.
        if ((dirtyFlags & 6) != 0) {
            // The whole card goes to onItemClick, the video button to onVideoClick, the map button
            // to onMapClick, and buttons 6 and 7 to onJustifyClick and onConvictClick; the count
            // buttons 9 and 10 get no listener.
            this.cardView.setOnClickListener(onClickListenerImpl4);
            this.hasvideo.setOnClickListener(onClickListenerImpl3);
            this.mboundView4.setOnClickListener(onClickListenerImpl12);
            this.mboundView6.setOnClickListener(onClickListenerImpl);
            this.mboundView7.setOnClickListener(onClickListenerImpl2);
        }
        // With a null item every text is set to null and every optional control takes the default
        // visibility described above.
        if ((dirtyFlags & 5) != 0) {
            TextViewBindingAdapter.setText(this.dateTextView, date);
            this.hasvideo.setVisibility(hasvideoViewVISIBLE);
            // The view count and, further down, the comment count are shown as button labels taken
            // from strings the item model provides.
            TextViewBindingAdapter.setText(this.mboundView10, views);
            this.mboundView4.setVisibility(hasMapViewVISIBLEViewGONE);
            TextViewBindingAdapter.setText(this.mboundView6, justify);
            TextViewBindingAdapter.setText(this.mboundView7, convict);
            TextViewBindingAdapter.setText(this.mboundView9, comments);
            TextViewBindingAdapter.setText(this.numberTextView, number);
            this.numberTextView.setVisibility(numberViewVISIBLE);
            // The photo is loaded through VideoNewsItemsAdapter.loadImage, with no_image as the
            // fallback drawable; a null item passes a null url.
            VideoNewsItemsAdapter.loadImage(this.photoImageView, photoUrl, getDrawableFromResource(this.photoImageView, R.drawable.no_image));
            TextViewBindingAdapter.setText(this.titleTextView, title);
        }
    }

    @NonNull
    public static PozorItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PozorItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        return DataBindingUtil.inflate(inflater, R.layout.pozor_item, root, attachToRoot, bindingComponent);
    }

    @NonNull
    public static PozorItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PozorItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        return bind(inflater.inflate(R.layout.pozor_item, null, false), bindingComponent);
    }

    @NonNull
    public static PozorItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    public static PozorItemBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // A missing or different root tag makes equals false and ends in the exception below.
        if ("layout/pozor_item_0".equals(view.getTag())) {
            return new PozorItemBinding(bindingComponent, view);
        }
        throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
    }

    /**
     * Forwards clicks to onJustifyClick; it is attached to mboundView6.
     */
    public static class OnClickListenerImpl implements View.OnClickListener {
        private ItemClickHandler value;

        public OnClickListenerImpl setValue(ItemClickHandler value) {
            this.value = value;
            // A null handler yields null, which clears the listener when passed to
            // setOnClickListener.
            if (value != null) {
                return this;
            }
            return null;
        }

        public void onClick(View view) {
            // value is non-null when it was attached by executeBindings, which installs it only
            // after setValue with a non-null handler.
            this.value.onJustifyClick(view);
        }
    }

    /**
     * Forwards clicks to onMapClick; it is attached to the map button mboundView4.
     */
    public static class OnClickListenerImpl1 implements View.OnClickListener {
        private ItemClickHandler value;

        public OnClickListenerImpl1 setValue(ItemClickHandler value) {
            this.value = value;
            if (value != null) {
                return this;
            }
            return null;
        }

        public void onClick(View view) {
            this.value.onMapClick(view);
        }
    }

    /**
     * Forwards clicks to onConvictClick; it is attached to mboundView7.
     */
    public static class OnClickListenerImpl2 implements View.OnClickListener {
        private ItemClickHandler value;

        public OnClickListenerImpl2 setValue(ItemClickHandler value) {
            this.value = value;
            if (value != null) {
                return this;
            }
            return null;
        }

        public void onClick(View view) {
            this.value.onConvictClick(view);
        }
    }

    /**
     * Forwards clicks to onVideoClick; it is attached to the hasvideo button, which is GONE when
     * the item has no video.
     */
    public static class OnClickListenerImpl3 implements View.OnClickListener {
        private ItemClickHandler value;

        public OnClickListenerImpl3 setValue(ItemClickHandler value) {
            this.value = value;
            if (value != null) {
                return this;
            }
            return null;
        }

        public void onClick(View view) {
            this.value.onVideoClick(view);
        }
    }

    /**
     * Forwards clicks to onItemClick; it is attached to the card root, so a tap outside the child
     * buttons lands here.
     */
    public static class OnClickListenerImpl4 implements View.OnClickListener {
        private ItemClickHandler value;

        public OnClickListenerImpl4 setValue(ItemClickHandler value) {
            this.value = value;
            if (value != null) {
                return this;
            }
            return null;
        }

        public void onClick(View view) {
            this.value.onItemClick(view);
        }
    }
}
