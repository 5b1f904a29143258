/*
 * Resolves resource names to IDs at run time with getIdentifier, one method per resource type,
 * always in this app's own package.
 */
package com.renralia.joshige.ouji.en.util;

import com.renralia.joshige.ouji.en.App;

/**
 *id取得
 */
public class ResIdGetter {
	
	/**
	 * 画像idの取得
	 * @param resource
	 * @return
	 */
	public static int toImgId(String resource) {
		// Returns 0 when no resource of that type and name exists; every method here passes that 0
		// straight back to its caller.
		return App.getInstance().getResources().getIdentifier(resource, "drawable", App.getInstance().getPackageName());
	}
	
	/**
	 * strIdに対応したリソースの取得
	 * @param resource
	 * @return
	 */
    public static int toStrId(String resource) {
		return App.getInstance().getResources().getIdentifier(resource, "string", App.getInstance().getPackageName());

	}  
    
    /**
     * ボタンidの取得
     * @param resource
     * @return
     */
    public static  int getlayoutId(String resource) {
		// Searches the "id" type, so it finds view IDs declared in layouts, not layout files
		// themselves.
		return App.getInstance().getResources().getIdentifier(resource, "id", App.getInstance().getPackageName());
	}
    
    /**
     * bgmの取得
     * @param resource
     * @return
     */
    public static int getBgmId(String resource){
		
    	return App.getInstance().getResources().getIdentifier(resource, "raw", App.getInstance().getPackageName());
	}

	/**
	 * integerIdに対応したリソースを取得
	 * @param resource
	 * @return
	 */
	public static int getIntegerId(String resource){
	
	return App.getInstance().getResources().getIdentifier(resource, "integer", App.getInstance().getPackageName());
	}
}
