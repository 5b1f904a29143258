/*
 * Chooses the background music for the page being shown and hands it to the app's BGM player. A
 * single instance is built when the class is first initialized; its constructor reads eight
 * keyword files, one per Bgm, into BgmSetting objects kept in a fixed order. setBgmMode checks the
 * URL against the site URL through UriWrapper.containsPath, then getBgm walks those settings to
 * pick a track. Each file is read from the app data directory first and from bundled assets if
 * that fails.
 */
package com.renralia.joshige.ouji.en.bgm;

import android.content.res.AssetManager;

import com.renralia.joshige.ouji.en.App;
import com.renralia.joshige.ouji.en.R;
import com.renralia.joshige.ouji.en.util.JsgCommonHelper;
import com.renralia.joshige.ouji.en.util.UriWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * BGMに関するヘルパークラス <br>
 * <br>
 *
 */
public class BgmHelper {

	// インスタンス
	private static BgmHelper instance = new BgmHelper();

	// BGMの情報
	private ArrayList<BgmSetting> bgmSettingList;

	/**
	 * コンストラクタです.
	 */
	private BgmHelper() {
		// BGMの情報の初期化（各種情報で必要となるBGMのみ登録する）
		bgmSettingList = new ArrayList<BgmSetting>();
		// The order of these entries sets match priority in getBgm: the first setting whose play
		// keywords match the URL decides the result.
		bgmSettingList.add(createBgmSetting(App.getInstance().getString(R.string.album_file), Bgm.ALBUM));
		bgmSettingList.add(createBgmSetting(App.getInstance().getString(R.string.failed_conf_file), Bgm.FAILED));
		bgmSettingList.add(createBgmSetting(App.getInstance().getString(R.string.fes_conf_file), Bgm.FES));
		bgmSettingList.add(createBgmSetting(App.getInstance().getString(R.string.mission_conf_file), Bgm.MISSION));
		bgmSettingList.add(createBgmSetting(App.getInstance().getString(R.string.ranking_conf_file ), Bgm.RANKING));
		bgmSettingList.add(createBgmSetting(App.getInstance().getString(R.string.route_conf_file), Bgm.ROUTE));
		bgmSettingList.add(createBgmSetting(App.getInstance().getString(R.string.town_conf_file), Bgm.TOWN));
		bgmSettingList.add(createBgmSetting(App.getInstance().getString(R.string.stop_conf_file), Bgm.NON));
	}

	/**
	 * インスタンスを返します.
	 *
	 * @return インスタンス
	 */
	public static BgmHelper getInstance() {
		return instance;
	}

	/**
	 * BGM情報の作成 <br>
	 *
	 * @param fileName ファイル名
	 * @param bgm BGMの種類
	 * @return 作成したBGM情報
	 */
	private BgmSetting createBgmSetting(String fileName, Bgm bgm) {
		BgmSetting data = new BgmSetting(bgm, fileName);
		// BgmConfFileRead fills and returns the same object; it leaves the keyword lists null only
		// when both the data-directory file and the asset fail to read.
		data = BgmConfFileRead(data);

		// 設定ファイルの読み込みに失敗した場合
		if(null == data.getPlayKeyWordList()) {
			// エラーフラグ
			data.setErrFlag(true);
		}
		return data;
	}

	/**
	 * 現在表示されているURLが処理対象かどうかを返します. <br>
	 *
	 * @param url URL
	 * @return 現在表示されているURLが処理対象の場合はtrue
	 */
	private boolean isPlayTarget(String url) {
		// サイトURLの判定
		String site_url = "";
		// A debug_flag equal to "1" uses the test site URL, anything else the production one.
		if( App.getInstance().getString(R.string.debug_flag).equals("1") ){
			// 開発環境
			site_url = App.getInstance().getString(R.string.site_test_url);
		}else{
			// 本番環境
			site_url = App.getInstance().getString(R.string.site_url);
		}

		if (UriWrapper.containsPath(url, site_url)) {
			// 処理対象
			return true;
		}
		return false;
	}

	/**
	 * BGMモードを設定します. <br>
	 *
	 * @param url 表示されているURL
	 */
	public void setBgmMode(String url) {
		// For a URL that fails this check the player is not notified at all.
		if (isPlayTarget(url)) {
			// 表示されているURLよりBGMを取得
			Bgm bgm = getBgm(url, bgmSettingList);

			//BgmPlayerに通知
			App.getBgmPlayer().setBgm(bgm);
		}
	}

	/**
	 * BGM情報を取得します。 <br>
	 *
	 *
	 * @param url 表示されているURL
	 * @param bgmSettingList BGM情報のArrayList
	 * @return BGM情報に合致するBGMのEnum値
	 */
	private Bgm getBgm(String url, ArrayList<BgmSetting> bgmSettingList) {
		if (bgmSettingList.isEmpty()) {
			return Bgm.NON;
		}

		// bgmSettingListをループ
		for (BgmSetting data : bgmSettingList) {

			// Settings with the error flag set are skipped. For the first setting whose play
			// keywords match, a stop keyword match gives NON, otherwise a base keyword match gives
			// BASE, otherwise the setting's own Bgm. For example, a URL matching both the town
			// play and stop lists yields NON even if a later setting would also match.
			JsgCommonHelper jsgCommonHelper = new JsgCommonHelper(App.getInstance());

			// エラーフラグがfalseなら
			if (!data.isErrFlag()) {
				// 鳴らすBgmに一致するとき
				if (jsgCommonHelper.checkKeyWordList(data.getPlayKeyWordList(), url)) {
					// 停止させるBgmに当てはまらないとき
					if (!jsgCommonHelper.checkKeyWordList(data.getStopKeyWordList(), url)) {
						// Baseに廻されるBgmでなければ
						if (!jsgCommonHelper.checkKeyWordList(data.getBaseKeyWordList(), url)) {
							return data.getBgm();
						}
						return Bgm.BASE;
					} else {
						return Bgm.NON;
					}
				}
			}
		}

		// No setting's play keywords matched, so the default track is BASE.
		return Bgm.BASE;
	}

	/**
	 * BGM設定ファイルを読み込みます. <br>
	 *
	 * アプリ内にファイルが存在すれば取得します. <br>
	 * ファイルがない場合はassets内にファイルがあるか探します.<br>
	 *
	 * @param data BGM情報
	 * @return BGM情報パラメータを設定済みのBGM情報
	 */
	private BgmSetting BgmConfFileRead(BgmSetting data) {
		ArrayList<String> playList = null;
		ArrayList<String> stopList = null;
		ArrayList<String> baseList = null;
		// The copy in the app's data directory is tried first; if it is absent or unreadable, the
		// IOException clears the lists and the asset of the same name is tried next.
		String downloadDirectory = App.getInstance().getApplicationInfo().dataDir + File.separator;

		// dataフォルダを確認して設定ファイルが存在するか
		try {
			final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(new File(
					downloadDirectory, data.getBgmSettingFileName()))));

			// このファイルからデータ抽出する
			playList = new ArrayList<String>();
			stopList = new ArrayList<String>();
			baseList = new ArrayList<String>();

			String linedata = in.readLine();

			while (linedata != null) {
				// :で区切って左右を判別する
				int iPos = linedata.indexOf(":");
				// Lines without a colon are play keywords. Lines with a colon keep only the text
				// after the first colon, going to the stop list if they start with STOP and to the
				// base list if they start with BASE; other colon lines are dropped. For example,
				// STOP:/gacha adds /gacha to the stop list.
				if (iPos != -1) {
					if (linedata.startsWith("STOP")) { // STOPを除く
						linedata = linedata.substring(iPos + 1);

						// STOPリストに入れる
						stopList.add(linedata);
					} else if (linedata.startsWith("BASE")) { // BASEを除く
						linedata = linedata.substring(iPos + 1);

						// BASEリストに入れる
						baseList.add(linedata);
					}
				} else {
					// 左：playlistに入れる
					playList.add(linedata);
				}
				linedata = in.readLine();
			}
			in.close();

		} catch (IOException e) {
			// A read error discards any partially read lists, so a half-read data-directory file
			// never reaches setBgmList.
			playList = null;
			stopList = null;
			baseList = null;
		}

		// 上記の処理でファイルの展開に成功しているか
		if (playList != null) {
			// Listを設定
			data.setBgmList(playList, stopList, baseList);

			// 設定したBGM情報を返却
			return data;
		}

		// assets内にファイルが存在するか
		try {
			final AssetManager assetManager = App.getInstance().getResources().getAssets();

			// アプリ内にファイルが存在するか判定
			final InputStream inputStream = assetManager.open(data.getBgmSettingFileName());

			final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));

			// このファイルからデータ抽出する
			playList = new ArrayList<String>();
			stopList = new ArrayList<String>();
			baseList = new ArrayList<String>();


			String linedata = in.readLine();

			while (linedata != null) {
				// :で区切って左右を判別する
				int iPos = linedata.indexOf(":");
				// Same line format as the data-directory file above.
				if (iPos != -1) {
					if (linedata.startsWith("STOP")) { // STOPを除く
						linedata = linedata.substring(iPos + 1);

						// STOPリストに入れる
						stopList.add(linedata);
					} else if (linedata.startsWith("BASE")) { // BASEを除く
						linedata = linedata.substring(iPos + 1);

						// BASEリストに入れる
						baseList.add(linedata);
					}
				} else {
					// 左：playlistに入れる
					playList.add(linedata);
				}
				linedata = in.readLine();
			}
			in.close();

		} catch (IOException e) {
			playList = null;
			stopList = null;
			baseList = null;
		}

		// Listを設定
		data.setBgmList(playList, stopList, baseList);

		// 設定したBGM情報を返却
		return data;
	}
}
