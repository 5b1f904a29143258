/*
 * Checks local stamina notifications from page load to posted notification. Each test writes the
 * settings and message files into the app's data folder and opens WebviewActivity. It then passes
 * page URLs straight to the web view client's onPageStarted, as if those pages were loading. The
 * alarm this schedules is read from the shadow AlarmManager, and fire() hands its broadcast to
 * AlertReceiver and returns the notification it posts. Tests write the files before open(), and
 * the last test rewrites the settings file and opens a new activity before expecting the change to
 * hold.
 */
package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renralia.joshige.ouji.en.notification.AlertReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {
	private GameServer server;
	private Context app;
	private AlarmManager alarms;
	private ActivityController<WebviewActivity> controller;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() throws Exception {
		server = Hosting.startServer();
		app = RuntimeEnvironment.getApplication();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		Hosting.joinGame();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** A config file as LogoActivity leaves it in the data folder. */
	private void dataFile(String name, String content) throws Exception {
		// Overwrites any earlier file of that name with UTF-8 bytes, so a test can change a
		// setting by writing the file again.
		Files.write(new File(app.getApplicationInfo().dataDir, name).toPath(), content.getBytes("UTF-8"));
	}

	private void open() {
		// setup() takes the activity through create, start, resume and visible, so the web view
		// and its client exist when they are read below.
		controller = Robolectric.buildActivity(WebviewActivity.class).setup();
		webView = controller.get().findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
	}

	private ShadowAlarmManager.ScheduledAlarm alarm() {
		// The next alarm still scheduled, or null when none is; the cancel test relies on that
		// null.
		return shadowOf(alarms).getNextScheduledAlarm();
	}

	/** The alarm fires: its broadcast reaches the receiver registered in the manifest. */
	private Notification fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		// Together these tie the alarm to the manifest: the intent must name AlertReceiver and
		// exactly one registered receiver must resolve it, so a missing registration fails here
		// rather than being hidden by the direct call below.
		assertEquals(AlertReceiver.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
		// Calling onReceive directly plays the part of the alarm going off.
		new AlertReceiver().onReceive(app, intent);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each test fires at most once, so the first notification posted is the one this alarm
		// made.
		return shadowOf(manager).getAllNotifications().get(0);
	}

	@Test
	public void staminaPageSchedulesTheHeroinesMessageThatOpensTheApp() throws Exception {
		dataFile("app_settings.txt", "LOCAL_PUSH=1\n");
		open();
		// Read before the page start, so the expected time is measured from no later than the
		// moment the alarm is set.
		long before = System.currentTimeMillis();
		client.onPageStarted(webView, GameServer.SITE + "/home?stamina_recovery=3600&o_chara_id=1", null);
		ShadowAlarmManager.ScheduledAlarm alarm = alarm();
		// 3600 s from the URL plus 7200 s, times 1000: the alarm must fall 10,800,000 ms after the
		// page start, within 5 s either way.
		long expected = before + (3600 + 7200) * 1000L;
		assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 5000);
		Notification notification = fire(alarm);
		assertEquals("Mio: your stamina has recovered.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		PendingIntent open = notification.contentIntent;
		// Tapping the notification must start LogoActivity.
		assertEquals(LogoActivity.class.getName(), shadowOf(open).getSavedIntent().getComponent().getClassName());

		// every heroine of the bundled message file has her own message in both lists
		String[] names = { "Rin", "Mio", "Saki" };
		// i is both the chara id in the URL and the index into names, so id 0 must give a message
		// containing Rin, id 1 Mio and id 2 Saki, on both the home and the fes page.
		for (int i = 0; i < names.length; i++) {
			for (String page : new String[] { "/home?o_chara_id=", "/fes?f_chara_id=" }) {
				client.onPageStarted(webView, GameServer.SITE + page + i + "&stamina_recovery=60", null);
				// The message is read from the pending intent's extra without firing the alarm.
				String message = shadowOf(alarm().operation).getSavedIntent().getStringExtra("message");
				assertTrue(page + i + ": " + message, message.contains(names[i]));
			}
		}
	}

	@Test
	public void messageFileNumberingMayHaveGapsAndTheUrlMayNameTheHeroine() throws Exception {
		dataFile("app_settings.txt", "LOCAL_PUSH=1\n");
		// Only ids 0 and 2 are named and only id 2 has a home message, so lookup must go by the
		// number in each key, not by position; [HEROIN_NAME] is replaced by the name.
		dataFile("local_push_messages.txt", "HEROIN_NAME0=Rin\nHEROIN_NAME2=Ann\nORIGINAL_RECOVERY2=[HEROIN_NAME] waits.\n"
				+ "FES_RECOVERY=Fes with [HEROIN_NAME]!\n");
		open();
		client.onPageStarted(webView, GameServer.SITE + "/home?stamina_recovery=60&o_chara_id=2", null);
		assertEquals("Ann waits.", fire(alarm()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The URL's heroin_name, percent-decoded to "Kai K", is used instead of id 0's name from
		// the file.
		client.onPageStarted(webView, GameServer.SITE + "/fes?stamina_recovery=60&f_chara_id=0&heroin_name=Kai%20K", null);
		assertEquals("Fes with Kai K!", shadowOf(alarm().operation).getSavedIntent().getStringExtra("message"));
	}

	@Test
	public void pushIsCancelledWhenSwitchedOffOrNearOrMasterOff() throws Exception {
		dataFile("app_settings.txt", "LOCAL_PUSH=1\n");
		open();
		client.onPageStarted(webView, GameServer.SITE + "/home?stamina_recovery=3600&o_chara_id=0", null);
		// Clicking the view with id localPushOnButton and then pausing must leave no alarm.
		controller.get().findViewById(R.id.localPushOnButton).performClick();
		controller.pause();
		assertNull(alarm());

		controller.resume();
		// Clicking localPushOffButton lets the next page start schedule an alarm again.
		controller.get().findViewById(R.id.localPushOffButton).performClick();
		client.onPageStarted(webView, GameServer.SITE + "/home?stamina_recovery=3600&o_chara_id=0", null);
		assertTrue(alarm() != null);
		// recovery is now under two hours away: the next resume cancels it
		app.getSharedPreferences("stamina_recovery", Context.MODE_PRIVATE).edit()
				.putLong("RecoveryTime", System.currentTimeMillis() + 3600 * 1000L).commit();
		// The pause and resume run against the RecoveryTime just written, 3,600,000 ms ahead of
		// now.
		controller.pause().resume();
		assertNull(alarm());

		// With LOCAL_PUSH=0 written before a new activity opens, a page start with a recovery time
		// schedules nothing.
		dataFile("app_settings.txt", "LOCAL_PUSH=0\n");
		open();
		client.onPageStarted(webView, GameServer.SITE + "/home?stamina_recovery=3600&o_chara_id=0", null);
		assertNull(alarm());
	}
}
