/*
 * Collects a video news report through four text fields. When the menu's reply item is chosen, it
 * checks that title, URL and description are filled and marks each empty one with an error. The
 * field texts survive recreation through onSaveInstanceState and onCreateView. SendTask is an
 * AsyncTask that shows a blocking progress dialog, calls MessageApi.send off the main thread and
 * reports failure with a toast. Its cancel(Runnable) lets a caller attach an action to run when
 * the task is cancelled.
 */
package ru.pridelor.brickfragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import ru.pridelor.App;
import ru.pridelor.AppLog;
import ru.pridelor.R;
import ru.pridelor.api.MessageApi;

public class ReportVideoNewsFragment extends BrickFragmentBase
{
	/**
	 * Bundle keys for the four field texts, one per EditText below.
	 */
	private final String TITLE_KEY = "TITLE_KEY";
	private final String URL_KEY= "URL_KEY";
	private final String DESCRIPTION_KEY= "DESCRIPTION_KEY";
	private final String PLACEMENT_KEY= "PLACEMENT_KEY";

	EditText titleView;
	EditText urlView;
	EditText descriptionView;
	EditText placementView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is not called and the message_page menu with its reply
		// item never appears.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.report_video_news, container, false);

		titleView = view.findViewById(R.id.title);
		urlView = view.findViewById(R.id.url);
		descriptionView = view.findViewById(R.id.description);
		placementView = view.findViewById(R.id.placement);

		// The views exist only from here on, so the saved texts are restored now.
		if (savedInstanceState != null) {
			titleView.setText(savedInstanceState.getString(TITLE_KEY, ""));
			urlView.setText(savedInstanceState.getString(URL_KEY, ""));
			descriptionView.setText(savedInstanceState.getString(DESCRIPTION_KEY, ""));
			placementView.setText(savedInstanceState.getString(PLACEMENT_KEY, ""));
		}

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reads the views directly, so this relies on onCreateView having run. The four texts are
		// put back into the fields on the next onCreateView.
		outState.putString(TITLE_KEY, titleView.getText().toString());
		outState.putString(URL_KEY, urlView.getText().toString());
		outState.putString(DESCRIPTION_KEY, descriptionView.getText().toString());
		outState.putString(PLACEMENT_KEY, placementView.getText().toString());
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.message_page, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns true only when send runs without throwing. A Throwable from send is logged and
		// the item is reported as unhandled with false, as is every other menu item.
		switch (item.getItemId())
		{
			case R.id.reply:
				try {
					send();
				} catch (Throwable ex)
				{
					AppLog.e(ex);
					return false;
				}
				return true;
			default:
				return false;
		}
	}

	private void send()
	{
		String titleStr = titleView.getText().toString();
		String urlStr = urlView.getText().toString();
		String descriptionStr = descriptionView.getText().toString();
		String placementStr = placementView.getText().toString();

		// Reset errors.
		titleView.setError(null);
		urlView.setError(null);
		descriptionView.setError(null);
		placementView.setError(null);

		// Placement is optional, so its error is cleared but it is never checked. Every empty
		// field is flagged, not just the first, and focus is overwritten in the order title, URL,
		// description. With all three empty, the description field ends up focused.
		boolean cancel = false;
		View focus = null;

		if (TextUtils.isEmpty(titleStr))
		{
			titleView.setError("Обязательное поле");
			focus = titleView;
			cancel = true;
		}
		if (TextUtils.isEmpty(urlStr))
		{
			urlView.setError("Обязательное поле");
			focus = urlView;
			cancel = true;
		}
		if (TextUtils.isEmpty(descriptionStr))
		{
			descriptionView.setError("Обязательное поле");
			focus = descriptionView;
			cancel = true;
		}
		if (cancel)
		{
			// Focus the last field with an error.
			focus.requestFocus();
		}
	}

	public class SendTask extends AsyncTask<Boolean, Void, Boolean>
	{
		/**
		 * Built in the constructor from getActivity, so a SendTask must be constructed while the
		 * fragment is attached. Back presses and outside touches cannot close it, and the code
		 * dismisses it only in onPostExecute.
		 */
		private final ProgressDialog dialog;
		private Runnable onCancelAction;
		private String userName;
		private String subject;
		/**
		 * Holds a Throwable caught in doInBackground so that onPostExecute can log it on the main
		 * thread.
		 */
		protected Throwable mEx;
		protected String mMessage;

		public SendTask(String userName, String subject, String message)
		{
			this.userName = userName;
			this.subject = subject;
			this.mMessage = message;
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Отправка сообщения");
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			dialog.show();
		}

		/**
		 * cancel(false) asks the task to stop without interrupting a send already running. The
		 * stored runnable then runs from onCancelled on the main thread.
		 */
		public void cancel(Runnable runnable)
		{
			onCancelAction = runnable;

			cancel(false);
		}

		@Override
		protected Boolean doInBackground(Boolean... params)
		{
			try
			{
				// Any Throwable from the send is kept in mEx and turned into a false result, so
				// onPostExecute handles a thrown error and a false return the same way.
				return MessageApi.send(App.getInstance(), userName, subject, mMessage);
			} catch (Throwable e)
			{
				mEx = e;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean isSucceed)
		{
			super.onPostExecute(isSucceed);

			// A failure to dismiss the dialog is logged and does not stop the result handling
			// below.
			try
			{
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e)
			{
				AppLog.e(getActivity(), e);
			}

			// Success needs both a true result and no cancellation. Anything else shows a generic
			// toast and logs the caught exception if there is one.
			if (isSucceed && !isCancelled())
			{
				return;
			} else
			{
				Toast.makeText(getActivity(), "Что-то пошло не так", Toast.LENGTH_SHORT).show();

				if (mEx != null)
					AppLog.e(getActivity(), mEx);
			}
		}

		/**
		 * Both cancellation callbacks run the action. This override does not call super, so the
		 * framework's default chaining from onCancelled(Boolean) to onCancelled() does not happen,
		 * and the action runs once per cancellation.
		 */
		@Override
		protected void onCancelled(Boolean result)
		{
			if (onCancelAction != null)
				onCancelAction.run();
		}

		@Override
		protected void onCancelled()
		{
			if (onCancelAction != null)
				onCancelAction.run();
		}
	}
}
