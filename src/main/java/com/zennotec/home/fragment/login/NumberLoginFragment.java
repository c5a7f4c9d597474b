/*
 * Drives the virtual-number login screen: an on-screen keypad builds a conference number of up to
 * eight digits, and the join button starts a chain of asynchronous requests whose results all come
 * back as messages to one Handler. The chain runs a token request, then a user-info lookup, then a
 * call that caches the user info; each later step starts only from the handler case of the step
 * before, and the last one connects the socket and opens Conference. The number field holds the
 * typed digits for the whole chain, and every failure clears it and the application account
 * through resetData. The host activity must be a HomeActivity, since each step casts to it.
 */
package com.zennotec.home.fragment.login;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.basic.fragment.BasicFragment;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.library.android.widget.utils.WidgetGenerated_ClassUtils;
import com.loopj.android.http.RequestParams;
import com.zennotec.android.upgrade.zennotec.ZennotecPropertiesUtils;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.Constants;
import com.zennotec.basic.Installation;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.Utils;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.conference.activity.Conference;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.home.http.GetNumUserInfoHttp;
import com.zennotec.home.http.RediesHttp;
import com.zennotec.home.http.TokenHttp;
import com.zennotec.yhy.ts.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.http.message.BasicHeader;

/**
 * 虚拟号码登录
 */
@EFragment(R.layout.fragment_number_login)
public class NumberLoginFragment extends BasicFragment {

    //虚拟号码登录
    public static final int REQUEST_CODE = 0x100;
    /**
     * Message what codes for the steps; each http helper is constructed with the handler and the
     * code or codes for its step, so the switch below can tell the steps apart.
     */
    private static final int GET_NUMBER_USER_INFO_FINISH = 1;
    private static final int PASSWORD_TOKEN_FINISH = 2;
    private static final int STORE_REDIES_SUCCESS = 3;
    private static final int STORE_REDIES_FAIL = 4;

    /**
     * 默认会议号码
     */
    private String number = "";
    /**
     * Display of the typed digits; the keypad methods read and rewrite its text.
     */
    @ViewById
    protected TextView conferenceNumber;

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment, normally the main thread, which lets each case touch views and start
     * activities directly.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // An answer that arrives after the screen is gone (the activity destroyed while the
            // request ran) is dropped.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
            case GET_NUMBER_USER_INFO_FINISH:
                int userInfoFlag = msg.arg1;
                // An empty application account fails this step whatever arg1 says, so even a
                // success flag without an account ends in the error toast and a reset.
                if (TextUtils.isEmpty(YhyApplication.getSingleton().account)) {
                    //重置数据
                    resetData();
                    ((HomeActivity) getActivity()).loadingDismiss();
                    MyToast.showToast(getActivity(), getString(R.string.get_number_user_info_err));
                    break;
                }
                // Only GET_NUMBER_USERINFO_SUCCESS moves on to caching the user info. Any other
                // value shows msg.obj as the error text.
                if (userInfoFlag == GetNumUserInfoHttp.GET_NUMBER_USERINFO_SUCCESS) {
                    storeRedies();
                } else {
                    ((HomeActivity) getActivity()).loadingDismiss();
                    //重置数据
                    resetData();
                    MyToast.showToast(getActivity(), (String) msg.obj);
                }
                break;
            case PASSWORD_TOKEN_FINISH:
                // An arg1 of TokenHttp.AUTO_FAIL marks a failed token step. The catch in clickJoinConferenceBtn
                // sends the same value, so an encryption error takes this path too and shows the
                // text from msg.obj.
                if (msg.arg1 == TokenHttp.AUTO_FAIL) {
                    //重置数据
                    resetData();
                    //关闭loading
                    ((HomeActivity) getActivity()).loadingDismiss();
                    MyToast.showToast(getActivity(), (String) msg.obj);
                } else {
                    getUserInfo();
                }
                break;
            // The socket address is the app.android.socket property with every occurrence of the
            // text account replaced by the account value; for example a template ending in
            // /account with account u1 becomes one ending in /u1. The socket connects before the
            // Conference screen opens.
            case STORE_REDIES_SUCCESS:
                ((HomeActivity) getActivity()).loadingDismiss();
                //开始会议
                String url = ZennotecPropertiesUtils.getProperty("app.android.socket")
                        .replace("account", YhyApplication.getSingleton().getAccount());
                ((HomeActivity) getActivity()).mSocketIo.connectImmediately(url);
                Intent conferenceIntent = new Intent(getActivity(), WidgetGenerated_ClassUtils.get(Conference.class));
                conferenceIntent.putExtra("number", number);
                // Started on the activity, not the fragment, so the result for REQUEST_CODE (256)
                // goes to the activity's onActivityResult.
                getActivity().startActivityForResult(conferenceIntent, REQUEST_CODE);
                break;
            case STORE_REDIES_FAIL:
                //重置数据
                resetData();
                ((HomeActivity) getActivity()).loadingDismiss();
                MyToast.showToast(getActivity(), getString(R.string.store_user_info_net_err));
                break;
            default:
                break;
            }
        };
    };

    @AfterViews
    protected void afterViews() {
        // The && short-circuits, so write is checked only once read is granted. Each grant
        // re-enters afterViews through onRequestPermissionsResult; for example with neither
        // granted, read is requested, then write on the second run, and the third run proceeds to
        // logging init and getToken.
        if (checkPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Constants.PERMISION_READ_EXTERNAL_STORAGE)
                && checkPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Constants.PERMISION_WRITE_EXTERNAL_STORAGE)) {
            LogUtils.getInstance().init();
            ((HomeActivity) getActivity()).getToken();
        }
    }

    /**
     * 加入会议按钮
     */
    @Click(R.id.joinConferenceBtn)
    public void clickJoinConferenceBtn() {
        // The plain digits stay in number for the later steps; only the token request below gets
        // the encrypted form.
        number = conferenceNumber.getText().toString().trim();
        if (TextUtils.isEmpty(number)) {
            MyToast.showToast(getActivity(), getString(R.string.entry_hint));
        } else {
            // Without isXyInit the press only shows a reload hint and sends nothing.
            if (!YhyApplication.getSingleton().isXyInit) {
                MyToast.showToast(getActivity(), getString(R.string.get_config_err_reload));
            } else {
                try {
                    //获取token
                    getPasswordToken(AESOperator.getInstance().encrypt(number));
                } catch (Exception e) {
                    LogUtils.getInstance().recordErr(e);
                    android.os.Message msg = android.os.Message.obtain();
                    msg.arg1 = TokenHttp.AUTO_FAIL;
                    msg.what = PASSWORD_TOKEN_FINISH;
                    msg.obj = getString(R.string.auto_err_restart);
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * 会议号码删除按钮
     */
    @Click(R.id.conferenceNumDel)
    public void clickConferenceNumDel() {
        // Removes the last character of the trimmed text, e.g. 1234 becomes 123; empty text is
        // left alone, so substring never gets length -1.
        if (!TextUtils.isEmpty(conferenceNumber.getText().toString().trim())) {
            StringBuffer sb = new StringBuffer(conferenceNumber.getText().toString().trim());
            conferenceNumber.setText(sb.substring(0,sb.length() - 1).toString());
        }
    }

    /**
     * Each digit key below appends only while the trimmed text is shorter than 8, capping the
     * number at eight digits; for example 1234567 plus 0 gives 12345670, and further presses are
     * ignored.
     */
    @Click(R.id.numberZero)
    public void clickZero(){
        StringBuffer sb = new StringBuffer(conferenceNumber.getText().toString().trim());
        if (sb.length() < 8 ){
            sb.append("0");
            conferenceNumber.setText(sb.toString());
        }
    }
    @Click(R.id.numberOne)
    public void clickOne(){
        StringBuffer sb = new StringBuffer(conferenceNumber.getText().toString().trim());
        if (sb.length() < 8 ){
            sb.append("1");
            conferenceNumber.setText(sb.toString());
        }
    }

    @Click(R.id.numberTwo)
    public void clickTwo(){
        StringBuffer sb = new StringBuffer(conferenceNumber.getText().toString().trim());
        if (sb.length() < 8 ){
            sb.append("2");
            conferenceNumber.setText(sb.toString());
        }
    }

    @Click(R.id.numberThree)
    public void clickThree(){
        StringBuffer sb = new StringBuffer(conferenceNumber.getText().toString().trim());
        if (sb.length() < 8 ){
            sb.append("3");
            conferenceNumber.setText(sb.toString());
        }
    }

    @Click(R.id.numberFour)
    public void clickFour(){
        StringBuffer sb = new StringBuffer(conferenceNumber.getText().toString().trim());
        if (sb.length() < 8 ){
            sb.append("4");
            conferenceNumber.setText(sb.toString());
        }
    }

    @Click(R.id.numberFive)
    public void clickFive(){
        StringBuffer sb = new StringBuffer(conferenceNumber.getText().toString().trim());
        if (sb.length() < 8 ){
            sb.append("5");
            conferenceNumber.setText(sb.toString());
        }
    }

    @Click(R.id.numberSix)
    public void clickSix(){
        StringBuffer sb = new StringBuffer(conferenceNumber.getText().toString().trim());
        if (sb.length() < 8 ){
            sb.append("6");
            conferenceNumber.setText(sb.toString());
        }
    }

    @Click(R.id.numberSeven)
    public void clickSeven(){
        StringBuffer sb = new StringBuffer(conferenceNumber.getText().toString().trim());
        if (sb.length() < 8 ){
            sb.append("7");
            conferenceNumber.setText(sb.toString());
        }
    }

    @Click(R.id.numberEight)
    public void clickEight(){
        StringBuffer sb = new StringBuffer(conferenceNumber.getText().toString().trim());
        if (sb.length() < 8 ){
            sb.append("8");
            conferenceNumber.setText(sb.toString());
        }
    }

    @Click(R.id.numberNine)
    public void clickNine(){
        StringBuffer sb = new StringBuffer(conferenceNumber.getText().toString().trim());
        if (sb.length() < 8 ){
            sb.append("9");
            conferenceNumber.setText(sb.toString());
        }
    }



    /**
     * 动态权限获取
     * @param permission 权限名称
     * @param requestCode 权限请求码
     */
    private boolean checkPermissions(String permission, int requestCode) {
        // Below API 23 permissions are granted at install, so this returns true without asking;
        // from API 23 a missing permission starts a request and returns false, with the answer
        // arriving in onRequestPermissionsResult.
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionState = getActivity().checkSelfPermission(permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, requestCode);
                granted = false;
            }
        }
        return granted;
    }

    /**
     * 动态权限回调
     * @param requestCode 权限请求码
     * @param permissions 权限名称
     * @param grantResults 权限结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both codes treat a grant the same way, rerunning afterViews to recheck both permissions;
        // a denial only shows a toast and leaves logging and the token request unstarted. Only
        // index 0 is read because each request asks for one permission.
        switch (requestCode) {
            case Constants.PERMISION_READ_EXTERNAL_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    afterViews();
                } else{
                    MyToast.showToast(getActivity(),getString(R.string.sd_right_lose));
                }
                return;
            case Constants.PERMISION_WRITE_EXTERNAL_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    afterViews();
                } else {
                    MyToast.showToast(getActivity(),getString(R.string.sd_right_lose));
                }
                return;
            default:
                break;
        }
    }

    /**
     * 重置数据
     */
    private void resetData() {
        // Clearing the application-wide account too means a stale account from a failed attempt
        // cannot pass the empty-account check in the handler on the next one.
        YhyApplication.getSingleton().account = "";
        number = "";
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(conferenceNumber.getWindowToken(), 0);
    }

    /**
     * 根据用户名密码获取token
     * @param num 虚拟号码
     */
    private void getPasswordToken(String num) {
        // The Authorization value is Basic plus the Base64 of the application's oAuth string,
        // added through AsyncHttpHelper rather than on this request.
        AsyncHttpHelper.addHeader("Content-Type", "application/x-www-form-urlencoded");
        AsyncHttpHelper.addHeader("Authorization", "Basic " + Utils.base64Encode(YhyApplication.getSingleton().oAuth));
        RequestParams params = new RequestParams();
        params.put("grant_type", "password");
        params.put("scope", "scope_core");
        // The encrypted number is both username and password, with address carrying the
        // Installation id.
        params.put("username", num);
        params.put("password", num);
        params.put("loginType", "virtualNumberLogin");
        params.put("address", Installation.getId());

        ((HomeActivity) getActivity()).showLoading();
        // Its result comes back as PASSWORD_TOKEN_FINISH, where anything but AUTO_FAIL moves on to
        // getUserInfo.
        final TokenHttp mGetTokenHttp = new TokenHttp(handler, PASSWORD_TOKEN_FINISH, "password");
        AsyncHttpHelper.post("/auth/oauth/token", params, mGetTokenHttp);
    }

    /**
     * 获取当前用户信息
     */
    private void getUserInfo() {
        // The placeholder segment takes the plain digits; number 12345678 gives
        // /ots/api/v1/user/12345678.
        String url = "/ots/api/v1/user/virtualNumber".replace("virtualNumber", number);
        GetNumUserInfoHttp getNumUserInfoHttp = new GetNumUserInfoHttp(handler, GET_NUMBER_USER_INFO_FINISH);
        ((HomeActivity) getActivity()).showLoading();
        AsyncHttpHelper.getNoParams(url, getNumUserInfoHttp);
    }

    /**
     * 缓存当前用户信息
     */
    private void storeRedies() {
        try {
            RediesHttp rediesHttp = new RediesHttp(handler, STORE_REDIES_SUCCESS, STORE_REDIES_FAIL);
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("account", YhyApplication.getSingleton().account);
            paramsMap.put("virtualNumber", number);
            // The body is JSON with the keys account and virtualNumber, sent as UTF-8 bytes with
            // type application/json.
            JSONObject jo = (JSONObject) JSONObject.toJSON(paramsMap);
            org.apache.http.entity.ByteArrayEntity requestData = new org.apache.http.entity.ByteArrayEntity(jo.toString().getBytes("UTF-8"));
            requestData.setContentType(new BasicHeader("Content-Type", "application/json"));
            AsyncHttpHelper.post(YhyApplication.getBasicApplication(), "/user/api/v1/redis/userInfo", requestData, rediesHttp);
        } catch (Exception e) {
            // An exception while building or posting is reported as the failure message, so
            // loading closes and data resets as for a failed response.
            handler.sendEmptyMessage(STORE_REDIES_FAIL);
            LogUtils.getInstance().recordErr(e);
        }
    }
}
