package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renralia.joshige.ouji.en.util.JsgCommonHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.GameServer;

/** The host's part in the tests: the server stand-in, granted permissions, playable media, waiting. */
final class Hosting {
	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private Hosting() {
	}

	static GameServer startServer() throws Exception {
		// These static flags live on between tests in one JVM, so each test starts from the same
		// values.
		WebviewActivity.startNotify = true;
		WebviewActivity.transfer = false;
		WebviewActivity.popupBannerActive = false;
		WebviewActivity.popupRestart = false;
		WebviewActivity.incompleteSettlementing = false;
		WebviewActivity.chargeErrorMessage = "";
		WebviewActivity.chargeErrorResponseCode = 0;
		AttentionActivity.latestAppVersionCode = -1;
		// Every media source is reported as 1000 ms long with no preparation delay, so prepare()
		// succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Serves the app's own assets. The path is relative to the working directory.
		return new GameServer().start(Paths.get("src/main/assets"));
	}

	static void grantPermissions() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Runs the main looper (and the time that animations and timers wait for) until the condition holds. */
	static void until(BooleanSupplier condition) {
		// Fails the test after 20 seconds of wall-clock time.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Moves the looper clock forward 100 ms each round so that timers and animations fire.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				// The short real sleep gives background threads time to run.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the web view's app-start task has ended: its flag, which holds back the page's own requests, is clear. */
	static void appStartEnded(WebviewActivity web) {
		// asyncTask is a private field that is true while the task runs.
		until(() -> !ReflectionHelpers.<Boolean>getField(web, "asyncTask"));
	}

	/** The server's game start for this terminal, as an install of the game asks for it; not yet stored. */
	static HttpURLConnection gameStart() throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(GameServer.JSG + "app/game_start").openConnection();
		// Redirects are not followed, so the Location and Set-Cookie headers of this reply can be
		// read.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("phone_identifier_key=" + URLEncoder.encode(
					new JsgCommonHelper(RuntimeEnvironment.getApplication()).getTerminalKey(), "UTF-8")).getBytes());
		}
		// Forces the request to be sent before the connection is returned.
		c.getResponseCode();
		return c;
	}

	/** A game started for this terminal, stored as NonmemberActivity stores it; returns the sns id. */
	static String joinGame() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		grantPermissions();
		HttpURLConnection c = gameStart();
		// The sns id is everything after "sns_id=" in Location.
		String snsId = c.getHeaderField("Location").replaceAll(".*sns_id=", "");
		// Keeps only the name=value part of the cookie.
		String cookie = c.getHeaderField("Set-Cookie").replaceAll(";.*", "");
		app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("CallbackUrl", GameServer.SITE + "/top")
				.putString("Cookie", cookie).commit();
		app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).edit().putString("SnsId", snsId)
				.putString("AppStartTime", "2026-12-1010:00:00").commit();
		return snsId;
	}

	/** The next activity the given one started, or null. */
	static Intent nextStarted(Activity activity) {
		// Removes the intent it returns, so each call gives the next one.
		return shadowOf(activity).getNextStartedActivity();
	}
}
