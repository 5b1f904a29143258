package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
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

	/** Starts LogoActivity from the manifest's launcher entry and waits for it to move on. */
	private LogoActivity launchAndWaitForAttention() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		LogoActivity logo = Robolectric.buildActivity(LogoActivity.class, launcher).setup().get();
		FrameLayout frame = (FrameLayout) shadowOf(logo).getContentView();
		assertNotNull(((ImageView) frame.getChildAt(0)).getDrawable());
		Hosting.until(() -> shadowOf(logo).peekNextStartedActivity() != null);
		assertEquals(AttentionActivity.class.getName(), Hosting.nextStarted(logo).getComponent().getClassName());
		return logo;
	}

	private String dataFile(String name) throws Exception {
		return new String(Files.readAllBytes(new File(app.getApplicationInfo().dataDir, name).toPath()), "UTF-8");
	}

	private String savedDownloadVersion() {
		return app.getSharedPreferences("download", Context.MODE_PRIVATE).getString("DownloadVersion", "");
	}

	@Test
	public void newUserDownloadsEveryConfigFileThenOnlyChangedOnes() throws Exception {
		launchAndWaitForAttention();
		// a HEAD for its size and two GETs (check and write) for each of the ten files
		assertEquals(30, server.requests().stream().filter(r -> r.path.contains("/files/")).count());
		assertEquals("1", savedDownloadVersion());
		assertEquals("LOCAL_PUSH=1\n", dataFile("app_settings.txt"));

		server.updateFile("town_music_play_url.txt", "/town\n/castle\n");
		int before = server.requests().size();
		launchAndWaitForAttention();
		assertEquals("2", savedDownloadVersion());
		assertEquals("/town\n/castle\n", dataFile("town_bgm_keywords.txt"));
		long fileRequests = server.requests().subList(before, server.requests().size()).stream()
				.filter(r -> r.path.contains("/files/")).count();
		assertEquals(3, fileRequests);
	}

	@Test
	public void failedDownloadFallsBackToBundledFiles() throws Exception {
		server.fail("/site/files/");
		launchAndWaitForAttention();
		assertEquals("", savedDownloadVersion());
		assertEquals("LOCAL_PUSH=1\n", dataFile("app_settings.txt"));
		assertTrue(dataFile("local_push_messages.txt").startsWith("HEROIN_NAME0="));
	}

	@Test
	public void expiredSessionClearsStoredData() throws Exception {
		app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).edit().putString("SnsId", "sns7").commit();
		app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("CallbackUrl", GameServer.SITE + "/top").commit();
		launchAndWaitForAttention();
		assertEquals(1, server.requests("/app/session_check").size());
		assertEquals("", app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("CallbackUrl", ""));
		assertEquals("", app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).getString("SnsId", ""));
	}
}
