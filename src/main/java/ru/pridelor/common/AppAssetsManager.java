package ru.pridelor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AppAssetsManager {

	/**
	 * Static and shared by all callers: it starts as the bundled-asset prefix and is switched to
	 * the storage copy when a constructor runs to its end.
	 */
	private static String s_AssetsPath = "/android_asset/";

	public static String getAssetsPath(){
		return s_AssetsPath;
	}

	public AppAssetsManager(Context context) throws IOException {
		// Copies the "forum" asset tree; when the package info cannot be read, version -1 is below
		// the stored default of 0, so nothing is copied.
		this(context, "forum", getVersionCode(context));
	}

	private static int getVersionCode(Context context) {
		try {
			final String packageName = context.getPackageName();
			PackageInfo pinfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			return pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public AppAssetsManager(Context context, String assetsPath, int versionCode) throws IOException {

		File folder = getFilesDir(context);
		// Returning early leaves s_AssetsPath at its previous value and leaves the stored version
		// untouched.
		if(folder == null)
			return;

		String pathRootUrl = folder.toString();

		if(TextUtils.isEmpty(pathRootUrl))
			return;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		int currentVersionCode = pref.getInt("Assets.Version", 0);

		// Copy the bundled assets to storage only when a newer version is installed
		if(currentVersionCode < versionCode) {
			copyFileOrDir(context, assetsPath, pathRootUrl + File.separator + "assets" + File.separator);
		}

		// The version is written even without a copy, so a downgrade lowers it: stored 12 and
		// version 10 copies nothing and stores 10, and a later version 12 copies again.
		pref.edit().putInt("Assets.Version", versionCode).apply();

		// This is the same root passed to copyFileOrDir, so a caller appending
		// "forum/html/camera_online.html" reaches a copied file.
		s_AssetsPath = pathRootUrl + File.separator + "assets" + File.separator;
	}

	private File getFilesDir(Context context){
		try{
			// External app storage is preferred; internal storage is used when it is null or the
			// call throws.
			if(context.getExternalFilesDir(null) != null){
				return context.getExternalFilesDir(null);
			} else {
				return context.getFilesDir();
			}
		} catch (Throwable e){
			return context.getFilesDir();
		}
	}

	private void copyFileOrDir(Context context, String path, String pathRootUrl) throws IOException {
		AssetManager assetManager = context.getAssets();
		String assets[] = assetManager.list(path);
		// An empty listing is taken to mean a file, so a path that does not exist reaches
		// assetManager.open and fails there with IOException.
		if (assets.length == 0) {
			copyFile(context, path, pathRootUrl);
		} else {
			// Directories are mirrored under the root, e.g. root ".../assets/" and path "forum"
			// give ".../assets/forum".
			String fullPath = pathRootUrl + path;
			File dir = new File(fullPath);
			if (!dir.exists())
				dir.mkdirs();
			for (int i = 0; i < assets.length; ++i) {
				copyFileOrDir(context, path + File.separator + assets[i], pathRootUrl);
			}
		}
	}

	private void copyFile(Context context, String filename, String pathRootUrl) throws IOException {
		AssetManager assetManager = context.getAssets();

		InputStream in = assetManager.open(filename);
		String newFileName = pathRootUrl + filename;
		// An AssetManager that lists nested paths (Robolectric's) skips the folders copyFileOrDir makes.
		new File(newFileName).getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(newFileName);

		byte[] buffer = new byte[1024];
		int read;
		// Copies in 1 KB chunks until read reports end of stream with -1.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		out.flush();
		out.close();
	}
}
