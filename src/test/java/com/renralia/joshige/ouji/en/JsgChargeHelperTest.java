/*
 * Tests of JsgChargeHelper's rules: which URLs start a purchase, how an error URL and Play's
 * response codes become statuses, and how the site's notice is checked against the purchase. State
 * survives between helpers through the "charge" preferences, so tests clear them wherever a fresh
 * start is needed. setUp also resets the static WebviewActivity flags.
 */
package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.Base64;

import com.renralia.joshige.ouji.en.util.JsgChargeHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

/** The rules the purchase flow rests on. */
@RunWith(RobolectricTestRunner.class)
public class JsgChargeHelperTest {
	/**
	 * The developerPayload "77" matches the u_charge_info_id of FULL_REQUEST.
	 */
	private static final String PURCHASE = "{\"productId\":\"coin1\",\"developerPayload\":\"77\",\"purchaseToken\":\"t\"}";
	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		WebviewActivity.incompleteSettlementing = false;
		WebviewActivity.retryProcess = true;
	}

	private JsgChargeHelper helper() {
		return new JsgChargeHelper(app, "101", "1", "0");
	}

	private static String request(String json) {
		// A request URL is the prefix followed by no-wrap Base64 of the JSON, with '+' replaced by
		// '_'.
		return JsgChargeHelper.JSG_URL_CHARGE_REQUEST
				+ Base64.encodeToString(json.getBytes(), Base64.NO_WRAP).replace("+", "_");
	}

	/**
	 * call_back is URL-encoded inside the JSON; the assertion on getCallBackUrl expects it
	 * decoded.
	 */
	private static final String FULL_REQUEST = request("{\"u_charge_info_id\":\"77\",\"sns_id\":\"sns1\",\"product_id\":\"coin1\","
			+ "\"call_back\":\"http%3A%2F%2F127.0.0.1%3A18080%2Fjsgpf%2Fcharge%2Fcallback\"}");

	@Test
	public void chargeRequestNeedsEveryParameterAndRestartsWhilePending() {
		JsgChargeHelper helper = helper();
		assertEquals(JsgChargeHelper.JSG_HANDLING_SUCCESS, helper.handlingJsgUrl(FULL_REQUEST));
		assertEquals(JsgChargeHelper.ACTION_CHARGE_REQUEST, helper.getAction());
		assertEquals("http://127.0.0.1:18080/jsgpf/charge/callback", helper.getCallBackUrl());
		// A second helper sees the first one's pending charge and answers RESTART, both for a new
		// request and for a response URL.
		assertEquals(JsgChargeHelper.JSG_HANDLING_RESTART, helper().handlingJsgUrl(FULL_REQUEST));
		assertEquals(JsgChargeHelper.JSG_HANDLING_RESTART,
				helper().handlingJsgUrl(JsgChargeHelper.JSG_URL_CHARGE_RESPONSE + "{}"));

		app.getSharedPreferences("charge", Context.MODE_PRIVATE).edit().clear().commit();
		JsgChargeHelper missing = helper();
		// A request without product_id skips straight to the JSG response action.
		missing.handlingJsgUrl(request("{\"u_charge_info_id\":\"78\",\"sns_id\":\"sns1\",\"call_back\":\"x\"}"));
		assertEquals(JsgChargeHelper.ACTION_CHARGE_JSG_RESPONSE, missing.getAction());
	}

	@Test
	public void errorUrlCompletesOnIncorrectParametersOnlyWhenStatusIsTwo() {
		JsgChargeHelper helper = helper();
		// Only status 2 completes the charge and clears the stored request URL; status 1 leads to
		// a JSG response instead.
		helper.handlingJsgUrl(JsgChargeHelper.JSG_URL_CHARGE_RESPONSE_ERROR + "?status=2&u_charge_info_id=5");
		assertEquals(JsgChargeHelper.ACTION_CHARGE_COMPLETE, helper.getAction());
		assertEquals("", helper.loadRequestUrl());
		helper.handlingJsgUrl(JsgChargeHelper.JSG_URL_CHARGE_RESPONSE_ERROR + "?status=1&u_charge_info_id=5");
		assertEquals(JsgChargeHelper.ACTION_CHARGE_JSG_RESPONSE, helper.getAction());
	}

	@Test
	public void replyCarriesTheSettlementStatusOfPlaysResponseCode() throws Exception {
		// Each pair is a Play response code and its expected settlement_status: 0 gives 0, 1 gives
		// 1, and 7 gives 2.
		int[][] codeToStatus = { { 0, 0 }, { 1, 1 }, { 7, 2 } };
		for (int[] c : codeToStatus) {
			app.getSharedPreferences("charge", Context.MODE_PRIVATE).edit().clear().commit();
			JsgChargeHelper helper = helper();
			helper.handlingJsgUrl(FULL_REQUEST);
			helper.setResponseCode(c[0]);
			helper.saveResponseData();
			helper.setAction(JsgChargeHelper.ACTION_CHARGE_JSG_RESPONSE);
			// Purchase data is present only when Play reported success.
			helper.setPurchaseDate(c[0] == 0 ? PURCHASE : "");
			// This reverses the request encoding: drop "send_data=", turn '_' back into '+', then
			// Base64-decode to JSON.
			String sendData = helper.returnParamList().substring("send_data=".length()).replace("_", "+");
			JSONObject reply = new JSONObject(new String(Base64.decode(sendData, Base64.NO_WRAP)));
			assertEquals(c[1], reply.getInt("settlement_status"));
			// Code 1 is reported as error code 0, and other codes as themselves; for example, 7
			// stays 7.
			assertEquals(c[0] == 1 ? 0 : c[0], reply.getInt("play_store_error_code"));
			assertEquals("77", reply.getString("u_charge_info_id"));
			assertEquals(2, reply.getInt("call_back_type"));
		}
	}

	/** A helper waiting for the site's answer (action 3), with or without Play's purchase. */
	private JsgChargeHelper awaitingSite(boolean purchased) throws Exception {
		app.getSharedPreferences("charge", Context.MODE_PRIVATE).edit().clear().commit();
		JsgChargeHelper helper = helper();
		helper.handlingJsgUrl(FULL_REQUEST);
		helper.setAction(JsgChargeHelper.ACTION_CHARGE_JSG_RESPONSE);
		helper.setPurchaseDate(purchased ? PURCHASE : "");
		helper.setSignatureData(purchased ? "sig" : "");
		helper.saveData();
		// The JSG answer carries status "0" and a next_get_url, which must move the helper to the
		// site-response action.
		helper.handlingJsgUrl(JsgChargeHelper.JSG_URL_CHARGE_RESPONSE + URLEncoder.encode(
				"{\"status\":\"0\",\"settlement_status\":\"0\",\"settlement_id\":\"9\",\"sns_id\":\"sns1\","
						+ "\"next_get_url\":\"http://127.0.0.1:18080/site/charge/notice\"}", "UTF-8"));
		assertEquals(JsgChargeHelper.ACTION_CHARGE_SITE_RESPONSE, helper.getAction());
		return helper;
	}

	private static String site(String result, String callBack) {
		return "{\"result\":\"" + result + "\",\"call_back\":\"" + callBack + "\"}";
	}

	@Test
	public void siteNoticeIsCheckedAgainstThePurchasePerResult() throws Exception {
		String cb = "http%3A%2F%2F127.0.0.1%3A18080%2Fsite%2Fcharge%2Fcomplete";
		JsgChargeHelper success = awaitingSite(true);
		assertEquals(JsgChargeHelper.JSG_HANDLING_SUCCESS, success.chargeNotice(site("1", cb)));
		assertEquals(JsgChargeHelper.ACTION_CHARGE_NOTICE, success.getAction());
		assertEquals("http://127.0.0.1:18080/site/charge/complete", success.getSiteCallBackUrl());

		// Each of these is an error: result 1 without a purchase, 2 or 3 with one, an empty
		// callback, or an unknown result 9.
		assertEquals(JsgChargeHelper.JSG_HANDLING_ERROR, awaitingSite(false).chargeNotice(site("1", cb)));
		assertEquals(JsgChargeHelper.JSG_HANDLING_ERROR, awaitingSite(true).chargeNotice(site("2", cb)));
		assertEquals(JsgChargeHelper.JSG_HANDLING_ERROR, awaitingSite(true).chargeNotice(site("3", cb)));
		assertEquals(JsgChargeHelper.JSG_HANDLING_ERROR, awaitingSite(true).chargeNotice(site("1", "")));
		assertEquals(JsgChargeHelper.JSG_HANDLING_ERROR, awaitingSite(true).chargeNotice(site("9", cb)));
		JsgChargeHelper cancel = awaitingSite(false);
		// Result 2 without a purchase completes the charge.
		assertEquals(JsgChargeHelper.JSG_HANDLING_SUCCESS, cancel.chargeNotice(site("2", cb)));
		assertEquals(JsgChargeHelper.ACTION_CHARGE_COMPLETE, cancel.getAction());

		JsgChargeHelper havingItem = awaitingSite(true);
		// Result 5 with a purchase leads to the notice, just as result 1 does.
		assertEquals(JsgChargeHelper.JSG_HANDLING_SUCCESS, havingItem.chargeNotice(site("5", cb)));
		assertEquals(JsgChargeHelper.ACTION_CHARGE_NOTICE, havingItem.getAction());
	}

	@Test
	public void siteSystemErrorWaitsRetriesOnceThenCompletes() throws Exception {
		String cb = "http%3A%2F%2F127.0.0.1%3A18080%2Fsite%2Fcharge%2Fcomplete";
		WebviewActivity.incompleteSettlementing = true;
		JsgChargeHelper waiting = awaitingSite(false);
		assertEquals(JsgChargeHelper.JSG_HANDLING_SUCCESS, waiting.chargeNotice(site("4", cb)));
		assertEquals(JsgChargeHelper.ACTION_CHARGE_WAIT, waiting.getAction());

		// The same result 4 gives RESTART here and completion on the next helper. Since identical
		// input changes its outcome, these three calls must keep this order.
		assertEquals(JsgChargeHelper.JSG_HANDLING_RESTART, awaitingSite(false).chargeNotice(site("4", cb)));
		JsgChargeHelper complete = awaitingSite(false);
		assertEquals(JsgChargeHelper.JSG_HANDLING_SUCCESS, complete.chargeNotice(site("4", cb)));
		assertEquals(JsgChargeHelper.ACTION_CHARGE_COMPLETE, complete.getAction());
		// Completion clears the stored request URL.
		assertEquals("", complete.loadRequestUrl());
	}
}
