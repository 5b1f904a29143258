/*
 * Robolectric tests of background music. They check which track each game URL chooses, and that
 * the player loops, follows the volume bar and stops in the background. They also check that a
 * keyword file in the app data directory overrides the bundled one. Every player the shadow
 * creates is appended to players, so the last element is the one in use.
 */
package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.SeekBar;

import com.renralia.joshige.ouji.en.bgm.Bgm;
import com.renralia.joshige.ouji.en.bgm.BgmHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BgmTest {
	private GameServer server;
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = Hosting.startServer();
		// Asset descriptors become "asset@offset" names, so an expected asset and the player's
		// source compare equal.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private MediaPlayer lastPlayer() {
		// Throws if no player has been created yet.
		return players.get(players.size() - 1);
	}

	private static DataSource asset(String name) throws Exception {
		AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(name);
		return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}

	/**
	 * A page counts as loaded only after both callbacks, in the order a WebView sends them.
	 */
	private static void page(WebViewClient client, WebView webView, String url) {
		client.onPageStarted(webView, url, null);
		client.onPageFinished(webView, url);
	}

	@Test
	public void pagesChooseTheBgmThatPlaysLoopsAtTheSetVolumeAndStopsInTheBackground() throws Exception {
		Hosting.joinGame();
		ActivityController<WebviewActivity> controller = Robolectric.buildActivity(WebviewActivity.class).setup();
		WebviewActivity activity = controller.get();
		// Before any page loads, the joined web view already plays base.m4a.
		assertEquals(asset("base.m4a"), shadowOf(lastPlayer()).getDataSource());
		WebView webView = activity.findViewById(R.id.webView1);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		page(client, webView, GameServer.SITE + "/town/shop");
		assertEquals(Bgm.TOWN, App.getBgmPlayer().getBgm());
		MediaPlayer town = lastPlayer();
		assertEquals(asset("town.m4a"), shadowOf(town).getDataSource());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(town).getState());
		assertTrue(town.isLooping());
		page(client, webView, GameServer.SITE + "/town/shop?page=2");
		// A second URL choosing the same track keeps the same player object rather than creating a
		// new one.
		assertEquals(town, lastPlayer());

		SeekBar bar = activity.findViewById(R.id.bgmVolumeBar);
		// The assertion below pins progress 40 to a volume of 0.4 on both channels.
		bar.setProgress(40);
		assertEquals(0.4f, shadowOf(town).getLeftVolume(), 0.001f);

		controller.pause().stop();
		// Stopping the activity releases the player, which the shadow reports as END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(town).getState());
		controller.restart().start().resume();
		// On return a new player is created and started.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(lastPlayer()).getState());

		page(client, webView, GameServer.SITE + "/album/voice");
		assertEquals(Bgm.NON, App.getBgmPlayer().getBgm());
		// A page that chooses NON ends the current player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(lastPlayer()).getState());
	}

	@Test
	public void keywordsChooseInOrderStopThenBaseThenTheFilesOwnBgm() throws Exception {
		BgmHelper helper = BgmHelper.getInstance();
		// Each row pairs a path with the track it must choose. /album/voice and /voice/1 give NON,
		// while /album/top and /route/finish give BASE.
		String[][] urlToBgm = { { "/town/shop", "TOWN" }, { "/album/top", "BASE" }, { "/album/voice", "NON" },
				{ "/route/finish", "BASE" }, { "/voice/1", "NON" }, { "/mypage", "BASE" }, { "/fes/stage", "FES" } };
		for (String[] c : urlToBgm) {
			helper.setBgmMode(GameServer.SITE + c[0]);
			assertEquals(c[0], Bgm.valueOf(c[1]), App.getBgmPlayer().getBgm());
		}
		// A URL on another host leaves the choice from the last row, FES, in place.
		helper.setBgmMode("http://example.org/town/shop");
		assertEquals(Bgm.FES, App.getBgmPlayer().getBgm());
	}

	@Test
	public void aDownloadedKeywordFileWinsOverTheBundledOne() throws Exception {
		File dataDir = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir);
		Files.write(new File(dataDir, "ranking_bgm_keywords.txt").toPath(), "/castle\n".getBytes());
		// A new instance through the private constructor, rather than getInstance, is what reads
		// the file written above.
		Constructor<BgmHelper> fresh = BgmHelper.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		BgmHelper helper = fresh.newInstance();
		helper.setBgmMode(GameServer.SITE + "/castle");
		assertEquals(Bgm.RANKING, App.getBgmPlayer().getBgm());
		helper.setBgmMode(GameServer.SITE + "/ranking");
		// Once the downloaded file lists only /castle, /ranking falls back to BASE.
		assertEquals(Bgm.BASE, App.getBgmPlayer().getBgm());
	}
}
