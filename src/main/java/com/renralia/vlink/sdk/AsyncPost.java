/*
 * Runs one HTTP POST on a background thread and delivers the reply string on the main thread.
 * execute must get the URL, body and error code in that order. doInBackground hands them to
 * HttpPost.getHttpPostResponseData, and onPostExecute passes the result, which is null on failure,
 * to the callback given to the constructor.
 */
package com.renralia.vlink.sdk;

import android.os.AsyncTask;

//非同期通信
public class AsyncPost extends AsyncTask<String, Void, String> {

    //コールバック
    public interface AsyncPostCallback {
        public void onPostExecute(String responseData);
    }

    private AsyncPostCallback asyncPostCallback = null;

	/*
     * クラスの実体化
     * @param _asyncPostCallback コールバック
     */
    public AsyncPost(AsyncPostCallback _asyncPostCallback){
        asyncPostCallback = _asyncPostCallback;
    }

    @Override
    protected String doInBackground(String... params){
        //NULLチェック
        for (String param : params) {
            // A null argument skips the request and delivers null to the callback.
            if (param == null){
                return null;
            }
        }
        //ポストデータ送信
        String url       = params[0];
        String data      = params[1];
        String errorCode = params[2];
        return HttpPost.getHttpPostResponseData(url, data, errorCode);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        asyncPostCallback.onPostExecute(result);
    }
}
