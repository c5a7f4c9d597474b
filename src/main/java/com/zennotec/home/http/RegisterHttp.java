/*
 * Sends a registration request and reports to a Handler in two steps. The outcome goes out first:
 * the caller's failure code with the status in arg1 and the error body in obj, or the success code
 * with the parsed JSON in obj. onFinish then sends a bare finish message, separate from the
 * outcome. The receiver can therefore react to completion whichever way the request went.
 */
package com.zennotec.home.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.zennotec.basic.log.LogUtils;

import org.apache.http.Header;

/**
 * 注册
 */
public class RegisterHttp extends AsyncHttpResponseJsonHandler {

    /** 成功标识*/
    private int success;
    /** 失败标识*/
    private int failure;
    /** 完成标识*/
    private int finish;

    /** handler  */
    private Handler mHandler;

    /**
     * success, failure and finish are three distinct what values supplied by the caller, one per
     * kind of message this class sends.
     */
    public RegisterHttp(Handler handler, int success, int failure,int finish){
        mHandler = handler;
        this.success = success;
        this.failure = failure;
        this.finish = finish;
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onStart()
     */
    @Override
    public void onStart(){
        super.onStart();
        LogUtils.getInstance().write("开始注册", getRequestURI().toString());
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncFailure(int, org.apache.http.Header[], com.alibaba.fastjson.JSONObject, java.lang.Throwable)
     */
    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject response, Throwable throwable){
        // Logs the error body if one came back, else the exception text, else the status code.
        if (response != null){
            LogUtils.getInstance().write("注册失败，网络错误", JSONObject.toJSONString(response));
        } else if(throwable != null){
            LogUtils.getInstance().write("注册失败，网络错误", throwable.getMessage());
        } else{
            LogUtils.getInstance().write("注册失败，网络错误", Integer.toString(statusCode));
        }
        Message msg = Message.obtain();
        msg.what = failure;
        msg.arg1 = statusCode;
        msg.obj = response;
        mHandler.sendMessage(msg);
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncSuccess(int, org.apache.http.Header[], JSONObject)
     */
    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject response){
        // A null body is logged as the text "null" through String.valueOf. The success code is
        // still sent, with obj null, so the receiver must check for null and for code 200 itself.
        if(response == null || !response.containsKey("code") || response.getIntValue("code") != 200){
            LogUtils.getInstance().write("注册失败,数据错误:", String.valueOf(response));
        } else{
            LogUtils.getInstance().write("注册成功");
        }
        Message msg = Message.obtain();
        msg.what = success;
        msg.obj = response;
        mHandler.sendMessage(msg);
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onFinish()
     */
    @Override
    public void onFinish(){
        super.onFinish();
        // The finish message carries only what, with no arg1 or obj.
        Message msg = Message.obtain();
        msg.what = finish;
        mHandler.sendMessage(msg);
    }
}
