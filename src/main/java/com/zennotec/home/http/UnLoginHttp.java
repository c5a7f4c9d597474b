/*
 * Sends a logout request whose outcome is only written to the log; the handler learns only that it
 * ended. onAsyncSuccess and onAsyncFailure set no state. onFinish sends a bare Message with the
 * caller's finish code, so the receiver cannot tell success from failure.
 */
package com.zennotec.home.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.zennotec.basic.log.LogUtils;

import org.apache.http.Header;

/**
 * 用户注销
 */
public class UnLoginHttp extends AsyncHttpResponseJsonHandler {
    /** 完成标识*/
    private int finish;
    /** handler  */
    private Handler mHandler;

    /**
     * finish is the only value passed on; there is no success or failure code.
     */
    public UnLoginHttp(Handler handler, int finish){
        mHandler = handler;
        this.finish = finish;
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onStart()
     */
    @Override
    public void onStart(){
        super.onStart();
        LogUtils.getInstance().write("开始注销用户：", getRequestURI().toString());
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncFailure(int, org.apache.http.Header[], com.alibaba.fastjson.JSONObject, java.lang.Throwable)
     */
    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject response, Throwable throwable){
        // Logs the error body if present, else the exception message, else the status code.
        // Nothing else happens on failure.
        if (response != null){
            LogUtils.getInstance().write("注销用户失败,网络错误", JSONObject.toJSONString(response));
        } else if(throwable != null){
            LogUtils.getInstance().write("注销用户失败,网络错误", throwable.getMessage());
        } else{
            LogUtils.getInstance().write("注销用户失败,网络错误", Integer.toString(statusCode));
        }
    }
    
    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncSuccess(int, org.apache.http.Header[], JSONObject)
     */
    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject response){
        // Success means a body with code 200. A null body and any other code are logged as
        // separate failure cases.
        if(response == null){
            LogUtils.getInstance().write("注销用户失败,数据为空");
        } else if(response.containsKey("code") && response.getIntValue("code") == 200){
            LogUtils.getInstance().write("注销用户成功");
        } else{
            LogUtils.getInstance().write("注销用户失败,数据错误", response.toString());
        }
    }
    
    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onFinish()
     */
    @Override
    public void onFinish(){
        super.onFinish();
        // No arg1 or obj is set, so the message holds just what.
        Message msg = Message.obtain();
        msg.what = finish;
        mHandler.sendMessage(msg);
    }
}
