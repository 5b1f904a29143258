/*
 * Key/value pair that toString renders as "[key:value]"; a null field prints as "null".
 */
package com.renralia.vcode.fcm;

public class VCLogDto {

	private String key;
	private String value;

	public VCLogDto(final String key, final String value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String toString() {
        return "[" + this.key + ":" + this.value + "]";
	}
}
