/*
 * Fetches the server time and hands it to a Handler, falling back to the device clock. time is
 * seeded in the constructor and replaced only by data.serverTime from a code 200 reply. onFinish
 * then sends it in obj under the caller's finish code.
 */
package com.zennotec.home.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;

import java.util.Date;

import org.apache.http.Header;

/**
 * 获取服务器时间，失败时使用本地时间
 */
public class GetZeroTimeHttp extends AsyncHttpResponseJsonHandler {
    /** handler  */
    private Handler mHandler;
    /** 完成标识*/
    private int finish;
    /** 时间*/ 
    private long time;

    /**
     * @param handler
     * @param finish
     */
    public GetZeroTimeHttp(Handler handler,int finish){
        // Because time is seeded here, a failure or a non-200 reply leaves the local time from
        // when this handler was built, not from when the request ended.
        time = new Date().getTime();
        mHandler = handler;
        this.finish = finish;
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncFailure(int, org.apache.http.Header[], com.alibaba.fastjson.JSONObject, java.lang.Throwable)
     */
    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject response, Throwable throwable){
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncSuccess(int, org.apache.http.Header[], JSONObject)
     */
    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject response){
        // Any code other than 200 keeps the seeded local time.
        if(response.getIntValue("code") == 200){
            time = response.getJSONObject("data").getLongValue("serverTime");
        }
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onFinish()
     */
    @Override
    public void onFinish(){
        super.onFinish();
        Message msg = Message.obtain();
        msg.what = finish;
        // time is autoboxed, so the receiver must read obj as a Long.
        msg.obj = time;
        mHandler.sendMessage(msg);
    }
}
