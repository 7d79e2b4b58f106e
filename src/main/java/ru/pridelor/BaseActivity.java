/*
 * Base activity that gives its subclasses shared plumbing. Every intent it starts is tagged with
 * the sender's class, and activity and permission results are forwarded to each attached support
 * fragment. As TaskCallbacks it owns one ProgressDialog that tasks obtain from onPreExecute and
 * that the progress, cancel and completion callbacks update or dismiss. A download that needs
 * write-storage permission is parked in mDownloadUrl, kept across recreation and resumed from
 * onRequestPermissionsResult.
 */
package ru.pridelor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import java.util.List;

import ru.pridelor.common.AppUrlExtensions;

public class BaseActivity extends AppCompatActivity implements TaskCallbacks {


    private static final int WRITE_PERMISSION_REQUEST = 748;
    private String mDownloadUrl;
    private static final String DOWNLOAD_URL_KEY = "DOWNLOAD_URL_KEY";
    private static final String SENDER_ACTIVITY_KEY = "sender_activity";

    @Override
    public void startActivity(Intent intent) {
        // The extra holds Class.toString(), for example "class ru.pridelor.MainActivity".
        intent.putExtra(SENDER_ACTIVITY_KEY, this.getClass().toString());
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        intent.putExtra(SENDER_ACTIVITY_KEY, this.getClass().toString());
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every non-null fragment receives every result regardless of request code, so fragments
        // must filter by requestCode themselves.
        if (getSupportFragmentManager().getFragments() != null) {
            for (Fragment fr : getSupportFragmentManager().getFragments())
                if (fr != null)
                    fr.onActivityResult(requestCode, resultCode, data);
        }
    }

    ProgressDialog mProgressDialog = null;

    /**
     * Each call replaces the previous reference with a new dialog and does not show it; the caller
     * receives it to configure and show.
     */
    @Override
    public ProgressDialog onPreExecute() {
        mProgressDialog = new ProgressDialog(this);
        return mProgressDialog;
    }

    @Override
    public void onProgressUpdate(String msg, int progress) {
        if (mProgressDialog == null) return;
        // A null or empty message keeps the current text, while progress is always applied.
        if (!TextUtils.isEmpty(msg))
            mProgressDialog.setMessage(msg);

        mProgressDialog.setProgress(progress);
    }

    @Override
    public void onCancelled() {
        if (mProgressDialog == null) return;
        // Dismissal errors, such as a window already gone, are passed to AppLog instead of
        // crashing.
        try {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception ex) {
            AppLog.e(null, ex);
        }
    }

    @Override
    public void onPostExecute() {
        if (mProgressDialog == null) return;
        try {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception ex) {
            AppLog.e(null, ex);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first result is checked because the request asks for one permission; on
            // denial the pending download is simply dropped.
            case WRITE_PERMISSION_REQUEST: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    download(mDownloadUrl);
                }
            }
        }
        // Fragments get this call too, including for the write request handled above.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (fragments != null) {
            for (Fragment f : fragments) {
                if (f != null)
                    f.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores a URL parked by startDownload so a grant arriving after recreation can still
        // start it.
        if (savedInstanceState != null)
            mDownloadUrl = savedInstanceState.getString(DOWNLOAD_URL_KEY);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DOWNLOAD_URL_KEY, mDownloadUrl);
    }

    /**
     * With the permission already granted the download starts at once; otherwise only a later
     * grant starts it.
     */
    public void startDownload(String downloadUrl) {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // The download continues in onRequestPermissionsResult
            mDownloadUrl = downloadUrl;

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    WRITE_PERMISSION_REQUEST);
        } else {
            download(downloadUrl);
        }

    }

    private void download(String downloadUrl) {
        try {
            AppUrlExtensions.systemDownload(this, downloadUrl);
        } catch (Throwable ex) {
            AppLog.e(this, ex);
        }
    }
}
