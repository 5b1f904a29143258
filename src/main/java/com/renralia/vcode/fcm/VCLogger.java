/*
 * Static helpers that write to Android's info log; the debug overloads have empty bodies and log
 * nothing. Info calls with a null or empty tag are dropped, and several strings or a list of
 * VCLogDto entries are joined with ", " into one message.
 */
package com.renralia.vcode.fcm;

import android.util.Log;

import java.util.List;

public class VCLogger {

	public static void debug(final String tag, final String... msgs) {
	}

	public static void info(final String tag, final String... msgs) {
		if (tag == null || tag.length() == 0) {
			return;
		}
		if(msgs == null || msgs.length == 0){
			Log.i(tag, null);
			return;
		}
		// A single message is passed through without joining.
		if (msgs.length == 1 ) {
			Log.i(tag, msgs[0]);
			return;
		}
		Log.i(tag, createMessage(msgs));
	}

	private static String createMessage(final String... msgs) {
		if (msgs == null || msgs.length == 0) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		// For example ("a", "b", "c") becomes "a, b, c".
		for (int i = 0, length = msgs.length; i < length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(msgs[i]);
		}
		return sb.toString();
	}

	public static void debug(final String tag, final VCLogDto logDto) {
	}

	public static void info(final String tag, final VCLogDto logDto) {
		if (tag == null || tag.length() == 0) {
			return;
		}
		VCLogDto msg = logDto;
		if (msg == null) {
			// A null DTO is logged as "[:]".
			msg = new VCLogDto("", "");
		}
		Log.i(tag, msg.toString());
	}

	public static void debug(final String tag, final List<VCLogDto> logDtoList) {
	}

	public static void info(final String tag, final List<VCLogDto> logDtoList) {
		if (tag == null || tag.length() == 0) {
			return;
		}
		Log.i(tag, createMessage(logDtoList));
	}

	private static String createMessage(final List<VCLogDto> logDtoList) {
		// A null or empty list logs an empty message; elements must be non-null because each is
		// rendered with toString.
		if (logDtoList == null || logDtoList.size() == 0) {
			return "";
		}
		final StringBuilder sb = new StringBuilder();
		for (int i = 0, length = logDtoList.size(); i < length; i++) {
			if (i != 0) {
				sb.append(", ");
			}
			sb.append(logDtoList.get(i).toString());
		}
		return sb.toString();
	}
}
