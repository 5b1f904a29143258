// The start command (see README): starts the game-server stand-in, launches the app under Robolectric from the
// manifest's launcher entry and goes on as a new user would, printing each screen it reaches and what the app
// stored. It does the host's part only: Robolectric, the user's taps, the movie's end and the web view's page
// callbacks.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.VideoView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		GameServer server = new GameServer().start(Paths.get("src/main/assets"));
		try {
			run(server);
		} finally {
			server.stop();
		}
	}

	private void run(GameServer server) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Every source reports a fixed 1000 ms length and no preparation delay, whatever file is
		// set, unlike a real player, which takes the length from the media.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		System.out.println("game-server stand-in on " + GameServer.BASE);

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class), launcher).setup().get();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		screen = next(screen, null);

		screen = next(screen, tapper(screen, 100, 100));

		VideoView video = screen.findViewById(app.getResources().getIdentifier("videoView", "id", app.getPackageName()));
		System.out.println("  the movie ends");
		// Calls the completion listener directly with a null player, where a real VideoView passes
		// its MediaPlayer when playback ends.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		screen = next(screen, null);

		float startBandY = screen.getWindowManager().getDefaultDisplay().getHeight() * 1020f / 1280f;
		System.out.println("  tap on Start");
		screen = next(screen, tapper(screen, 50, startBandY));

		WebView webView = screen.findViewById(app.getResources().getIdentifier("webView1", "id", app.getPackageName()));
		String url = shadowOf(webView).getLastLoadedUrl();
		WebViewClient client = shadowOf(webView).getWebViewClient();
		// Fires the page callbacks by hand with a null favicon, as Robolectric's WebView loads no
		// page itself.
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
		System.out.println("  web view loads " + url);
		waitFor(() -> !server.requests("/app/push_token").isEmpty());

		System.out.println("stored sns id:       " + app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).getString("SnsId", ""));
		System.out.println("stored callback URL: " + app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("CallbackUrl", ""));
		System.out.println("stored cookie:       " + app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("Cookie", ""));
		System.out.println("server requests:");
		for (GameServer.Request r : server.requests()) {
			System.out.println("  " + r.method + " " + r.path);
		}
	}

	/** Waits until the screen starts the next one (tapping it now and then if a tap is given) and starts that. */
	private Activity next(Activity screen, Runnable tap) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (shadowOf(screen).peekNextStartedActivity() == null) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("stuck on " + screen.getClass().getSimpleName());
			}
			if (tap != null) {
				tap.run();
			}
			idle(500);
		}
		Intent intent = shadowOf(screen).getNextStartedActivity();
		Activity nextScreen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup().get();
		System.out.println("screen: " + nextScreen.getClass().getSimpleName());
		return nextScreen;
	}

	private static Runnable tapper(Activity screen, float x, float y) {
		return () -> {
			long now = SystemClock.uptimeMillis();
			// Sends only a down event, straight to the activity, so no view in the layout sees it
			// and no up event follows.
			screen.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		};
	}

	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			idle(100);
		}
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
