/*
 * Shows the announcement list and last refresh time, without MainActivity's first-start download
 * or department chooser.
 */
package nic.hp.etransfers;

import android.os.Bundle;
import android.widget.TextView;

public class HomeActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadAnnouncementList();
		((TextView) findViewById(R.id.lastRefresh)).setText(getLastRefresh());
	}
}
