/*
 * Binds one video news card layout to a list item view model and a click handler. The constructor
 * pulls the card's views out of the inflated layout, then invalidateAll marks everything dirty so
 * the first pass fills them. setItem and setClickHandler each set their own bit in mDirtyFlags and
 * request a rebind. executeBindings later takes and clears those bits under the lock and refreshes
 * only the views tied to the changed input: texts, preview image and progress visibility follow
 * the item, while click listeners follow the handler. The static inflate and bind methods are the
 * ways to obtain an instance.
 */
package ru.pridelor.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.pridelor.BR;
import ru.pridelor.R;
import ru.pridelor.api.classes.VideoNewsListItem;
import ru.pridelor.videonews.VideoNewsItemsAdapter;
import ru.pridelor.videonews.VideoNewsListItemViewModel;

public class VideoNewsListItemBinding extends ViewDataBinding {

    /**
     * No included layouts, so mapBindings has no nested bindings to create.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;

    /**
     * Views that carry an ID but no binding expression, mapped to fixed slots in the bindings
     * array built by the constructor.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {

        sViewsWithIds = new SparseIntArray();
        // play_video goes to slot 9 and like_buttons_layout to slot 10, which the constructor
        // reads back as playVideo and likeButtonsLayout.
        sViewsWithIds.put(R.id.play_video, 9);
        sViewsWithIds.put(R.id.like_buttons_layout, 10);

    }
    @NonNull
    public final CardView cardView;

    @NonNull
    public final AppCompatButton comments;

    @NonNull
    public final ImageButton dislikeButton;

    @NonNull
    public final ImageButton likeButton;

    @NonNull
    public final LinearLayout likeButtonsLayout;

    @NonNull
    public final ProgressBar likeProgressbar;

    @NonNull
    public final AppCompatTextView likesCount;

    @NonNull
    public final ImageView playVideo;

    @NonNull
    public final ImageView preview;

    @NonNull
    public final TextView title;

    @NonNull
    public final AppCompatButton views;


    /**
     * Bit 0x1 marks the item as changed, 0x2 the click handler, and 0x4 a full invalidation.
     * Starting at -1 sets every bit until the constructor's invalidateAll replaces it with 0x4.
     * Every access is guarded by synchronized(this).
     */
    private long mDirtyFlags = -1L;

    @Nullable
    private VideoNewsListItemViewModel mItem;

    @Nullable
    private VideoNewsItemsAdapter.ItemClickHandler mClickHandler;
    /**
     * Cached listener wrappers, created on the first pass with a non-null handler and reused on
     * later passes by calling setValue again.
     */
    private OnClickListenerImpl mClickHandlerOnPlayVideoClickAndroidViewViewOnClickListener;
    private OnClickListenerImpl1 mClickHandlerOnLikeClickAndroidViewViewOnClickListener;
    private OnClickListenerImpl2 mClickHandlerOnItemClickAndroidViewViewOnClickListener;
    private OnClickListenerImpl3 mClickHandlerOnDislikeClickAndroidViewViewOnClickListener;

    public VideoNewsListItemBinding(@NonNull DataBindingComponent bindingComponent,
                                    @NonNull View root) {
        super(bindingComponent, root, 0);
        // Fills an 11-slot array from the view tree: slots 0 to 8 come from the layout's binding
        // tags and slots 9 and 10 from sViewsWithIds.
        final Object[] bindings = mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds);
        this.cardView = (CardView) bindings[0];
        // Views found by binding tag have that tag cleared; playVideo and likeButtonsLayout, found
        // by ID, keep theirs.
        this.cardView.setTag(null);
        this.comments = (AppCompatButton) bindings[4];
        this.comments.setTag(null);
        this.dislikeButton = (ImageButton) bindings[7];
        this.dislikeButton.setTag(null);
        this.likeButton = (ImageButton) bindings[5];
        this.likeButton.setTag(null);
        this.likeButtonsLayout = (LinearLayout) bindings[10];
        this.likeProgressbar = (ProgressBar) bindings[8];
        this.likeProgressbar.setTag(null);
        this.likesCount = (AppCompatTextView) bindings[6];
        this.likesCount.setTag(null);
        this.playVideo = (ImageView) bindings[9];
        this.preview = (ImageView) bindings[2];
        this.preview.setTag(null);
        this.title = (TextView) bindings[1];
        this.title.setTag(null);
        this.views = (AppCompatButton) bindings[3];
        this.views.setTag(null);
        // Ties the root view to this binding so the binding can later be looked up from the view.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // Assigns rather than ORs, replacing any pending bits with 0x4. That bit falls inside
            // both the 0x5 and 0x6 masks, so the next executeBindings refreshes every view.
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Any set bit, including the 0x4 from invalidateAll, means a rebind is still pending.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Ends up false for variable ids this layout does not declare, so callers can tell the
        // value was not applied.
        boolean variableSet = true;
        // variable id 2: item, variable id 1: clickHandler
        if (BR.item == variableId) {
            // Throws ClassCastException if the value is not a VideoNewsListItemViewModel.
            setItem((VideoNewsListItemViewModel) variable);
        } else if (BR.clickHandler == variableId) {
            setClickHandler((VideoNewsItemsAdapter.ItemClickHandler) variable);
        } else {
            variableSet = false;
        }
        return variableSet;
    }

    public void setItem(@Nullable VideoNewsListItemViewModel Item) {
        // Only the flag update is locked; the field itself is written before it. Views change
        // later in executeBindings, not in this setter.
        this.mItem = Item;
        synchronized (this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(BR.item);
        super.requestRebind();
    }

    @Nullable
    public VideoNewsListItemViewModel getItem() {
        return mItem;
    }

    public void setClickHandler(@Nullable VideoNewsItemsAdapter.ItemClickHandler ClickHandler) {
        // Same pattern as setItem, using bit 0x2.
        this.mClickHandler = ClickHandler;
        synchronized (this) {
            mDirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(BR.clickHandler);
        super.requestRebind();
    }

    @Nullable
    public VideoNewsItemsAdapter.ItemClickHandler getClickHandler() {
        return mClickHandler;
    }

    @Override
    protected void executeBindings() {
        // Flags are copied and cleared in one locked step, so a setter that runs during this pass
        // sets fresh bits and schedules another pass instead of being lost.
        long dirtyFlags = 0;
        synchronized (this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }

        java.lang.String itemItemCommentsCount = null;
        java.lang.String itemItemViewsCount = null;
        OnClickListenerImpl clickHandlerOnPlayVideoClickAndroidViewViewOnClickListener = null;
        java.lang.String itemTitle = null;
        java.lang.String itemItemLikesCount = null;
        java.lang.Boolean itemItemLikeProgress = null;
        OnClickListenerImpl2 clickHandlerOnItemClickAndroidViewViewOnClickListener = null;
        OnClickListenerImpl1 clickHandlerOnLikeClickAndroidViewViewOnClickListener = null;
        // Fields are read once into locals, so the whole pass works from one item and handler
        // pair.
        VideoNewsItemsAdapter.ItemClickHandler clickHandler = mClickHandler;
        VideoNewsListItemViewModel item = mItem;
        VideoNewsListItem itemItem = null;
        java.lang.String itemPreviewImgUrl = null;
        boolean itemItemLikeProgressUnboxed = false;
        int itemItemLikeProgressViewVISIBLEViewGONE = 0;
        OnClickListenerImpl3 clickHandlerOnDislikeClickAndroidViewViewOnClickListener = null;

        // Mask 0x5 is the item bit or full invalidation. For example, after only setClickHandler
        // the flags are 0x2, and 0x2 & 0x5 is 0, so the texts and image stay untouched.
        if ((dirtyFlags & 0x5L) != 0) {

                // A null item leaves every string null, so the texts are cleared and the progress
                // bar ends up GONE.
                if (item != null) {
                    // read item.title
                    itemTitle = item.getTitle();
                    // read item.previewImgUrl
                    itemPreviewImgUrl = item.getPreviewImgUrl();
                    // read item.item
                    itemItem = item.getItem();
                }

                // itemItem stays null when either the item or its getItem() result is null,
                // leaving all four counts null.
                if (itemItem != null) {
                    // read item.item.likeProgress
                    itemItemLikeProgress = itemItem.likeProgress;
                    // read item.item.viewsCount
                    itemItemViewsCount = itemItem.viewsCount;
                    // read item.item.likesCount
                    itemItemLikesCount = itemItem.likesCount;
                    // read item.item.commentsCount
                    itemItemCommentsCount = itemItem.commentsCount;
                }

                // a missing likeProgress counts as false
                itemItemLikeProgressUnboxed = ViewDataBinding.safeUnbox(itemItemLikeProgress);
                if ((dirtyFlags & 0x5L) != 0) {
                    if (itemItemLikeProgressUnboxed) {
                        dirtyFlags |= 0x10L;
                    } else {
                        dirtyFlags |= 0x8L;
                    }
                }

                // True gives VISIBLE; false or a missing value gives GONE.
                itemItemLikeProgressViewVISIBLEViewGONE = itemItemLikeProgressUnboxed ? View.VISIBLE : View.GONE;
        }
        // Mask 0x6 is the handler bit or full invalidation. If the handler is null, all four
        // listener locals stay null.
        if ((dirtyFlags & 0x6L) != 0) {

                // setValue returns the wrapper itself for a non-null handler, so the same instance
                // is attached again on each rebind.
                if (clickHandler != null) {
                    // read clickHandler::onPlayVideoClick(view)
                    clickHandlerOnPlayVideoClickAndroidViewViewOnClickListener = (((mClickHandlerOnPlayVideoClickAndroidViewViewOnClickListener == null) ? (mClickHandlerOnPlayVideoClickAndroidViewViewOnClickListener = new OnClickListenerImpl() ) : mClickHandlerOnPlayVideoClickAndroidViewViewOnClickListener).setValue(clickHandler));
                    // read clickHandler::onLikeClick(view)
                    clickHandlerOnLikeClickAndroidViewViewOnClickListener = (((mClickHandlerOnLikeClickAndroidViewViewOnClickListener == null) ? (mClickHandlerOnLikeClickAndroidViewViewOnClickListener = new OnClickListenerImpl1() ) : mClickHandlerOnLikeClickAndroidViewViewOnClickListener).setValue(clickHandler));
                    // read clickHandler::onItemClick(view)
                    clickHandlerOnItemClickAndroidViewViewOnClickListener = (((mClickHandlerOnItemClickAndroidViewViewOnClickListener == null) ? (mClickHandlerOnItemClickAndroidViewViewOnClickListener = new OnClickListenerImpl2() ) : mClickHandlerOnItemClickAndroidViewViewOnClickListener).setValue(clickHandler));
                    // read clickHandler::onDislikeClick(view)
                    clickHandlerOnDislikeClickAndroidViewViewOnClickListener = (((mClickHandlerOnDislikeClickAndroidViewViewOnClickListener == null) ? (mClickHandlerOnDislikeClickAndroidViewViewOnClickListener = new OnClickListenerImpl3() ) : mClickHandlerOnDislikeClickAndroidViewViewOnClickListener).setValue(clickHandler));
                }
        }
        if ((dirtyFlags & 0x6L) != 0) {

                // These calls run even when the handler is null, passing null listeners and so
                // removing the earlier click handling.
                this.cardView.setOnClickListener(clickHandlerOnItemClickAndroidViewViewOnClickListener);
                this.dislikeButton.setOnClickListener(clickHandlerOnDislikeClickAndroidViewViewOnClickListener);
                this.likeButton.setOnClickListener(clickHandlerOnLikeClickAndroidViewViewOnClickListener);
                // The play action is attached to the preview image; the playVideo view receives no
                // listener here.
                this.preview.setOnClickListener(clickHandlerOnPlayVideoClickAndroidViewViewOnClickListener);
        }
        if ((dirtyFlags & 0x5L) != 0) {

                TextViewBindingAdapter.setText(this.comments, itemItemCommentsCount);
                this.likeProgressbar.setVisibility(itemItemLikeProgressViewVISIBLEViewGONE);
                TextViewBindingAdapter.setText(this.likesCount, itemItemLikesCount);
                // Passes the preview URL, which is null when there is no item, together with the
                // no_image drawable resolved through the preview view.
                VideoNewsItemsAdapter.loadImage(this.preview, itemPreviewImgUrl, getDrawableFromResource(this.preview, R.drawable.no_image));
                TextViewBindingAdapter.setText(this.title, itemTitle);
                TextViewBindingAdapter.setText(this.views, itemItemViewsCount);
        }
    }
    @NonNull
    public static VideoNewsListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable
    ViewGroup root, boolean attachToRoot) {
        // Uses the default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());

    }
    @NonNull
    public static VideoNewsListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable
    ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates video_news_list_item into the optional parent and creates the
        // binding for it.
        return DataBindingUtil.inflate(inflater, R.layout.video_news_list_item, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static VideoNewsListItemBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static VideoNewsListItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
        // Inflates with no parent and detached, then goes through bind, which checks the root tag.
        return bind(inflater.inflate(R.layout.video_news_list_item, null, false), bindingComponent);
    }
    @NonNull
    public static VideoNewsListItemBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static VideoNewsListItemBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
        // The root must carry the tag "layout/video_news_list_item_0". Any other view, including
        // one with no tag, throws a RuntimeException that reports the tag found.
        if (!"layout/video_news_list_item_0".equals(view.getTag())) {
            throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
        }
        return new VideoNewsListItemBinding(bindingComponent, view);
    }
    /* flag mapping
        flag 0 (0x1L): item
        flag 1 (0x2L): clickHandler
        flag 2 (0x4L): null
        flag 3 (0x8L): item.item.likeProgress ? View.VISIBLE : View.GONE
        flag 4 (0x10L): item.item.likeProgress ? View.VISIBLE : View.GONE
    flag mapping end*/

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so field changes never trigger a rebind; updates
        // arrive only through the setters or invalidateAll.
        return false;
    }
    /**
     * Wraps the handler's dislike action. setValue returns null for a null handler, which detaches
     * the listener from the view.
     */
    public static class OnClickListenerImpl3 implements android.view.View.OnClickListener {
        private VideoNewsItemsAdapter.ItemClickHandler value;
        public OnClickListenerImpl3 setValue(VideoNewsItemsAdapter.ItemClickHandler value) {
            this.value = value;
            // Returning null here is what leaves the view with no listener when the handler is
            // null.
            return this.value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            // value is non-null whenever this wrapper is attached, because setValue returned null
            // instead of the wrapper otherwise.
            this.value.onDislikeClick(view); 
        }
    }
    /**
     * Wraps onItemClick, which executeBindings attaches to the whole card view.
     */
    public static class OnClickListenerImpl2 implements android.view.View.OnClickListener {
        private VideoNewsItemsAdapter.ItemClickHandler value;
        public OnClickListenerImpl2 setValue(VideoNewsItemsAdapter.ItemClickHandler value) {
            this.value = value;
            return this.value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onItemClick(view); 
        }
    }
    /**
     * Wraps onLikeClick for the like button; null handling is the same as in OnClickListenerImpl3.
     */
    public static class OnClickListenerImpl1 implements android.view.View.OnClickListener {
        private VideoNewsItemsAdapter.ItemClickHandler value;
        public OnClickListenerImpl1 setValue(VideoNewsItemsAdapter.ItemClickHandler value) {
            this.value = value;
            return this.value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onLikeClick(view); 
        }
    }
    /**
     * Wraps onPlayVideoClick, which executeBindings attaches to the preview image.
     */
    public static class OnClickListenerImpl implements android.view.View.OnClickListener {
        private VideoNewsItemsAdapter.ItemClickHandler value;
        public OnClickListenerImpl setValue(VideoNewsItemsAdapter.ItemClickHandler value) {
            this.value = value;
            return this.value == null ? null : this;
        }
        @Override
        public void onClick(android.view.View view) {
            this.value.onPlayVideoClick(view); 
        }
    }
}
