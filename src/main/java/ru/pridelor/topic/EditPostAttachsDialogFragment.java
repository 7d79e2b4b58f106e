/*
 * Clicking an attachment inserts its BB code at the cursor of the host EditPostActivity and closes
 * the dialog. If the host is another activity, the cast fails, and the error is caught and logged.
 */
package ru.pridelor.topic;

import android.view.View;
import android.widget.AdapterView;

import ru.pridelor.AppLog;
import ru.pridelor.api.classes.Attach;
import ru.pridelor.post.AttachsDialogFragment;

public class EditPostAttachsDialogFragment extends AttachsDialogFragment {

    public static AttachsDialogFragment newInstance() {
        return new EditPostAttachsDialogFragment();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            Attach item = getAdapter().getItem(position);
            ((EditPostActivity) getActivity()).insertTextToPost(item.getBbCode());
            dismiss();
        } catch (Throwable ex) {
            AppLog.e(getActivity(), ex);
        }
    }
}
