/*
 * Looks up string and integer resources by name, resolving the ID through ResIdGetter and reading
 * the value from the App resources.
 */
package com.renralia.joshige.ouji.en.util;

import com.renralia.joshige.ouji.en.App;

/**
 * リソースの取得
 */
public class ResGetter {
	
	/** 
	 * 文言取得
	 * @param str_key 
	 */
	public static String getStr(String str_key) {
		// An unknown name gives ID 0, and getString then throws.
		return App.getInstance().getString(ResIdGetter.toStrId(str_key));
	}

	/**
	 * 数値取得
	 * @param num_key
	 * @return
	 */
	public static int getInteger(String num_key){
		return App.getInstance().getResources().getInteger(ResIdGetter.getIntegerId(num_key));
	}

}
