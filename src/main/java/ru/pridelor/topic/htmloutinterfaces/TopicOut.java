/*
 * JavaScript bridge for the topic web view that turns taps in the rendered page into native
 * actions: a user menu, a post menu, quote choices, and text insertion into the quick-post editor.
 * Each exposed method posts its work to the activity's UI thread and catches Throwable so that
 * failures are logged. Text always enters the editor through insertTextToPost, which finds the
 * quick-post fragment and then asks the TopicFragment to show its message panel. mControl weakly
 * holds the same fragment that is handed to HtmlOut.
 */
package ru.pridelor.topic.htmloutinterfaces;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.dmitriy.tarasov.android.intents.IntentUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.TopicApi;
import ru.pridelor.pageviewcontrol.htmloutinterfaces.HtmlOut;
import ru.pridelor.post.BaseQuickEditPostFragment;
import ru.pridelor.qms.message.NewMessageActivity;
import ru.pridelor.topic.EditPostActivity;
import ru.pridelor.topic.QuoteEditorDialogFragment;
import ru.pridelor.topic.TopicFragment;

public class TopicOut extends HtmlOut {
    public static final String NAME = "HTMLOUT";

    /**
     * Typed reference kept alongside the base class's one, so TopicFragment methods can be called
     * without casting.
     */
    private WeakReference<TopicFragment> mControl;

    public TopicOut(final TopicFragment control) {
        super(new WeakReference<>(control));
        mControl = new WeakReference<TopicFragment>(control);
    }

    @JavascriptInterface
    public void insertTextToPost(final String text) {
        // Bridge calls arrive off the UI thread, while fragment and dialog work has to run on it.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    getEditPostFragment().insertTextToPost(text);
                    // Reached only if the insert did not throw, so the panel is not opened after a
                    // failed insert.
                    mControl.get().showMessagePanel();
                } catch (Throwable ex) {
                    AppLog.e(getActivity(), ex);
                }
            }
        });
    }

    /**
     * Looks for the quick-post fragment in three places: the topic fragment's manager, then the
     * children of the fragment in topic_fragment_container, then the children of each listed
     * fragment. Returns null if none matches.
     */
    private BaseQuickEditPostFragment getEditPostFragment() {
        FragmentManager manager = mControl.get().getFragmentManager();
        BaseQuickEditPostFragment res = (BaseQuickEditPostFragment) manager.findFragmentById(R.id.quick_post_fragment);
        if (res == null) {
            Fragment f = manager.findFragmentById(R.id.topic_fragment_container);
            if (f != null) {
                res = (BaseQuickEditPostFragment) f.getChildFragmentManager().findFragmentById(R.id.quick_post_fragment);
            }
        }
        if (res == null) {
            // Last resort: it checks the child managers of every fragment in the topic fragment's
            // manager, in list order, and the first match wins.
            for (Fragment f : manager.getFragments()) {
                res = (BaseQuickEditPostFragment) f.getChildFragmentManager().findFragmentById(R.id.quick_post_fragment);
                if (res != null) {
                    break;
                }
            }
        }
        return res;
    }

    @JavascriptInterface
    public void showUserMenu(final String userId, final String userName) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // ids maps each dialog position to an action code. Here the mapping is the
                    // identity, since every item is always shown.
                    final CharSequence[] items = {"Вставить ник", "Написать сообщение", "Посмотреть профиль"};
                    final int[] ids = {0, 1, 2};
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(userName);
                    builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            dialog.dismiss();
                            switch (ids[item]) {
                                case 0:
                                    try {
                                        // Inserts the nick in bold followed by a comma; for
                                        // example a nick "abc" becomes "[b]abc[/b], ".
                                        insertTextToPost(String.format("[b]%s[/b], ", userName));
                                    } catch (Throwable ex) {
                                        AppLog.e(getActivity(), ex);
                                    }
                                    break;
                                case 1:
                                    try {
                                        NewMessageActivity.newMessageActivity(getActivity(), userId, userName);
                                    } catch (Throwable ex) {
                                        AppLog.e(getActivity(), ex);
                                    }
                                    break;
                                case 2:
                                    try {
                                        // Builds the forum's profile page address by appending
                                        // userId, then opens it through an intent.
                                        Intent i = IntentUtils.openLink("https://www.forum.example/modules.php?name=Forums&file=profile&mode=viewprofile&u="
                                                + userId);
                                        getContext().startActivity(i);
                                    } catch (Throwable ex) {
                                        AppLog.e(getActivity(), ex);
                                    }
                                    break;
                            }
                        }
                    });
                    builder.create().show();
                } catch (Throwable ex) {
                    AppLog.e(getActivity(), ex);
                }
            }
        });
    }

    @JavascriptInterface
    public void showPostMenu(final String postId, final String isEdit, final String isDelete) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Optional items are inserted in the middle, so finalIds maps each dialog
                    // position back to a fixed action code. For example, with isEdit "0" and
                    // isDelete "1" the items are images, delete and link, and position 1 maps to
                    // code 2.
                    final ArrayList<CharSequence> items = new ArrayList<CharSequence>();
                    final ArrayList<Integer> ids = new ArrayList<Integer>();
                    items.add("Прикреплённые изображения");
                    ids.add(0);
                    // Only the exact string "1" enables the item; null or any other value hides
                    // it.
                    if ("1".equals(isEdit)) {
                        items.add("Редактировать");
                        ids.add(1);
                    }
                    if ("1".equals(isDelete)) {
                        items.add("Удалить");
                        ids.add(2);
                    }
                    items.add("Ссылка..");
                    ids.add(3);

                    final Integer[] finalIds = ids.toArray(new Integer[ids.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle("Меню сообщения #" + postId)
                            .setItems(items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int item) {
                                    dialog.dismiss();
                                    switch (finalIds[item]) {
                                        case 0:
                                            try {
                                                // Calls page JavaScript with the element id
                                                // "post_body_<postId>"; for example, post 123
                                                // becomes openImagesList('post_body_123',0).
                                                mControl.get().getWebView().evalJs("openImagesList('post_body_" + postId + "',0)");
                                            } catch (Throwable ex) {
                                                AppLog.e(getActivity(), ex);
                                            }
                                            break;
                                        case 1:
                                            try {
                                                // Started from the fragment, so the result with
                                                // EDIT_REQUEST_CODE comes back to TopicFragment's
                                                // onActivityResult.
                                                mControl.get().startActivityForResult(
                                                        EditPostActivity.getIntent(getContext(), mControl.get().getTopicPage().getForumId(), postId),
                                                        EditPostActivity.EDIT_REQUEST_CODE);
                                            } catch (Throwable ex) {
                                                AppLog.e(getActivity(), ex);
                                            }
                                            break;
                                        case 2:
                                            try {
                                                // Deletion needs a second confirmation, and
                                                // deletePost runs only from the positive button.
                                                new AlertDialog.Builder(mControl.get().getActivity())
                                                        .setTitle("Подтвердите")
                                                        .setMessage("Вы уверены, что хотите удалить это сообщение?")
                                                        .setPositiveButton("Да", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                mControl.get().deletePost(postId);
                                                            }
                                                        })
                                                        .setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                            }
                                                        })
                                                        .create()
                                                        .show();
                                            } catch (Throwable ex) {
                                                AppLog.e(getActivity(), ex);
                                            }
                                            break;
                                        case 3:
                                            try {
                                                // TopicApi builds the post's link, and the
                                                // TopicFragment presents it through showUrlChoice.
                                                mControl.get().showUrlChoice(TopicApi.getPostUrl(postId));
                                            } catch (Throwable ex) {
                                                AppLog.e(getActivity(), ex);
                                            }
                                            break;
                                    }
                                }
                            });
                    builder.create().show();
                } catch (Throwable ex) {
                    AppLog.e(getActivity(), ex);
                }
            }
        });
    }

    @JavascriptInterface
    public void quote(final String postId, final String userNick) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Takes the first clipboard item whose text is non-empty after trimming. The exact
                // strings "primaryClip" and "clipboardManager" count as no text.
                CharSequence clipboardText = null;
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) App.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clipData = clipboardManager.getPrimaryClip();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            clipboardText = clipboardManager.getPrimaryClip().getItemAt(i).getText();
                            if ("primaryClip".equals(clipboardText) || "clipboardManager".equals(clipboardText)) {
                                clipboardText = null;
                            }
                            if (clipboardText != null) {
                                clipboardText = clipboardText.toString().trim();
                            }
                            if (!TextUtils.isEmpty(clipboardText)) {
                                break;
                            }
                        }
                    }
                } catch (Throwable ex) {
                    // Clipboard errors are logged and the dialog still opens. Only if that logging
                    // itself throws does the method return without a dialog.
                    try {
                        AppLog.e(getContext(), ex);
                    } catch (Throwable ex2) {
                        AppLog.e(getActivity(), ex2);
                        return;
                    }
                }
                try {
                    CharSequence[] items = {
                            "Цитата сообщения",
                            "Пустая цитата",
                            "Цитата буфера",
                    };
                    // With no clipboard text only two items are offered. Positions 0 and 1 lead to
                    // the same actions in both arrays, so case 2 can fire only when clipboard text
                    // exists.
                    if (TextUtils.isEmpty(clipboardText)) {
                        items = new CharSequence[]{
                                "Редактор цитаты",
                                "Пустая цитата",
                        };
                    }
                    final CharSequence finalClipboardText = clipboardText;
                    new android.app.AlertDialog.Builder(getContext())
                            .setTitle("Цитата")
                            .setCancelable(true)
                            .setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                    switch (i) {
                                        case 0:
                                            showQuoteEditor(postId);
                                            break;
                                        case 1:
                                            // For example, the nick "abc" gives [quote="abc"], two
                                            // line breaks, then [/quote].
                                            insertTextToPost(String.format("[quote=\"%s\"]\n\n[/quote]", userNick));
                                            break;
                                        case 2:
                                            // The trimmed clipboard text goes inside the quote
                                            // tags as it is.
                                            insertTextToPost(String.format("[quote=\"%s\"]%s[/quote]", userNick, finalClipboardText));
                                            break;
                                    }
                                    // Runs after every choice, the editor case included.
                                    // insertTextToPost posts its work as a later UI task, so this
                                    // call runs before the quoted text is inserted.
                                    mControl.get().showMessagePanel();
                                }
                            })
                            .create()
                            .show();
                } catch (Throwable ex) {
                    AppLog.e(getActivity(), ex);
                }
            }
        });
    }

    private void showQuoteEditor(String postId) {
        // Shown in the activity's support fragment manager under the tag "dialog", with only the
        // post id passed in.
        QuoteEditorDialogFragment.newInstance(postId).show(getActivity().getSupportFragmentManager(), "dialog");
    }

}
