/*
 * Checks PopupbannerActivity, which shows the banners whose ids are stored through JsgCommonHelper
 * one at a time, then starts WebviewActivity or finishes. setUp stores two ids and sets the static
 * WebviewActivity flags that the activity changes. Each test builds the activity from an intent
 * naming the screen it came from, and closeBanner() clicks close and waits for the layout's
 * animation to end. The last test swaps in a WebView shadow that records the initial scale.
 */
package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.View;
import android.webkit.WebView;

import com.renralia.joshige.ouji.en.util.JsgCommonHelper;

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
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PopupbannerTest {
	/** The web view's part: the scale the app sets. */
	@Implements(WebView.class)
	public static class ScalingWebView extends ShadowWebView {
		/**
		 * Last value passed to setInitialScale, or 0 if it was never called.
		 */
		int initialScale;

		@Implementation
		protected void setInitialScale(int scale) {
			initialScale = scale;
		}
	}

	private Context app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Set to known values before each test, since the tests assert how the activity changes
		// them.
		WebviewActivity.startNotify = true;
		WebviewActivity.popupRestart = false;
		// Two ids, so the first test needs two closes before the web view opens.
		new JsgCommonHelper(app).savePopupIds("5,6");
	}

	private PopupbannerActivity open(String from) {
		// activity_name tells the activity which screen opened it; the tests use "attention" and
		// "webview".
		Intent intent = new Intent(app, PopupbannerActivity.class).putExtra("activity_name", from);
		return Robolectric.buildActivity(PopupbannerActivity.class, intent).setup().get();
	}

	private void closeBanner(PopupbannerActivity popup) {
		View layout = popup.findViewById(R.id.popupbannerLayout);
		popup.findViewById(R.id.popupBannerCloseButton).performClick();
		// Waiting for the animation to clear lets the close finish before the next check.
		Hosting.until(() -> layout.getAnimation() == null);
	}

	@Test
	public void bannersShowInTurnThenTheWebViewOpens() {
		PopupbannerActivity popup = open("attention");
		// popupBannerActive must already be set once the activity is up.
		assertTrue(WebviewActivity.popupBannerActive);
		assertEquals(View.VISIBLE, popup.findViewById(R.id.popupbannerLayout).getVisibility());
		assertEquals(View.VISIBLE, popup.findViewById(R.id.popupBannerBackLayout).getVisibility());
		closeBanner(popup);
		assertEquals(View.VISIBLE, popup.findViewById(R.id.popupbannerLayout).getVisibility());
		// After the first close the second banner is showing and nothing has been started yet.
		assertEquals(null, shadowOf(popup).peekNextStartedActivity());
		closeBanner(popup);
		Intent next = Hosting.nextStarted(popup);
		assertEquals(WebviewActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("popupBanner", next.getStringExtra("activity_name"));
		JsgCommonHelper helper = new JsgCommonHelper(app);
		// After the last banner the stored ids are emptied, and the read date, kept as a
		// millisecond string, is within a minute of now.
		assertEquals("", helper.getPopupIds());
		assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(helper.getPopupReadDate())) < 60000);
		assertEquals(false, helper.checkPopupBannerRead());
	}

	@Test
	public void bannerLinksOpenTheBrowserOrAnAnnounceView() {
		new JsgCommonHelper(app).savePopupIds("5");
		PopupbannerActivity popup = open("webview");
		// over the web view the banner screen has no art of its own and lets the page show through
		assertEquals(View.GONE, popup.findViewById(R.id.popupBannerBackLayout).getVisibility());
		assertEquals(PixelFormat.TRANSPARENT, popup.getWindow().getDecorView().getBackground().getOpacity());
		WebView banner = popup.findViewById(R.id.popupBannerWebView);
		// A link@web= URL is intercepted and opened as an activity whose data is the URL after
		// "web=".
		assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://joshige/link@web=http://example.org/event"));
		assertEquals("http://example.org/event", Hosting.nextStarted(popup).getData().toString());

		// A link@full_popup= URL stays in the app: it loads in the announce web view, whose layout
		// becomes visible.
		shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://joshige/link@full_popup=http://127.0.0.1:18080/jsgpf/announce/1");
		WebView announce = popup.findViewById(R.id.jsgAnnounceWebView);
		assertEquals(View.VISIBLE, popup.findViewById(R.id.jsgAnnounceLayout).getVisibility());
		assertEquals("http://127.0.0.1:18080/jsgpf/announce/1", shadowOf(announce).getLastLoadedUrl());
		popup.findViewById(R.id.jsgWebViewCloseButton).performClick();
		Hosting.until(() -> popup.findViewById(R.id.jsgAnnounceLayout).getVisibility() == View.GONE);

		closeBanner(popup);
		// With a single id, closing its banner finishes the activity and clears startNotify.
		assertTrue(popup.isFinishing());
		assertEquals(false, WebviewActivity.startNotify);
	}

	/**
	 * A 1200 by 1920 dp screen at mdpi: both the banner and the size_popup announce view must get
	 * the same initial scale, 375.
	 */
	@Test
	@Config(qualifiers = "w1200dp-h1920dp-mdpi", shadows = ScalingWebView.class)
	public void tabletBannerAndAnnounceAreScaledByTheWholeRate() {
		PopupbannerActivity popup = open("webview");
		WebView banner = popup.findViewById(R.id.popupBannerWebView);
		assertEquals(375, ((ScalingWebView) Shadow.extract(banner)).initialScale);
		shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, "http://joshige/link@size_popup=http://127.0.0.1:18080/jsgpf/announce/1");
		assertEquals(375, ((ScalingWebView) Shadow.extract(popup.findViewById(R.id.jsgAnnounceWebView))).initialScale);
	}
}
