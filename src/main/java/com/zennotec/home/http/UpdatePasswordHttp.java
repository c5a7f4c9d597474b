/*
 * Sends a password change request and forwards each outcome straight to a Handler as a Message. A
 * transport failure uses the caller's failure code, with the error body in obj and the HTTP status
 * in arg1. Any parsed reply uses the success code with the JSON in obj, whatever its code field
 * says. No finish message is sent.
 */
package com.zennotec.home.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.zennotec.basic.log.LogUtils;

import org.apache.http.Header;

/**
 * 更改密码
 */
public class UpdatePasswordHttp extends AsyncHttpResponseJsonHandler {

    /** 成功标识*/
    private int success;
    /** 失败标识*/
    private int failure;

    /** handler  */
    private Handler mHandler;

    /**
     * success and failure are the what values the handler switches on; the caller chooses them.
     */
    public UpdatePasswordHttp(Handler handler, int success, int failure){
        mHandler = handler;
        this.success = success;
        this.failure = failure;
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onStart()
     */
    @Override
    public void onStart(){
        super.onStart();
        LogUtils.getInstance().write("开始获更改密码", getRequestURI().toString());
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncFailure(int, org.apache.http.Header[], com.alibaba.fastjson.JSONObject, java.lang.Throwable)
     */
    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject response, Throwable throwable){
        // The log detail falls back from the error body to the exception message to the status
        // code. The same failure message follows in all three cases.
        if (response != null){
            LogUtils.getInstance().write("更改密码失败，网络错误", JSONObject.toJSONString(response));
        } else if(throwable != null){
            LogUtils.getInstance().write("更改密码失败，网络错误", throwable.getMessage());
        } else{
            LogUtils.getInstance().write("更改密码失败，网络错误", Integer.toString(statusCode));
        }
        Message msg = Message.obtain();
        msg.what = failure;
        msg.obj = response;
        msg.arg1 = statusCode;
        mHandler.sendMessage(msg);
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncSuccess(int, org.apache.http.Header[], JSONObject)
     */
    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject response){
        // A null body, a missing code and a non-200 code are all only logged. The success message
        // is still sent, so the receiver must check that obj is not null and that its code is 200.
        if(response == null || !response.containsKey("code") || response.getIntValue("code") != 200){
            LogUtils.getInstance().write("更改密码失败,数据错误:", String.valueOf(response));
        } else{
            LogUtils.getInstance().write("更改密码成功");
        }
        Message msg = Message.obtain();
        msg.what = success;
        msg.obj = response;
        mHandler.sendMessage(msg);
    }
}
