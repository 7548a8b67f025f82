/*
 * Launch screen. Before any download it only starts the department sync; after that it lists the
 * stored orders, shows the refresh time, and opens the department chooser while no orders are
 * stored.
 */
package nic.hp.etransfers;

import android.os.Bundle;
import android.widget.TextView;

public class MainActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No refresh row means nothing has been downloaded yet: fetch the departments first.
		if (getLastRefresh().equals("")) {
			runSync(new DepartmentSyncTask());
			return;
		}
		loadAnnouncementList();
		((TextView) findViewById(R.id.lastRefresh)).setText(getLastRefresh());
		if (getRecordCount() == 0) {
			showDepartmentChooser();
		}
	}
}
