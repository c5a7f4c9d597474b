/*
 * Handles the service-configuration response. On a 200 reply with data, it stores a ConfigData on
 * YhyApplication and initialises the video SDK with its enterprise id and server host. The result
 * callbacks only set flag and msg; onFinish reads them and sends the single message, so the
 * handler learns the outcome only at finish. flag starts as CONFIG_FAIL and msg as empty, so a
 * finish after neither callback reports failure with empty text.
 */
package com.zennotec.home.http;

import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.home.model.ConfigData;
import com.zennotec.yhy.ts.R;

import org.apache.http.Header;

/**
 * 获取服务配置（小鱼云会议对接信息），成功后初始化小鱼SDK
 */
public class ConfigHttp extends AsyncHttpResponseJsonHandler {

    /** 获取成功标识，与 TokenHttp 相同*/
    public static final int CONFIG_SUCCESS = TokenHttp.AUTO_SUCCESS;
    /** 获取失败标识*/
    public static final int CONFIG_FAIL = TokenHttp.AUTO_FAIL;

    /** 完成标识*/
    private int finish;
    /** handler  */
    private Handler mHandler;
    /** 结果标识*/
    private int flag = CONFIG_FAIL;
    /** 失败时提示的文字 */
    private String msg = "";

    /**
     * The handler gets one message, what = finish: arg1 CONFIG_SUCCESS once the configuration is
     * stored on YhyApplication and the video SDK initialised, else CONFIG_FAIL with obj the text to
     * show.
     */
    public ConfigHttp(Handler handler, int finish){
        mHandler = handler;
        this.finish = finish;
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onStart()
     */
    @Override
    public void onStart(){
        super.onStart();
        LogUtils.getInstance().write("开始获取服务配置", getRequestURI().toString());
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncFailure(int, org.apache.http.Header[], com.alibaba.fastjson.JSONObject, java.lang.Throwable)
     */
    @Override
    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject response, Throwable throwable){
        if (response != null){
            LogUtils.getInstance().write("获取服务配置失败，网络错误", JSONObject.toJSONString(response));
        } else if(throwable != null){
            LogUtils.getInstance().write("获取服务配置失败，网络错误", throwable.getMessage());
        } else{
            LogUtils.getInstance().write("获取服务配置失败，网络错误", Integer.toString(statusCode));
        }
        // A network failure always uses the local get_config_net_err text, even when the server
        // sent a body.
        flag = CONFIG_FAIL;
        msg = YhyApplication.getSingleton().getString(R.string.get_config_net_err);
    }

    /**
     * @see com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler#onAsyncSuccess(int, org.apache.http.Header[], JSONObject)
     */
    @Override
    public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject response){
        // All three must hold: a response, code 200 and a data object. If any one fails, control
        // falls to the failure branch below.
        if(response != null && response.getIntValue("code") == 200 && response.getJSONObject("data") != null){
            ConfigData configData = response.getJSONObject("data").toJavaObject(ConfigData.class);
            // Stored before the SDK starts, so the configuration stays on YhyApplication even when
            // initXY leaves isXyInit false.
            YhyApplication.configData = configData;
            YhyApplication application = YhyApplication.getSingleton();
            application.initXY(configData.getEnterpriseId(), configData.getAinemoServerHost());
            // If initialisation does not take, a valid configuration still counts as failure, and
            // the server's msg, if any, becomes the text shown.
            if (application.isXyInit) {
                LogUtils.getInstance().write("获取服务配置成功");
                flag = CONFIG_SUCCESS;
                // Returning here skips the failure handling, so flag stays CONFIG_SUCCESS and msg
                // keeps its empty start value.
                return;
            }
        }
        LogUtils.getInstance().write("获取服务配置失败,数据错误:", JSONObject.toJSONString(response));
        flag = CONFIG_FAIL;
        // A msg sent by the server is preferred.
        if(response != null && response.containsKey("msg")){
            msg = response.getString("msg");
        } else{
            msg = YhyApplication.getSingleton().getString(R.string.get_config_err);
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
        // arg1 carries the outcome and obj the text, which is empty on success.
        msg.arg1 = flag;
        msg.obj = this.msg;
        mHandler.sendMessage(msg);
    }
}
