/*
 * Robolectric tests of what the app reports outward: tracking events written to the log, the vLink
 * account lookup and its error report, the site's ad id registration, the problem report raised by
 * the server's log flag, and the install-referrer conversion. setUp starts a GameServer and a
 * LinkServer and fixes the Android ID, and tearDown stops both servers. Results are read from the
 * servers' recorded requests, from shared preferences, and from ShadowLog entries counted by
 * logged.
 */
package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renralia.joshige.ouji.en.adv.VLinkHelper;
import com.renralia.vlink.sdk.VLinkUtil;

import jp.evnevio.android.sdk.igeneration.IgAnalyticsReceiver;
import jp.evnevio.android.sdk.igeneration.IgeneAndroidRegSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

import standin.GameServer;
import standin.LinkServer;

/** Conscrypt stays off: the JDK's TLS talks to the link stand-in with the build's test certificate. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ReportsTest {
	private GameServer server;
	private LinkServer links;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = Hosting.startServer();
		links = new LinkServer().start();
		app = RuntimeEnvironment.getApplication();
		// A fixed Android ID makes the expected user id in the referrer test computable, since
		// that id ends with MD5.crypt of "a1b2c3".
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
	}

	@After
	public void tearDown() {
		server.stop();
		links.stop();
	}

	/**
	 * Counts the log lines under the tag whose message contains text as a substring, so a search
	 * for "token=adj_install" would also count a longer token beginning with it.
	 */
	private static long logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
	}

	/**
	 * Set by open and used by the page-start calls; each open replaces all three with a newly
	 * set-up activity.
	 */
	private WebviewActivity web;
	private WebView webView;
	private WebViewClient client;

	private void open() {
		web = Robolectric.buildActivity(WebviewActivity.class).setup().get();
		webView = web.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
	}

	@Test
	public void installOnceAppStartTutorialAndProfileReachAdjustAndRemarketing() throws Exception {
		String snsId = Hosting.joinGame();
		open();
		// Two opens must log the install token once but the app start token and the "starting"
		// screen twice each.
		open();
		assertEquals(1, logged("Adjust", "token=adj_install"));
		assertEquals(2, logged("Adjust", "token=adj_app_start"));
		assertTrue(logged("Adjust", "sns_id=" + snsId) > 0);
		assertTrue(logged("Adjust", "platform_id=2, contents_id=101") > 0);
		assertEquals(2, logged("AdWordsRemarketing", "screen_name=starting"));
		// Each of these two page starts adds one screen-name event, and /route/finish also logs
		// the tutorial-clear token once.
		client.onPageStarted(webView, GameServer.SITE + "/userinfo/input", null);
		assertEquals(1, logged("AdWordsRemarketing", "screen_name=username"));
		client.onPageStarted(webView, GameServer.SITE + "/route/finish", null);
		assertEquals(1, logged("AdWordsRemarketing", "screen_name=characterselect"));
		assertEquals(1, logged("Adjust", "token=adj_tutorial_clear"));
	}

	@Test
	public void vLinkAccountIdIsStoredAndRegisteredAsTheAdIdOnTheSite() throws Exception {
		String snsId = Hosting.joinGame();
		// The link server answers "AC77" for this device's unique id, so the lookup made on open
		// can store that account id.
		links.accdByLead.put(VLinkUtil.getUniqueID(app), "AC77");
		open();
		Hosting.until(() -> "AC77".equals(VLinkHelper.getVLinkAccd()));
		// The first link request must be set_vlink_result, carrying the joined user's sns id as
		// appli_uid and platform "2".
		GameServer.Request call = links.requests.get(0);
		assertEquals("link.app.example/api/set_vlink_result/", call.path);
		assertEquals(snsId, call.form().get("appli_uid"));
		assertEquals("2", call.form().get("platform_id"));

		// The ad id registration is expected only after app start has ended and a page on the site
		// then starts.
		Hosting.appStartEnded(web);
		client.onPageStarted(webView, GameServer.SITE + "/mypage", null);
		Hosting.until(() -> app.getSharedPreferences("ad_id_regist", Context.MODE_PRIVATE).getBoolean("result", false));
		GameServer.Request regist = server.requests("/api/ad_id_regist").get(0);
		assertEquals("AC77", regist.form().get("ad_id"));
		assertEquals(snsId, regist.form().get("sns_id"));
		// Once "result" is true in "ad_id_regist", a further page start must not register again,
		// so the count stays 1 after the sleep.
		client.onPageStarted(webView, GameServer.SITE + "/mypage", null);
		Thread.sleep(300);
		assertEquals(1, server.requests("/api/ad_id_regist").size());
	}

	@Test
	public void vLinkNoResultIsKeptAndAnErrorIsReported() throws Exception {
		Hosting.joinGame();
		// With an error answer, an error report with code "203" is expected and no
		// set_vlink_result key is stored, which leaves the lookup to be retried on the next open.
		links.answerError = true;
		open();
		Hosting.until(() -> links.requests.stream().anyMatch(r -> r.path.endsWith("/api/error_report/")));
		GameServer.Request report = links.requests.stream().filter(r -> r.path.endsWith("/api/error_report/")).findFirst().get();
		assertEquals("report.app.example/api/error_report/", report.path);
		assertEquals("203", report.form().get("error_code"));
		assertFalse(app.getSharedPreferences("VLINK", Context.MODE_PRIVATE).contains("set_vlink_result"));

		links.answerError = false;
		open();
		// After a normal answer with no account id, the flag is stored as true and the stored
		// account id is "".
		Hosting.until(() -> app.getSharedPreferences("VLINK", Context.MODE_PRIVATE).getBoolean("set_vlink_result", false));
		assertEquals("", VLinkHelper.getVLinkAccd());
		int calls = links.requests.size();
		// With the flag stored, a third open must add no link requests, so the request count stays
		// as it was before.
		open();
		Thread.sleep(300);
		Hosting.until(() -> true);
		assertEquals(calls, links.requests.size());
	}

	@Test
	public void problemReportIsSentOncePerRaisedLogFlag() throws Exception {
		// A log flag of "1" from the server should produce exactly one problem report, even across
		// two page starts.
		server.logFlag = "1";
		Hosting.joinGame();
		open();
		Hosting.appStartEnded(web);
		client.onPageStarted(webView, GameServer.SITE + "/top", null);
		Hosting.until(() -> !server.requests("/android_app/problem_report").isEmpty());
		String sent = server.requests("/android_app/problem_report").get(0).form().get("send_data");
		// The message argument prints the whole payload if either expected JSON field is missing.
		assertTrue(sent, sent.contains("\"rest_transaction_count\":\"0\"") && sent.contains("\"product_id\":\"blank\""));
		client.onPageStarted(webView, GameServer.SITE + "/top", null);
		Thread.sleep(300);
		assertEquals(1, server.requests("/android_app/problem_report").size());
	}

	@Test
	public void installReferrerFromTheCampaignSendsTheConversionWithTheUserId() throws Exception {
		Hosting.grantPermissions();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("IMEI1");
		shadowOf(tm).setSimSerialNumber("SIM1");
		// The expected user id joins the device id, the SIM serial and the MD5 of the Android ID
		// with "+".
		String userId = "IMEI1+SIM1+" + jp.evnevio.android.sdk.igeneration.util.MD5.crypt("a1b2c3");

		Intent other = new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=other&ig_session=S0");
		// The manifest must declare exactly one receiver in this package for the INSTALL_REFERRER
		// action.
		assertEquals(1, app.getPackageManager().queryBroadcastReceivers(other.setPackage(app.getPackageName()), 0).size());
		// The "other" source must send nothing; only the URL-encoded campaign referrer sends, so
		// exactly one request arrives and carries session S1 as a.
		new IgAnalyticsReceiver().onReceive(app, other);
		new IgAnalyticsReceiver().onReceive(app, new Intent().putExtra("referrer", "utm_source%3Di-hearts%26ig_session%3DS1"));
		Hosting.until(() -> !links.requests.isEmpty());
		Thread.sleep(300);
		assertEquals(1, links.requests.size());
		GameServer.Request conversion = links.requests.get(0);
		assertEquals("tracker.example/action/conversion.php", conversion.path);
		assertEquals("c=1234&a=S1&u=" + userId + "&sp=a", conversion.query);

		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// The SDK's main call must return the same user id that the conversion sent as u.
		assertEquals(userId, IgeneAndroidRegSdk.IgeneAndroidRegSdkMain(activity));

		// a device without an Android ID: both send "blank" in its place
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals("IMEI1+SIM1+blank", IgeneAndroidRegSdk.IgeneAndroidRegSdkMain(activity));
		// This referrer is plain rather than URL-encoded and must still send a conversion, with
		// session S2 and the blank user id.
		new IgAnalyticsReceiver().onReceive(app, new Intent().putExtra("referrer", "utm_source=i-hearts&ig_session=S2"));
		Hosting.until(() -> links.requests.size() == 2);
		assertEquals("c=1234&a=S2&u=IMEI1+SIM1+blank&sp=a", links.requests.get(1).query);
	}
}
