/*
 * Shows the user's message folders and, after a folder is tapped, that folder's messages, with a
 * menu to write a new message or log out. onCreate places FoldersFragment in the container. A
 * folder tap replaces it with a FolderFragment on the back stack, so Back returns to the folders,
 * and a message tap opens MessageActivity with the message's id and title. Both fragments load
 * pages through loadData, using PAGE_KEY from the load arguments, and show rows through
 * ListAdapter.
 */
package ru.pridelor.qms.list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ru.pridelor.App;
import ru.pridelor.BaseActivity;
import ru.pridelor.LoginActivity;
import ru.pridelor.R;
import ru.pridelor.api.MessagesApi;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.classes.MessageListItem;
import ru.pridelor.api.interfaces.IListItem;
import ru.pridelor.brickfragments.BrickFragmentListBase;
import ru.pridelor.brickfragments.ListAdapter;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.qms.message.MessageActivity;
import ru.pridelor.qms.message.NewMessageActivity;

/**
 * Private messages: the folder list, and a folder's messages (unread in bold) once a folder is
 * tapped. A message opens in MessageActivity.
 */
public class MessagesActivity extends BaseActivity {

    /**
     * Any context will do: outside an activity the screen starts in a new task.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, MessagesActivity.class);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.brick_activity);
        setTitle("Личные сообщения");
        // Only on first creation: after recreation the fragment manager restores whatever fragment
        // was shown, which a fresh replace would throw away.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new FoldersFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("Новое сообщение").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                NewMessageActivity.newMessageActivity(MessagesActivity.this);
                return true;
            }
        });
        menu.add("Выход").setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Opens LoginActivity and finishes this screen, so Back from login does not return
                // to the messages.
                LoginActivity.startActivity(MessagesActivity.this, false);
                finish();
                return true;
            }
        });
        return true;
    }

    public static class FoldersFragment extends BrickFragmentListBase {

        /**
         * All folders come in one reply, so any later page is empty.
         */
        @Override
        protected ListData loadData(Bundle args) throws Exception {
            int page = args.getInt(PAGE_KEY);
            // Page 1 asks the site for the folders, and any other page gets a new empty ListData.
            // Either way the requested page number is set on the result.
            ListData data = page == 1 ? MessagesApi.getFolders(App.getInstance()) : new ListData();
            data.setCurrentPage(page);
            return data;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's id, cast to int, picks the folder from the adapter, and the folder's id as
            // a string becomes FolderFragment's argument.
            IListItem folder = (IListItem) getAdapter().getItem((int) id);
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, FolderFragment.newInstance(folder.getId().toString()))
                    .addToBackStack(null).commit();
        }

        @Override
        public String getListName() {
            // A fixed name, unlike FolderFragment's, which varies by user and folder.
            return "MessagesFolders";
        }

        @Override
        protected BaseAdapter createAdapter() {
            return new ListAdapter(getActivity(), getData().getItems());
        }

        @Override
        protected int getViewResourceId() {
            return R.layout.list_fragment;
        }
    }

    /**
     * One folder's messages, 20 a page.
     */
    public static class FolderFragment extends BrickFragmentListBase {
        private static final String FOLDER_ID_KEY = "FolderFragment.FOLDER_ID_KEY";

        static FolderFragment newInstance(String folderId) {
            Bundle args = new Bundle();
            args.putString(FOLDER_ID_KEY, folderId);
            FolderFragment fragment = new FolderFragment();
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        protected Bundle getLoadArgs() {
            // The load arguments are Args, the same bundle getListName reads FOLDER_ID_KEY from.
            return Args;
        }

        @Override
        protected ListData loadData(Bundle args) throws Exception {
            // The folder id from the arguments and the page number under PAGE_KEY go to the site
            // request.
            return MessagesApi.getMessages(App.getInstance(), args.getString(FOLDER_ID_KEY), args.getInt(PAGE_KEY));
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MessageListItem message = (MessageListItem) getAdapter().getItem((int) id);
            MessageActivity.startActivity(getActivity(), message.getId().toString(), message.getTitle());
        }

        @Override
        public String getListName() {
            // Includes the user id and folder id, so each user and folder gets its own name: user
            // 42 and folder "3" give "MessagesFolder42_3".
            return "MessagesFolder" + AppPreferences.Profile.getUserId() + "_" + Args.getString(FOLDER_ID_KEY);
        }

        @Override
        protected BaseAdapter createAdapter() {
            return new ListAdapter(getActivity(), getData().getItems()) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The typeface is set on every call, bold or normal, because rows are reused:
                    // setting only bold would leave a recycled row bold for a read message.
                    View row = super.getView(position, convertView, parent);
                    ((TextView) row.findViewById(android.R.id.text1)).setTypeface(null,
                            ((MessageListItem) getItem(position)).getIsNew() ? Typeface.BOLD : Typeface.NORMAL);
                    return row;
                }
            };
        }

        @Override
        protected int getViewResourceId() {
            return R.layout.list_fragment;
        }
    }
}
