/*
 * Supplies Stripe Terminal with connection tokens by posting the store and station IDs to a
 * configured URL with a sid header. fetchConnectionToken hands the SDK's callback to postRequest,
 * which builds a form request, sends it from a new thread through OkHttp's asynchronous queue, and
 * reports the outcome through that callback. A parsed response also stores the token and
 * terminalLocation on the instance, so terminalLocation is only meaningful after a fetch has
 * completed.
 */
package com.elvovia.sdk.taptopaybystripe;

import android.util.Log;

import com.stripe.stripeterminal.external.callable.ConnectionTokenCallback;
import com.stripe.stripeterminal.external.callable.ConnectionTokenProvider;
import com.stripe.stripeterminal.external.models.ConnectionTokenException;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class TokenProvider implements ConnectionTokenProvider {
    /**
     * 初始化 TokenProvider
     * @param url 网络请求url
     * @param storeId 商店ID
     * @param sid 请求头 sid
     * @param stationId 终端ID
     */
    public TokenProvider(String url, String storeId, String sid, String stationId){
        this.url = url;
        this.storeId = storeId;
        this.sid = sid;
        this.stationId = stationId;
    }
    /**
     * 网络请求url
     */
    private String url;
    /**
     * 商店ID
     */
    private String storeId;
    /**
     * 请求头 sid
     */
    private String sid;
    /**
     * 终端ID
     */
    private String stationId;
    private String connectionToken;

    /**
     * 终端地点标识
     */
    public String terminalLocation;

    /**
     * 检查字符串是否为空
     * @param string 待检查字符串
     * @return 若字符串为空或null，返回true；否则返回false
     */
    private boolean stringIsEmpty(String string) {
        if (string == null || string.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 网络请求
     * @param callback 回调函数，返回连接token或错误信息
     */
    public void postRequest(ConnectionTokenCallback callback) {
        FormBody.Builder builder = new FormBody.Builder();
        // Null or empty IDs are left out of the form rather than sent blank, so an empty stationId
        // produces a body holding storeId alone.
        if (!stringIsEmpty(this.storeId)) {
            builder.add("storeId", this.storeId);
        }
        if (!stringIsEmpty(this.stationId)) {
            builder.add("stationId", this.stationId);
        }
        FormBody body = builder.build();
        // OkHttp rejects a null or malformed url and a null header value by throwing here, before
        // any thread starts; fetchConnectionToken catches that and reports it as a failure.
        Request request = new Request.Builder()
                .url(this.url)
                .addHeader("sid", this.sid)
                .addHeader("Content-Type", "application/json")
                .post(body)
                .build();

        final OkHttpClient okHttpClient = new OkHttpClient();

        Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                okHttpClient.newCall(request).enqueue(new Callback()
                {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException
                    {
                        try
                        {
                            // The body must be JSON with a data object, or the parse throws and
                            // becomes a failure. optString turns a missing connectionToken into an
                            // empty string, which fails with its own message. Both fields are
                            // stored before that check, so a failed response clears any earlier
                            // token. Example: {"data":{"connectionToken":"abc"}} succeeds with abc
                            // and sets terminalLocation to empty.
                            String responseStr = response.body().string();
                            Log.i("get token response:", "received");
                            JSONObject responseObj = new JSONObject(responseStr);
                            JSONObject data = responseObj.getJSONObject("data");
                            String connectionToken = data.optString("connectionToken", "");
                            String terminalLocation = data.optString("terminalLocation", "");
                            TokenProvider.this.connectionToken = connectionToken;
                            TokenProvider.this.terminalLocation = terminalLocation;
                            if (!connectionToken.isEmpty()) {
                                callback.onSuccess(connectionToken);
                            } else {
                                callback.onFailure(new ConnectionTokenException("Failed to fetch connection token, missing token"));
                            }
                        } catch (Exception e) {
                            Log.i("responseStr error:", e.toString());
                            e.printStackTrace();
                            callback.onFailure(new ConnectionTokenException("Failed to fetch connection token", e));
                        }
                    }
                    @Override
                    public void onFailure(Call call, IOException e)
                    {
                        // Only transport failures such as no connection or a timeout arrive here;
                        // HTTP error statuses reach onResponse and fail there only when the body
                        // does not parse or carries no token.
                        callback.onFailure(new ConnectionTokenException("Failed to fetch connection token", e));
                    }
                });
            }
        });
        newThread.start();
    }
    /**
     * 从远程服务器获取连接token的异步方法。
     *
     * @param callback 定义了一个回调接口，该接口包含onSuccess和onFailure两个当请求完成时调用的方法。
     */
    @Override
    public void fetchConnectionToken(ConnectionTokenCallback callback) {
        // Catches what is thrown while building the request on the calling thread; errors after
        // the thread starts are reported from postRequest's own callbacks.
        try {
            postRequest(callback);
        } catch (Exception e) {
            callback.onFailure(new ConnectionTokenException("Failed to fetch connection token", e));
        }
    }

}
