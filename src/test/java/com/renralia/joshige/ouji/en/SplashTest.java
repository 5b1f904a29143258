/*
 * Robolectric tests of the launch screen. Starting LogoActivity from the launcher intent must
 * download the configuration files from GameServer into the app's data directory, record a
 * download version and check the session before AttentionActivity starts. Each test launches once
 * or twice through launchAndWaitForAttention and inspects the server's request log, the data files
 * and the "download" preferences. A second launch sees the files and version left by the first.
 */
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
		// The content frame's first child must be an image with a drawable, and this is checked
		// before waiting for the next activity.
		assertNotNull(((ImageView) frame.getChildAt(0)).getDrawable());
		Hosting.until(() -> shadowOf(logo).peekNextStartedActivity() != null);
		assertEquals(AttentionActivity.class.getName(), Hosting.nextStarted(logo).getComponent().getClassName());
		return logo;
	}

	private String dataFile(String name) throws Exception {
		// Reads a file saved under the given name in the app's data directory; a missing file
		// throws.
		return new String(Files.readAllBytes(new File(app.getApplicationInfo().dataDir, name).toPath()), "UTF-8");
	}

	private static String bundledTown() throws Exception {
		// Reads the bundled asset from the source tree by a relative path, so the tests must run
		// with the module directory as the working directory.
		return new String(Files.readAllBytes(new File("src/main/assets/town_bgm_keywords.txt").toPath()), "UTF-8");
	}

	private String savedDownloadVersion() {
		return app.getSharedPreferences("download", Context.MODE_PRIVATE).getString("DownloadVersion", "");
	}

	@Test
	public void newUserDownloadsEveryConfigFileThenOnlyChangedOnes() throws Exception {
		launchAndWaitForAttention();
		// a HEAD for its size and two GETs (check and write) for each of the ten files
		assertEquals(30, server.requests().stream().filter(r -> r.path.contains("/files/")).count());
		// A first full download saves version "1" and writes app_settings.txt.
		assertEquals("1", savedDownloadVersion());
		assertEquals("LOCAL_PUSH=1\n", dataFile("app_settings.txt"));

		// two changed files of the same size: each is compared with its own length
		server.updateFile("town_music_play_url.txt", "/town\n/castle\n");
		server.updateFile("route_music_play_url.txt", "/route\n/field\n");
		// Records the request count before the second launch so that only its requests are counted
		// below.
		int before = server.requests().size();
		launchAndWaitForAttention();
		// After the two updateFile calls the saved version is "3".
		assertEquals("3", savedDownloadVersion());
		// Each file is fetched under its download name and saved under another, so
		// town_music_play_url.txt ends up as town_bgm_keywords.txt.
		assertEquals("/town\n/castle\n", dataFile("town_bgm_keywords.txt"));
		assertEquals("/route\n/field\n", dataFile("route_bgm_keywords.txt"));
		long fileRequests = server.requests().subList(before, server.requests().size()).stream()
				.filter(r -> r.path.contains("/files/")).count();
		// Three requests for each of the two changed files give 6, which means the eight unchanged
		// files were not fetched again.
		assertEquals(6, fileRequests);
	}

	@Test
	public void fileAnsweringAnErrorFallsBackToTheBundledOne() throws Exception {
		// When one file fails, no version is saved, that file falls back to the bundled asset and
		// the other files are still written.
		server.fail("/site/files/appli_downloads/androidapp/settings/town_music_play_url.txt");
		launchAndWaitForAttention();
		assertEquals("", savedDownloadVersion());
		assertEquals(bundledTown(), dataFile("town_bgm_keywords.txt"));
		assertEquals("LOCAL_PUSH=1\n", dataFile("app_settings.txt"));
	}

	@Test
	public void partlyDownloadedFileIsResumedByA206OrReplacedByA200() throws Exception {
		File partial = new File(app.getApplicationInfo().dataDir, "town_music_play_url.txt");
		String town = bundledTown();
		// Leaves the first three characters under the download name, so with ranges served the
		// fetch must resume and yield the whole bundled text; this assumes the asset has at least
		// three characters.
		Files.write(partial.toPath(), town.substring(0, 3).getBytes("UTF-8"));
		launchAndWaitForAttention();
		assertEquals(town, dataFile("town_bgm_keywords.txt"));

		// Without range support the server answers with the whole file, so the partial "/town\n"
		// must be replaced; appending would give "/town\n/town\n/castle\n".
		server.serveRanges = false;
		server.updateFile("town_music_play_url.txt", "/town\n/castle\n");
		Files.write(partial.toPath(), "/town\n".getBytes("UTF-8"));
		launchAndWaitForAttention();
		assertEquals("/town\n/castle\n", dataFile("town_bgm_keywords.txt"));
	}

	@Test
	public void expiredSessionClearsStoredData() throws Exception {
		// A stored sns id and callback URL are present before launch, and after one session_check
		// both must read back as "".
		app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).edit().putString("SnsId", "sns7").commit();
		app.getSharedPreferences("login", Context.MODE_PRIVATE).edit().putString("CallbackUrl", GameServer.SITE + "/top").commit();
		launchAndWaitForAttention();
		assertEquals(1, server.requests("/app/session_check").size());
		assertEquals("", app.getSharedPreferences("login", Context.MODE_PRIVATE).getString("CallbackUrl", ""));
		assertEquals("", app.getSharedPreferences("app_start_data", Context.MODE_PRIVATE).getString("SnsId", ""));
	}
}
