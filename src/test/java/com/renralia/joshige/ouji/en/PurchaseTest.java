/*
 * Runs in-app purchases across WebviewActivity, ChargeActivity, the PlayBillingService bound under
 * the com.android.vending component, and GameServer. A purchase starts from a page redirect that
 * the web view client intercepts. Each ChargeActivity that WebviewActivity asks for is built by
 * hand from its intent, answered through the billing service, and its result is handed back. The
 * JSG callback post is captured by PostingWebView, replayed to the server, and its redirect is fed
 * to the client; the site is then notified and a second ChargeActivity consumes the purchase.
 * Server requests, granted charges, preferences, dialogs and log lines show how each path ended.
 */
package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.vending.billing.PlayBillingService;
import com.renralia.joshige.ouji.en.adv.AdvInfo;
import com.renralia.joshige.ouji.en.delegate.ItemInfoDelegate;
import com.renralia.joshige.ouji.en.util.ItemInfo;
import com.renralia.joshige.ouji.en.util.ItemInfoService;
import com.renralia.joshige.ouji.en.util.JsgChargeHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchaseTest.PostingWebView.class)
public class PurchaseTest {
	static final String PRODUCT = "com.renralia.joshige.ouji.en.coin1";

	/** The web view's part: what the app posts to a page. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		String postedUrl;
		/**
		 * Only the last post is kept, so each check reads the post made just before it.
		 */
		byte[] postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			postedData = postData;
		}
	}

	private GameServer server;
	private Context app;
	private String snsId;
	private WebviewActivity web;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() throws Exception {
		server = Hosting.startServer();
		app = RuntimeEnvironment.getApplication();
		// The returned SNS id is the one a granted charge must carry.
		snsId = Hosting.joinGame();
		PlayBillingService.reset();
		// 1990000 in millionths is the 1.99 that the purchase report and item info show.
		PlayBillingService.addProduct(PRODUCT, 1990000, "USD");
		PlayBillingService play = Robolectric.buildService(PlayBillingService.class).create().get();
		// A bindService from the app to this component gets this service's binder, so
		// ChargeActivity talks to it in the same process.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", PlayBillingService.class.getName()), play.onBind(null));
		web = Robolectric.buildActivity(WebviewActivity.class).setup().get();
		webView = web.findViewById(R.id.webView1);
		client = shadowOf(webView).getWebViewClient();
		Hosting.appStartEnded(web);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** What a page sends the web view to: the Location of a request made with the session cookie. */
	private String pageRedirect(String url, String postBody) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location the web view would be sent to can be read.
		c.setInstanceFollowRedirects(false);
		// The cookie kept in the login preferences makes the request part of the player's session.
		c.setRequestProperty("Cookie", app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("Cookie", ""));
		if (postBody != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(postBody.getBytes("UTF-8"));
			}
		}
		// Any other status fails the test here instead of returning a null Location.
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	/** The ChargeActivity that WebviewActivity started for its result, or null; other starts are passed over. */
	private ShadowActivity.IntentForResult chargeStarted() {
		ShadowActivity.IntentForResult started = shadowOf(web).peekNextStartedActivityForResult();
		// Starts with no component, or for another class, are dropped from the queue; the
		// ChargeActivity found is left at its head.
		while (started != null && (started.intent.getComponent() == null
				|| !started.intent.getComponent().getClassName().equals(ChargeActivity.class.getName()))) {
			shadowOf(web).getNextStartedActivityForResult();
			started = shadowOf(web).peekNextStartedActivityForResult();
		}
		return started;
	}

	/** Starts ChargeActivity as WebviewActivity asked, lets it run and hands its result back. */
	private ChargeActivity runCharge(boolean answerBuy) {
		ShadowActivity.IntentForResult started = chargeStarted();
		// Takes that request off the queue, so the next chargeStarted() finds the one after it.
		shadowOf(web).getNextStartedActivityForResult();
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, started.intent).setup().get();
		if (answerBuy) {
			// Waits until ChargeActivity asks to send the purchase intent.
			Hosting.until(() -> shadowOf(charge).getLastIntentSenderRequest() != null);
			ShadowActivity.IntentSenderRequest buy = shadowOf(charge).getLastIntentSenderRequest();
			buy.send();
			// Sending the intent sender starts the billing service's buy activity on the
			// application, where it is read back.
			Intent playIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			assertEquals(PlayBillingService.ACTION_BUY, playIntent.getAction());
			Intent result = PlayBillingService.buyResult(playIntent);
			// Replying with the sender's request code routes the result to ChargeActivity's
			// purchase handling.
			charge.onActivityResult(buy.requestCode, Activity.RESULT_OK, result);
		}
		Hosting.until(charge::isFinishing);
		// Only the result code goes back, under the request code WebviewActivity gave; the data is
		// null.
		web.onActivityResult(started.requestCode, shadowOf(charge).getResultCode(), null);
		return charge;
	}

	/** The JSG callback page: the app's post goes to the platform, which sends the web view on. */
	private void jsgCallbackPage() throws Exception {
		PostingWebView shadow = (PostingWebView) Shadow.extract(webView);
		// The post body replayed to the server below yields the page's redirect.
		assertEquals(GameServer.JSG + "charge/callback", shadow.postedUrl);
		String notify = pageRedirect(shadow.postedUrl, new String(shadow.postedData, "UTF-8"));
		assertTrue(notify.startsWith("http://joshige/chargeCompNotify?send_data="));
		assertTrue(client.shouldOverrideUrlLoading(webView, notify));
	}

	private void buy() throws Exception {
		String request = pageRedirect(GameServer.SITE + "/charge/start?product_id=" + PRODUCT, null);
		assertTrue(client.shouldOverrideUrlLoading(webView, request));
	}

	@Test
	public void paidPurchaseRunsFromTheRequestToConsumeAndComplete() throws Exception {
		PlayBillingService.setPaid(true);
		buy();
		runCharge(true);
		jsgCallbackPage();
		// the site's answer, then the consume in a second ChargeActivity
		Hosting.until(() -> !server.requests("/site/charge/notice").isEmpty() && chargeStarted() != null);
		assertEquals(1, server.grantedCharges.size());
		assertEquals(snsId, server.grantedCharges.values().iterator().next());
		// No buy this time: this ChargeActivity consumes the purchase.
		runCharge(false);
		assertEquals(GameServer.SITE + "/charge/complete", shadowOf(webView).getLastLoadedUrl());
		// Action must be left at ACTION_CHARGE_WAIT once the purchase completes.
		assertEquals(JsgChargeHelper.ACTION_CHARGE_WAIT,
				app.getSharedPreferences("charge", Context.MODE_PRIVATE).getInt("Action", -1));
		// the purchase report: item info from Play, revenue in its currency
		Hosting.until(() -> ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.contains("adj_coin1")));
		// Revenue is 1.99 in USD from the billing service, not the resource price.
		assertTrue(ShadowLog.getLogsForTag("Adjust").stream().anyMatch(l -> l.msg.contains("token=adj_coin1 revenue=1.99 currency=USD")));
		assertEquals(1, server.requests("/android_app/charge_start_history").size());
	}

	@Test
	public void unpaidPurchaseEndsWithNoItem() throws Exception {
		// Without setPaid(true), the purchase counts as unpaid and no charge is granted.
		buy();
		runCharge(true);
		jsgCallbackPage();
		Hosting.until(() -> GameServer.SITE.concat("/charge/complete").equals(shadowOf(webView).getLastLoadedUrl()));
		assertEquals(0, server.grantedCharges.size());
		// The body is "send_data=" followed by Base64 with '+' written as '_'; undoing both gives
		// the JSON, which must report settlement_status 1.
		String posted = new String(Base64.decode(new String(((PostingWebView) Shadow.extract(webView))
				.postedData, "UTF-8").substring("send_data=".length()).replace("_", "+"), Base64.NO_WRAP), "UTF-8");
		assertTrue(posted, posted.contains("\"settlement_status\":1"));
	}

	@Test
	public void billingTimeoutEndsInItsErrorMessage() throws Exception {
		buy();
		ShadowActivity.IntentForResult started = chargeStarted();
		// Play's connection does not arrive: the main looper is not run while ten seconds pass
		ChargeActivity charge = Robolectric.buildActivity(ChargeActivity.class, started.intent).create().start().resume().get();
		// Polls the finish flag every 100 ms, giving up 15 s from now.
		long end = System.currentTimeMillis() + 15000;
		while (!charge.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(charge.isFinishing());
		assertTrue(WebviewActivity.chargeErrorMessage.startsWith("An error has occured.(-"));
		Hosting.until(() -> !server.requests("/android_app/start_helper_timer").isEmpty());
		// The first start_helper_timer report's send_data must contain "new IabHelper".
		assertTrue(server.requests("/android_app/start_helper_timer").get(0).form().get("send_data").contains("new IabHelper"));
		// Runs whatever the timeout left posted to the main looper before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pendingPurchaseResumesWhenTheTopPageLoadsAgain() throws Exception {
		buy();
		chargeStarted();
		// Removes the ChargeActivity request without running it, so the purchase stays pending.
		shadowOf(web).getNextStartedActivityForResult();
		// Set before the second WebviewActivity is built.
		WebviewActivity.retryMessage = true;
		WebviewActivity again = Robolectric.buildActivity(WebviewActivity.class).setup().get();
		WebView view = again.findViewById(R.id.webView1);
		String top = shadowOf(view).getLastLoadedUrl();
		// Replays the start of the top page the new activity loaded.
		shadowOf(view).getWebViewClient().onPageStarted(view, top, null);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Processing of your previous purchase will resume."));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		web = again;
		// Confirming makes the new activity start ChargeActivity again, with request code 1.
		assertEquals(1, chargeStarted().requestCode);
	}

	@Test
	public void itemInfoComesFromPlayOrFallsBackToTheResourcePriceInYen() throws Exception {
		ArrayList<String> ids = new ArrayList<>(Arrays.asList(PRODUCT, "com.renralia.joshige.ouji.en.coin2"));
		// A one-element array lets the anonymous delegate hand its result out.
		ItemInfo[] loaded = new ItemInfo[1];
		// coin2 was never added to the billing service, so only coin1 has data from it.
		new ItemInfoService(ids).load(new ItemInfoDelegate() {
			public void onLoaded(ItemInfo itemInfo) {
				loaded[0] = itemInfo;
			}

			public void onError() {
			}
		});
		Hosting.until(() -> loaded[0] != null);
		AdvInfo fromPlay = new AdvInfo(PRODUCT, loaded[0]);
		assertEquals(1.99, fromPlay.getPrice(), 0);
		assertEquals("USD", fromPlay.getCurrencyCode());
		AdvInfo fallback = new AdvInfo(
				"com.renralia.joshige.ouji.en.coin2", loaded[0]);
		// With no billing entry, price and currency come from the app's resources: 480 JPY.
		assertEquals(480, fallback.getPrice(), 0);
		assertEquals("JPY", fallback.getCurrencyCode());
	}

	@Test
	public void siteErrorOffersRetryOrCancel() throws Exception {
		// With the site notice failing, the app ends the purchase in an error dialog offering
		// retry or cancel.
		server.fail("/site/charge/notice");
		buy();
		runCharge(true);
		jsgCallbackPage();
		Hosting.until(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("An error has occured.(-"));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button reloads the web view once and sets the stored RequestUrl to ""; the
		// "x" default shows the key is still present.
		assertEquals(1, shadowOf(webView).getReloadInvocations());
		assertEquals("", app.getSharedPreferences("charge", Context.MODE_PRIVATE).getString("RequestUrl", "x"));
	}
}
