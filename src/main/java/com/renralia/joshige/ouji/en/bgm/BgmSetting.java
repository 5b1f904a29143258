package com.renralia.joshige.ouji.en.bgm;

import java.util.ArrayList;

/**
 * BGMの設定情報 <br>
 *
 */
public class BgmSetting {

	/**
	 * BGM
	 */
	private Bgm bgm;

	/**
	 * BGM情報ファイルのキーワード一覧
	 */
	private ArrayList<String> playKeyWordList;

	/**
	 * BGM情報ファイルのキーワード一覧（Stop）
	 */
	private ArrayList<String> stopKeyWordList;

	/**
	 * BGM情報ファイルのキーワード一覧（Base）
	 */
	private ArrayList<String> baseKeyWordList;

	/**
	 * BGMの設定ファイル名
	 */
	private String bgmSettingFileName;

	/**
	 * エラーフラグ
	 */
	private boolean ErrFlag = false;

	/**
	 * コンストラクタです.
	 *
	 * @param bgm BGM
	 * @param bgmSettingFileName BGMの設定ファイル名
	 */
	public BgmSetting(Bgm bgm, String bgmSettingFileName) {
		// Starts with empty lists, but setBgmList may replace them with null after a failed read.
		this.playKeyWordList = new ArrayList<String>();
		this.stopKeyWordList = new ArrayList<String>();
		this.baseKeyWordList = new ArrayList<String>();
		this.bgm = bgm;
		this.bgmSettingFileName = bgmSettingFileName;
	}

	/**
	 * BGM情報ファイルのキーワード一覧を設定します. <br>
	 *
	 * @param playKeyWordList 鳴らすBgmに一致するためのキーワード一覧
	 * @param stopKeyWordList 停止させるBgmに当てはめるためのキーワード一覧
	 * @param baseKeyWordList Baseに廻すBgmに当てはめるためのキーワード一覧
	 */
	public void setBgmList(ArrayList<String> playKeyWordList, ArrayList<String> stopKeyWordList,
			ArrayList<String> baseKeyWordList) {
		// The lists are stored by reference, not copied.
		this.playKeyWordList = playKeyWordList;
		this.stopKeyWordList = stopKeyWordList;
		this.baseKeyWordList = baseKeyWordList;
	}

	/**
	 * BGMを返します. <br>
	 *
	 * @return BGM
	 */
	public Bgm getBgm() {
		return bgm;
	}

	/**
	 * BGMの設定ファイル名を返します. <br>
	 *
	 * @return BGMの設定ファイル名
	 */
	public String getBgmSettingFileName() {
		return bgmSettingFileName;
	}

	/**
	 * 鳴らすBgmに一致するためのキーワード一覧を返します. <br>
	 *
	 * @return 鳴らすBgmに一致するためのキーワード一覧
	 */
	public ArrayList<String> getPlayKeyWordList() {
		return playKeyWordList;
	}

	/**
	 * 停止させるBgmに当てはめるためのキーワード一覧を返します. <br>
	 *
	 * @return 停止させるBgmに当てはめるためのキーワード一覧
	 */
	public ArrayList<String> getStopKeyWordList() {
		return stopKeyWordList;
	}

	/**
	 * Baseに廻すBgmに当てはめるためのキーワード一覧を返します. <br>
	 *
	 * @return Baseに廻すBgmに当てはめるためのキーワード一覧
	 */
	public ArrayList<String> getBaseKeyWordList() {
		return baseKeyWordList;
	}

	/**
	 * エラーフラグを返します. <br>
	 *
	 * @return エラーフラグ
	 */
	public boolean isErrFlag() {
		// When true, getBgm skips this setting.
		return ErrFlag;
	}

	/**
	 * エラーフラグを設定します. <br>
	 *
	 * @param errFlag エラーフラグ
	 */
	public void setErrFlag(boolean errFlag) {
		ErrFlag = errFlag;
	}
}
