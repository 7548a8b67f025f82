/*
 * Checks for a newer app release off the main thread. doInBackground fetches the text at the
 * address BaseActivity.decodeBase64 makes from R.string.verurl and turns a reply starting with
 * Error into null. onPostExecute then runs on the main thread and shows a toast or an update
 * dialog. The match is exact after trimming, so any other text, older or newer, is offered as an
 * update, and Update opens the market details page of this package.
 */
package nic.hp.etransfers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

/**
 * Reads the latest published version from R.string.verurl and offers the update when it differs
 * from the installed one.
 */
@SuppressLint("StaticFieldLeak")
public class VersionCheckTask extends AsyncTask<Void, Void, String> {
	private final String appversion;
	private final BaseActivity activity;

	public VersionCheckTask(String appversion, BaseActivity activity) {
		this.appversion = appversion;
		this.activity = activity;
	}

	@Override
	protected String doInBackground(Void... params) {
		String latest = activity.fetchUrl(BaseActivity.decodeBase64(activity.getResources().getString(R.string.verurl)));
		// fetchUrl answers text beginning with "Error" when the lookup fails.
		return latest.startsWith("Error") ? null : latest.trim();
	}

	@Override
	protected void onPostExecute(String latest) {
		// null comes only from the failed fetch in doInBackground.
		if (latest == null) {
			Toast.makeText(activity, "Unable to check for update, Please try later", Toast.LENGTH_SHORT).show();
		} else if (latest.equals(appversion)) {
			Toast.makeText(activity, "You are using the latest version", Toast.LENGTH_SHORT).show();
		} else {
			new AlertDialog.Builder(activity).setTitle("Update available")
			.setMessage("Version " + latest + " is available.")
			.setPositiveButton("Update", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
				}
			}).setNegativeButton("Later", null).show();
		}
	}
}
