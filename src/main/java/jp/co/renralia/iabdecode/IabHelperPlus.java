/*
 * Rotates each printable ASCII character (codes 33 to 126) by 47 places within that range, but
 * keeps the input character when the result would be one of the listed punctuation marks; other
 * characters pass through unchanged.
 */
package jp.co.renralia.iabdecode;

public class IabHelperPlus {
	public static String decode(String base64Data) {
		char[] chars = base64Data.toCharArray();

		char[] as = new char[chars.length];
		for (int i = 0; i < chars.length; i++) {
			if (32 < chars[i] && chars[i] < 127) {
				// For example '!' (33) gives ((33-33)+47)%94+33 = 80, which is 'P'.
				as[i] = (char) ((((chars[i]-33)+47)%94)+33);

				// 特殊文字はそのままの文字コードを復元
				if (as[i] == '"'     // 22
					|| as[i] == '%'  // 25
					|| as[i] == '&'  // 26
					|| as[i] == '\'' // 27
					|| as[i] == '<'  // 3c
					|| as[i] == '>'  // 3e
					|| as[i] == '@'  // 40
					|| as[i] == '\\' // 5c
					|| as[i] == '_'  // 5f
				) {
					as[i] = (char) (chars[i]);
				}
			} else {
				as[i] = (char) (chars[i]);
			}
		}

		return String.valueOf(as);
	}
}
