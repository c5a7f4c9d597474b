/*
 * Callback for the request that pulls evidence material. It logs each stage and passes results to
 * a Handler using message codes chosen by the caller. A failure sends the failure code with the
 * error body, which may be null. Every parsed reply sends the success code with the body, whether
 * or not its code is 200, so the receiver must inspect code. onFinish sends the finish code with
 * no payload.
 */
package com.zennotec.conference.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.zennotec.basic.log.LogUtils;

import org.apache.http.Header;

/**
 * 拉取证据资料回调
 */
public class LoadFilesHttp extends AsyncHttpResponseJsonHandler {

    private Handler mHandler;
    /**
     * These are message what values supplied by the caller. They should differ so its handler can
     * tell the outcomes apart.
     */
    private int success, failure, finish;

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.getInstance().write("开始拉取证据", getRequestURI().toString());
    }

    public LoadFilesHttp(Handler handler, int success, int failure, int finish) {
        mHandler = handler;
        this.success = success;
        this.failure = failure;
        this.finish = finish;
    }

    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject responseJson, Throwable throwable) {

        // Logs the body if there is one, else the exception message, else the status code.
        if (responseJson != null) {
            LogUtils.getInstance().write("获取证据失败,网络错误",
                    JSONObject.toJSONString(responseJson));
        } else {
            if (throwable != null) {
                LogUtils.getInstance().write("获取证据失败,网络错误",
                        throwable.getMessage());
            } else {
                LogUtils.getInstance().write("获取证据失败,网络错误",
                        Integer.toString(statusCode));
            }
        }

        Message msg = Message.obtain();
        msg.what = failure;
        msg.obj = responseJson;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers,
                               JSONObject responseJson) {

        // Only code 200 is logged as success. For example, {"code":404} is logged as a data error
        // but still forwarded below.
        if (responseJson.containsKey("code") && responseJson.getIntValue("code") == 200) {
            LogUtils.getInstance().write("获取证据成功");
        } else {
            LogUtils.getInstance().write("获取证据失败,数据错误:", responseJson.toString());
        }

        // Forwarded on both branches, with the raw body as obj.
        Message msg = Message.obtain();
        msg.what = success;
        msg.obj = responseJson;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // No obj is set, so this message only marks the end of the request.
        Message msg = Message.obtain();
        msg.what = finish;
        mHandler.sendMessage(msg);
    }

}
