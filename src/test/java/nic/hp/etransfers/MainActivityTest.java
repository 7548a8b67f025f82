/*
 * Drives the app through Robolectric against an in-process HttpServer that answers each request
 * path from the replies map and records every query string. AsyncTasks go to a paused executor, so
 * no download runs until sync() drains it. The helpers build screens step by step, from first
 * start through the department chooser to the orders list, replaying each started Intent as the
 * next activity.
 */
package nic.hp.etransfers;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
	/**
	 * Chooser items 0 and 2 are Education and Public Works, which the orders query must name as
	 * 5,20.
	 */
	static final String DEPTS = "[{\"deptid\":\"5\",\"deptname\":\"Education\"},{\"deptid\":\"12\",\"deptname\":\"Health\"},"
			+ "{\"deptid\":\"20\",\"deptname\":\"Public Works\"}]";
	/**
	 * Two orders for department 5 and one for 20, so the list shows two groups with two and one
	 * children, and getRecordCount gives 3.
	 */
	static final String ORDERS = "[" + order("5", "Education", "Lecturers", "edu-1") + "," + order("5", "Education", "Head teachers", "edu-2")
			+ "," + order("20", "Public Works", "Engineers", "pwd-1") + "]";
	/**
	 * Holds every AsyncTask background step until sync() calls runAll, so each test decides when
	 * the network work happens.
	 */
	private final PausedExecutorService executor = new PausedExecutorService();
	/**
	 * Body to send; the server chooses it by request path alone.
	 */
	private final Map<String, String> replies = new HashMap<>();
	private final List<String> queries = new ArrayList<>();
	/**
	 * HTTP status for every reply. A test sets 500 to make a download fail while still sending a
	 * well-formed body.
	 */
	private int code = 200;
	private HttpServer server;

	@Before
	public void startService() throws IOException {
		// Turns off HttpURLConnection's connection reuse, so each request opens a new connection
		// to the current test's server.
		System.setProperty("http.keepAlive", "false");
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Normal permissions, granted at install on a device.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
		server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
		server.createContext("/", exchange -> {
			// Recorded before the reply is sent, so requests that fail are still counted.
			queries.add(exchange.getRequestURI().getQuery());
			byte[] body = replies.get(exchange.getRequestURI().getPath()).getBytes(UTF_8);
			// The body goes out whatever the status, so a 500 still carries a valid envelope and
			// the app has to fail on the status itself.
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

	/**
	 * The tests use estatus 1 for an accepted request and 0 for a refused one.
	 */
	static String reply(String estatus, String records) {
		return "{\"messages\":[{\"estatus\":\"" + estatus + "\",\"messages\":\"from service\"}],\"records\":" + records + "}";
	}

	static String order(String deptid, String department, String name, String link) {
		return "{\"deptid\":\"" + deptid + "\",\"DepartmentName\":\"" + department + "\",\"orderName\":\"" + name
				+ "\",\"uploadDate\":\"01-12-2026\",\"HyperLink\":\"https://portal.example/" + link + "\"}";
	}

	/**
	 * setup() takes the activity through create, start and resume, so onCreate's startup path has
	 * run when this returns.
	 */
	MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The first start downloads DEPTS and lands on MainActivity again, which opens the chooser. */
	MainActivity startWithDepartments() {
		replies.put("/departments", reply("1", DEPTS));
		MainActivity first = start();
		sync();
		// Robolectric records a started activity without launching it, so the recorded Intent is
		// used to build the next screen.
		return Robolectric.buildActivity(MainActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
	}

	/** Ticks the first and third departments in the chooser and gets ORDERS; returns the screen that shows them. */
	MainActivity showOrders() {
		replies.put("/orders", reply("1", ORDERS));
		MainActivity main = startWithDepartments();
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		// The two clicks tick departments 5 and 20; the positive button starts the orders download
		// that sync() then runs.
		shadowOf(chooser).clickOnItem(0);
		shadowOf(chooser).clickOnItem(2);
		chooser.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		sync();
		return Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Reads on another thread, so that a transaction a failed task left open fails the test and does not hang it. */
	static <T> T readsWithin10s(Callable<T> read) throws Exception {
		// get throws TimeoutException after ten seconds instead of waiting forever on a locked
		// database.
		return Executors.newSingleThreadExecutor().submit(read).get(10, TimeUnit.SECONDS);
	}

	/** Runs posted clicks, the pending task's background step, then its onPostExecute. */
	void sync() {
		shadowOf(Looper.getMainLooper()).idle();
		executor.runAll();
		// This second idle is needed because onPostExecute is posted back to the paused main
		// looper after runAll.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartDownloadsDepartmentsAndGoesToMain() {
		replies.put("/departments", reply("1", DEPTS));
		MainActivity activity = start();
		sync();
		// Robolectric's default network is connected, so the first request is the departments
		// download, with an empty deptid and mode D.
		assertEquals("access_value=etransfers-app&access_key=etransfers-key&deptid=&mode=D", queries.get(0));
		assertEquals(3, DatabaseUtils.queryNumEntries(activity.readDb, DatabaseHelper.DEPARTMENT_TABLE));
		assertTrue(activity.getLastRefresh().startsWith("Data Refresh "));
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Successfully downloaded latest updates", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineStartShowsNoInternetDialog() {
		Context app = RuntimeEnvironment.getApplication();
		// A null active network makes NetworkChecker report no connection, so no request reaches
		// the server.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		start();
		assertEquals("No Internet Connection Found!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(queries.isEmpty());
	}

	@Test
	public void refusedOrFailedDownloadKeepsTablesAndShowsFailure() throws Exception {
		// Three failures in turn: a record without deptname, estatus 0, and HTTP 500 with a valid
		// body. Each must leave the department table empty.
		replies.put("/departments", reply("1", "[{\"deptid\":\"5\"}]"));
		assertRefused();
		replies.put("/departments", reply("0", "[]"));
		assertRefused();
		replies.put("/departments", reply("1", DEPTS));
		code = 500;
		assertRefused();
	}

	/**
	 * Each round builds a new activity over the same database, so the count also proves that no
	 * earlier round wrote rows.
	 */
	private void assertRefused() throws Exception {
		MainActivity activity = start();
		sync();
		assertEquals(0L, (long) readsWithin10s(() -> DatabaseUtils.queryNumEntries(activity.readDb, DatabaseHelper.DEPARTMENT_TABLE)));
		assertEquals("", activity.getLastRefresh());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("Unable to fetch data, Please try later", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void chooserGetsOrdersOfTickedDepartmentsGroupedByDepartment() throws Exception {
		MainActivity shown = showOrders();
		// queries.get(1) is the orders request. Department 12 was not ticked, so it gets no group.
		assertTrue(queries.get(1).endsWith("&deptid=5,20&mode=O"));
		ExpandableListView list = shown.findViewById(R.id.listAnnouncements);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(2, adapter.getGroupCount());
		assertEquals(2, adapter.getChildrenCount(0));
		View order = adapter.getChildView(0, 1, false, null, list);
		assertEquals("Head teachers", ((TextView) order.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("01-12-2026", ((TextView) order.findViewById(android.R.id.text2)).getText().toString());
		View works = adapter.getGroupView(1, false, null, list);
		assertEquals("Public Works", ((TextView) works.findViewById(android.R.id.text1)).getText().toString());
		assertTrue(((TextView) shown.findViewById(R.id.lastRefresh)).getText().toString().startsWith("Data Refresh "));
		// An order that lacks a field fails Get Orders and keeps the orders.
		replies.put("/orders", reply("1", "[{\"deptid\":\"5\"}]"));
		// Reopens the chooser and confirms it, which downloads orders again and this time gets the
		// record without fields.
		shadowOf(shown).clickMenuItem(R.id.departments);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		sync();
		assertEquals(3, (int) readsWithin10s(shown::getRecordCount));
		assertEquals("Service is not responding, please try later", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshLandsOnHomeWithNewOrders() {
		MainActivity shown = showOrders();
		replies.put("/orders", reply("1", "[" + order("20", "Public Works", "Drivers", "pwd-2") + "]"));
		shadowOf(shown).clickMenuItem(R.id.refresh);
		sync();
		// Index 2 follows the departments request and the first orders request; the refresh reuses
		// the ticked departments.
		assertTrue(queries.get(2).endsWith("&deptid=5,20&mode=O"));
		Intent next = shadowOf(shown).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
		ExpandableListAdapter adapter = ((ExpandableListView) home.findViewById(R.id.listAnnouncements)).getExpandableListAdapter();
		// The refresh replaces the stored orders: department 5's two orders are gone and only
		// Public Works remains.
		assertEquals(1, adapter.getGroupCount());
		assertEquals("Drivers", adapter.getChild(0, 0));
	}

	@Test
	public void refusedOrFailedRefreshKeepsOrdersAndShowsServiceError() throws Exception {
		// Three failing refreshes in turn: estatus 0, HTTP 500, and a record missing fields. None
		// may start HomeActivity or drop the three orders.
		MainActivity shown = showOrders();
		replies.put("/orders", reply("0", "[]"));
		shadowOf(shown).clickMenuItem(R.id.refresh);
		sync();
		replies.put("/orders", reply("1", "[]"));
		code = 500;
		shadowOf(shown).clickMenuItem(R.id.refresh);
		sync();
		replies.put("/orders", reply("1", "[{\"deptid\":\"5\"}]"));
		code = 200;
		shadowOf(shown).clickMenuItem(R.id.refresh);
		sync();
		assertEquals(3, (int) readsWithin10s(shown::getRecordCount));
		assertNull(shadowOf(shown).getNextStartedActivity());
		assertEquals("Service is not responding, please try later", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clickOnOrderOpensItsLink() {
		MainActivity shown = showOrders();
		ExpandableListView list = shown.findViewById(R.id.listAnnouncements);
		// With group 0 expanded, the flat positions are 0 Education, 1 Lecturers and 2 Head
		// teachers, so position 2 is the second order.
		list.expandGroup(0);
		list.performItemClick(null, 2, 0);
		Intent view = shadowOf(shown).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://portal.example/edu-2", view.getDataString());
	}

	@Test
	public void checkForUpdateOffersOtherVersionOnly() {
		MainActivity main = startWithDepartments();
		// The trailing newline checks that the version text is trimmed. 2.0 differs from the
		// installed version, so the update dialog opens.
		replies.put("/version", "2.0\n");
		shadowOf(main).clickMenuItem(R.id.update);
		sync();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The dialog runs its button listener through a posted message, so the looper must idle
		// before the Intent exists.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("market://details?id=nic.hp.etransfers", shadowOf(main).getNextStartedActivity().getDataString());
		// 1.0 equals the installed version, so only a toast follows.
		replies.put("/version", "1.0\n");
		shadowOf(main).clickMenuItem(R.id.update);
		sync();
		assertEquals("You are using the latest version", ShadowToast.getTextOfLatestToast());
		code = 500;
		shadowOf(main).clickMenuItem(R.id.update);
		sync();
		assertEquals("Unable to check for update, Please try later", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void websiteOpensPortal() {
		// start() queues the department download, but sync() never runs it, so the website item is
		// checked with no request made.
		MainActivity main = start();
		shadowOf(main).clickMenuItem(R.id.website);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://portal.example", view.getDataString());
	}
}
