/*
 * Maps three binding layouts to their generated binding classes, in both directions. getDataBinder
 * turns a layout id into a binding for the inflated root view. getLayoutId turns a root view's tag
 * back into that layout id. convertBrIdToString names a BR id.
 */
package android.databinding;

import android.view.View;

import ru.pridelor.R;
import ru.pridelor.databinding.CameraItemBinding;
import ru.pridelor.databinding.PozorItemBinding;
import ru.pridelor.databinding.VideoNewsListItemBinding;

/**
 * Maps the binding layouts, their root tags and the BR ids for the data binding library.
 */
class DataBinderMapper {
    static final int TARGET_MIN_SDK = 16;
    /**
     * The index is the BR id: 0 is "_all", 1 "clickHandler", 2 "item".
     */
    private static final String[] BR_NAMES = {"_all", "clickHandler", "item"};

    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.camera_item) return CameraItemBinding.bind(view, component);
        if (layoutId == R.layout.pozor_item) return PozorItemBinding.bind(view, component);
        if (layoutId == R.layout.video_news_list_item) return VideoNewsListItemBinding.bind(view, component);
        // Any other layout has no binding here, so null is returned.
        return null;
    }

    /** No binding layout has more than one root view. */
    ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    int getLayoutId(String tag) {
        if ("layout/camera_item_0".equals(tag)) return R.layout.camera_item;
        if ("layout/pozor_item_0".equals(tag)) return R.layout.pozor_item;
        if ("layout/video_news_list_item_0".equals(tag)) return R.layout.video_news_list_item;
        // An unknown tag yields 0, which is never a layout id.
        return 0;
    }

    String convertBrIdToString(int id) {
        // Out-of-range ids give null instead of throwing; e.g. 1 gives "clickHandler", while 3 and
        // -1 give null.
        return id < 0 || id >= BR_NAMES.length ? null : BR_NAMES[id];
    }
}
