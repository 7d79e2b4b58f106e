/*
 * Groups the app's settings as static accessors over the default SharedPreferences of the App
 * instance, split into nested classes by area: font size, last menu item, profile, topic styling,
 * message-check bookkeeping and the files directory. Each getter passes its own default, so an
 * unset key still yields a usable value. Each setter writes with apply(), which updates the
 * in-memory values at once and saves to disk in the background. The history limit, the login check
 * and the system directory do not read preferences at all.
 */
package ru.pridelor.prefs;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.pridelor.App;
import ru.pridelor.R;
import ru.pridelor.api.ProfileApi;
import ru.pridelor.common.AppAssetsManager;
import ru.pridelor.common.DateExtensions;

public class AppPreferences
{
    /**
     * One pattern both writes and parses the last check date, so a stored string round-trips; it
     * takes the default locale when the class loads.
     */
    private static SimpleDateFormat m_DateTimeFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());

    public static int getWebViewFontSize()
    {
        // Defaults to 16 when never set.
        return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getInt("WebView.FontSize", 16);
    }

    public static void setWebViewFontSize(int fontSize)
    {
        PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putInt("WebView.FontSize", fontSize).apply();
    }
    
    public static class MainMenu
    {
        public static int getLastLoadMenuId()
        {
            // Falls back to the news menu item before any selection has been saved.
            return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getInt("MainMenu.LastLoadMenuId", R.id.nav_news);
        }

        public static void setLastLoadMenuId(int itemId)
        {
            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putInt("MainMenu.LastLoadMenuId", itemId).apply();
        }
    }
    
    public static class Profile
    {
        public static String getUserName()
        {
            return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("Profile.UserName", "Гость");
        }

        public static String getUserId()
        {
            // An empty string means no profile has been stored.
            return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("Profile.Id", "");
        }

        public static void setUserName(String userName)
        {
            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString("Profile.UserName", userName)
                    .apply();
        }

        public static void setProfile(ru.pridelor.api.classes.Profile profile)
        {
            // All four keys go through one editor and one apply, so they are saved together, and
            // the login flag is set to true.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit();
            editor.putString("Profile.Id", profile.getId())
                    .putString("Profile.UserName", profile.getName())
                    .putBoolean("Profile.Logined", true)
                    .putString("Profile.AvatarUrl", profile.getAvatarUrl());
            editor.apply();
        }

        public static boolean isLogined()
        {
            // Decided by ProfileApi from the login cookies, not by the Profile.Logined flag that
            // setProfile writes.
            return ProfileApi.checkLoginByCookies(App.getInstance());
        }
    }
    
    public static class Topic
    {
        public static String getStyleCssPath()
        {
            // The default is the bundled stylesheet under the path returned by AppAssetsManager.
            return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("Topic.CssPath",
                    AppAssetsManager.getAssetsPath() + "forum/css/style.css");
        }

        public static void setStyleCssPath(String cssPath)
        {
            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString("Topic.CssPath", cssPath).apply();
        }

        public static String getStylePostTemplatePath()
        {
            return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString("Topic.PostTemplatePath",
                   "STANDART_POST_TEMPLATE");
        }

        public static void setStylePostTemplatePath(String postTemplatePath)
        {
            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putString("Topic.PostTemplatePath", postTemplatePath)
                    .apply();
        }

        public static int getHistoryLimit()
        {
            // Fixed at 5; there is no stored value or setter for it.
            return 5;
        }

        public static boolean getConfirmSend()
        {
            return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getBoolean("Topic.ConfirmSend", true);
        }

        public static void setConfirmSend(boolean value)
        {
            PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putBoolean("Topic.ConfirmSend", value).apply();
        }
    }

    public static class Services
    {
        public static class Messages
        {
            public static int getLastCheckId()
            {
                // -1 until an id has been saved, so any non-negative id counts as newer.
                return PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getInt("Services.Messages.LastCheckId", -1);
            }

            public static void setLastCheckId(int lastId)
            {
                PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit().putInt("Services.Messages.LastCheckId", lastId)
                        .apply();
            }

            public static void setLastCheckDate(Calendar calendar)
            {
                PreferenceManager.getDefaultSharedPreferences(App.getInstance()).edit()
                        .putString("Services.Messages.LastCheckDate", m_DateTimeFormat.format(calendar.getTime())).apply();
            }

            public static Date getLastCheckDate()
            {
                String dateString = PreferenceManager.getDefaultSharedPreferences(App.getInstance()).getString(
                        "Services.Messages.LastCheckDate", null);
                // Nothing has been saved yet.
                if (dateString == null)
                {
                    return null;
                }
                // DateExtensions.tryParse reports success through its return value and puts the
                // parsed date into this map under DATE_KEY.
                Map<String, Date> bundleContainer = new HashMap<String, Date>();
                if (DateExtensions.tryParse(m_DateTimeFormat, dateString, bundleContainer))
                {
                    return bundleContainer.get(DateExtensions.DATE_KEY);
                }

                // A stored string that does not parse with the pattern gives null, the same as a
                // missing one.
                return null;
            }

            public static Boolean tryLastCheckId(String newId)
            {
                // newId must be a decimal integer; otherwise Integer.parseInt throws
                // NumberFormatException to the caller.
                int id = Integer.parseInt(newId);
                int lastId = getLastCheckId();
                // Only a strictly larger id is saved and reported. With the default -1, "42" is
                // stored and true is returned; a later "42" or "40" returns false and leaves 42 in
                // place.
                if (id > lastId)
                {
                    setLastCheckId(id);
                    return true;
                }
                return false;
            }
        }
    }

    public static class System
    {
        public static String getSystemDir()
        {
            // The path of the app's private internal storage directory.
            return App.getInstance().getFilesDir().toString();
        }
    }
    
}
