/*
 * Turns a mailto: link into an ACTION_SENDTO intent, pulling subject and body out of its query
 * string, and starts the mail activity through the stored context.
 */
package com.renralia.joshige.ouji.en.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MailHelper {
	public final static String MAIL_REQUEST = "mailto:";
	public final static String MAIL_PARAM_SUBJECT = "subject=";
	public final static String MAIL_PARAM_BODY = "body=";

	Context mContext;

	public MailHelper(Context context) {
		mContext = context;
	}

	/**
	 * Throws on a null url; startMail repeats the same prefix test, so calling this first is
	 * optional.
	 */
	public boolean checkMailUrl(String url) {
		return url.startsWith(MAIL_REQUEST);
	}
	
	public void startMail(String url) {
		// URLs without the mailto: prefix fall through without starting anything.
		if (url.startsWith(MAIL_REQUEST)) {
			String subject = "";
			String body = "";
			String address = url;
			if (-1 != url.indexOf('?')) {
				int mail_end = url.indexOf('?');
				address = url.substring(0, mail_end);
				String param = url.substring(mail_end+1);  // 1文字削る
				if (-1 != param.indexOf('&')) {
					// Values are taken verbatim with no percent-decoding, a later duplicate key
					// overwrites an earlier one, and unknown keys are ignored.
					String[] param_split = param.split("&");
					for (int i = 0; i < param_split.length; i++) {
						if (param_split[i].startsWith(MAIL_PARAM_SUBJECT)){
							subject = param_split[i].substring(MAIL_PARAM_SUBJECT.length());
						}
						else if (param_split[i].startsWith(MAIL_PARAM_BODY)){
							body = param_split[i].substring(MAIL_PARAM_BODY.length());
						}
					}
				}
				else {
					if (param.startsWith(MAIL_PARAM_SUBJECT)) {
						subject = param.substring(MAIL_PARAM_SUBJECT.length());
					}
					else if (param.startsWith(MAIL_PARAM_BODY)){
						body = param.substring(MAIL_PARAM_BODY.length());
					}
				}
			}
			Uri uri = Uri.parse(address);
			Intent mailIntent = new Intent(Intent.ACTION_SENDTO, uri);
			mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject); // 件名
			mailIntent.putExtra(Intent.EXTRA_TEXT, body);  // 本文
			mContext.startActivity(mailIntent);
		}
	}
}
