/*
 * Plays MoviePlayerActivity in each mode and checks where it goes when the video ends. play() sets
 * the static play mode before building the activity, checks that the VideoView's URI names the raw
 * opening resource, and calls the completion listener by hand as if playback had finished.
 */
package com.renralia.joshige.ouji.en;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest {

	private MoviePlayerActivity play(String mode) {
		// Set before the activity is built, so the created activity already sees the mode.
		MoviePlayerActivity.playMode = mode;
		MoviePlayerActivity movie = Robolectric.buildActivity(MoviePlayerActivity.class).setup().get();
		VideoView video = movie.findViewById(R.id.videoView);
		String uri = shadowOf(video).getVideoURIString();
		// The URI ends in a numeric resource id; the next line ties that same id to raw/opening.
		assertEquals("android.resource://com.renralia.joshige.ouji.en/2131099648", uri);
		assertEquals("com.renralia.joshige.ouji.en:raw/opening", movie.getResources().getResourceName(2131099648));
		// Ends playback at once without running the video.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		return movie;
	}

	@Test
	public void nonMemberMovieGoesToTheNonMemberTopAtItsEnd() {
		MoviePlayerActivity movie = play(RuntimeEnvironment.getApplication().getString(R.string.playmode_nonmember));
		Intent next = shadowOf(movie).getNextStartedActivity();
		assertEquals(NonmemberActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(movie.isFinishing());
	}

	@Test
	public void memberMovieReturnsAtItsEnd() {
		// Set true first, so the last assert shows that the member path cleared it.
		WebviewActivity.startNotify = true;
		MoviePlayerActivity movie = play(RuntimeEnvironment.getApplication().getString(R.string.playmode_member));
		assertEquals(null, shadowOf(movie).getNextStartedActivity());
		assertTrue(movie.isFinishing());
		assertEquals(false, WebviewActivity.startNotify);
	}
}
