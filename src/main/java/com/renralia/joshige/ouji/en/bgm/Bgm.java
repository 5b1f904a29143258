/*
 * Names each background track; the file name is the name plus its extension, so TOWN gives
 * town.m4a, while NON and ERROR have empty names.
 */
package com.renralia.joshige.ouji.en.bgm;

public enum Bgm {
	BASE("base", ".m4a"),
	ALBUM("album", ".m4a"),
	FAILED("failed", ".m4a"),
	FES("fes", ".m4a"),
	MISSION("mission", ".m4a"),
	RANKING("ranking", ".m4a"),
	ROUTE("route", ".m4a"),
	TOWN("town", ".m4a"),
	NON("", ""),
	ERROR("", "");

	private final String bgmFileName;
	private final String bgmName;

	private Bgm(final String bgmName, final String bgmFileExtension) {
		this.bgmFileName = bgmName + bgmFileExtension;
		this.bgmName = bgmName;
	}

	public String getBgmFileName() {
		return bgmFileName;
	}

	private String getBgmName() {
		return bgmName;
	}

	/**
	 * Case-insensitive match in declaration order: an empty name returns NON, an unknown one
	 * returns ERROR.
	 */
	public static final Bgm getEnum(final String bgmName) {
		for (Bgm bgm : Bgm.values()) {
			if (bgmName.equalsIgnoreCase(bgm.getBgmName())) {
				return bgm;
			}
		}
		return ERROR;
	}
}
