/*
 * Decides where a link clicked in a topic's WebView goes. Topic links either scroll the current
 * page to an anchor or load the topic in the fragment. Poll links become a vote POST built for the
 * current topic and page. Other links go first to UrlManager and then to an external open-link
 * intent. The fragment is held through a WeakReference and used by every branch.
 */
package ru.pridelor.topic;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.dmitriy.tarasov.android.intents.IntentUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import ru.pridelor.AppLog;
import ru.pridelor.UrlManager;
import ru.pridelor.api.TopicApi;
import ru.pridelor.api.classes.TopicPage;

class AppWebViewClient extends ru.pridelor.pageviewcontrol.AppWebViewClient {
	private WeakReference<TopicFragment> listener;

	AppWebViewClient(TopicFragment listener) {
		super(listener);
		this.listener = new WeakReference<TopicFragment>(listener);
	}

	@Override
	protected boolean handleUri(WebView view, Uri uri) {
		String urlString = uri.toString();

		if (TopicApi.isTopicUrl(urlString)) {
			goToAnchorOrLoadTopic(urlString);
			return true;
		} else if (TopicApi.isPollUrl(urlString)) {
			// The URL of the page now shown is handed to postData as the previous page.
			String previousUrl = listener.get().getTopicPage().getPageUrl(listener.get().getTopicPage().getCurrentPage());
			// The start offset is (currentPage - 1) * POSTS_PER_PAGE_COUNT, so page 3 gives twice
			// the per-page count and page 1 gives 0.
			String postUrl = new Uri.Builder().scheme("http").authority("www.pridelor.ru")
					.appendPath("modules.php").appendQueryParameter("name", "Forums").appendQueryParameter("file", "posting")
					.appendQueryParameter("mode", "vote")
					.appendQueryParameter("t", listener.get().getTopicPage().getTopicId().toString())
					.appendQueryParameter("start", Integer.toString((listener.get().getTopicPage().getCurrentPage() - 1) * TopicPage.POSTS_PER_PAGE_COUNT)).build().toString();
			Bundle data = new Bundle();
			// Every query parameter of the clicked poll link becomes a string field of the POST
			// data.
			for (String name : uri.getQueryParameterNames())
				data.putString(name, uri.getQueryParameter(name));
			listener.get().postData(postUrl, data, previousUrl);

			return true;
		}

		if (UrlManager.tryOpenUrl(listener.get().getContext(), uri.toString()))
			return true;

		try {
			Intent intent = IntentUtils.openLink(uri.toString());
			listener.get().getContext().startActivity(intent);
		} catch (Throwable ex) {
			AppLog.e(ex);
		}

		// True is returned even when opening fails, so the WebView never loads such links itself.
		return true;
	}

	private void goToAnchorOrLoadTopic(String urlString) {
		try {
			TopicPage topicPage = listener.get().getTopicPage();
			ArrayList<TopicPage> history = listener.get().getHistory();

			// Without a current page or any history, there is no body to search for the anchor, so
			// the topic is loaded in full.
			if (topicPage == null || history.size() == 0) {
				listener.get().loadData(urlString);
				return;
			}

			// The whole URL is lowercased, so only a lowercase name attribute in the body can
			// match.
			Uri url = Uri.parse(urlString.toLowerCase());
			if (url.getFragment() != null) {
				String anchor = url.getFragment();
				// The anchor is searched in the newest history entry, not in the object returned
				// by getTopicPage.
				TopicPage previousTopicPage = history.get(history.size() - 1);

				if (previousTopicPage.getBody().contains("name=\"" + anchor + "\"")) {
					listener.get().getWebView().scrollTo(anchor);
					return;
				}
			}

			//Если не удалось перейти к якорю
			listener.get().loadData(urlString);
		} catch (Throwable ex) {
			AppLog.e(listener.get().getContext(), ex);
		}
	}
}
