/*
 * Adapts an Android Uri to ParameterHolder by reading its query parameters, and compares the
 * host-plus-path text of two URLs.
 */
package com.renralia.joshige.ouji.en.util;

import android.net.Uri;

public class UriWrapper implements ParameterHolder {
	private Uri uri;
	
	public UriWrapper(Uri uri) {
		this.uri = uri;
	}
	
	public UriWrapper(String url) {
		uri = Uri.parse(url);
	}
	
	@Override
	public String getString(String name) throws Exception {
		// A missing parameter makes getQueryParameter return null, so this throws; check
		// containsParam first.
		return uri.getQueryParameter(name).trim();
	}
	
	@Override
	public int getInt(String name) throws Exception {
		return Integer.parseInt(uri.getQueryParameter(name));
	}

	@Override
	public boolean containsParam(String name) {
		return uri.getQueryParameter(name) != null;
	}

	public static boolean containsPath(String urlSrc, String urlDst) {
		
		
		String strDst = (Uri.parse(urlDst).getHost() != null ? Uri.parse(urlDst).getHost() : "")
				+ Uri.parse(urlDst).getPath();
		String strSrc = Uri.parse(urlSrc).getHost() + Uri.parse(urlSrc).getPath();
		
		return strSrc.contains(strDst);
	}
}
