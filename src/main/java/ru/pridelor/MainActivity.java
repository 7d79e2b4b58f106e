/*
 * Hosts the main screen: a navigation drawer whose menu items map to Brick class names, and a
 * container that shows the fragment of the chosen Brick. onCreate registers the message/login
 * receiver, builds the toolbar and drawer, then picks a menu id from saved state, preferences or
 * the BRICK_KEY extra and shows it through onMenuItemIdSelected. Every selection goes through
 * getMap, Brick.createBrick and showBrick, which either runs the brick's action or replaces the
 * fragment and copies its title and action-bar mode into fields. Those fields are reapplied after
 * menu inflation and round-tripped through the instance-state bundle. The drawer header shows
 * login state and the private-message count, refreshed on start, on drawer open and on broadcasts.
 */
package ru.pridelor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ru.pridelor.brickfragments.IBrickFragmentBase;
import ru.pridelor.bricks.BookmarksBrick;
import ru.pridelor.bricks.Brick;
import ru.pridelor.bricks.Cameras;
import ru.pridelor.bricks.Forum;
import ru.pridelor.bricks.HotTopics;
import ru.pridelor.bricks.News;
import ru.pridelor.bricks.PagesBrick;
import ru.pridelor.bricks.PozorCategories;
import ru.pridelor.bricks.Probki;
import ru.pridelor.bricks.SearchBrick;
import ru.pridelor.bricks.SendPhotoNews;
import ru.pridelor.bricks.SiteServices;
import ru.pridelor.bricks.VideoNewsList;
import ru.pridelor.prefs.AppPreferences;
import ru.pridelor.qms.list.MessagesActivity;
import ru.pridelor.topic.TopicActivity;

public class MainActivity extends BaseActivity
		implements NavigationView.OnNavigationItemSelectedListener {

	/**
	 * Keys for the instance-state bundle; BRICK_KEY is instead the intent extra read by onCreate
	 * and onNewIntent.
	 */
	private static final String TITLE_KEY = "TITLE_KEY";
	private static final String STATE_SELECTED_ID = "STATE_SELECTED_ID";
	private static final String NAVIGATION_MODE_KEY = "NAVIGATION_MODE_KEY";
	private static final String ACTIONBAR_SHOWTITLE_KEY = "ACTIONBAR_SHOWTITLE_KEY";
	private static final String BRICK_KEY = "BRICK_KEY";

	private NavigationView mNavigationView;

	/**
	 * Drawer menu id of the brick on screen; it changes only when showBrick returns true, so
	 * bricks that just run an action leave it as it was.
	 */
	private int mCurrentSelectedMenuId;
	/**
	 * Title and action-bar settings of the current brick, written by showBrick or
	 * onRestoreInstanceState and reapplied by restoreActionBar.
	 */
	private CharSequence mTitle;
	private int mNavigationMode = ActionBar.NAVIGATION_MODE_STANDARD;
	private boolean mActionBarDisplayShowTitleEnabled;
	/**
	 * Drawer header view, assigned in onCreate and read by refreshUserInfo and DataUpdateReceiver.
	 */
	private View mHeaderView;

	/**
	 * Используется для обновления кол-ва полученных сообщений
	 */
	private DataUpdateReceiver dataUpdateReceiver;

	/**
	 * The brickName must be a Brick class name from getMap() for the activity to switch to it. A
	 * null or unknown name leaves the current screen unchanged.
	 */
	public static void startActivity(Context context, String brickName) {
		Intent intent = new Intent(context, MainActivity.class);
		// The extra is read by onCreate in a new instance and by onNewIntent when an existing
		// instance gets the intent.
		intent.putExtra(BRICK_KEY, brickName);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		// The receiver registered here is unregistered in onDestroy, so each instance keeps one
		// register/unregister pair.
		if(dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();
		IntentFilter intentFilter = new IntentFilter(App.QMS_COUNT_ACTION);
		intentFilter.addAction(App.LOGIN_CHANGED_ACTION);
		registerReceiver(dataUpdateReceiver, intentFilter);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		mTitle = getTitle();

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// Opening the drawer asks for a new-message check and redraws the header, so it is current
		// whenever the user looks at it.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
				this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close){
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// Проверяем новые сообщения при открытии бокового меню
				App.getInstance().checkNewMessages();
				refreshUserInfo();
			}
		};
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		// On recreation the saved id wins; on a fresh start the last persisted id is used unless
		// BRICK_KEY names a brick in getMap.
		if (savedInstanceState != null) {
			mCurrentSelectedMenuId = savedInstanceState.getInt(STATE_SELECTED_ID);
		} else {
			mCurrentSelectedMenuId = AppPreferences.MainMenu.getLastLoadMenuId();
			// A brick asked for by startActivity takes the place of the last menu item.
			SparseArray<String> map = getMap();
			// E.g. an extra equal to News.class.getName() matches the value stored under
			// R.id.nav_news, so that id is shown; a null extra matches no entry because
			// equals(null) is false.
			for(int i = 0; i < map.size(); i++)
				if(map.valueAt(i).equals(getIntent().getStringExtra(BRICK_KEY)))
					mCurrentSelectedMenuId = map.keyAt(i);
		}
		mNavigationView = findViewById(R.id.nav_view);
		mHeaderView = mNavigationView.getHeaderView(0);
		mHeaderView.findViewById(R.id.infoRefresh).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				App.getInstance().checkNewMessages();
			}
		});
		mHeaderView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A logged-out user is sent to login; a logged-in one goes to the message list,
				// with any Throwable logged instead of crashing the activity.
				if(!AppPreferences.Profile.isLogined()){
					LoginActivity.startActivity(App.getInstance(), true);
				}else{
					try{
						MessagesActivity.startActivity(App.getInstance());
					}catch(Throwable e){
						AppLog.e(e);
					}
				}

			}
		});
		mNavigationView.setNavigationItemSelectedListener(this);
		mNavigationView.setCheckedItem(mCurrentSelectedMenuId);
		// Shows the chosen brick, persists the id on success and closes the drawer.
		onMenuItemIdSelected(mCurrentSelectedMenuId);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible, so the header reflects logins or messages
		// that happened elsewhere.
		App.getInstance().checkNewMessages();
		refreshUserInfo();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(dataUpdateReceiver);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Intents without a BRICK_KEY extra are ignored; a value not found in getMap falls through
		// the loop with no change.
		if(intent == null || intent.getExtras() == null || !intent.getExtras().containsKey(BRICK_KEY))
			return;

		String value = intent.getExtras().getString(BRICK_KEY);

		SparseArray<String> map = getMap();
		for(int i = 0; i < map.size(); i++){
			if(map.valueAt(i).equals(value)){
				mNavigationView.setCheckedItem(map.keyAt(i));
				onMenuItemIdSelected(map.keyAt(i));
				return;
			}
		}
	}

	/**
	 * Built anew on each call; keys are drawer menu ids, values are class names passed to
	 * Brick.createBrick and compared with BRICK_KEY extras, each value appearing once.
	 */
	private SparseArray<String> getMap(){
		SparseArray<String> map = new SparseArray<>();
		map.put(R.id.nav_main, HotTopics.class.getName());
		map.put(R.id.nav_send_video_photo_news, SendPhotoNews.class.getName());
		map.put(R.id.nav_news, News.class.getName());
		map.put(R.id.nav_probki, Probki.class.getName());
		map.put(R.id.nav_cameras, Cameras.class.getName());
		map.put(R.id.nav_forum, Forum.class.getName());
		map.put(R.id.nav_shame_desk, PozorCategories.class.getName());
		map.put(R.id.nav_video_news, VideoNewsList.class.getName());
		map.put(R.id.nav_bookmarks, BookmarksBrick.class.getName());
		map.put(R.id.nav_site_services, SiteServices.class.getName());
		map.put(R.id.nav_pages, PagesBrick.class.getName());
		map.put(R.id.nav_search, SearchBrick.class.getName());
		return map;
	}

	/**
	 * Relies on the toolbar set as support action bar in onCreate, since the result is not
	 * null-checked.
	 */
	public void restoreActionBar() {
		ActionBar actionBar = getSupportActionBar();

		actionBar.setNavigationMode(mNavigationMode);
		actionBar.setDisplayShowTitleEnabled(mActionBarDisplayShowTitleEnabled);
			actionBar.setTitle(mTitle);
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// Back first closes an open drawer, then lets the container fragment consume it through
		// doBack, and only then falls back to the default.
		if(drawer.isDrawerOpen(Gravity.START)){
			drawer.closeDrawer(Gravity.START);
			return;
		}

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if(fragment != null && fragment instanceof FragmentBase.OnBackPressedListener &&
				((FragmentBase.OnBackPressedListener) fragment).doBack())
			return;

		super.onBackPressed();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.old_main, menu);
		restoreActionBar();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id){
			case R.id.about:
				showAbout();
				return true;
			case R.id.discuss:{
				// Opens the app's discussion topic in TopicActivity with a fixed URL, post id and
				// title.
				TopicActivity.startActivity(this,
						"https://www.autosite.example/forum/viewtopic.php?p=2173869#2173869",
						"108538",
						"Неофициальное мобильное приложение для чтения сайта autosite.example");
				return true;
			}

			case R.id.privacy_policy: {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.autosite.example/content/autosite/privacy/"));
				startActivity(intent);
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item) {

		// The returned value tells NavigationView whether to check the tapped item; false keeps
		// the previous item checked.
		return onMenuItemIdSelected(item.getItemId());
	}

	private boolean onMenuItemIdSelected(int itemId){
		SparseArray<String> map = getMap();
		// An id missing from getMap, or a name createBrick cannot turn into a Brick, falls back to
		// HotTopics.
		String brickName = map.get(itemId);
		Brick brick;
		if(brickName == null){
			brick = new HotTopics();
		}else{
			brick = Brick.createBrick(brickName);
			if(brick == null) brick = new HotTopics();
		}
		boolean result = showBrick(brick);
		if(result){
			mCurrentSelectedMenuId = itemId;
			// Persisted only when a fragment is shown, so the next cold start reopens a screen
			// rather than an action.
			AppPreferences.MainMenu.setLastLoadMenuId(mCurrentSelectedMenuId);
		}
		// The drawer is closed in every case, including bricks that only run an action.
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		drawer.closeDrawer(Gravity.START);
		return result;
	}

	private boolean showBrick(Brick brick) {
		// A brick with an action runs it and returns false without touching the container or the
		// title.
		Runnable runnable = brick.action(this);
		if(runnable != null){
			runnable.run();
			return false;
		}

		FragmentManager fragmentManager = getSupportFragmentManager();
		// Assumes any fragment in the container implements IBrickFragmentBase; if it already shows
		// this brick's list name, nothing is replaced and true is returned.
		IBrickFragmentBase first = (IBrickFragmentBase)fragmentManager.findFragmentById(R.id.container);
		if(first != null){
			if(first.getListName().equals(brick.getName()))
				return true;
			((Fragment)first).onDestroy();
		}

		// Title and action-bar values are taken before the transaction; if createFragment returns
		// null, the previous navigation mode and show-title values carry over.
		mTitle = brick.getTitle();
		Fragment newFragment = brick.createFragment();
		IBrickFragmentBase newF = (IBrickFragmentBase)newFragment;
		if(newF != null) {
			mNavigationMode = newF.getActionBarNavigationMode();
			mActionBarDisplayShowTitleEnabled = newF.getActionBarDisplayShowTitleEnabled();
		}

		// Applied at once, since restoreActionBar runs only when the options menu is created.
		if(getSupportActionBar() != null) {
			getSupportActionBar().setNavigationMode(mNavigationMode);
			getSupportActionBar().setDisplayShowTitleEnabled(mActionBarDisplayShowTitleEnabled);
			getSupportActionBar().setTitle(mTitle);
		}

		// update the main content by replacing fragments
		fragmentManager.beginTransaction()
				.replace(R.id.container, newFragment)
				.commit();

		// update title
		setTitle(mTitle);
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// getTitle() equals mTitle here because showBrick and onRestoreInstanceState call setTitle
		// with it.
		outState.putCharSequence(TITLE_KEY, getTitle());

		// Сохраняем состояние панели инструментов
		outState.putInt(STATE_SELECTED_ID, mCurrentSelectedMenuId);
		outState.putInt(NAVIGATION_MODE_KEY, mNavigationMode);
		outState.putBoolean(ACTIONBAR_SHOWTITLE_KEY, mActionBarDisplayShowTitleEnabled);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Fields are restored and pushed to the action bar before super, each only when its key is
		// present; defaults are standard mode and a shown title.
		if(savedInstanceState != null){
			if(savedInstanceState.containsKey(TITLE_KEY)){
				mTitle = savedInstanceState.getCharSequence(TITLE_KEY);
				setTitle(mTitle);
				if(getSupportActionBar() != null) getSupportActionBar().setTitle(mTitle);
			}
			if(savedInstanceState.containsKey(NAVIGATION_MODE_KEY)){
				mNavigationMode = savedInstanceState.getInt(NAVIGATION_MODE_KEY, ActionBar.NAVIGATION_MODE_STANDARD);
				if(getSupportActionBar() != null) getSupportActionBar().setNavigationMode(mNavigationMode);
			}
			if(savedInstanceState.containsKey(NAVIGATION_MODE_KEY)){
				mActionBarDisplayShowTitleEnabled = savedInstanceState.getBoolean(ACTIONBAR_SHOWTITLE_KEY, true);
				if(getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(mActionBarDisplayShowTitleEnabled);
			}
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Отображает диалог "О программе" со ссылкой на сайт
	 */
	private void showAbout() {

		Spanned spanned;
		// From Android N the flag overload is used; older releases only have the single-argument
		// fromHtml.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
			spanned = Html.fromHtml("Официальный клиент для сайта <a href=\"https://www.autosite.example\">"
							+ "autosite.example</a>"
							+ "<br/><br/>\n"
							+ "<br/>Copyright 2014 WWW.AUTOSITE.EXAMPLE",
					Html.FROM_HTML_MODE_LEGACY);
		}else{
			spanned = Html.fromHtml("Официальный клиент для сайта <a href=\"https://www.autosite.example\">"
					+ "autosite.example</a>"
					+ "<br/><br/>\n"
					+ "<br/>Copyright 2014 WWW.AUTOSITE.EXAMPLE");
		}

		AlertDialog dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_launcher)
				.setTitle(App.getInstance().getProgramFullName())
				.setMessage(spanned)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.show();

		// The message view exists only after show(), so the lookup follows it.
		TextView messageText = dialog.findViewById(android.R.id.message);
		messageText.setTextSize(16F);

		// LinkMovementMethod makes the anchor in the message clickable.
		messageText.setMovementMethod(LinkMovementMethod.getInstance());
	}


	/**
	 * Contract for a listener that receives the Brick picked from the drawer; MainActivity handles
	 * picks through onNavigationItemSelected instead.
	 */
	public interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(Brick brick);
	}


	/**
	 * Класс для получения уведомлений о количестве новых сообщений в личке (QMS)
	 *  при получении уведомления обновляем количество
	 */
	private class DataUpdateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (App.QMS_COUNT_ACTION.equals(intent.getAction())) {
				// A missing count extra reads as 0; e.g. 3 gives the header text "Личные сообщения
				// (3)".
				int count = intent.getIntExtra(App.QMS_COUNT_KEY, 0);
				TextView messageTextView = mHeaderView.findViewById(R.id.new_messages);
				messageTextView.setText(String.format("Личные сообщения (%d)", count));
			} else if (App.LOGIN_CHANGED_ACTION.equals(intent.getAction())) {
				// A login change redraws nick, avatar and message controls.
				refreshUserInfo();
			}
		}
	}

	/**
	 * Sets the header from AppPreferences.Profile, toggling the message count and refresh button
	 * with login state.
	 */
	private void refreshUserInfo(){
		TextView textViewUserNick = mHeaderView.findViewById(R.id.textViewNick);
		ImageView userAvatarImageView = mHeaderView.findViewById(R.id.imageViewAvatar);
		TextView messageTextView = mHeaderView.findViewById(R.id.new_messages);

		if(AppPreferences.Profile.isLogined()){
			// Если авторизировались, подставляем значение никнейма и аватара
			textViewUserNick.setText(AppPreferences.Profile.getUserName());

			// The placeholder is set first, then the avatar is loaded from avatar.png in the app's
			// files directory.
			userAvatarImageView.setImageResource(R.drawable.no_image);
			Uri photoUri = Uri.parse(App.getInstance().getFilesDir() + "/avatar.png");
			userAvatarImageView.setImageURI(photoUri);

			messageTextView.setVisibility(View.VISIBLE);
			mHeaderView.findViewById(R.id.infoRefresh).setVisibility(View.VISIBLE);
		}else{
			// иначе показываем кнопки для входа/регистрации
			textViewUserNick.setText("Вход | Регистрация");
			userAvatarImageView.setImageResource(R.drawable.no_image);
			// INVISIBLE hides the controls while keeping their space, so the header layout does
			// not shift on login.
			messageTextView.setVisibility(View.INVISIBLE);
			mHeaderView.findViewById(R.id.infoRefresh).setVisibility(View.INVISIBLE);
		}
	}
}
