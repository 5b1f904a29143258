/*
 * Robolectric tests of push handling, run against a GameServer started fresh in setUp and stopped
 * in tearDown. The first test checks that page starts in the web view send the device's
 * registration token to the server once and do not send it again while the token is unchanged. The
 * second checks that a message handed to the Firebase messaging service becomes a notification on
 * the "general_1" channel whose tap opens LogoActivity.
 */
package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.RemoteMessage;
import com.renralia.vcode.fcm.VCFirebaseMessagingService;
import com.renralia.vcode.fcm.VCPushNotification;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class RemotePushTest {
	private GameServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = Hosting.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aNewTokenIsSentOnceAndNotAgainWhileUnchanged() throws Exception {
		String snsId = Hosting.joinGame();
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class).setup().get();
		WebView webView = web.findViewById(R.id.webView1);
		WebViewClient client = shadowOf(webView).getWebViewClient();
		client.onPageStarted(webView, GameServer.SITE + "/top", null);
		// The first page start on the game site is followed by the token reaching the server for
		// the joined user, and it must equal the token the SDK reports.
		Hosting.until(() -> server.pushTokens.containsKey(snsId));
		String token = VCPushNotification.getRegisterId(app);
		assertEquals(token, server.pushTokens.get(snsId));
		// The token must also be saved under "token" in private preferences before the second page
		// start, so that start meets an already stored, unchanged token.
		Hosting.until(() -> token.equals(app.getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "")));
		client.onPageStarted(webView, GameServer.SITE + "/mypage", null);
		// The sleep gives any unwanted second upload time to reach the server, so a count of 1
		// shows the unchanged token was not sent again.
		Thread.sleep(500);
		Hosting.until(() -> true);
		assertEquals(1, server.requests("/app/push_token").size());
	}

	/**
	 * Uses a new service for each message and returns the last notification the shadow manager
	 * holds, which is the one just posted; if no notification was posted, get(-1) throws.
	 */
	private Notification deliver(RemoteMessage message) {
		VCFirebaseMessagingService service = Robolectric.buildService(VCFirebaseMessagingService.class).create().get();
		service.onMessageReceived(message);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getAllNotifications().get(shadowOf(manager).getAllNotifications().size() - 1);
	}

	@Test
	public void aDeliveredPushShowsOnTheChannelAndOpensTheApp() {
		// Creating the launch activity must register the "general_1" channel before any push
		// arrives.
		Robolectric.buildActivity(LogoActivity.class).create();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("general_1", manager.getNotificationChannel("general_1").getId());

		// The first message carries its text in a map under "message" and the second carries it as
		// the second argument, and both texts must appear as EXTRA_TEXT.
		Notification data = deliver(new RemoteMessage(Collections.singletonMap("message", "New event started!"), null));
		assertEquals("general_1", data.getChannelId());
		assertEquals("New event started!", data.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Ouji", data.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(LogoActivity.class.getName(), shadowOf(data.contentIntent).getSavedIntent().getComponent().getClassName());

		Notification shown = deliver(new RemoteMessage(null, "Your gift arrived."));
		assertEquals("Your gift arrived.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// a manifest with no meta-data: the push still shows, with the SDK's defaults
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		Notification plain = deliver(new RemoteMessage(null, "Plain push."));
		assertEquals("Plain push.", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}
}
