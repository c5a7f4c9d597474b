/*
 * Keeps the single application instance for getSingleton, initialises NemoSDK on request, decrypts
 * the stored account, and on an uncaught exception releases the SDK before the base handler runs.
 * onCreate must have run before getSingleton is called. initXY needs a non-empty extId and server
 * address, and takes effect only once.
 */
package com.zennotec.application;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import com.ainemo.sdk.otf.NemoSDK;
import com.ainemo.sdk.otf.Settings;
import com.library.android.widget.basic.applicattion.WidgetApplication;
import com.zennotec.android.upgrade.app.UpgradeApplicationInterface;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.Utils;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.home.model.ConfigData;

import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.EApplication;

@EApplication
public class YhyApplication extends WidgetApplication{
    private static YhyApplication application;
    public void onCreate() {
        super.onCreate();
        application = this;
    }
    public static boolean isActive = false;

    public String oAuth = "YOUR_CLIENT_ID:YOUR_CLIENT_SECRET";

    public static YhyApplication getSingleton(){
        if(application==null){
            throw new RuntimeException("Please AndroidManifest. XML configuration CPCRepApplication");
        }
        return application;
    }

    /**
     * Initialises NemoSDK at most once per instance. Empty arguments do nothing and leave a later
     * call free to try. Otherwise isXyInit is set even when this is not the main process, so such
     * a process never initialises the SDK.
     */
    public void initXY(String extId, String xyIp){
        if((!isXyInit && (!TextUtils.isEmpty(extId) && !TextUtils.isEmpty(xyIp)))){
            Settings settings;
            // Only the exact cloud address compared here uses the one-argument Settings. Any other
            // address, including the same host written differently, passes the domain that
            // Utils.getDomain takes from it.
            if(xyIp.equals("https://cloud.xylink.com")) {
                settings = new Settings(extId);
            } else {
                settings = new Settings(extId, Utils.getDomain(xyIp));
            }

            settings.setDefaultCameraId(1);
            //仅在主进程中初始化SDK
            int pId = android.os.Process.myPid();
            // The name is found by matching our pid among the running processes. If nothing
            // matches it stays empty, the package-name check fails, and the SDK is not
            // initialised.
            String processName = "";
            ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            List ps = am.getRunningAppProcesses();
            for (Iterator i = ps.iterator(); i.hasNext();) {
                ActivityManager.RunningAppProcessInfo p = (ActivityManager.RunningAppProcessInfo) (i.next());
                if (p.pid == pId) {
                    processName = p.processName;
                    break;
                }
            }
            if (processName.equals(getPackageName())) {
                NemoSDK.getInstance().init(YhyApplication.this, settings);

            }
            isXyInit = true;
        }

    }

    /**
     * The server configuration (GET /ots/api/v1/configuration), stored by ConfigHttp; null until it
     * has arrived. Static, like the account of the one process, so it is read as
     * YhyApplication.configData.
     */
    public static ConfigData configData;

    //是否已经进行了初始化设置
    public boolean isXyInit = false;

    public boolean isInConference = false;

    @Override
    protected void initServerUrlFromAppPlatform() {
    }

    @Override
    public void init(UpgradeApplicationInterface upgradeApplicationInterface) {
    }

    @Override
    public void trusteeship() {
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        LogUtils.getInstance().handleException(ex);
        if(isInConference){
            NemoSDK.getInstance().hangup();
        }
        NemoSDK.getInstance().shutdown();
        super.uncaughtException(thread, ex);
    }

    /**
     * Holds the account in encrypted form. getAccount decrypts it on each call and returns an
     * empty string when it is empty or decryption throws.
     */
    public String account = "";
    public String getAccount() {
        if(TextUtils.isEmpty(account)){
            return "";
        }
        try {
            return AESOperator.getInstance().decrypt(account);
        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
            return "";
        }
    }

}
