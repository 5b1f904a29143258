package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URLEncoder;
import java.util.Arrays;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
	/**
	 * The URL the activity is expected to load as the site top, with app_id=101 appended.
	 */
	private static final String TOP = GameServer.SITE + "/top?app_id=101";
	private GameServer server;
	private Context app;
	private WebviewActivity activity;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() throws Exception {
		server = Hosting.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private ActivityController<WebviewActivity> open() {
		ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
		return controller;
	}

	private boolean link(String command) {
		return client.shouldOverrideUrlLoading(webView, "http://joshige/link" + command);
	}

	/**
	 * Idles the main looper so dialogs posted to it are shown; returns the latest alert dialog, or
	 * null if none was shown.
	 */
	private AlertDialog latestDialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void startLoadsTheStoredTopAndRegistersAppStartAndTerminal() throws Exception {
		String snsId = Hosting.joinGame();
		// One popup id and a log flag of "1" must lead to the flag being stored and
		// PopupbannerActivity being started with activity_name "webview".
		server.popupIds = Arrays.asList("3");
		server.logFlag = "1";
		open();
		assertEquals(TOP, shadowOf(webView).getLastLoadedUrl());
		Hosting.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(1, server.requests("/app/app_start").size());
		// The terminal key sent to terminal_regist must map back to the joined user through the
		// server.
		assertEquals(snsId, server.snsIdOf(server.requests("/app/terminal_regist").get(0).form().get("terminal_key")));
		assertEquals("1", app.getSharedPreferences("joshige_log", Context.MODE_PRIVATE).getString("log_flag", ""));
		Intent banners = Hosting.nextStarted(activity);
		assertEquals(PopupbannerActivity.class.getName(), banners.getComponent().getClassName());
		assertEquals("webview", banners.getStringExtra("activity_name"));
	}

	@Test
	public void returningFromTheBannersStartsTheAppWithoutAskingForBannersAgain() throws Exception {
		Hosting.joinGame();
		server.popupIds = Arrays.asList("3");
		// Marks the activity as returning from the banners, so start-up must skip popup_ids and
		// reset the flag to false.
		WebviewActivity.popupBannerActive = true;
		open();
		Hosting.until(() -> !server.requests("/app/terminal_regist").isEmpty());
		assertEquals(0, server.requests("/app/popup_ids").size());
		assertEquals(false, WebviewActivity.popupBannerActive);
	}

	@Test
	public void startWithNoStoredInstallDataNorTerminalKeyStoresTheInstallAndEndsItsTask() throws Exception {
		String snsId = Hosting.joinGame();
		// With app_start_data cleared and both Build.SERIAL and the Android ID null, no
		// terminal_regist is expected, while the sns id and a start time are still stored.
		app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).edit().clear().commit();
		ReflectionHelpers.setStaticField(Build.class, "SERIAL", null);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		open();
		Hosting.appStartEnded(activity);
		assertEquals(0, server.requests("/app/terminal_regist").size());
		assertEquals(snsId, app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).getString("SnsId", ""));
		// The pattern has no space between the day and the hour, so those digits must run together
		// as four digits before the first colon.
		assertTrue(app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).getString("AppStartTime", "")
				.matches("\\d{4}-\\d\\d-\\d{4}:\\d\\d:\\d\\d"));
	}

	@Test
	public void linkCommandsFromThePage() throws Exception {
		Hosting.joinGame();
		open();
		// The app_start command must be handled by the client and open the store page for the
		// named package through a market URI.
		assertTrue(link("@app_start=com.example.other"));
		assertEquals("market://details?id=com.example.other", Hosting.nextStarted(activity).getData().toString());
		link("@url_scheme=other://open");
		assertEquals("other://open", Hosting.nextStarted(activity).getData().toString());
		link("@web=http://example.org/news");
		assertEquals("http://example.org/news", Hosting.nextStarted(activity).getData().toString());
		link("@device_time");
		Hosting.until(() -> !server.requests("/api/device_time").isEmpty());
		assertTrue(server.requests("/api/device_time").get(0).form().get("device_time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// The shadow reports no history unless told otherwise, so this makes go_back reach goBack
		// once.
		shadowOf(webView).setCanGoBack(true);
		link("@go_back");
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		link("@reload");
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		link("@site_top");
		assertEquals(TOP, shadowOf(webView).getLastLoadedUrl());

		// support_open shows the menu panel; the rules button loads the rules page on the JSG site
		// and hides the panel again.
		link("@support_open");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menupopupLayout).getVisibility());
		activity.findViewById(R.id.rulesButton).performClick();
		assertEquals(GameServer.JSG + "info/rules?app_id=101", shadowOf(webView).getLastLoadedUrl());
		assertEquals(View.GONE, activity.findViewById(R.id.menupopupLayout).getVisibility());
		link("@support_open");
		activity.findViewById(R.id.playMovieButton).performClick();
		assertEquals(MoviePlayerActivity.class.getName(), Hosting.nextStarted(activity).getComponent().getClassName());
		// The movie button starts MoviePlayerActivity with the static play mode set to "member".
		assertEquals("member", MoviePlayerActivity.playMode);
	}

	@Test
	public void mailtoOpensTheMailerWithSubjectAndBody() throws Exception {
		Hosting.joinGame();
		open();
		// The subject and body query parameters must move into the intent extras, and the data
		// must keep only the address.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:support@example.com?subject=Help&body=ID 5"));
		Intent mail = Hosting.nextStarted(activity);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@example.com", mail.getData().toString());
		assertEquals("Help", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("ID 5", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void transferResultStoresTheAccountOrOffersARetry() throws Exception {
		// With transfer set, open loads the transfer start page instead of the site top.
		WebviewActivity.transfer = true;
		Hosting.grantPermissions();
		open();
		assertEquals(GameServer.JSG + "transfer/start?app_id=101", shadowOf(webView).getLastLoadedUrl());
		String failed = GameServer.JSG + "transfer/result?status=1";
		// Status 1 in the transfer result must offer a retry dialog.
		client.shouldOverrideUrlLoading(webView, failed);
		assertEquals("Incorrect ID or Password. Retry?", shadowOf(latestDialog()).getMessage().toString());

		// On status 0 the sns id is stored at once, and pressing OK loads the decoded call_back
		// with app_id=101 appended and clears the transfer flag.
		String done = GameServer.JSG + "transfer/result?status=0&call_back="
				+ URLEncoder.encode(GameServer.SITE + "/mypage", "UTF-8") + "&sns_id=sns42";
		client.shouldOverrideUrlLoading(webView, done);
		AlertDialog dialog = latestDialog();
		assertEquals("Data Transfer Complete", shadowOf(dialog).getMessage().toString());
		assertEquals("sns42", app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).getString("SnsId", ""));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(GameServer.SITE + "/mypage?app_id=101", shadowOf(webView).getLastLoadedUrl());
		assertEquals(false, WebviewActivity.transfer);
	}

	@Test
	public void backKeyInTransferReturnsToTheNonMemberTop() throws Exception {
		WebviewActivity.transfer = true;
		Hosting.grantPermissions();
		open();
		// Back during a transfer must open NonmemberActivity and finish this activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(NonmemberActivity.class.getName(), Hosting.nextStarted(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectionErrorAndNotFoundPages() throws Exception {
		Hosting.joinGame();
		open();
		// Error code -2 for the top page shows the "Connection Error" dialog, and the next page
		// finish hides the web view and shows the error text; OK then reloads once.
		client.onReceivedError(webView, -2, "host lookup", TOP);
		AlertDialog dialog = latestDialog();
		assertEquals("Connection Error", shadowOf(dialog).getTitle().toString());
		client.onPageFinished(webView, TOP);
		assertEquals(View.GONE, webView.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewError).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shadowOf(webView).getReloadInvocations());

		// Error -1 for a missing page shows the back view and loads the top page, and the
		// following page finish hides the back view again.
		client.onReceivedError(webView, -1, "not found", GameServer.SITE + "/missing");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menupopbackView).getVisibility());
		assertEquals(TOP, shadowOf(webView).getLastLoadedUrl());
		client.onPageFinished(webView, TOP);
		assertEquals(View.GONE, activity.findViewById(R.id.menupopbackView).getVisibility());
	}

	@Test
	public void optionsMenuReloadsOrExits() throws Exception {
		Hosting.joinGame();
		open();
		// Menu item 0 reloads and item 1 finishes the activity.
		activity.onOptionsItemSelected(new RoboMenuItem(0));
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		activity.onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void appSettingsKeepTheVolumeAndThePushSwitch() throws Exception {
		Hosting.joinGame();
		ActivityController<WebviewActivity> controller = open();
		link("@support_open");
		activity.findViewById(R.id.appSettingButton).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.appSettingLayout).getVisibility());
		// Idling lets layout run, so the label's top and bottom can be checked against the on/off
		// switch's bounds.
		shadowOf(Looper.getMainLooper()).idle();
		View label = activity.findViewById(R.id.textPushSetting), onOff = activity.findViewById(R.id.localPushButtonLayout);
		assertTrue(label.getTop() >= onOff.getTop() && label.getBottom() <= onOff.getBottom());
		SeekBar bar = activity.findViewById(R.id.bgmVolumeBar);
		// The volume bar starts at 100 when nothing has been saved.
		assertEquals(100, bar.getProgress());
		bar.setProgress(40);
		// setProgress does not call onStopTrackingTouch, so the test calls it to act as the end of
		// a drag.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		activity.findViewById(R.id.localPushOnButton).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.localPushOffButton).getVisibility());
		// Pausing and stopping the activity must persist the push switch as false, along with the
		// volume.
		controller.pause().stop();
		assertEquals(false, app.getSharedPreferences("local_push", Context.MODE_PRIVATE).getBoolean("local_push_flag", true));

		// A new activity must read back the saved volume of 40 and show the push switch as off.
		open();
		assertEquals(40, ((SeekBar) activity.findViewById(R.id.bgmVolumeBar)).getProgress());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.localPushOffButton).getVisibility());
	}
}
