/*
 * Obtains an access token and, on success, installs it through AsyncHttpHelper. The callbacks
 * record outhFlag and msg, and onFinish reports them in one Message: what is the caller's finish
 * code, arg1 is AUTO_SUCCESS or AUTO_FAIL, and obj is the message text. tag only labels the log
 * lines, so one class can serve several token requests.
 */
package com.zennotec.home.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.yhy.ts.R;

import org.apache.http.Header;

/**
 * 登录获取token
 */
public class TokenHttp extends AsyncHttpResponseJsonHandler {

    /** 获取成功标识*/
    public static final int AUTO_SUCCESS = 0xA001;
    /** 获取失败标识*/
    public static final int AUTO_FAIL = 0xA002;

    /** 获取返回标识*/
    private int outhFlag;

    /** 完成标识*/
    private int finish;
    /** handler  */
    private Handler mHandler;
    /** msg */
    private String msg = "";

    /** 日志标签*/
    private String tag;

    /**
     * outhFlag starts as AUTO_FAIL, so only a reply holding both token_type and access_token turns
     * it into success. Every other path reports failure.
     */
    public TokenHttp(Handler handler, int finish,String tag){
        mHandler = handler;
        this.finish = finish;
        outhFlag = AUTO_FAIL;
        this.tag = tag;
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onStart()
     */
    @Override
    public void onStart(){
        super.onStart();
        LogUtils.getInstance().write("开始获取" + tag + "_token", getRequestURI().toString());
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncFailure(int, org.apache.http.Header[], com.alibaba.fastjson.JSONObject, java.lang.Throwable)
     */
    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject response, Throwable throwable){
        if (response != null){
            LogUtils.getInstance().write("获取" + tag + "_token失败,网络错误", response.toString());
        } else if(throwable != null){
            LogUtils.getInstance().write("获取" + tag + "_token失败,网络错误", throwable.getMessage());
        } else{
            LogUtils.getInstance().write("获取" + tag + "_token失败,网络错误", Integer.toString(statusCode));
        }
        
        // The server's msg wins when the error body has one; otherwise the local auto_err_restart
        // string is used.
        outhFlag = AUTO_FAIL;
        if(response != null && response.containsKey("msg")){
            msg = response.getString("msg");
        } else{
            msg = YhyApplication.getSingleton().getString(R.string.auto_err_restart);
        }
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncSuccess(int, org.apache.http.Header[], JSONObject)
     */
    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject response){
        // A null reply keeps AUTO_FAIL and leaves msg as the empty string, so the handler gets a
        // failure with no text.
        if(response == null){
            LogUtils.getInstance().write("获取" + tag + "_token失败,数据为空");
        } else if(response.containsKey("token_type") && response.containsKey("access_token")){
            LogUtils.getInstance().write("获取" + tag + "_token成功");
            String tokenType = response.getString("token_type");
            String token = response.getString("access_token");
            
            // The Authorization value joins the type and the token with one space: type Bearer and
            // token abc give "Bearer abc". setAuthorization receives the bare token without its
            // type.
            AsyncHttpHelper.addHeader("Authorization", new StringBuffer(tokenType).append(" ").append(token).toString());
            AsyncHttpHelper.addHeader("Content-Type", "application/json");
            AsyncHttpHelper.setAuthorization(token);
            
            outhFlag = AUTO_SUCCESS;
        } else{
            LogUtils.getInstance().write("获取" + tag + "_token失败,数据为空", response.toString());
            // A reply without a token is a failure too, shown with the server's msg if it sent one.
            msg = response.containsKey("msg") ? response.getString("msg")
                    : YhyApplication.getSingleton().getString(R.string.auto_err_restart);
        }
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onFinish()
     */
    @Override
    public void onFinish(){
        super.onFinish();
        // On success obj is the empty string, because msg is only assigned on failure paths.
        Message msg = Message.obtain();
        msg.arg1 = outhFlag;
        msg.what = finish;
        msg.obj = this.msg;
        mHandler.sendMessage(msg);
    }
}
