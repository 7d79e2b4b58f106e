/*
 * Callbacks a background task reports to: start with a progress dialog, progress, cancel, finish.
 */
package ru.pridelor;

import android.app.ProgressDialog;

public interface TaskCallbacks {
	ProgressDialog onPreExecute();
	void onProgressUpdate(String message, int percent);
	void onCancelled();
	void onPostExecute();
}
