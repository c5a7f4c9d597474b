/*
 * Handles the reply to a request that authorises the voice service, logs each outcome and reports
 * the result to a Handler. Failure and success only set isInject. onFinish sends the finish code
 * with the boxed flag as obj. The flag is true only when the reply has a "success" key that is
 * true. A network error, a missing key or a false value all leave it false.
 */
package com.zennotec.conference.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.zennotec.basic.log.LogUtils;

import org.apache.http.Header;

/**
 * @ClassName: InjectVoiceHttp
 * @Descriptions: 处理授权语音服务
 */
public class InjectVoiceHttp extends AsyncHttpResponseJsonHandler {

    private Handler mHandler;
    private int finish;
    /**
     * Defaults to false, so every path that does not set it reports not authorised.
     */
    private boolean isInject = false;


    public InjectVoiceHttp(Handler handler, int finish) {
        mHandler = handler;
        this.finish = finish;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.getInstance().write("授权语音服务", getRequestURI().toString());
    }

    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject responseJson, Throwable throwable) {
        // Logs the error body, else the exception message, else the status code.
        if (responseJson != null) {
            LogUtils.getInstance().write("授权失败", JSONObject.toJSONString(responseJson));
        } else {
            if (throwable != null) {
                LogUtils.getInstance().write("授权失败", throwable.getMessage());
            } else {
                LogUtils.getInstance().write("授权失败", Integer.toString(statusCode));
            }
        }
        isInject = false;
    }

    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
        // A reply with no "success" key is treated as a data error.
        if (!responseJson.containsKey("success")) {
            // 请求失败的数据
            LogUtils.getInstance().write("授权失败，数据错误", JSONObject.toJSONString(responseJson));
            isInject = false;
        } else {
            if (responseJson.getBoolean("success")) {
                LogUtils.getInstance().write("授权成功", "已授权");
                isInject = true;
            } else {
                // A false "success" logs the whole body and leaves isInject at its false default.
                LogUtils.getInstance().write("授权失败", JSONObject.toJSONString(responseJson));
            }
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        Message msg = Message.obtain();
        msg = Message.obtain();
        msg.what = finish;
        // Autoboxed to Boolean for the receiver.
        msg.obj = isInject;
        mHandler.sendMessage(msg);
    }


}
