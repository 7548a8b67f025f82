package nic.hp.etransfers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Runs the app from its launcher against a service on localhost:8765, the port the strings name. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String DEPTS = "[{\"deptid\":\"5\",\"deptname\":\"Education\"},{\"deptid\":\"12\",\"deptname\":\"Health\"}]";
	private final PausedExecutorService executor = new PausedExecutorService();
	private final Map<String, String> replies = new HashMap<>();
	private final List<String> queries = new ArrayList<>();
	private int code = 200;
	private HttpServer server;

	@Before
	public void startService() throws IOException {
		System.setProperty("http.keepAlive", "false");
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Normal permissions, granted at install on a device.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			queries.add(exchange.getRequestURI().getQuery());
			byte[] body = replies.get(exchange.getRequestURI().getPath()).getBytes(UTF_8);
			exchange.sendResponseHeaders(code, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void stopService() {
		server.stop(0);
		ShadowPausedAsyncTask.reset();
	}

	static String reply(String estatus, String records) {
		return "{\"messages\":[{\"estatus\":\"" + estatus + "\",\"messages\":\"from service\"}],\"records\":" + records + "}";
	}

	MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Runs the pending task's background step, then its onPostExecute. */
	void sync() {
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartDownloadsDepartmentsAndGoesToMain() {
		replies.put("/departments", reply("1", DEPTS));
		MainActivity activity = start();
		sync();
		assertEquals("access_value=etransfers-app&access_key=etransfers-key&deptid=&mode=D", queries.get(0));
		assertEquals(2, DatabaseUtils.queryNumEntries(activity.readDb, DatabaseHelper.TRANSFER_TABLE));
		assertTrue(activity.getLastRefresh().startsWith("Data Refresh "));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Successfully downloaded latest updates", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineStartShowsNoInternetDialog() {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		assertEquals("No Internet Connection Found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(queries.isEmpty());
	}

	@Test
	public void refusedOrFailedDownloadKeepsTablesAndShowsFailure() {
		replies.put("/departments", reply("0", "[]"));
		assertRefused();
		replies.put("/departments", reply("1", DEPTS));
		code = 500;
		assertRefused();
	}

	private void assertRefused() {
		MainActivity activity = start();
		sync();
		assertEquals(0, DatabaseUtils.queryNumEntries(activity.readDb, DatabaseHelper.TRANSFER_TABLE));
		assertEquals("", activity.getLastRefresh());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Unable to fetch data, Please try later", ShadowToast.getTextOfLatestToast());
	}
}
