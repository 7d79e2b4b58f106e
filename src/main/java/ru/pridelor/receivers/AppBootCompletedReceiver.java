/*
 * Calls App.reStartQmsService for every broadcast it receives, without checking the intent's
 * action.
 */
package ru.pridelor.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pridelor.App;

public class AppBootCompletedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		App.reStartQmsService();
	}
}
