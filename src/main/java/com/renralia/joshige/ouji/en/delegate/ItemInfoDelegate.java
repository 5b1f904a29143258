/*
 * Callback pair for an item-info lookup: onLoaded receives the result, and onError signals
 * failure.
 */
package com.renralia.joshige.ouji.en.delegate;

import com.renralia.joshige.ouji.en.util.ItemInfo;

/**
 * アイテム情報取得の結果を受け取ります.
 */
public interface ItemInfoDelegate {
	void onLoaded(ItemInfo itemInfo);

	void onError();
}
