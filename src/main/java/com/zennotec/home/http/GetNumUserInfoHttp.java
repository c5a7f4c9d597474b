/*
 * Requests user info for number authentication and reports a single outcome to a Handler.
 * onAsyncSuccess and onAsyncFailure only record the result in flag and msg. onFinish then packs
 * both into one Message whose what is the caller's finish code, so the result reaches the handler
 * only if onFinish runs after one of them. On a code 200 reply the phone field under data is also
 * stored as the application's account.
 */
package com.zennotec.home.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.yhy.ts.R;

import org.apache.http.Header;

/**
 * 号码认证获取用户信息
 */
public class GetNumUserInfoHttp extends AsyncHttpResponseJsonHandler {

    /** 获取成功标识*/
    public static final int GET_NUMBER_USERINFO_SUCCESS = 0x1;
    /** 获取失败标识*/
    public static final int GET_NUMBER_USERINFO_FAIL = 0x2;

    /** 返回code*/
    private int flag = GET_NUMBER_USERINFO_FAIL;
    /** 返回msg*/
    private String msg = "";

    /** 完成标识*/
    private int finish;
    /** handler  */
    private Handler mHandler;

    /**
     * The handler receives the one result message, and finish becomes its what value, so callers
     * can tell this reply apart from other messages sent to the same handler.
     */
    public GetNumUserInfoHttp(Handler handler, int finish){
        mHandler = handler;
        this.finish = finish;
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onStart()
     */
    @Override
    public void onStart(){
        super.onStart();
        LogUtils.getInstance().write("开始获取用户信息", getRequestURI().toString());
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncFailure(int, org.apache.http.Header[], com.alibaba.fastjson.JSONObject, java.lang.Throwable)
     */
    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject response, Throwable throwable){
        // Logs the most specific detail available: the error body, else the exception message,
        // else just the status code. The user-facing msg is the same local network-error string in
        // all three cases.
        if (response != null){
            LogUtils.getInstance().write("获取用户信息失败，网络错误", JSONObject.toJSONString(response));
        } else if(throwable != null){
            LogUtils.getInstance().write("获取用户信息失败，网络错误", throwable.getMessage());
        } else{
            LogUtils.getInstance().write("获取用户信息失败，网络错误", Integer.toString(statusCode));
        }
        flag = GET_NUMBER_USERINFO_FAIL;
        msg = YhyApplication.getSingleton().getString(R.string.get_number_user_info_net_err);
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncSuccess(int, org.apache.http.Header[], JSONObject)
     */
    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject response){
        // There are three outcomes. Code 9 fails with the server's own msg text, code 200
        // succeeds, and any other code, or a reply without code, fails with the local generic
        // error string.
        if(response != null && response.containsKey("code")){
            if(response.getIntValue("code") == 9){
                LogUtils.getInstance().write("获取用户信息失败", JSONObject.toJSONString(response));
                flag = GET_NUMBER_USERINFO_FAIL;
                msg = response.getString("msg");
            } else if(response.getIntValue("code") == 200) {
                LogUtils.getInstance().write("获取用户信息成功");
                // On success msg keeps the empty string it started with, so the handler sees arg1
                // set to GET_NUMBER_USERINFO_SUCCESS and an empty string in obj.
                YhyApplication.getSingleton().account = response.getJSONObject("data")
                        .getString("phone");
                flag = GET_NUMBER_USERINFO_SUCCESS;
            } else{
                LogUtils.getInstance().write("获取用户信息失败", JSONObject.toJSONString(response));
                flag = GET_NUMBER_USERINFO_FAIL;
                msg = YhyApplication.getSingleton().getString(R.string.get_number_user_info_err);
            }
        } else{
            LogUtils.getInstance().write("获取用户信息失败，数据错误", JSONObject.toJSONString(response));
            flag = GET_NUMBER_USERINFO_FAIL;
            msg = YhyApplication.getSingleton().getString(R.string.get_number_user_info_err);
        }
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onFinish()
     */
    @Override
    public void onFinish(){
        super.onFinish();
        // arg1 carries flag (0x1 success, 0x2 failure) and obj the message text. flag starts as
        // failure, so a request that records nothing still reports failure.
        Message msg = Message.obtain();
        msg.what = finish;
        msg.obj = this.msg;
        msg.arg1 = flag;
        mHandler.sendMessage(msg);
    }
}
