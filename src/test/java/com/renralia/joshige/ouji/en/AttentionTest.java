/*
 * Robolectric tests of the startup screen's branches. After the recovery check and a tap, the
 * screen goes to the opening movie, the update dialog, the popup banners or the web view. Which
 * one depends on stored login state, granted permissions and what the test server is set to
 * return. Each test starts a fresh server in setUp and stops it in tearDown, and the helpers tap
 * and pump the main looper until something is started or shown.
 */
package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AttentionTest {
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

	/**
	 * A single ACTION_DOWN at (100, 100) is the whole tap; no UP event follows.
	 */
	private void tap(AttentionActivity attention) {
		long now = SystemClock.uptimeMillis();
		attention.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
	}

	/** Waits for the server's answers, taps and returns where the screen goes. */
	private Intent tapThrough(AttentionActivity attention) {
		// Waiting first for recovery_confirm to reach the server keeps the taps from racing the
		// startup request.
		Hosting.until(() -> !server.requests("/app/recovery_confirm").isEmpty());
		// Taps repeat, because a tap before the startup answers arrive may not move on. The loop
		// stops once either an Activity is started or a dialog is shown.
		Hosting.until(() -> {
			tap(attention);
			return shadowOf(attention).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		// Returns null when only a dialog appeared.
		return Hosting.nextStarted(attention);
	}

	private void joined() {
		// Storing a CallbackUrl puts the user in the joined state these tests use to reach the
		// banner and web view branches.
		app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("CallbackUrl", GameServer.SITE + "/top").commit();
	}

	@Test
	public void firstLaunchGoesToTheOpeningMovieAfterTheRecoveryCheck() {
		Hosting.grantPermissions();
		AttentionActivity attention = Robolectric.buildActivity(AttentionActivity.class).setup().get();
		Intent next = tapThrough(attention);
		assertEquals(MoviePlayerActivity.class.getName(), next.getComponent().getClassName());
		// playMode is a static field, so this reads the value the startup screen set before
		// starting the movie.
		assertEquals("nonmember", MoviePlayerActivity.playMode);
		// The recovery check must leave ConfirmStatus "1" and Status "0" in the recovery
		// preferences.
		assertEquals("1", app.getSharedPreferences("recovery", Context.MODE_PRIVATE).getString("ConfirmStatus", ""));
		assertEquals("0", app.getSharedPreferences("recovery", Context.MODE_PRIVATE).getString("Status", ""));
	}

	@Test
	public void firstLaunchGoesOnWhenTheRecoveryCheckFails() {
		// A failed recovery request must not block the way to the movie.
		server.fail("/jsgpf/app/recovery_confirm");
		Hosting.grantPermissions();
		AttentionActivity attention = Robolectric.buildActivity(AttentionActivity.class).setup().get();
		assertEquals(MoviePlayerActivity.class.getName(), tapThrough(attention).getComponent().getClassName());
	}

	/** A tap without permissions asks for them; they are granted once the startup requests have answered. */
	private void tapAndGrant(AttentionActivity attention) {
		tap(attention);
		// The permissions must be requested in exactly this order: storage read, storage write,
		// phone state.
		assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE), Arrays.asList(shadowOf(attention).getLastRequestedPermission().requestedPermissions));
		// Robolectric records the permission request as a started activity; consuming it here
		// keeps it out of later nextStarted checks.
		assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Hosting.nextStarted(attention).getAction());
		// The grant waits until the activity's dataRequest flag is true.
		Hosting.until(() -> ReflectionHelpers.<Boolean>getField(attention, "dataRequest"));
		Hosting.grantPermissions();
		// Request code 1 with three grants answers the request that the tap opened.
		attention.onRequestPermissionsResult(1, new String[3], new int[] { PackageManager.PERMISSION_GRANTED,
				PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
	}

	@Test
	public void withoutPermissionsATapAsksForThemAndTheGrantMovesOn() {
		AttentionActivity attention = Robolectric.buildActivity(AttentionActivity.class).setup().get();
		tapAndGrant(attention);
		Hosting.until(() -> shadowOf(attention).peekNextStartedActivity() != null);
		assertEquals(MoviePlayerActivity.class.getName(), Hosting.nextStarted(attention).getComponent().getClassName());
	}

	/** A second tap while the request is open is cancelled by the framework; the open request's grant still moves on. */
	@Test
	public void aSecondTapBeforeTheAnswerLeavesTheOpenRequestAndTheGrantMovesOn() {
		AttentionActivity attention = Robolectric.buildActivity(AttentionActivity.class).setup().get();
		// This first tap opens a request, so the tap inside tapAndGrant arrives while that request
		// is still open.
		tap(attention);
		tapAndGrant(attention);
		Hosting.until(() -> shadowOf(attention).peekNextStartedActivity() != null);
		assertEquals(MoviePlayerActivity.class.getName(), Hosting.nextStarted(attention).getComponent().getClassName());
	}

	@Test
	public void theGrantStillOffersAForcedUpdateInsteadOfMovingOn() {
		// With updateType 1, the server's latestVersion of 13 makes it announce a forced update.
		server.latestVersion = 13;
		server.updateType = 1;
		AttentionActivity attention = Robolectric.buildActivity(AttentionActivity.class).setup().get();
		tapAndGrant(attention);
		Hosting.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("An Update is Available.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Three seconds of looper time pass with nothing started: the dialog holds the screen even
		// after the grant.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(attention).peekNextStartedActivity());
	}

	@Test
	public void forcedUpdateOffersOnlyTheStore() {
		server.latestVersion = 13;
		server.updateType = 1;
		Hosting.grantPermissions();
		AttentionActivity attention = Robolectric.buildActivity(AttentionActivity.class).setup().get();
		assertNull(tapThrough(attention));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("An Update is Available.", shadowOf(dialog).getTitle().toString());
		// A forced update hides the negative button, so the store is the only way on.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Hosting.until(() -> shadowOf(attention).peekNextStartedActivity() != null);
		// The positive button opens the Play Store listing for this package.
		assertEquals("market://details?id=com.renralia.joshige.ouji.en", Hosting.nextStarted(attention).getData().toString());
	}

	@Test
	public void laterUpdateGoesOnToTheStoredPopupBanners() {
		server.latestVersion = 13;
		// updateType 2 lets the dialog be dismissed, and the server returns two banner ids.
		server.updateType = 2;
		server.popupIds = Arrays.asList("5", "6");
		joined();
		Hosting.grantPermissions();
		AttentionActivity attention = Robolectric.buildActivity(AttentionActivity.class).setup().get();
		assertNull(tapThrough(attention));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// The negative button skips the store and lets startup continue.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Hosting.until(() -> shadowOf(attention).peekNextStartedActivity() != null);
		Intent next = Hosting.nextStarted(attention);
		assertEquals(PopupbannerActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("attention", next.getStringExtra("activity_name"));
		// The ids are stored comma-joined in the order the server sent them.
		assertEquals("5,6", app.getSharedPreferences("popup_banner", Context.MODE_PRIVATE).getString("PopupIds", ""));
	}

	@Test
	public void joinedUserWithoutBannersGoesToTheWebView() {
		joined();
		Hosting.grantPermissions();
		AttentionActivity attention = Robolectric.buildActivity(AttentionActivity.class).setup().get();
		Intent next = tapThrough(attention);
		assertNotNull(next);
		assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
		// Banner ids are requested exactly once, even though none come back.
		assertEquals(1, server.requests("/app/popup_ids").size());
	}
}
