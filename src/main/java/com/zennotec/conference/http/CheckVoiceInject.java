/*
 * Handles the reply to a request that checks whether voice recognition is authorised, logs each
 * outcome and reports the result to a Handler. The failure and success callbacks only set
 * isActive. onFinish then sends a single message whose what is the finish code and whose obj is
 * the boxed flag. The receiver therefore sees false for a network failure, a body with no "active"
 * key, or an explicit inactive answer.
 */
package com.zennotec.conference.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.zennotec.basic.log.LogUtils;

import org.apache.http.Header;

/**
 * @ClassName: CheckVoiceInject
 * @Descriptions: 校验语音识别授权
 */
public class CheckVoiceInject extends AsyncHttpResponseJsonHandler {

    private Handler mHandler;
    private int finish;
    /**
     * Starts false, so a request that never reaches a successful parse reads as not authorised.
     */
    private boolean isActive = false;


    public CheckVoiceInject(Handler handler, int finish) {
        mHandler = handler;
        this.finish = finish;
    }

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.getInstance().write("验证语音识别授权状态", getRequestURI().toString());
    }

    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject responseJson, Throwable throwable) {
        // Logs the most specific detail available: the error body, else the exception message,
        // else the status code.
        if (responseJson != null) {
            LogUtils.getInstance().write("验证失败", JSONObject.toJSONString(responseJson));
        } else {
            if (throwable != null) {
                LogUtils.getInstance().write("验证失败", throwable.getMessage());
            } else {
                LogUtils.getInstance().write("验证失败", Integer.toString(statusCode));
            }
        }
        isActive = false;
    }

    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject responseJson) {
        // A reply without an "active" key counts as a data error and as not authorised.
        if (!responseJson.containsKey("active")) {
            // 请求失败的数据
            LogUtils.getInstance().write("验证失败，数据错误", JSONObject.toJSONString(responseJson));
            isActive = false;
        } else {
            isActive = responseJson.getBoolean("active");
            if (isActive) {
                LogUtils.getInstance().write("验证成功", "已授权");
            } else {
                LogUtils.getInstance().write("验证成功", "未授权");
            }
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Message.obtain takes a message from the shared pool instead of allocating a new one.
        Message msg = Message.obtain();
        msg = Message.obtain();
        msg.what = finish;
        // Autoboxed to Boolean, so the receiver reads obj as a Boolean.
        msg.obj = isActive;
        mHandler.sendMessage(msg);
    }


}
