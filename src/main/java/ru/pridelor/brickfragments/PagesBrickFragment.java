/*
 * Shows a fixed set of titled web pages as a list and opens the tapped one in WebPageActivity with
 * an access token added to its URL. onCreate fills mData from getPages. onCreateView inflates the
 * list and restores its scroll position. onActivityCreated runs after onCreateView, so mListView
 * is already set when it builds the adapter over mData's items and attaches it.
 * onSaveInstanceState writes the scroll state that the next onCreateView reads back.
 */
package ru.pridelor.brickfragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.HashMap;
import java.util.Map;

import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.Security;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.interfaces.IListItem;
import ru.pridelor.webpages.WebPageActivity;

public class PagesBrickFragment extends BrickFragmentBase implements AdapterView.OnItemClickListener
{
	/**
	 * Bundle keys for the first visible row index and that row's top pixel offset, written in
	 * onSaveInstanceState and read in onCreateView.
	 */
	private static final String FIRST_VISIBLE_POSITION_KEY = "PagesBrickFragment.FIRST_VISIBLE_POSITION_KEY";
	private static final String FIRST_VISIBLE_VIEW_KEY = "PagesBrickFragment.FIRST_VISIBLE_VIEW_KEY";

	private BaseAdapter mAdapter;
	private ListView mListView;
	private ListData mData;

	public PagesBrickFragment()
	{
		mData = new ListData();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		createData();
	}

	public static BrickFragmentBase newInstance(Bundle arguments)
	{
		PagesBrickFragment instance = new PagesBrickFragment();
		instance.setArguments(arguments);
		return instance;
	}

	/**
	 * Returns a new HashMap on each call, so callers may change it freely. Iteration follows
	 * HashMap order, not the order of the put calls, and that order is the order createData adds
	 * items in.
	 */
	public static Map<String, String> getPages() {
		Map<String, String> dic = new HashMap<>();
		dic.put("Шинный калькулятор", "https://www.portal.example/api/content/shinnyj-kalkuljator.php");
		dic.put("Алкотестер", "https://www.portal.example/api/content/alcotester-online.php");
		dic.put("Таблица штрафов ГИБДД", "https://www.portal.example/api/content/tablica-shtrafov-gibdd-gai.php");
		dic.put("Новые ПДД", "https://www.portal.example/api/content/pdd.php");
		dic.put("Коды регионов на номерах", "https://www.portal.example/api/content/avtomobilnye-kody-regionov-rossii.php");
		dic.put("Погода", "https://www.portal.example/api/content/weather.php");
		return dic;
	}

	private void createData()
	{
		// Clearing first keeps a repeated onCreate on the same instance from doubling the six
		// entries.
		mData.getItems().clear();
		Map<String, String> dic = getPages();
		for (Map.Entry<String, String> entry : dic.entrySet()){
			mData.getItems().add(new SiteService(entry.getKey(), entry.getValue()));
		}
	}

	protected ListData getData()
	{
		return mData;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

		mAdapter = createAdapter();
		registerForContextMenu(mListView);
		mListView.setAdapter(mAdapter);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_site_services, container, false);

		mListView = view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		if(savedInstanceState != null
				&& savedInstanceState.containsKey(FIRST_VISIBLE_POSITION_KEY))
		{
			mListView.setSelectionFromTop(savedInstanceState.getInt(FIRST_VISIBLE_POSITION_KEY),
					savedInstanceState.getInt(FIRST_VISIBLE_VIEW_KEY));
		}
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// The row id, not the position, is used as the adapter index. An id below zero, or at or
		// past getCount (for example id 6 with six rows), returns before getItem is reached.
		if((id < 0)
				|| (getAdapter().getCount() <= id))
		{
			return;
		}

		Object item = getAdapter().getItem((int) id);
		if(item == null)
		{
			return;
		}
		// Every item in mData is a SiteService, so the cast holds as long as getItem returns those
		// entries.
		SiteService siteService = (SiteService) item;

		try
		{
			// The page URLs carry no query string, so "?token=" starts one; for example
			// .../pdd.php becomes .../pdd.php?token= followed by the token. Any failure here,
			// including one from Security.getToken, is logged instead of escaping the click
			// handler.
			WebPageActivity.startActivity(getActivity(), String.format("%s?token=%s", siteService.getUrl(), Security.getToken()));
		} catch (Throwable ex)
		{
			AppLog.e(getActivity(), ex);
		}
	}

	private BaseAdapter getAdapter()
	{
		return mAdapter;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if(mListView != null)
		{
			outState.putInt(FIRST_VISIBLE_POSITION_KEY, mListView.getFirstVisiblePosition());

			// getTop of the first child is its pixel offset from the top of the list, and it is
			// negative when the row is partly scrolled off. With no children the offset falls back
			// to 0.
			View firstVisibleView = mListView.getChildAt(0);
			outState.putInt(FIRST_VISIBLE_VIEW_KEY, (firstVisibleView != null) ? firstVisibleView.getTop() : 0);
		}
	}

	protected BaseAdapter createAdapter()
	{
		return new ListAdapter(getActivity(), mData.getItems());
	}

	/**
	 * Adapts one title/URL pair to IListItem. The title is the main text, the URL doubles as the
	 * id, every other text slot is null, and it never reports progress.
	 */
	private class SiteService implements IListItem
	{
		private String m_Title;
		private String m_Url;

		SiteService(String title, String url)
		{
			m_Title = title;
			m_Url = url;
		}

		@Override
		public CharSequence getId()
		{
			return m_Url;
		}

		@Override
		public CharSequence getMain()
		{
			return m_Title;
		}

		@Override
		public CharSequence getTopLeft()
		{
			return null;
		}

		@Override
		public CharSequence getTopRight()
		{
			return null;
		}

		@Override
		public CharSequence getSubMain()
		{
			return null;
		}

		public String getUrl()
		{
			return m_Url;
		}

		@Override
		public CharSequence getSortOrder()
		{
			return null;
		}

		@Override
		public boolean isInProgress()
		{
			return false;
		}
	}
}
