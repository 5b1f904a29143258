/*
 * Drives the top screen, NonmemberActivity, through taps on its start, transfer and restore bands
 * against a GameServer. It checks what each path leaves behind: the activity started next, dialogs
 * and their buttons, stored preferences and the requests the server saw. open() seeds the stored
 * recovery-check result before building the activity, and tap() turns a height on the 1280-high
 * top image into a touch. dialogSaying() waits until a dialog with the given text is up. Server
 * fields such as the maintenance level, failing paths and the recovery status are set before the
 * tap that reaches them.
 */
package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.renralia.joshige.ouji.en.util.JsgCommonHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class NonmemberTest {
	private GameServer server;
	private Context app;

	@Before
	public void setUp() throws Exception {
		server = Hosting.startServer();
		app = RuntimeEnvironment.getApplication();
		Hosting.grantPermissions();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Opens the top with the recovery check's stored result. */
	private NonmemberActivity open(String status, String confirmStatus) {
		// These values choose the path a start takes: the tests use "0","1" for a fresh terminal,
		// "0","0" where a start asks about continuing earlier data, and "1","" where the recovery
		// check runs.
		app.getSharedPreferences("recovery", Context.MODE_PRIVATE).edit().putString("Status", status)
				.putString("ConfirmStatus", confirmStatus).putString("SnsId", "").commit();
		return Robolectric.buildActivity(NonmemberActivity.class).setup().get();
	}

	/** Taps at a height of the 1280-high top image, on the left or right half. */
	private void tap(NonmemberActivity top, float imageY, boolean right) {
		// Display size, not view size: the y is scaled from 1280 to the display height, so a START
		// tap (1020) on a 1920-high display lands at 1530.
		float h = top.getWindowManager().getDefaultDisplay().getHeight();
		float w = top.getWindowManager().getDefaultDisplay().getWidth();
		long now = SystemClock.uptimeMillis();
		// x is 10 px in from the left or right edge, and onTouchEvent is called on the activity
		// itself rather than dispatched through the view tree.
		top.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, right ? w - 10 : 10, h * imageY / 1280f, 0));
	}

	/**
	 * Heights on the 1280-high top image: START is the start band, and TRANSFER is the transfer
	 * band on the left half and the restore band on the right.
	 */
	private static final float START = 1020, TRANSFER = 1180;

	private AlertDialog dialogSaying(String text) {
		// Only a latest dialog whose message contains text ends the wait; an earlier dialog with
		// other text does not.
		Hosting.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text));
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Runs the work the click posted to the main looper, so the next dialog or activity start
		// can appear.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server learns this terminal, as an earlier install of the game would have made it. */
	private void earlierInstall() throws Exception {
		// A 302 from game_start registers this terminal on the server; the tests that call this
		// then expect restorable data.
		assertEquals(302, Hosting.gameStart().getResponseCode());
	}

	@Test
	public void startOnANewTerminalStartsTheGameAndOpensTheWebView() {
		NonmemberActivity top = open("0", "1");
		tap(top, START, false);
		// The start finishes asynchronously, so the test waits for an activity start before
		// reading it.
		Hosting.until(() -> shadowOf(top).peekNextStartedActivity() != null);
		assertEquals(WebviewActivity.class.getName(), Hosting.nextStarted(top).getComponent().getClassName());
		// transfer is a static flag on WebviewActivity; a plain start must leave it false.
		assertEquals(false, WebviewActivity.transfer);
		String snsId = app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).getString("SnsId", "");
		// The stored SnsId must be the one the server assigned to this terminal's key.
		assertEquals(server.snsIdOf(new JsgCommonHelper(app).getTerminalKey()), snsId);
		assertEquals(GameServer.SITE + "/top", app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("CallbackUrl", ""));
		assertTrue(app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("Cookie", "").startsWith("jsg_session="));
	}

	/** Where a y of the 1280-high top image is drawn in the window. */
	private static float drawnY(ImageView image, float imageY) {
		// The image y is first scaled to the drawable's own height, so for a 2560-high drawable
		// 935 becomes 1870; the image matrix then maps it to view coordinates.
		float[] point = { 0, imageY * image.getDrawable().getIntrinsicHeight() / 1280f };
		image.getImageMatrix().mapPoints(point);
		int[] location = new int[2];
		image.getLocationInWindow(location);
		// Adding the view's top in the window gives a y that dispatchTouchEvent routes through the
		// real view tree.
		return location[1] + point[1];
	}

	@Test
	public void aTapOnTheDrawnStartBandStartsTheGameAndATapAboveItDoesNot() throws Exception {
		NonmemberActivity top = open("0", "1");
		ImageView image = (ImageView) ((FrameLayout) shadowOf(top).getContentView()).getChildAt(0);
		long now = SystemClock.uptimeMillis();
		// 935 lies above the start band.
		top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, drawnY(image, 935), 0));
		Thread.sleep(300);
		// A start queries maintenance_check, as the maintenance test shows, so no request after
		// 300 ms means the tap was ignored.
		assertEquals(0, server.requests("/app/maintenance_check").size());
		top.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, drawnY(image, 1095), 0));
		Hosting.until(() -> shadowOf(top).peekNextStartedActivity() != null);
	}

	@Test
	public void transferOpensTheWebViewInTransferMode() {
		NonmemberActivity top = open("0", "1");
		tap(top, TRANSFER, false);
		Hosting.until(() -> shadowOf(top).peekNextStartedActivity() != null);
		assertEquals(WebviewActivity.class.getName(), Hosting.nextStarted(top).getComponent().getClassName());
		assertEquals(true, WebviewActivity.transfer);
		// Transfer opens the web view without ever calling game_start.
		assertEquals(0, server.requests("/app/game_start").size());
	}

	@Test
	public void maintenanceShowsItsMessageAndStartsNothing() {
		// With level "1" the server reports maintenance with this message.
		server.maintenanceLevel = "1";
		server.maintenanceMessage = "Back at 15:00";
		NonmemberActivity top = open("0", "1");
		tap(top, START, false);
		click(dialogSaying("Back at 15:00"), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, server.requests("/app/game_start").size());
		// After OK on the message, game_start was never called and nothing was started.
		assertEquals(null, shadowOf(top).getNextStartedActivity());
	}

	@Test
	public void networkErrorShowsTheConnectionDialog() {
		// Stopped before the tap, so every request the start makes fails to connect.
		server.stop();
		NonmemberActivity top = open("0", "1");
		tap(top, START, false);
		AlertDialog dialog = dialogSaying("Check your signal");
		assertEquals("Connection Error", shadowOf(dialog).getTitle().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, shadowOf(top).getNextStartedActivity());
	}

	@Test
	public void dataRestoreRecoversTheEarlierGame() throws Exception {
		earlierInstall();
		NonmemberActivity top = open("0", "0");
		// The right half at TRANSFER is the restore band, which asks for confirmation first.
		tap(top, TRANSFER, true);
		click(dialogSaying("Restoring data. \nAre you sure?"), DialogInterface.BUTTON_POSITIVE);
		click(dialogSaying("Data has been restored."), DialogInterface.BUTTON_POSITIVE);
		assertEquals(WebviewActivity.class.getName(), Hosting.nextStarted(top).getComponent().getClassName());
		assertEquals(server.snsIdOf(new JsgCommonHelper(app).getTerminalKey()),
				app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).getString("SnsId", ""));
		// A restore sends the web view to /mypage, where a new start goes to /top.
		assertEquals(GameServer.SITE + "/mypage", app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("CallbackUrl", ""));
	}

	@Test
	public void startWithRestorableDataOffersNewGameOrRestore() throws Exception {
		earlierInstall();
		NonmemberActivity top = open("0", "0");
		tap(top, START, false);
		// The negative button on the continue prompt chooses restore, which calls data_recovery
		// once.
		click(dialogSaying("If you have data that you wish to continue"), DialogInterface.BUTTON_NEGATIVE);
		click(dialogSaying("Data has been restored."), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, server.requests("/app/data_recovery").size());
	}

	@Test
	public void restoreWithNoDataOrAnErrorSaysSo() {
		NonmemberActivity top = open("0", "0");
		tap(top, TRANSFER, true);
		click(dialogSaying("Restoring data. \nAre you sure?"), DialogInterface.BUTTON_POSITIVE);
		// Without earlierInstall the server has nothing to restore for this terminal.
		click(dialogSaying("You have no data to restore at this time."), DialogInterface.BUTTON_POSITIVE);

		// With the recovery endpoint failing, the same steps end in a retry prompt instead.
		server.fail("/jsgpf/app/data_recovery");
		tap(top, TRANSFER, true);
		click(dialogSaying("Restoring data. \nAre you sure?"), DialogInterface.BUTTON_POSITIVE);
		dialogSaying("Would you like to retry?");
	}

	@Test
	public void failedRestoreConnectionIsNotCarriedOverToTheNextStart() throws Exception {
		NonmemberActivity top = open("0", "0");
		tap(top, TRANSFER, true);
		AlertDialog sure = dialogSaying("Restoring data. \nAre you sure?");
		// Stopped while the confirm dialog is up, so the failure hits the restore request itself.
		server.stop();
		click(sure, DialogInterface.BUTTON_POSITIVE);
		click(dialogSaying("Would you like to retry?"), DialogInterface.BUTTON_NEGATIVE);
		// The start below must reach the continue prompt with the new server rather than fail with
		// the earlier error.
		server = Hosting.startServer();
		tap(top, START, false);
		dialogSaying("If you have data that you wish to continue");
	}

	@Test
	public void eachStartRetriesTheRecoveryCheckInFull() {
		// With confirm status "9", one start makes six recovery_confirm requests before the
		// not-found dialog.
		server.recoveryConfirmStatus = "9";
		NonmemberActivity top = open("1", "");
		tap(top, START, false);
		AlertDialog first = dialogSaying("Unable to find previous gameplay data.");
		assertEquals(6, server.requests("/app/recovery_confirm").size());
		click(first, DialogInterface.BUTTON_NEGATIVE);
		tap(top, START, false);
		Hosting.until(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		// Twelve in all: the second start made all six requests again rather than reusing the
		// first start's result.
		assertEquals(12, server.requests("/app/recovery_confirm").size());
	}

	@Test
	public void failedRecoveryCheckOffersANewGame() {
		// A failing check ends in the same not-found dialog, whose positive button starts a new
		// game.
		server.fail("/jsgpf/app/recovery_confirm");
		NonmemberActivity top = open("1", "");
		tap(top, START, false);
		click(dialogSaying("Unable to find previous gameplay data."), DialogInterface.BUTTON_POSITIVE);
		Hosting.until(() -> shadowOf(top).peekNextStartedActivity() != null);
		assertEquals(1, server.requests("/app/game_start").size());
	}
}
