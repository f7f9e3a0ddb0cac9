/*
 * Fetches an ad configuration over Wi-Fi, downloads and parses the ad XML it points to, and shows
 * ad dialogs from the resulting entries. init asks the config server for a URL, and
 * DownloadXmlTask then loads the XML in the background and stores the parsed list both in entries
 * and in AdInfo. showAdDialog walks that list with a rotating index and asks the availability
 * server about each candidate, showing a dialog only for one the server accepts. showAdExitDialog
 * instead looks only at the first entry, or else hands off to ZenHelper.onGameExit. The context
 * given to setContext is what the Wi-Fi check, resource lookups and dialogs use, so it is set
 * before init.
 */
package com.lannoria.sdk.ad;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lannoria.platform.LannoRiaPlatform;
import com.lannoria.platform.ZenHelper;
import com.lannoria.platform.common.BaseHelper;
import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.exception.ZenException;
import com.lannoria.platform.net.AsyncZenRunner;
import com.lannoria.platform.net.NetworkHelper;
import com.lannoria.platform.net.NetworkParameters;
import com.lannoria.sdk.Config;
import com.lannoria.sdk.LoginUserInfo;
import com.lannoria.sdk.NetworkConfig;
import com.lannoria.sdk.R;
import com.lannoria.thirdparty.ThirdPartySdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class AdHelper {

	public static final String TAG = "AdHelper";
	/**
	 * Created lazily by the synchronized getInstance, so one AdHelper is shared by every caller.
	 */
	private static AdHelper sInstance = null;
	/**
	 * Kept so showAdDialog can refuse to open a second ad while this one is still showing.
	 */
	private LannoRiaDialog dialog;
	/**
	 * Checked the same way as dialog, so an open exit dialog also blocks showAdDialog.
	 */
	private LannoRiaExitDialog exitDialog;
	private Context context;
	/**
	 * After parsing, this is the same list object that AdInfo holds, so removals in showAdDialog
	 * change AdInfo's list too.
	 */
	public List<AdXmlParser.Entry> entries;
	/**
	 * Position of the next entry to try; it only grows, and it is reset to 0 once it runs past the
	 * end.
	 */
	private int index;
	private int skipped; // exit or untyped entries passed over in a row

	public static synchronized AdHelper getInstance() {
		if (sInstance == null) {
			sInstance = new AdHelper();
		}

		return sInstance;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing off Wi-Fi; on a response with ret 1, its data string is taken as the XML URL
	 * and handed to DownloadXmlTask.
	 */
	public void init() {
		if (!BaseHelper.isWifiConnect(context)) {
			return;
		}
		NetworkParameters params = new NetworkParameters();
		params.add("gameId", Config.gameId);
		params.add("channel", ThirdPartySdk.channel);
		params.add("version", ThirdPartySdk.versionName);

		RequestListener listener = new RequestListener() {

			@Override
			public void onComplete(final String response) {

				final JSONObject jsonObject = checkResult(response);
				if (null == jsonObject || jsonObject.optInt("ret") != 1) {
					BaseHelper.log(TAG, response);
					return;
				}

				// Starts the task through the platform handler rather than directly in the network
				// callback.
				LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {

					@Override
					public void run() {
						new DownloadXmlTask().execute(jsonObject.optString("data"));
					}
				});
			}

			// Failures of the config request are ignored, leaving AdInfo's list as it was.
			@Override
			public void onError(ZenException e) {
			}
		};

		AsyncZenRunner.request(NetworkConfig.AD_CFG_SERVER, params,
				"GET", listener);
	}

	public void showAdDialog() {
		boolean isShowing = false, isExitShowing = false;
		if (dialog != null && dialog.isShowing()) {
			isShowing = true;
		}
		if (exitDialog != null && exitDialog.isShowing()) {
			isExitShowing = true;
		}
		// Only one ad dialog of either kind is shown at a time.
		if (isShowing || isExitShowing) {
			return;
		}

		// The list comes from AdInfo, which the XML download fills.
		entries = AdInfo.getInstance().getList();
		if (entries == null || entries.size() <= 0) {
			return;
		}
		// Wraps the cursor: with 3 entries and index 3, the next try uses entry 0.
		if (index < 0 || index >= entries.size()) {
			index = 0;
		}

		final AdXmlParser.Entry adEntry = entries.get(index);

		// Exit-only or untyped entries are skipped: recursion moves to the next index, which wraps
		// at the end, once round the list at most; with none other, nothing is shown.
		if (TextUtils.isEmpty(adEntry.type) || "exit".equals(adEntry.type)) {
			// Skip exit or untyped entries and try the next one
			if (++skipped < entries.size()) {
				index++;
				showAdDialog();
			}
			// Reached both when the skip limit is hit and after the recursive call returns, so the
			// count never carries over into a later call.
			skipped = 0;
			return;
		}

		RequestListener requestListener = new RequestListener() {
			@Override
			public void onComplete(String response) {
				BaseHelper.log("Ad", response);
				JSONObject jsonObject = checkResult(response);
				// The availability server answered ret 1, so the dialog is shown and the cursor
				// moves on, and the next call offers a different entry.
				if (null != jsonObject && jsonObject.optInt("ret") == 1) {
					try {
						LannoRiaPlatform.getInstance().getHandler().post(new Runnable() {
							
							@Override
							public void run() {
								dialog = new LannoRiaDialog(context, adEntry);
								dialog.show();
							}
						});
						
					} catch (Exception e) {
						e.printStackTrace();
					}

					index++;
				} else {
					// On a rejected or unreadable answer, the entry is removed from the shared
					// list, then the cursor advances and the method tries again; once the list is
					// empty, the next call returns early.
					entries.remove(index);
					index++;
					showAdDialog();
				}
			}

			@Override
			public void onError(ZenException e) {
				BaseHelper.log("Ad", e.toString());
			}
		};// end of requestListener

		try {
			testAdEntry(adEntry.id, requestListener);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns null when the response is not valid JSON, and callers treat that like a failed ret.
	 */
	protected static JSONObject checkResult(String response) {
		try {
			return new JSONObject(response);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Looks only at entries.get(0): the exit dialog opens only when that entry's type is exactly
	 * exit, and its button opens the URI of the entry's first action in a browser.
	 */
	public void showAdExitDialog() {

		if (entries == null || entries.size() <= 0) {
			
			// 无广告,则还按原来的逻辑处理
			new ZenHelper(context).onGameExit();
			return;
		}
		
		AdXmlParser.Entry exitEntry = entries.get(0);
		if (TextUtils.isEmpty(exitEntry.type) || !"exit".equals(exitEntry.type)) {
			
			// 无广告,则还按原来的逻辑处理
			new ZenHelper(context).onGameExit();
			return;
		}
		
		// Any exception while building or showing the dialog, such as one from an entry with no
		// actions, is only printed, and the game exit path is not taken then.
		try {

			final String url = exitEntry.actions.get(0).uri;

			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					BaseHelper.gotoBrowsers(url, context);
				}
			};

			exitDialog = new LannoRiaExitDialog(context, onClickListener, exitEntry);
			exitDialog.show();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Sends the entry id with device, game, user, channel and version details to the ad request
	 * server, and only logs the reply.
	 */
	public static void requestAdEntry(int entryId) {
		NetworkParameters params = new NetworkParameters();
		params.add("imei", Config.imei);
		params.add("gameId", Config.gameId);
		params.add("userId", LoginUserInfo.getInstance().userId);
		params.add("id", entryId);
		params.add("channel", ThirdPartySdk.channel);
		params.add("version", ThirdPartySdk.versionName);
		RequestListener requestListener = new RequestListener() {

			@Override
			public void onComplete(String response) {
				BaseHelper.log("Ad", response);
			}

			@Override
			public void onError(ZenException e) {
				BaseHelper.log("Ad", e.toString());
			}
		};
		AsyncZenRunner.request(NetworkConfig.AD_REQUEST_SERVER, params, "GET", requestListener);

	}
	
	
	
	/**
	 * Builds the same query as requestAdEntry but opens the resulting URL in a web view instead of
	 * requesting it directly.
	 */
	public static void requestAdEntryWebView(int entryId, Context context) {
		NetworkParameters params = new NetworkParameters();
		params.add("imei", Config.imei);
		params.add("gameId", Config.gameId);
		params.add("userId", LoginUserInfo.getInstance().userId);
		params.add("id", entryId);
		params.add("channel", ThirdPartySdk.channel);
		params.add("version", ThirdPartySdk.versionName);
		String url = NetworkConfig.AD_REQUEST_SERVER + "?" + NetworkHelper.encodeUrl(params);
		
		new ZenHelper(context).showWebView(url);
	}

	/**
	 * Asks the availability server about one entry with the same parameters; the caller's listener
	 * decides what to do with the answer.
	 */
	public static void testAdEntry(int entryId, RequestListener requestListener) {
		NetworkParameters params = new NetworkParameters();
		params.add("imei", Config.imei);
		params.add("gameId", Config.gameId);
		params.add("userId", LoginUserInfo.getInstance().userId);
		params.add("id", entryId);
		params.add("channel", ThirdPartySdk.channel);
		params.add("version", ThirdPartySdk.versionName);
		AsyncZenRunner.request(NetworkConfig.AD_AVAILABLE_SERVER, params, "GET", requestListener);

	}

	/**
	 * Loads and parses the ad XML off the main thread; the result is the text true on success, or
	 * an error message from resources.
	 */
	private class DownloadXmlTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {
			try {
				return loadXmlFromNetwork(urls[0]);
			} catch (IOException e) {
				return context.getResources().getString(R.string.connection_error);
			} catch (XmlPullParserException e) {
				return context.getResources().getString(R.string.xml_error);
			}

		}

		@Override
		protected void onPostExecute(String result) {

			// parseBoolean gives true only for the text true, which loadXmlFromNetwork returns
			// after a successful parse.
			boolean finished = Boolean.parseBoolean(result);
			Log.e(TAG, "finished==" + finished);

		}
	}

	// Downloads the ad XML and parses it into entries.
	// Returns "true" once parsing has finished.
	private String loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
		InputStream stream = null;
		// Instantiate the parser
		AdXmlParser adXmlParser = new AdXmlParser();

		boolean finished = false;

		try {
			stream = downloadUrl(urlString);
			// If parsing throws, the exception leaves this method once the stream is closed, and
			// AdInfo keeps its previous list.
			entries = adXmlParser.parse(stream);
			AdInfo.getInstance().setList(entries);

			finished = true;

		} finally {
			// Closes the stream whether parsing succeeded or threw.
			if (stream != null) {
				stream.close();
			}
		}

		return String.valueOf(finished);

	}

	/**
	 * Opens a GET connection with a 15 second connect timeout and a 10 second read timeout; the
	 * caller owns the returned stream and must close it.
	 */
	private InputStream downloadUrl(String urlString) throws IOException {
		URL url = new URL(urlString);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setReadTimeout(10000 /* milliseconds */);
		conn.setConnectTimeout(15000 /* milliseconds */);
		conn.setRequestMethod("GET");
		conn.setDoInput(true);
		conn.connect();
		InputStream stream = conn.getInputStream();

		return stream;
	}
}
