/*
 * Callback for the meeting-detail request. It logs each stage and forwards results to a Handler as
 * messages tagged with the codes the caller supplied. A failure sends the fail code with the error
 * body, which may be null. Any parsed reply sends the success code with the body, even when its
 * code is not 200, so the receiver has to check code itself. onFinish sends the finish code with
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
 * 会议详情请求回调
 *
 */
public class DetailHttp extends AsyncHttpResponseJsonHandler {

    /**
     * The three int fields are the message what values. The caller should keep them distinct so
     * its handler can tell the outcomes apart.
     */
    private Handler mHandler;
    private int success;
    private int fail;
    private int finish;

    @Override
    public void onStart() {
        super.onStart();
        LogUtils.getInstance().write("开始获取会议详情", getRequestURI().toString());
    }

    public DetailHttp(Handler handler, int success, int fail, int finish) {
        mHandler = handler;
        this.success = success;
        this.fail = fail;
        this.finish = finish;
    }

    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject responseJson, Throwable throwable) {

        // Chooses the log detail in order: body, then exception message, then status code.
        if (responseJson != null) {
            LogUtils.getInstance().write(
                    "获取会议详情失败，网络错误",
                    JSONObject.toJSONString(responseJson));
        } else if (throwable != null) {
            LogUtils.getInstance().write("获取会议详情失败，网络错误",
                    throwable.getMessage());
        } else {
            LogUtils.getInstance().write("获取会议详情失败，网络错误",
                    Integer.toString(statusCode));
        }

        Message msg = Message.obtain();
        msg.what = fail;
        msg.obj = responseJson;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers,
                               JSONObject responseJson) {

        // A reply counts as good only when it carries code 200. For example, {"code":500} or a
        // body with no code is logged as a data error.
        if (responseJson.containsKey("code") && responseJson.getIntValue("code") == 200) {
            LogUtils.getInstance().write("获取会议详情成功");
        } else {
            LogUtils.getInstance().write("获取会议详情失败,数据错误:", responseJson.toString());
        }

        // Sent on both branches of the check above, with the raw body as obj.
        Message msg = Message.obtain();
        msg.what = success;
        msg.obj = responseJson;
        mHandler.sendMessage(msg);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Carries no obj, so the handler can only use it as an end-of-request signal.
        Message msg = Message.obtain();
        msg.what = finish;
        mHandler.sendMessage(msg);
    }
}
