/*
 * Builds a menu of actions for a link and runs the chosen one, and queues downloads through the
 * system DownloadManager. showChoiceDialog fills a list of labels and a parallel list of action
 * ids; the open-image and download entries are added only when UrlManager.isImage accepts the url,
 * and a caller's UrlAction is appended when given. The tapped position is mapped through the ids
 * to an action, each wrapped so failures are logged through AppLog instead of thrown.
 * systemDownload sends the saved cookies that match the url and falls back to
 * BaseActivity.startDownload on SecurityException.
 */
package ru.pridelor.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import com.dmitriy.tarasov.android.intents.IntentUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

import ru.pridelor.AppLog;
import ru.pridelor.BaseActivity;
import ru.pridelor.UrlManager;
import ru.pridelor.http.HttpClient;
import ru.pridelor.imageview.ImageViewActivity;

public class AppUrlExtensions {
	
	/**
	 * A caller-defined menu entry: its title is shown last in the dialog and run receives the
	 * dialog's url.
	 */
	public interface UrlAction{
		String getActionTitle();
		void run(String url);
	}
	
	private static void showChoiceDialog(final Activity activity, final String url) {
		showChoiceDialog(activity, url, null);
	}

	public static void showChoiceDialog(final Activity activity, final String url, final UrlAction urlAction) {
		try {
			// Index i in items always matches index i in ids; for a non-image url without an
			// action the labels are browser, share and copy, with ids {0, 1, 2}.
			final ArrayList<String> items = new ArrayList<String>();
			final ArrayList<Integer> ids = new ArrayList<Integer>();

			if(UrlManager.isImage(url)){
				items.add("Открыть изображение");
				ids.add(3);
			}
			items.add("Открыть в браузере");
			ids.add(0);

			items.add("Поделиться");
			ids.add(1);

			items.add("Скопировать");
			ids.add(2);

			if(UrlManager.isImage(url)){
				items.add("Скачать");
				ids.add(4);
			}

			if(urlAction != null) {
				items.add(urlAction.getActionTitle());
				ids.add(5);
			}

			final Integer[] finalIds = ids.toArray(new Integer[ids.size()]);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(url).setItems(items.toArray(new CharSequence[items.size()]),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The 'which' argument contains the index position
							// of the selected item
							dialog.dismiss();
							// which is a position in the shown list, so it is translated to an
							// action id: for an image url the ids are {3, 0, 1, 2, 4}, so position
							// 0 opens the image and position 4 downloads it.
							switch (finalIds[which]) {
								case 0:
									try {
										Intent i = Intent.createChooser(IntentUtils.openLink(url), "Выберите..");
										activity.startActivity(i);
									} catch (Throwable err) {
										AppLog.e(activity, err);
									}
									break;
								case 1:
									try {
										Intent i = IntentUtils.shareText(url, url);
										activity.startActivity(i);
									} catch (Throwable err) {
										AppLog.e(activity, err);
									}
									break;
								case 2:
									try {
										StringUtils.copyToClipboard(activity, url);
										Toast.makeText(activity, "Ссылка скопирована в буфер обмена", Toast.LENGTH_SHORT).show();
									} catch (Throwable err) {
										AppLog.e(activity, err);
									}
									break;
								case 3:
									try {
										ImageViewActivity.startActivity(activity, url);
									} catch (Throwable err) {
										AppLog.e(activity, err);
									}
									break;
								case 4:
									try {
										systemDownload(activity, url);
									} catch (Throwable err) {
										AppLog.e(activity, err);
									}
									break;
								case 5:
									try{
										urlAction.run(url);
									} catch (Throwable err) {
										AppLog.e(activity, err);
									}
									break;
							}
						}
					});

			builder.create().show();
		} catch (Throwable e) {
			AppLog.e(activity, e);
		}
	}

	public static void systemDownload(final Context context, final String url) throws IOException {
		try {
			final String fileName = FileUtils.getFileNameFromUrl(url);
			final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
			List<Cookie> cookies = HttpClient.getInstance(context).getSavedCookieStore();

			StringBuilder cookieStringBuilder = new StringBuilder();
			for(Cookie cookie: cookies){
				// Only cookies that OkHttp's Cookie.matches accepts for this url are sent, joined
				// as "name=value;" pairs, e.g. "a=1;b=2;".
				if(!cookie.matches(HttpUrl.get(url))) continue;
				cookieStringBuilder.append(cookie.name());
				cookieStringBuilder.append("=");
				cookieStringBuilder.append(cookie.value());
				cookieStringBuilder.append(";");
			}
			request.setTitle(FileUtils.getFileNameFromUrl(url));

			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			request.addRequestHeader("Cookie", cookieStringBuilder.toString());
			// The file is saved in the public Downloads folder under the name taken from the url.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
			downloadManager.enqueue(request);
		}
		catch (SecurityException exception){
			// The activity's own download path handles the SecurityException; any other context
			// gets the exception rethrown.
			if(context instanceof BaseActivity){
				((BaseActivity)context).startDownload(url);
			} else {
				throw exception;
			}
		}
	}
}
