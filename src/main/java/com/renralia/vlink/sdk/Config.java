/*
 * Holds the constants shared across the SDK: the preference file and key names, the connect and
 * read timeouts, the API endpoints, the reply strings VLinkManager tests for, the error codes sent
 * with error reports, and the String.format templates for POST bodies. The set_vlink_result
 * template has four %s slots. The store link template has five, and its first slot takes the raw
 * query of the link URL as is. Every member is static final and package-private, so only classes
 * in this package read them.
 */
package com.renralia.vlink.sdk;

//Config
public class Config {

    //ログタグ
    static final String LOGTAG = "VLinkSDK";

    //Preference名
    static final String PREFERENCE_SERVICE_NAME = "VLINK";

    //Preferenceキー名
    static final String PREFERENCE_KEY_NAME_SET_VLINK_RESULT = "set_vlink_result";
    static final String PREFERENCE_KEY_NAME_VLINK_ACCD       = "vlink_accd";

    //タイムアウト設定(MS)
    static final int TIME_MILLISECONDS       = 8000;
    /**
     * Both timeouts share TIME_MILLISECONDS, so changing it changes the connect and read limits
     * together.
     */
    static final int CONNECTION_TIMEOUT      = TIME_MILLISECONDS;
    static final int RESPONSE_TIMEOUT        = TIME_MILLISECONDS;

    //ドメイン
    static final String VLINK_SDK_DOMAIN  = "link.app.example";
    //API
    static final String SET_VLINK_RESULT_API = "https://" + VLINK_SDK_DOMAIN + "/api/set_vlink_result/";
    static final String ERROR_REPORT_API   	 = "https://report.app.example/api/error_report/";

    //HTTPPOSTレスポンスエラー
    static final String API_NO_RESULT_RESPONSE    = "0";
    /**
     * API_NO_RESULT_RESPONSE means success with no account ID to store. API_ERROR_RESPONSE is both
     * a server reply and the value HttpPost substitutes for any non-200 body.
     */
    static final String API_ERROR_RESPONSE        = "-1";
    //HTTPPOSTタイムアウトエラーコード
    static final String ERROR_TIMEOUT_OPEN_URL 		= "10" + "2";
    /**
     * Timeout codes are passed to sendHttpPost and reported when the request itself times out. The
     * response codes below are reported when the server answers with API_ERROR_RESPONSE.
     */
    static final String ERROR_TIMEOUT_SET_VLINK_RESULT 	= "10" + "3";
    //HTTPPOSTレスポンスエラーコード
    static final String ERROR_RESPONSE_OPEN_URL             = "20" + "2";
    static final String ERROR_RESPONSE_SET_VLINK_RESULT     = "20" + "3";

    //CONTENTS ID
    static final String CONTENTS_ID_PARAMS        = "contents_id";
    //PLATFORM ID
    static final String PLATFORM_ID_PARAMS        = "platform_id";
    //ユーザーID
    static final String LEAD_UID_PARAMS           = "lead_uid";
    //一時アカウントID
    static final String APPLI_UID_PARAMS          = "appli_uid";
    //POSTメソッド指定
    static final String REQUESTMETHOD_PARAMS      = "POST";
    //エラーコード
    static final String ERROR_CODE_PARAMS         = "error_code";



    //空文字
    static final String STRING_EMPTY	   		       = "";
    //クエリ区切り
    static final String STRING_QUESTION		   	       = "?";

    //set_vlink_result用HTTPパラメータ
    static final String POST_DATA_SET_VLINK_RESULT     = LEAD_UID_PARAMS + "=%s&" +
    													          PLATFORM_ID_PARAMS + "=%s&" +
                                                          CONTENTS_ID_PARAMS + "=%s&" +
                                                     	   	     APPLI_UID_PARAMS + "=%s";


    //ストアリンク用HTTPパラメータ
    static final String POST_DATA_STORE_LINK           = "%s&"  +
    													 LEAD_UID_PARAMS  + "=%s&" +
                                                         PLATFORM_ID_PARAMS + "=%s&" +
                                                         CONTENTS_ID_PARAMS + "=%s&" +
                                                         APPLI_UID_PARAMS   + "=%s";

    //エラーレポートパラメータ
    static final String ERROR_REPORT_POST_DATA         = "&" + ERROR_CODE_PARAMS + "=%s";
}
