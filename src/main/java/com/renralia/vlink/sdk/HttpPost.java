/*
 * Sends form bodies by HTTP POST and reads the reply as one string. getHttpPostResponseData is the
 * entry point: it opens and writes a connection through sendHttpPost, or through sendErrorHttpPost
 * when the target is the error report API. readHttpPostResponse then reads the status and body and
 * disconnects. Both send methods catch their own exceptions and return whatever connection they
 * got, so failures surface when the response is read. A timeout triggers a report carrying the
 * same body plus an error code.
 */
package com.renralia.vlink.sdk;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

//HttpPost
public class HttpPost {

//POST呼び出し
    public static HttpURLConnection sendHttpPost(String url, String data, String errorCode) {

        HttpURLConnection con = null;
        try {
        	//URL生成
        	URL url_instance = new URL(url);
        	//接続
        	con = (HttpURLConnection) url_instance.openConnection();
        	//POST
        	con.setRequestMethod(Config.REQUESTMETHOD_PARAMS);
        	//接続タイムアウト
        	con.setConnectTimeout(Config.CONNECTION_TIMEOUT);
            con.setReadTimeout(Config.RESPONSE_TIMEOUT);
        	//接続キャッシュ
        	con.setUseCaches(false);
        	//書き込む場合
        	con.setDoInput(true);
        	con.setDoOutput(true);
        	//パラメータ送信
            OutputStream normalout = con.getOutputStream();
            BufferedOutputStream out_stream = new BufferedOutputStream(normalout);
            // getBytes uses the platform default charset, so the bytes sent for non-ASCII values
            // depend on it.
            out_stream.write(data.getBytes(), 0, data.getBytes().length);
            out_stream.flush();
            out_stream.close();

        } catch (SocketTimeoutException e) {
        	//タイムアウト
			Log.e(Config.LOGTAG, Config.LOGTAG + ":" + String.format("Request timed out (%s)", e));
            // A connect or write timeout reports the same body with the caller's error code, yet
            // the first connection is still returned to the caller.
            sendErrorHttpPost(data, errorCode);
	    } catch(IOException e) {
	        //ネットワーク接続失敗
	        Log.e(Config.LOGTAG, Config.LOGTAG + ":" + String.format("Request failed (%s)", e));
	    } catch (Throwable e) {
	    	//その他例外
	    	Log.e(Config.LOGTAG, Config.LOGTAG + ":" + String.format("Runtime exception (%s)", e));
	    }
        // This is null if the URL or connection could not be created.
        return con;
    }


//レスポンスデータ取得
    public static String getHttpPostResponseData(String url, String data, String errorCode) {
    	String responseData = null;
    	HttpURLConnection con = null;

    	try {
    		// Error report requests need the error code appended to the body, so they take the
    		// sendErrorHttpPost path.
    		if(url.equals(Config.ERROR_REPORT_API)){
    			con = sendErrorHttpPost(data, errorCode);
    		}else{
    			con = sendHttpPost(url, data, errorCode);
    		}

    		responseData = readHttpPostResponse(con);
    	} catch (SocketTimeoutException e) {
        	//タイムアウト
        	Log.e(Config.LOGTAG, Config.LOGTAG + ":" + String.format("ResponseData Request timed out (%s)", e));

            // A read timeout on the first request sends an error report with the same body and
            // code, and the report's reply becomes the result.
            try {
            	//エラーレポートを再送
				con = sendErrorHttpPost(data, errorCode);
				responseData = readHttpPostResponse(con);
			} catch (Exception e2) {
				//その他例外
				Log.e(Config.LOGTAG, Config.LOGTAG + ":" + String.format("Exception (%s)", e2));
			}
        } catch (Exception e) {
            //その他例外
            Log.e(Config.LOGTAG, Config.LOGTAG + ":" + String.format("Exception (%s)", e));
        }

        return responseData;
    }


//レスポンス読み込み
    private static String readHttpPostResponse(HttpURLConnection con) throws Exception{

        String responseData = null;
        StringBuffer sb = new StringBuffer();
        InputStream in = null;
        Integer responseCode = null;

        // Status 400 and above is read from the error stream, which holds the server's error body.
        try {
        	//Response Code(HTTP STATUS CODE)
			responseCode = con.getResponseCode();

			//400-エラーとする
			if (responseCode >= 400) {
				//Error Stream
				in = con.getErrorStream();
			}else{
				//InputStream
				in = con.getInputStream();
			}

			//文字列処理
			InputStreamReader inReader = new InputStreamReader(in);
			BufferedReader bufReader = new BufferedReader(inReader);
			String line = null;
			// 1行ずつテキストを読み込む
			while((line = bufReader.readLine()) != null) {
			    sb.append(line);
			}
			// Lines are joined without separators, so a body of lines a and b becomes ab.
			responseData = sb.toString();


			//NULL時
			if(responseData == null || responseData.length() == 0){
				// An empty body becomes null, which callers treat as no answer.
				responseData = null;
			}

			//STATUS CODE != 200
			if(responseData != null && responseCode != null && responseCode != HttpURLConnection.HTTP_OK){
				//正常応答の場合でも応答コード足切りする
				if(!responseData.equals(Config.API_ERROR_RESPONSE)){
					// Any other status that has a body, such as 302 with text, is replaced by the
					// error string, so callers see the same value as a server-reported error.
					responseData = Config.API_ERROR_RESPONSE;
				}
				Log.e(Config.LOGTAG, Config.LOGTAG + ":" + String.format("HTTP ResponseCode: %s", responseCode));
			}


        } catch(Exception e) {
        	//例外
			Log.e(Config.LOGTAG, Config.LOGTAG + ":" + String.format("Failed to read response. (%s)", e.getMessage()));
			// The exception is rethrown so getHttpPostResponseData can tell a read timeout apart.
			// A null connection also fails here.
			throw e;
		}finally{
            // Disconnect runs on success and on failure, so each connection serves one request.
            if(con != null){
            	//切断
            	con.disconnect();
            }
        }
        return responseData;
    }

//エラーレポート
    public static HttpURLConnection sendErrorHttpPost(String params, String errorCode) {

        HttpURLConnection con = null;
        DataOutputStream outStream;

        try {
        	//URL生成
        	URL urlstr = new URL(Config.ERROR_REPORT_API);
        	//接続
            con = (HttpURLConnection) urlstr.openConnection();
            //POST
            con.setRequestMethod(Config.REQUESTMETHOD_PARAMS);
            //タイムアウト指定
            con.setConnectTimeout(Config.CONNECTION_TIMEOUT);
        	con.setReadTimeout(Config.RESPONSE_TIMEOUT);
        	//キャッシュ
            con.setUseCaches(false);
            //書き込む場合
            con.setDoInput(true);
            con.setDoOutput(true);
            //エラーコード付き
            params = params + String.format(Config.ERROR_REPORT_POST_DATA, errorCode);

            //DataOutputStream
            outStream = new DataOutputStream(con.getOutputStream());
            //送信
            outStream.writeBytes(params);
            // writeBytes keeps only the low byte of each char, so non-ASCII values are encoded
            // differently from sendHttpPost.
            outStream.flush();
            outStream.close();

        } catch (SocketTimeoutException e) {
        	//タイムアウト
			Log.e(Config.LOGTAG, Config.LOGTAG + ":" + String.format("Request timed out (%s)", e));
	    } catch(IOException e) {
	        //ネットワーク接続失敗
	        Log.e(Config.LOGTAG, Config.LOGTAG + ":" + String.format("Request failed (%s)", e));
	    } catch (Throwable e) {
	    	//その他例外
	    	Log.e(Config.LOGTAG, Config.LOGTAG + ":" + String.format("Runtime exception (%s)", e));
	    }

        return con;
    }
}
