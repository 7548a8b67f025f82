/*
 * Keeps a local SQLite copy of departments and their orders, refreshes it from a web service on
 * background tasks, and builds a per-department list of orders for display. onCreate opens the
 * shared readDb and writeDb handles, which every query helper and sync task uses until onDestroy
 * closes them. Each sync task encrypts its credential resources when it is constructed, decrypts
 * them in doInBackground to build the request, calls fetchUrl (which sets responseCode), and then
 * replaces one table and the refresh row inside one transaction. MainSyncTask and HomeSyncTask
 * read the checkedDeptIds field, so getCheckedDeptIds must run before they execute. The options
 * menu and the department dialog start these flows.
 */
package nic.hp.etransfers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Base64;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the database handles and sync state that its inner tasks and helpers share; onCreate must
 * run before any query helper, because it assigns readDb, writeDb and networkChecker.
 */
public class BaseActivity extends Activity {
	/**
	 * Both handles come from the same DatabaseHelper in onCreate: reads go through readDb and
	 * every insert, delete and update goes through writeDb.
	 */
	protected SQLiteDatabase readDb;
	protected SQLiteDatabase writeDb;
	protected DatabaseHelper dbHelper;
	/**
	 * Assigned in onCreate; runSync consults it before starting any task.
	 */
	NetworkChecker networkChecker;
	/**
	 * Overwritten by every sync task with the raw text returned by fetchUrl.
	 */
	String responseBody;
	/**
	 * Set from the last element of the response's "messages" array; if that array is empty, the
	 * value left by an earlier sync stays, and before any sync it is null, so status.equals throws
	 * and the task's outer catch returns an error string.
	 */
	protected String status;
	protected String message;
	/**
	 * Comma-separated department codes with no leading or trailing comma, rebuilt from the
	 * database by each getCheckedDeptIds call and sent as the deptid parameter.
	 */
	String checkedDeptIds = "";
	/**
	 * Written by fetchUrl as soon as the server answers; if a request fails before a status
	 * arrives, the value from the previous request stays.
	 */
	int responseCode = 0;
	/**
	 * Filled by loadAnnouncements with keys 0, 1, 2 … in the order the grouped department rows are
	 * read, then handed to the list adapter.
	 */
	SparseArray<DepartmentGroup> departments = new SparseArray<DepartmentGroup>();
	/**
	 * Decodes with Base64.DEFAULT and builds the String with the platform default charset.
	 */
	protected static String decodeBase64(String encoded) {
		return new String(Base64.decode(encoded, Base64.DEFAULT));
	}
	// Pads or truncates the key to 16 bytes for AES
	private byte [] toKeyBytes(String key) throws UnsupportedEncodingException {
		// A 5-byte key fills bytes 0–4 and leaves bytes 5–15 as zero; a 20-byte key keeps only its
		// first 16 bytes. Length counts UTF-8 bytes, not characters.
		byte [] aesKey =  new byte[16];
		byte [] realKey = key.getBytes("UTF-8");
		System.arraycopy(realKey, 0, aesKey, 0, Math.min(realKey.length, 16));
		return aesKey;
	}
	/**
	 * AES/CBC with PKCS5 padding always adds padding, so the output is the input length rounded up
	 * to the next multiple of 16: 10 bytes give 16, and 16 bytes give 32.
	 */
	private byte [] encryptBytes(byte [] data, byte [] key, byte [] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException    {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE,secretKeySpec, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
	private String encryptAes(String value, String encyk) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		byte [] realKey = toKeyBytes(encyk);
		// The same 16 derived bytes serve as both key and IV, so decryptAes must derive them the
		// same way from the same string to reverse this.
		byte [] encrypted = encryptBytes(value.getBytes("UTF-8"), realKey, realKey);
		// Base64.DEFAULT inserts line breaks in long output; decryptAes decodes with the same
		// flag, so the two stay compatible.
		return Base64.encodeToString(encrypted, Base64.DEFAULT);
	}
	private byte [] decryptBytes(byte [] data, byte [] key, byte [] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException    {
		SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE,secretKeySpec, new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
	private String decryptAes(String encrypted, String encyk) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException{
		// Reverses encryptAes step for step: Base64-decode, derive the same 16 bytes for key and
		// IV, decrypt, then read the plaintext as UTF-8.
		byte [] encryptedValue = Base64.decode(encrypted, Base64.DEFAULT);
		byte [] realKey = toKeyBytes(encyk);
		return new String(decryptBytes(encryptedValue, realKey, realKey),"UTF-8");
	}
	protected void showNoInternetDialog(){
		new AlertDialog.Builder(this).setTitle("Connectivity")
		.setIcon(R.drawable.ic_wifi)
		.setMessage("No Internet Connection Found!").setPositiveButton("Close", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();		
			}
		}).show();
	}
	/**
	 * Starts a sync task only when a network is connected.
	 */
	protected void runSync(AsyncTask<Void, Void, String> task){
		// An AsyncTask instance can execute only once, so each caller passes a newly constructed
		// task.
		if(networkChecker.isNetworkAvailable()){
			task.execute();
		}else{
			showNoInternetDialog();
		}
	}
	/**
	 * Reads line by line and appends '\n' after every line, so the result always ends in a newline
	 * and "\r\n" endings become "\n". On an IOException it returns whatever was read so far, and
	 * the stream is closed in every case.
	 */
	protected String readStream(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append('\n');
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	public String getCheckedDeptIds(){
		// Reset first so that the leading-comma strip below works on a fresh string each call.
		checkedDeptIds = "";
		String[] columns = new String[] { DatabaseHelper.NAME_COLUMN,DatabaseHelper.DEPT_CODE_COLUMN ,DatabaseHelper.CHECKED_COLUMN};
		String orderBy = DatabaseHelper.ID_COLUMN + " ASC";
		Cursor c = readDb.query(DatabaseHelper.DEPARTMENT_TABLE, 
				columns, "ischeck = ?", new String[] {"1"}, null, null, orderBy);
		// The loop body runs at most once because of the break; a null cursor leaves the result
		// empty.
		while (c != null) {
			if (c.moveToFirst()) {
				do {
					// Codes "A" and "B" build ",A,B", and the substring below turns it into "A,B";
					// with no ticked rows the result stays "".
					checkedDeptIds += "," + c.getString(c.getColumnIndex(DatabaseHelper.DEPT_CODE_COLUMN));
				} while (c.moveToNext());
			}
			if(checkedDeptIds.length() > 0) {
				checkedDeptIds = checkedDeptIds.substring(1);
			}
			break;
		}
		if (c != null) 
			c.close();
		return checkedDeptIds;
	}
	public int getRecordCount() {
		// Counts every row in the order table; only the id column is fetched, because just the row
		// count is needed.
		String[] columns = new String[] { DatabaseHelper.ID_COLUMN };
		String orderBy = DatabaseHelper.ID_COLUMN + " DESC";
		Cursor c = readDb.query(DatabaseHelper.ORDER_TABLE, columns, null,
				null, null, null, orderBy);
		int count =c.getCount();
		c.close();	
		return count;
	}
	@SuppressLint("StaticFieldLeak")
	class DepartmentSyncTask extends AsyncTask<Void, Void, String> {
		private ProgressDialog dialog = new ProgressDialog(BaseActivity.this);
		private String accessKey, accessValue;
		/**
		 * Runs on the thread that constructs the task. If encryption fails, both fields stay null,
		 * decryptAes then throws in doInBackground, and the outer catch returns an error string.
		 */
		DepartmentSyncTask(){
			try {
				accessKey = encryptAes(getResources().getString(R.string.acck), getResources().getString(R.string.encyk));
				accessValue = encryptAes(getResources().getString(R.string.accid), getResources().getString(R.string.encyk));
			} catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
				ex.printStackTrace();
			}
		}
		@Override
		protected String doInBackground(Void... params) {
			// Installs a TLSv1.2 default socket factory for HTTPS connections before the request
			// is opened.
			useTls12();
			try {
				// The base address is Base64-decoded from a resource, and decrypting the two
				// fields yields the original credential resource strings as access_value and
				// access_key. Single-argument URLEncoder.encode uses the platform default
				// encoding.
				String callUrl =decodeBase64(getResources().getString(R.string.dpt))+"?access_value="+ URLEncoder.encode(decryptAes(accessValue,getResources().getString(R.string.encyk)))+"&access_key="+URLEncoder.encode(decryptAes(accessKey, getResources().getString(R.string.encyk)))+"&deptid="+URLEncoder.encode("")+"&mode=D";
				responseBody = fetchUrl(callUrl);
				// Only HTTP 200 is parsed; any other code returns a message that onPostExecute
				// treats as failure.
				if (responseCode == HttpURLConnection.HTTP_OK) {
					JSONObject responseObject = new JSONObject(responseBody);
					JSONArray topics = responseObject.getJSONArray("messages");
					for(int i=0; i <topics.length(); i++){
						JSONObject messageObject = topics.getJSONObject(i);
						status = messageObject.getString("estatus");
						message = messageObject.getString("messages");
					}
					// A status of "0" returns the server's message without touching any table.
					if(status.equals("0")){
						return message;
					}
					// Delete and reinsert share one transaction, so a constraint failure or a
					// record that lacks a field rolls back and the previous rows stay.
					try{
						writeDb.beginTransaction();
						JSONArray resultArray = responseObject.getJSONArray("records");
						writeDb.delete(DatabaseHelper.DEPARTMENT_TABLE, null, null);
						// sid numbers rows 1, 2, 3 … in response order, which is the order the
						// chooser lists them. Every row is stored unticked, so a department sync
						// clears all earlier selections.
						for (int i = 0, sid=1; i < resultArray.length(); i++,sid++) {
							ContentValues values = new ContentValues();
							JSONObject topicObject = resultArray.getJSONObject(i);
							values.put(DatabaseHelper.ID_COLUMN, sid);
							values.put(DatabaseHelper.DEPT_CODE_COLUMN, topicObject.getString("deptid"));
							values.put(DatabaseHelper.NAME_COLUMN, topicObject.getString("deptname"));
							values.put(DatabaseHelper.CHECKED_COLUMN, 0);
							values.put(DatabaseHelper.LINK_COLUMN,"");
							writeDb.insert(DatabaseHelper.DEPARTMENT_TABLE, null, values);
							values.clear();
						}

						// The refresh table is cleared first so it only ever holds the single
						// row with id 1 that getLastRefresh reads.
						writeDb.delete(DatabaseHelper.REFRESH_TABLE, null, null);
						ContentValues values = new ContentValues();
						values.put(DatabaseHelper.ID_COLUMN,"1");
						values.put(DatabaseHelper.LAST_REFRESH_COLUMN, getRefreshTimestamp());
						writeDb.insert(DatabaseHelper.REFRESH_TABLE, null, values);						
						// Marking the transaction successful before endTransaction is what commits
						// the delete and inserts together.
						writeDb.setTransactionSuccessful();
						writeDb.endTransaction();
						return "success";
					}catch(SQLiteConstraintException | JSONException e){
						// Ending without setTransactionSuccessful rolls back the delete and
						// inserts.
						writeDb.endTransaction();
						return "Error: "+e.getMessage();
					}
				}
				else 
					return "Could not get latest Data";
			} catch (Exception ex) {
				// Also catches failures outside the transaction: an unparsable body, a missing
				// "messages" array, a null status or a decryption error.
				return "Error "+ ex.getMessage();
			}
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground; the dialog cannot be dismissed by
			// touching outside it.
			this.dialog.setMessage("Processing ...");
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.show();
		}

		@Override
		protected void onPostExecute(final String success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Only the exact string "success" counts; server messages and error strings all show
			// the failure toast.
			if(success.equals("success")){
				// goToMain also finishes this activity.
				goToMain();
				Toast.makeText(getApplicationContext(),"Successfully downloaded latest updates" , Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), "Unable to fetch data, Please try later" , Toast.LENGTH_SHORT).show();
			}
		}
	}
	public void loadAnnouncements() {
		// Columns are fetched and grouped by deptid, so c1 yields one row per department, and that
		// department's name comes from one of its order rows.
		String[] columns = new String[] { DatabaseHelper.NAME_COLUMN,DatabaseHelper.DEPT_CODE_COLUMN,DatabaseHelper.LINK_COLUMN };
		String orderBy = DatabaseHelper.ID_COLUMN + " ASC";
		Cursor c2, c1 = readDb.query(DatabaseHelper.ORDER_TABLE, columns, null, null, DatabaseHelper.DEPT_CODE_COLUMN ,null, orderBy);
		if (c1 != null ){
			int i = 0;
			if(c1.moveToFirst()){
				do{
					DepartmentGroup department  = new DepartmentGroup(c1.getString(c1.getColumnIndex(DatabaseHelper.NAME_COLUMN)));
					// Each department gets its own cursor of orders in id order, closed after its
					// rows are copied.
					c2 = queryOrdersByDept(c1.getString(c1.getColumnIndex(DatabaseHelper.DEPT_CODE_COLUMN)));
					if(c2!= null){
						if(c2.moveToFirst()){
							do{
								// uploadDates, links and orderNames are parallel lists: index k in each
								// comes from the same order row, so all three must be filled together.
								department.uploadDates.add(c2.getString(c2.getColumnIndex(DatabaseHelper.UPLOAD_DATE_COLUMN)));
								department.links.add(c2.getString(c2.getColumnIndex(DatabaseHelper.LINK_COLUMN)));
								department.orderNames.add(c2.getString(c2.getColumnIndex(DatabaseHelper.ORDER_NAME_COLUMN)));
							}while(c2.moveToNext());
						}
					}
					if(c2!= null)
						c2.close();
					// Keyed by position i rather than by department code, so keys run 0, 1, 2 …
					// with no gaps.
					departments.append(i, department);
					i++;
				}while(c1.moveToNext());
			}

		}
		if (c1 != null) c1.close();
	}
	protected String getLastRefresh() {
		// Returns the label stored by the last successful sync, or "" when the refresh table has
		// no row.
		String[] columns = new String[] { DatabaseHelper.LAST_REFRESH_COLUMN };
		String orderBy = DatabaseHelper.ID_COLUMN + " ASC";
		Cursor c = readDb.query(DatabaseHelper.REFRESH_TABLE, columns, null, null, null, null, orderBy);
		String lastRefresh ="";
		if (c != null) 
			if  (c.moveToFirst()) {
				lastRefresh = c.getString(c.getColumnIndex(DatabaseHelper.LAST_REFRESH_COLUMN));
			}
		if (c != null) 
			c.close();
		return lastRefresh;
	}
	@SuppressLint("StaticFieldLeak")
	class MainSyncTask extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(BaseActivity.this);
		private String accessKey, accessValue;
		MainSyncTask(){
			try {
				accessKey = encryptAes(getResources().getString(R.string.acck), getResources().getString(R.string.encyk));
				accessValue = encryptAes(getResources().getString(R.string.accid), getResources().getString(R.string.encyk));
			} catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
				ex.printStackTrace();
			}
		}
		@Override
		protected String doInBackground(Void... params) {
			useTls12();
			try {
				String callUrl =decodeBase64(getResources().getString(R.string.weburl))+"?access_value="+ URLEncoder.encode(decryptAes(accessValue,getResources().getString(R.string.encyk)))+"&access_key="+URLEncoder.encode(decryptAes(accessKey, getResources().getString(R.string.encyk)))+"&deptid="+URLEncoder.encode(checkedDeptIds)+"&mode=O";
				responseBody = fetchUrl(callUrl);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					JSONObject responseObject = new JSONObject(responseBody);
					JSONArray topics = responseObject.getJSONArray("messages");
					for(int i=0; i <topics.length(); i++){
						JSONObject messageObject = topics.getJSONObject(i);
						status = messageObject.getString("estatus");
						message = messageObject.getString("messages");
					}
					// This instance is replaced in the loop; after the loop, the last cleared
					// instance (or this one, when there are no records) carries the refresh row,
					// which is why each order row is cleared after insert.
					ContentValues values = new ContentValues();
					if(status.equals("0")){
						return message;
					}
					try{
						writeDb.beginTransaction();
						JSONArray resultArray = responseObject.getJSONArray("records");
						writeDb.delete(DatabaseHelper.ORDER_TABLE, null, null);
						// sid numbers orders 1, 2, 3 … in response order; queryOrdersByDept sorts
						// by this id.
						for (int i = 0, sid=1; i < resultArray.length(); i++,sid++) {
							values = new ContentValues();
							JSONObject topicObject = resultArray.getJSONObject(i);
							values.put(DatabaseHelper.ID_COLUMN, sid); 
							values.put(DatabaseHelper.DEPT_CODE_COLUMN, topicObject.getString("deptid"));
							values.put(DatabaseHelper.NAME_COLUMN, topicObject.getString("DepartmentName"));
							// The same "orderName" value fills both the order column and the
							// order-name column.
							values.put(DatabaseHelper.ORDER_COLUMN, topicObject.getString("orderName"));
							values.put(DatabaseHelper.ORDER_NAME_COLUMN, topicObject.getString("orderName"));
							// Upload date and link are stored as the server's strings, without
							// parsing.
							values.put(DatabaseHelper.UPLOAD_DATE_COLUMN, topicObject.getString("uploadDate"));
							values.put(DatabaseHelper.LINK_COLUMN, topicObject.getString("HyperLink"));
							writeDb.insert(DatabaseHelper.ORDER_TABLE, null, values);
							values.clear();
						}
						writeDb.delete(DatabaseHelper.REFRESH_TABLE, null, null);
						values.put(DatabaseHelper.ID_COLUMN,"1");
						values.put(DatabaseHelper.LAST_REFRESH_COLUMN, getRefreshTimestamp());
						writeDb.insert(DatabaseHelper.REFRESH_TABLE, null, values);
						writeDb.setTransactionSuccessful();
						writeDb.endTransaction();
						return "success";
					}catch(SQLiteConstraintException | JSONException e){
						writeDb.endTransaction();
						return "Error: "+e.getMessage();
					}
				}
				else 
					return "Could not get latest Data";
			} catch (Exception ex) {
				return "Error "+ ex.getMessage();
			}	
		}
		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Processing ...");
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.show();
		}

		@Override
		protected void onPostExecute(final String success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if(success.equals("success")){
				goToMain();
				Toast.makeText(getApplicationContext(),"Successfully downloaded latest updates" , Toast.LENGTH_SHORT).show();
			}else{
				// On failure, the toast text comes from the serviceerror resource, unlike the
				// fixed text of the department task.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.serviceerror) , Toast.LENGTH_SHORT).show();
			}
		}
	}
	@SuppressLint("StaticFieldLeak")
	class HomeSyncTask extends AsyncTask<Void, Void, String> {
		private final ProgressDialog dialog = new ProgressDialog(BaseActivity.this);
		private String accessKey, accessValue;
		HomeSyncTask(){
			try {
				accessKey = encryptAes(getResources().getString(R.string.acck), getResources().getString(R.string.encyk));
				accessValue = encryptAes(getResources().getString(R.string.accid), getResources().getString(R.string.encyk));
			} catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException ex) {
				ex.printStackTrace();
			}
		}
		@Override
		protected String doInBackground(Void... params) {
			useTls12();
			try {
				String callUrl =decodeBase64(getResources().getString(R.string.weburl))+"?access_value="+ URLEncoder.encode(decryptAes(accessValue,getResources().getString(R.string.encyk)))+"&access_key="+URLEncoder.encode(decryptAes(accessKey, getResources().getString(R.string.encyk)))+"&deptid="+URLEncoder.encode(checkedDeptIds)+"&mode=O";
				responseBody = fetchUrl(callUrl);
				if (responseCode == HttpURLConnection.HTTP_OK) {
					JSONObject responseObject = new JSONObject(responseBody);
					JSONArray topics = responseObject.getJSONArray("messages");
					for(int i=0; i <topics.length(); i++){
						JSONObject messageObject = topics.getJSONObject(i);
						status = messageObject.getString("estatus");
						message = messageObject.getString("messages");
					}
					if(status.equals("0")){
						return message;
					}
					try{
						writeDb.beginTransaction();
						JSONArray resultArray = responseObject.getJSONArray("records");
						writeDb.delete(DatabaseHelper.ORDER_TABLE, null, null);
						for (int i = 0, sid=1; i < resultArray.length(); i++,sid++) {
							ContentValues values = new ContentValues();
							JSONObject topicObject = resultArray.getJSONObject(i);
							values.put(DatabaseHelper.ID_COLUMN, sid);
							values.put(DatabaseHelper.DEPT_CODE_COLUMN, topicObject.getString("deptid"));
							values.put(DatabaseHelper.NAME_COLUMN, topicObject.getString("DepartmentName"));
							values.put(DatabaseHelper.ORDER_COLUMN, topicObject.getString("orderName"));
							values.put(DatabaseHelper.ORDER_NAME_COLUMN, topicObject.getString("orderName"));
							values.put(DatabaseHelper.UPLOAD_DATE_COLUMN, topicObject.getString("uploadDate"));
							values.put(DatabaseHelper.LINK_COLUMN, topicObject.getString("HyperLink"));
							writeDb.insert(DatabaseHelper.ORDER_TABLE, null, values);
							values.clear();
						}

						writeDb.delete(DatabaseHelper.REFRESH_TABLE, null, null);
						ContentValues values = new ContentValues();
						values.put(DatabaseHelper.ID_COLUMN,"1");
						values.put(DatabaseHelper.LAST_REFRESH_COLUMN , getRefreshTimestamp());
						writeDb.insert(DatabaseHelper.REFRESH_TABLE, null, values);						
						writeDb.setTransactionSuccessful();
						writeDb.endTransaction();
						return "success";
					}catch(SQLiteConstraintException | JSONException e){
						writeDb.endTransaction();
						return "Error: "+e.getMessage();
					}
				}
				else 
					return "Could not get latest Data";
			} catch (Exception ex) {
				return "Error "+ ex.getMessage();
			}	
		}

		@Override
		protected void onPreExecute() {
			this.dialog.setMessage("Updating ...");
			this.dialog.setCanceledOnTouchOutside(false);
			this.dialog.show();
		}

		@Override
		protected void onPostExecute(final String success) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			if(success.equals("success")){
				// goToHome finishes this activity, so Back does not return to it.
				goToHome();
				Toast.makeText(getApplicationContext(),"Successfully downloaded latest updates" , Toast.LENGTH_SHORT).show();
			}else{
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.serviceerror) , Toast.LENGTH_SHORT).show();
			}
		}
	}
	protected String getRefreshTimestamp(){
		// The date pattern gives a two-digit day, the full English month name and a four-digit
		// year; the time pattern uses a 12-hour clock with AM/PM, so five past nine in the morning
		// reads "09:05 AM".
		Date date = Calendar.getInstance().getTime();
		SimpleDateFormat dateFormat =  new SimpleDateFormat("dd-MMMM-yyyy", Locale.ENGLISH);
		SimpleDateFormat timeFormat =  new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
		return  "Data Refresh "+dateFormat.format(date) +" at "+timeFormat.format(date);
	}
	/**
	 * Sends a POST with no body. responseCode is set before the body is read, so callers must
	 * check it rather than the text: on an error status getInputStream throws and the method
	 * returns an "Error …" string instead of the body.
	 */
	protected String fetchUrl(String UrlPart) {
		try {
			URL url = new URL(UrlPart);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("POST");
			responseCode = urlConnection.getResponseCode();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			return  readStream(in);
		} catch (Exception e) {
			return "Error " + e.getMessage();
		}
	}
	public void checkForUpdate(){
		PackageManager manager = getPackageManager();
		PackageInfo info = null;
		try {
			// On a failed lookup, info stays null and a null version name is passed to
			// VersionCheckTask.
			info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String appversion =info !=null? info.versionName:null;
		VersionCheckTask task = new VersionCheckTask(appversion, this);
		task.execute();
	}
	public void openWebsite(){
		// Opens the portal address with ACTION_VIEW, leaving the choice of handling app to the
		// system.
		Intent i = new Intent(Intent.ACTION_VIEW);
		String url = "https://portal.example";
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	public Cursor queryOrdersByDept(String deptCode){
		// Returns one department's orders in id order, that is, in the order of the last download;
		// the caller must close the cursor.
		String[] columns = new String[] { DatabaseHelper.UPLOAD_DATE_COLUMN,DatabaseHelper.ORDER_NAME_COLUMN, DatabaseHelper.ORDER_COLUMN, DatabaseHelper.LINK_COLUMN};
		String orderBy = DatabaseHelper.ID_COLUMN + " ASC";
		return readDb.query(DatabaseHelper.ORDER_TABLE, 
				columns, "deptid = ?", new String[] {deptCode}, null, null, orderBy);
	}
	public void goToHome(){
		Intent intent = new Intent(this, HomeActivity.class);
		startActivity(intent);
		// finish removes this activity from the back stack once HomeActivity has been started.
		finish();
	}
	public void goToMain(){
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: the database helper and both handles must exist before any query
		// helper, task or menu action runs.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		dbHelper = new DatabaseHelper(getBaseContext());

		readDb = dbHelper.getReadableDatabase();
		writeDb = dbHelper.getWritableDatabase();
		networkChecker = new NetworkChecker(getApplicationContext());
		try{
			List<String> permissionsNeeded = new ArrayList<>();
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED){
				permissionsNeeded.add(Manifest.permission.INTERNET);
			}
			if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED){
				permissionsNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
			}
			if (!permissionsNeeded.isEmpty()) {
				// Request code 11 identifies this request in the permission result callback;
				// nothing is requested when both permissions are already granted.
				ActivityCompat.requestPermissions(this, (permissionsNeeded.toArray(new String[permissionsNeeded.size()])), 11);
			}
		}catch(Exception ex){
			Toast.makeText(getApplicationContext(), "Error ::"+ ex.toString() , Toast.LENGTH_LONG).show();
		}        
		// The permitAll thread policy lifts StrictMode checks for the thread that runs onCreate.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.base, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.departments:
			showDepartmentChooser();
			return true;
		case R.id.refresh:
			// Refreshes checkedDeptIds from the database first, because HomeSyncTask sends that
			// field.
			getCheckedDeptIds();
			runSync(new HomeSyncTask());
			return true;
		case R.id.update:
			checkForUpdate();
			return true;
		case R.id.website:
			openWebsite();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Lists the departments in id order, ticked where ischeck is 1. Each tick is stored at once, and
	 * Get Orders downloads the orders of the ticked departments.
	 */
	protected void showDepartmentChooser(){
		String[] columns = new String[] { DatabaseHelper.NAME_COLUMN,DatabaseHelper.DEPT_CODE_COLUMN ,DatabaseHelper.CHECKED_COLUMN};
		// Reads columns by position 0, 1 and 2, so the order of the columns array must match the
		// getString and getInt calls below.
		Cursor c = readDb.query(DatabaseHelper.DEPARTMENT_TABLE, columns, null, null, null, null, DatabaseHelper.ID_COLUMN + " ASC");
		// All three arrays are indexed by cursor position, which equals the dialog's item index,
		// so codes[which] is the code of the row that was tapped.
		String[] names = new String[c.getCount()];
		final String[] codes = new String[c.getCount()];
		boolean[] checked = new boolean[c.getCount()];
		while (c.moveToNext()) {
			names[c.getPosition()] = c.getString(0);
			codes[c.getPosition()] = c.getString(1);
			checked[c.getPosition()] = c.getInt(2) == 1;
		}
		c.close();
		new AlertDialog.Builder(this).setTitle("Departments")
		.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// Each tick or untick is written immediately, so closing the dialog without Get
				// Orders still keeps the new selection.
				ContentValues values = new ContentValues();
				values.put(DatabaseHelper.CHECKED_COLUMN, isChecked ? 1 : 0);
				writeDb.update(DatabaseHelper.DEPARTMENT_TABLE, values, "deptid = ?", new String[] {codes[which]});
			}
		}).setPositiveButton("Get Orders", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Rereads the ticks from the database, so the request includes every change made
				// in this dialog.
				getCheckedDeptIds();
				runSync(new MainSyncTask());
			}
		}).show();
	}
	/**
	 * Replaces the default HTTPS socket factory for the whole process; if TLSv1.2 setup fails, the
	 * stack trace is printed and the previous default stays.
	 */
	public void useTls12() {
		try {
			SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, null,  new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
		}  catch (Exception e) {
			e.printStackTrace();
		}
	}
	protected boolean databaseExists(){
		try
		{
			// Only checks that the database file is there; the file is not opened or validated.
			File dbFile = getBaseContext().getDatabasePath(DatabaseHelper.DATABASE_NAME);
			return dbFile.exists();
		}
		catch(Exception e)
		{
			return false;
		}
	}
	protected void loadAnnouncementList(){
		// departments must be filled before the adapter is built, because the adapter receives the
		// SparseArray as it stands.
		loadAnnouncements();
		final ExpandableListView listView = findViewById(R.id.listAnnouncements);
		NotificationGroupAdapter adapter = new NotificationGroupAdapter(this, departments, listView);
		listView.setAdapter(adapter);
	}
	@Override
	protected void onDestroy() {
		// Both handles are closed before the helper that created them, and before the superclass
		// teardown.
		readDb.close();
		writeDb.close();
		dbHelper.close();
		super.onDestroy();
	}
}
