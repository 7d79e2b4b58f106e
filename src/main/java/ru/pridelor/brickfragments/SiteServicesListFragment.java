/*
 * Lists eight fixed site sections and, on a tap, hands the section's URL to the system chooser so
 * the user picks an app to open it. onCreate fills mData in a fixed order. onCreateView inflates
 * the list, wires the click listener and restores the scroll position. onActivityCreated follows
 * onCreateView and builds the adapter over mData's items, then attaches it to mListView. The next
 * onCreateView applies the position and offset that onSaveInstanceState saves.
 */
package ru.pridelor.brickfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.dmitriy.tarasov.android.intents.IntentUtils;

import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.classes.ListData;
import ru.pridelor.api.interfaces.IListItem;

public class SiteServicesListFragment extends BrickFragmentBase implements AdapterView.OnItemClickListener
{
	/**
	 * The keys carry the class name, which keeps them apart from PagesBrickFragment's keys for the
	 * same two values.
	 */
	private static final String FIRST_VISIBLE_POSITION_KEY = "SiteServicesListFragment.FIRST_VISIBLE_POSITION_KEY";
	private static final String FIRST_VISIBLE_VIEW_KEY = "SiteServicesListFragment.FIRST_VISIBLE_VIEW_KEY";

	private BaseAdapter mAdapter;
	private ListView mListView;
	private ListData mData;

	public SiteServicesListFragment()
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
		SiteServicesListFragment instance = new SiteServicesListFragment();
		instance.setArguments(arguments);
		return instance;
	}

	/**
	 * Items are added in a fixed order. Clearing first keeps a second onCreate on the same
	 * instance from leaving sixteen entries instead of eight.
	 */
	private void createData()
	{
		mData.getItems().clear();
		mData.getItems().add(new SiteService("Авторынок", "https://www.portal.example/content/autorynok/"));
		mData.getItems().add(new SiteService("Автозапчасти", "https://www.portal.example/content/parts/"));
		mData.getItems().add(new SiteService("Автофирмы", "https://www.portal.example/content/catalog/"));
		mData.getItems().add(new SiteService("Автотовары", "https://www.portal.example/content/shop/"));
		mData.getItems().add(new SiteService("Попутчики", "https://www.portal.example/content/poputchik/"));
		mData.getItems().add(new SiteService("Блоги", "https://www.portal.example/content/blog/"));
		mData.getItems().add(new SiteService("Автоотзывы", "https://www.portal.example/content/reviews/"));
		mData.getItems().add(new SiteService("Автопутешествия", "https://www.portal.example/content/travel/"));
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

		// Restores only when the position key is present. The offset key is written in the same
		// block of onSaveInstanceState, so it is present too.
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
		// The row id, not the position, indexes the adapter. With eight rows, ids 0 to 7 pass and
		// any other id returns early.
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
		SiteService siteService = (SiteService) item;

		try
		{
			// createChooser wraps the link intent so that a chooser titled "Выберите.." appears.
			// If no activity can take it or getActivity returns null, the Throwable is caught and
			// logged.
			getActivity().startActivity(Intent.createChooser(IntentUtils.openLink(siteService.getUrl()), "Выберите.."));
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
			// getFirstVisiblePosition gives the adapter index of the top row, and getTop of child
			// 0 gives that row's pixel offset, or 0 when the list has no children.
			// setSelectionFromTop in onCreateView takes the same pair.
			outState.putInt(FIRST_VISIBLE_POSITION_KEY, mListView.getFirstVisiblePosition());

			View firstVisibleView = mListView.getChildAt(0);
			outState.putInt(FIRST_VISIBLE_VIEW_KEY, (firstVisibleView != null) ? firstVisibleView.getTop() : 0);
		}
	}

	protected BaseAdapter createAdapter()
	{
		return new ListAdapter(getActivity(), mData.getItems());
	}

	/**
	 * Wraps a title and URL as an IListItem whose main text is the title and whose id is the URL.
	 * The other text fields are null and it never reports progress.
	 */
	private class SiteService implements IListItem
	{
		private String m_Title;
		private String m_Url;

		public SiteService(String title, String url)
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
