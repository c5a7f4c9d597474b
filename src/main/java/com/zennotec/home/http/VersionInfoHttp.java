/*
 * Checks a version-info response against the running app's version name and reports one result
 * from onFinish. onAsyncSuccess parses data into a VersionInfoModel and keeps it in model only
 * when isNewer says the server's version is ahead. Failures and bad responses only log and leave
 * model null. onFinish derives arg1 from model, so a network error, a non-200 reply and an
 * up-to-date app all reach the handler as NO_NEW_VERSION.
 */
package com.zennotec.home.http;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.moudle.VersionInfoModel;
import com.zennotec.yhy.ts.BuildConfig;

import org.apache.http.Header;

/**
 * 检查版本升级
 */
public class VersionInfoHttp extends AsyncHttpResponseJsonHandler {

    /** 有新版本标识*/
    public static final int NEW_VERSION = 4097;
    /** 无新版本或检查失败标识*/
    public static final int NO_NEW_VERSION = 4098;

    /** 完成标识*/
    private int finish;
    /** handler  */
    private Handler mHandler;
    /** 新版本信息，没有新版本时为null */
    private VersionInfoModel model;

    /**
     * The handler gets one message, what = finish: arg1 NEW_VERSION with obj the VersionInfoModel
     * when the server's latestVersion is newer than BuildConfig.VERSION_NAME, else NO_NEW_VERSION.
     */
    public VersionInfoHttp(Handler handler, int finish){
        mHandler = handler;
        this.finish = finish;
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onStart()
     */
    @Override
    public void onStart(){
        super.onStart();
        LogUtils.getInstance().write("开始检查版本", getRequestURI().toString());
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncFailure(int, org.apache.http.Header[], com.alibaba.fastjson.JSONObject, java.lang.Throwable)
     */
    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject response, Throwable throwable){
        // Nothing is stored here; model stays null, and onFinish reports that as NO_NEW_VERSION.
        if (response != null){
            LogUtils.getInstance().write("检查版本失败，网络错误", JSONObject.toJSONString(response));
        } else if(throwable != null){
            LogUtils.getInstance().write("检查版本失败，网络错误", throwable.getMessage());
        } else{
            LogUtils.getInstance().write("检查版本失败，网络错误", Integer.toString(statusCode));
        }
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncSuccess(int, org.apache.http.Header[], JSONObject)
     */
    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject response){
        // A missing response, a non-200 code or absent data ends the check with model still null.
        if(response == null || response.getIntValue("code") != 200 || response.getJSONObject("data") == null){
            LogUtils.getInstance().write("检查版本失败,数据错误:", JSONObject.toJSONString(response));
            return;
        }
        VersionInfoModel info = response.getJSONObject("data").toJavaObject(VersionInfoModel.class);
        if(isNewer(info.getLatestVersion(), BuildConfig.VERSION_NAME)){
            LogUtils.getInstance().write("发现新版本", info.getLatestVersion());
            model = info;
        } else{
            LogUtils.getInstance().write("已是最新版本", BuildConfig.VERSION_NAME);
        }
    }

    /**
     * Compares dotted versions part by part as numbers ("3.6.10" is newer than "3.6.9"); a missing
     * part counts as 0 and the digits a part starts with are its number.
     */
    static boolean isNewer(String latest, String current){
        // An empty or null latest version is never treated as newer.
        if(TextUtils.isEmpty(latest)){
            return false;
        }
        // split takes a regex, so the dot is escaped; for example, "3.6.10" becomes the parts 3, 6
        // and 10.
        String[] l = latest.trim().split("\\.");
        String[] c = current.trim().split("\\.");
        // The loop runs to the longer length and returns at the first part that differs. "3.6"
        // against "3.6.0" finds every part equal and returns false. "3.7" against "3.6.9" stops at
        // 7 against 6 and returns true.
        for(int i = 0; i < Math.max(l.length, c.length); i++){
            long a = i < l.length ? number(l[i]) : 0;
            long b = i < c.length ? number(c[i]) : 0;
            if(a != b){
                return a > b;
            }
        }
        // Equal versions are not newer.
        return false;
    }

    private static long number(String part){
        int end = 0;
        // At most 18 leading digits are read, so Long.parseLong cannot overflow, because 18 digits
        // always stay below Long.MAX_VALUE. For example, "10-beta" gives 10.
        while(end < part.length() && end < 18 && Character.isDigit(part.charAt(end))){
            end++;
        }
        // With no leading digit, as in "rc1", the part counts as 0 instead of throwing.
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onFinish()
     */
    @Override
    public void onFinish(){
        super.onFinish();
        Message msg = Message.obtain();
        msg.what = finish;
        // A non-null model is the only sign of a newer version, and it travels as obj.
        msg.arg1 = model != null ? NEW_VERSION : NO_NEW_VERSION;
        msg.obj = model;
        mHandler.sendMessage(msg);
    }
}
