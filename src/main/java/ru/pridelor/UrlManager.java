package ru.pridelor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import ru.pridelor.api.MessagesApi;
import ru.pridelor.api.NewsApi;
import ru.pridelor.api.PozorApi;
import ru.pridelor.api.ProbkiApi;
import ru.pridelor.api.TopicApi;
import ru.pridelor.brickfragments.BrickFragmentsActivity;
import ru.pridelor.bricks.Probki;
import ru.pridelor.imageview.ImageViewActivity;
import ru.pridelor.news.NewsActivity;
import ru.pridelor.pozor.PozorItemActivity;
import ru.pridelor.qms.list.MessagesActivity;
import ru.pridelor.topic.TopicActivity;

public class UrlManager {

	/**
	 * By default a traffic-jam link opens as a separate screen.
	 */
	public static Boolean tryOpenUrl(Context context, String urlString){
		return tryOpenUrl(context, urlString, true);
	}

	/**
	 * Если возможно, открываем ссылку в приложении
	 * @param context контекст
	 * @param urlString ссылка для открытия
	 * @param ifMainOpenMain если true - ссылку на пробки открываем отдельным экраном, иначе на главном экране
	 * @return true - открыто в приложении, false - ссылка не обработана
	 */
	static Boolean tryOpenUrl(Context context, String urlString, Boolean ifMainOpenMain){
		try{
			// The lower-cased Uri is used only for matching. The original urlString goes to the
			// activities so its case is kept. A null urlString throws here and ends up returning
			// false.
			Uri uri = Uri.parse(urlString.toLowerCase());

			// Произошла попытка перейти на карту
			if(urlString.startsWith("geo:")){
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(mapIntent);
				return true;
			}

			// Переходим по ссылке на список тем
			if(TopicApi.isTopicUrl(uri) || TopicApi.isPoll(uri)){
				TopicActivity.startActivity(context, urlString, null, null);
				return true;
			}

			// Переходим по ссылке на новость
			if(NewsApi.isNewsUrl(uri)){
				NewsActivity.startActivity(
						context,
						urlString,
						null,
						null);
				return true;
			}

			// Переходим по ссылке на личные сообщения
			if(MessagesApi.isMessagesUrl(uri)){
				MessagesActivity.startActivity(context);
				return true;
			}

			if(PozorApi.isPozorUri(uri)){
				PozorItemActivity.startActivity(context, Uri.parse(urlString));
				return true;
			}

			// With ifMainOpenMain false, traffic-jam links fall through to the site-host check
			// below and open in MainActivity instead.
			if(ifMainOpenMain && ProbkiApi.isProbkiUrl(uri)){
				BrickFragmentsActivity.startActivity(context, Probki.class.getName());
				return true;
			}

			// прямая ссылка на файл в интернет - открываем
			if(isImage(urlString)){
				ImageViewActivity.startActivity(context, urlString);
				return true;
			}

			// Перешли по ссылке на главный сайт
			if(uri.getHost() != null && uri.getHost().contains("autosite")){
				if(ProbkiApi.isProbkiUrl(uri)){
					MainActivity.startActivity(context, Probki.class.getName());
					return true;
				}

				if(TextUtils.isEmpty(uri.getQuery()) && (TextUtils.isEmpty(uri.getPath()) || "/".equals(uri.getPath()))){
					MainActivity.startActivity(context, null);
					return true;
				}
			}
		}catch(Throwable e){
			// Any failure is logged and reported as not handled, so the caller can open the link
			// elsewhere.
			AppLog.e(context, e);
		}
		return false;
	}

	/**
	 * Takes the text after the last dot, ignoring case. "a.JPG" gives "jpg" and matches.
	 * "a.jpg?x=1" gives "jpg?x=1" and does not match.
	 */
	public static boolean isImage(String url){
		String exts = "#jpg#png#jpeg#jpg#gif#bmp#";
		final int dotPos = url.lastIndexOf('.');

		if(dotPos != -1){
			String ext = url.toLowerCase().substring(dotPos + 1);
			// The "#" delimiters require a whole-extension match, so "pg" or "jp" never match.
			return exts.contains("#" + ext + "#");
		}else
			return false;
	}
}
