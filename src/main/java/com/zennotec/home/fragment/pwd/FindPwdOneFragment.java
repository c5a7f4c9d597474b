/*
 * Runs the first step of password recovery: the user enters a phone number, asks for an SMS code
 * and then submits it for checking. Asking for a code is two chained requests. The encrypted phone
 * is first checked for an account, and only a registered status leads to the SMS request; once
 * that succeeds, a 90-step countdown keeps the button locked. Submitting sends the phone and code
 * to the check endpoint. A positive result stores the phone in HomeActivity and switches to the
 * next password fragment. Two flags shared by the click handlers and the response handler decide
 * what is allowed: codeFlag whether the code button reacts, and codeSent whether submission is
 * allowed.
 */
package com.zennotec.home.fragment.pwd;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.basic.fragment.BasicFragment;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.loopj.android.http.RequestParams;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.home.http.CheckAccountHttp;
import com.zennotec.home.http.CheckVerificationCodeHttp;
import com.zennotec.home.http.GetVerificationCodeHttp;
import com.zennotec.yhy.ts.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.UiThreadExecutor;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * <功能概述>校验短信验证码页面<br>
 */

@EFragment(R.layout.fragment_find_pwd_one)
public class FindPwdOneFragment extends BasicFragment {

    /**
     * 日志用的TAG
     */
    public static final String TAG = FindPwdOneFragment.class.getSimpleName();
    /**
     * 校验账号是否存在成功
     */
    private static final int CHECK_ACCOUNT_SUCCESS = 0;
    /**
     * 校验账号是否存在失败
     */
    private static final int CHECK_ACCOUNT_FAIL = 1;
    /**
     * 获取短信验证码成功
     */
    private static final int GET_VERIFICATION_CODE_SUCCESS = 2;
    /**
     * 获取短信验证码失败
     */
    private static final int GET_VERIFICATION_CODE_FAIL = 3;
    /**
     * 校验短信验证码成功
     */
    public static final int CHECK_VERIFICATION_CODE_SUCCESS = 4;
    /**
     * 校验短信验证码失败
     */
    public static final int CHECK_VERIFICATION_CODE_FAIL = 5;
    /**
     * 校验短信验证码完成
     */
    public static final int CHECK_VERIFICATION_CODE_FINISH = 6;
    /**
     * 验证码倒计时任务的标识
     */
    private static final String CODE_THREAD = "codeThread";
    /**
     * 找回密码页面手机号码
     */
    @ViewById
    protected EditText findPwdPhone;
    /**
     * 短信验证码
     */
    @ViewById
    protected EditText verificationCode;
    //获取验证码
    @ViewById
    protected TextView getVerification;
    /**
     * 验证码按钮可点击标志
     */
    private boolean codeFlag = true;
    /**
     * 验证码已发送标志. The code stays valid after the countdown unlocks the button.
     */
    private boolean codeSent = false;


    @Override
    public void onAttach(Context activity) {
        // Guarded because EventBus throws when a subscriber registers twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onAttach(activity);
    }

    /**
     * Runs each time the view is built, so the button text and both flags start over, with no
     * countdown state carried over from an earlier view.
     */
    @AfterViews
    protected void afterViews() {
        getVerification.setText(getString(R.string.get_verification_code));
        codeFlag = true;
        codeSent = false;
    }

    @Override
    public void onDetach() {
        // Pending delayed countDown calls carry the CODE_THREAD id. Cancelling them stops the
        // countdown from running after the fragment leaves its activity.
        UiThreadExecutor.cancelAll(CODE_THREAD);
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * 验证码倒计时
     */
    @UiThread(delay = 1000, id = CODE_THREAD)
    protected void countDown(int i) {
        // Each call is posted to the UI thread one second later and calls itself again with one
        // less. So countDown(90) shows 89s after one second and 0s after ninety seconds, and the
        // call with 0 unlocks the button and restores its text a second after that.
        int remaining = i - 1;
        // Zero or below ends the chain and makes the button clickable again.
        if (i <= 0) {
            codeFlag = true;
            getVerification.setText(getString(R.string.get_verification_code));
        } else {
            //页面已销毁时停止倒计时
            if (null == getVerification) {
                codeFlag = true;
                return;
            }
            // codeFlag is held false on every tick, so clickGetVerification ignores taps during
            // the countdown.
            codeFlag = false;
            getVerification.setText(remaining + "s");
            countDown(remaining);
        }
    }

    /**
     * 返回登录页面
     */
    @Click(R.id.find_pwd_back)
    protected void clickFindPwdOneBack() {
        //重置页面内容数据
        resetData();
        ((HomeActivity) getActivity()).selectPwdFragment(HomeActivity.LOGIN_FRAGMENT, true);
    }


    /**
     * 获取验证码
     */
    @Click(R.id.get_verification)
    public void clickGetVerification() {
        //判断是否可以点击
        if (!codeFlag) {
            // A locked button covers both an account check or SMS request in flight and a running
            // countdown.
            return;
        }
        //1.验证手机号码不为空
        String account = findPwdPhone.getText().toString().trim();
        // An empty number is rejected before any request, and the flag stays true so the user can
        // retry at once.
        if (TextUtils.isEmpty(account)) {
            MyToast.showToast(getActivity(), getResources().getString(R.string.phone_not_null));
        } else {
            //防止重复点击
            codeFlag = false;
            //2. 验证手机号码已注册
            checkAccountState(account);
        }
    }

    /**
     * 下一步
     */
    @Click(R.id.find_pwd_btn)
    protected void clickFindPwdOneBtn() {
        //1. 手机号码不为空
        String account = findPwdPhone.getText().toString().trim();
        // Checks run in this order: phone, then whether a code was sent, then the code itself.
        String code = verificationCode.getText().toString().trim();
        // codeSent is set only after the server confirms an SMS was sent, and it is cleared only
        // by resetData and afterViews. So editing the phone number after a code was sent does not
        // block submission.
        if (TextUtils.isEmpty(account)) {
            MyToast.showToast(getActivity(), getString(R.string.phone_not_null));
        } else if (!codeSent) {
            //2. 尚未获取验证码
            MyToast.showToast(getActivity(), getString(R.string.get_code_first));
        } else if (TextUtils.isEmpty(code)) {
            //3. 验证码不能为空
            MyToast.showToast(getActivity(), getString(R.string.verificate_null));
        } else {
            //4. 校验验证码
            checkVerificationCode(account, code);
        }
    }

    /**
     * 物理返回键触发事件
     *
     * @param busMsg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMsg busMsg) {
        // The back key returns to login only while this fragment is visible, resetting the fields
        // just as the back button does.
        if (busMsg.getMsgType() == Constants.MSG_EVENT_BUS_HOME_BACK && isAdded() && !isHidden()) {
            clickFindPwdOneBack();
        }
    }

    /**
     * 重置页面数据
     */
    private void resetData() {
        // Restores the just-opened state: both flags reset and the code field cleared.
        codeFlag = true;
        codeSent = false;
        // The phone field is refilled from HomeActivity.phone rather than emptied. The success
        // path stores the verified number there before calling this, so that number is shown on
        // return.
        findPwdPhone.setText(((HomeActivity) getActivity()).phone);
        verificationCode.setText("");
    }

    /**
     * 校验账号状态
     */
    private void checkAccountState(String account) {
        // Any exception while encrypting or sending is logged and turned into CHECK_ACCOUNT_FAIL,
        // which unlocks the button and dismisses the loading dialog.
        try {
            CheckAccountHttp mCheckAccountHttp = new CheckAccountHttp(handler, CHECK_ACCOUNT_SUCCESS, CHECK_ACCOUNT_FAIL);
            RequestParams params = new RequestParams();
            // The phone number is sent encrypted by AESOperator as the account query parameter.
            params.put("account", AESOperator.getInstance().encrypt(account));
            ((HomeActivity) getActivity()).showLoading();
            AsyncHttpHelper.get("/user/api/v1/users/actions/check", params, mCheckAccountHttp);
        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
            handler.sendEmptyMessage(CHECK_ACCOUNT_FAIL);
        }
    }

    /**
     * 获取短信验证码
     */
    private void getCertifyCode(String account) {
        // No loading dialog is opened here. The one opened by checkAccountState is still up, and
        // either SMS response branch dismisses it.
        try {
            GetVerificationCodeHttp getVerificationCodeHttp = new GetVerificationCodeHttp(handler, GET_VERIFICATION_CODE_SUCCESS, GET_VERIFICATION_CODE_FAIL);
            RequestParams params = new RequestParams();
            params.put("phone", AESOperator.getInstance().encrypt(account));
            AsyncHttpHelper.get("/verification-code/api/v1/verification-codes", params, getVerificationCodeHttp);
        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
            handler.sendEmptyMessage(GET_VERIFICATION_CODE_FAIL);
        }
    }

    /**
     * 校验验证码是否有效
     *
     * @param account
     * @param verificationCode
     */
    public void checkVerificationCode(String account, String verificationCode) {
        try {
            // The literal word account in the URL template is replaced with the encrypted phone.
            // That word occurs only once in the template, and the value is URL-encoded because it
            // goes into the query string.
            String url = "/verification-code/api/v1/verification-codes/actions/check?phone=account".replace("account", Uri.encode(AESOperator.getInstance().encrypt(account)));
            CheckVerificationCodeHttp mCheckVerificationCodeHttp = new CheckVerificationCodeHttp(handler, CHECK_VERIFICATION_CODE_SUCCESS, CHECK_VERIFICATION_CODE_FAIL, CHECK_VERIFICATION_CODE_FINISH);
            //创建请求参数
            Map<String, String> params = new HashMap<>();
            // The JSON body carries the phone and code unencrypted, while the query carries the
            // encrypted phone.
            params.put("phone", account);
            params.put("verificationCode", verificationCode);
            JSONObject jo = (JSONObject) JSONObject.toJSON(params);
            // The map is serialised to JSON and sent as a UTF-8 body with an application/json
            // content type instead of as form parameters. The checked encoding exception ends in
            // the catch below.
            ByteArrayEntity requestData = new ByteArrayEntity(jo.toString().getBytes("UTF-8"));
            requestData.setContentType(new BasicHeader("Content-Type", "application/json"));
            ((HomeActivity) getActivity()).showLoading();
            AsyncHttpHelper.post(YhyApplication.getBasicApplication(), url, requestData, mCheckVerificationCodeHttp);
        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
            handler.sendEmptyMessage(CHECK_VERIFICATION_CODE_FAIL);
        }
    }

    /**
     * Replies can arrive after the activity is gone, and every branch casts getActivity() to
     * HomeActivity, so the null check must stay before the switch.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An answer that arrives after the screen is gone (the activity destroyed while the
            // request ran) is dropped.
            if (getActivity() == null) {
                return;
            }
            switch (msg.what) {
                // The account-check reply drives the next step. Each branch that does not go on to
                // the SMS request unlocks the button and dismisses the loading dialog.
                case CHECK_ACCOUNT_SUCCESS:
                    JSONObject checkAccountSuccessJo = (JSONObject) msg.obj;
                    if (null == checkAccountSuccessJo || !checkAccountSuccessJo.containsKey("code")) {
                        codeFlag = true;
                        ((HomeActivity) getActivity()).loadingDismiss();
                        MyToast.showToast(getActivity(), getString(R.string.get_verification_code_error));
                        return;
                    } else {
                        //判断Code
                        if (checkAccountSuccessJo.getIntValue("code") == 401) {
                            codeFlag = true;
                            ((HomeActivity) getActivity()).loadingDismiss();
                            MyToast.showToastLong(getActivity(), getString(R.string.auto_err_re_get));
                            ((HomeActivity) getActivity()).getToken();
                            return;
                        }
                        if (checkAccountSuccessJo.getIntValue("code") == 200) {
                            //根据账号状态区分处理结果
                            JSONObject dataJo = checkAccountSuccessJo.getJSONObject("data");
                            // Only a registered account continues. The SMS request uses the phone
                            // as the field reads now, not the value that was passed to
                            // checkAccountState.
                            switch (dataJo.getInteger("status")) {
                                case Constants.ACCOUNT_STATE_REGISTERED:
                                    getCertifyCode(findPwdPhone.getText().toString().trim());
                                    break;
                                case Constants.ACCOUNT_STATE_UNREGISTE:
                                    codeFlag = true;
                                    ((HomeActivity) getActivity()).loadingDismiss();
                                    MyToast.showToast(getActivity(), getString(R.string.input_regist_phone_num));
                                    break;
                                case Constants.ACCOUNT_STATE_INVALID:
                                    codeFlag = true;
                                    ((HomeActivity) getActivity()).loadingDismiss();
                                    // For an invalid account the server's own description text is
                                    // shown.
                                    MyToast.showToast(getActivity(), dataJo.getString("description"));
                                    break;
                                // Any other status unlocks the button without a message.
                                default:
                                    codeFlag = true;
                                    ((HomeActivity) getActivity()).loadingDismiss();
                                    break;
                            }
                        } else {
                            // A code other than 200 or 401 shows the server's msg text and logs
                            // the whole reply.
                            codeFlag = true;
                            ((HomeActivity) getActivity()).loadingDismiss();
                            MyToast.showToast(getActivity(), checkAccountSuccessJo.getString("msg"));
                            //查看原因
                            LogUtils.getInstance().write(TAG, checkAccountSuccessJo.toString());
                        }
                    }
                    break;
                // A failed account check, reported by the request or by the catch in
                // checkAccountState, unlocks the button and dismisses the dialog.
                case CHECK_ACCOUNT_FAIL:
                    codeFlag = true;
                    ((HomeActivity) getActivity()).loadingDismiss();
                    MyToast.showToast(getActivity(), getString(R.string.check_phone_num_error));
                    break;
                case GET_VERIFICATION_CODE_SUCCESS:
                    ((HomeActivity) getActivity()).loadingDismiss();
                    JSONObject getVerificationSuccessJo = (JSONObject) msg.obj;
                    // The dialog is closed first in this branch, so every outcome below leaves it
                    // dismissed.
                    if (null == getVerificationSuccessJo || !getVerificationSuccessJo.containsKey("code")) {
                        codeFlag = true;
                        MyToast.showToast(getActivity(), getString(R.string.get_verification_code_error));
                        return;
                    } else {
                        if (getVerificationSuccessJo.getIntValue("code") == 200) {
                            // After a sent code the button stays locked and codeSent opens the
                            // submit path. countDown(90) later releases the button.
                            codeFlag = false;
                            codeSent = true;
                            MyToast.showToast(getActivity(), getString(R.string.done_regist_in_five_minute));
                            countDown(90);
                        } else {
                            codeFlag = true;
                            MyToast.showToast(getActivity(), getString(R.string.get_verification_code_error));
                            //查看原因
                            LogUtils.getInstance().write(TAG, getVerificationSuccessJo.toString());
                        }
                    }
                    break;
                case GET_VERIFICATION_CODE_FAIL:
                    // On a failed SMS request codeSent keeps its earlier value, so a code sent
                    // before can still be submitted.
                    codeFlag = true;
                    ((HomeActivity) getActivity()).loadingDismiss();
                    MyToast.showToast(getActivity(), getString(R.string.get_verification_code_error));
                    break;
                // The code check never changes codeFlag, so a running countdown continues after a
                // wrong code.
                case CHECK_VERIFICATION_CODE_SUCCESS:
                    ((HomeActivity) getActivity()).loadingDismiss();
                    JSONObject checkVerificationSuccessJo = (JSONObject) msg.obj;
                    if (null == checkVerificationSuccessJo || !checkVerificationSuccessJo.containsKey("code")) {
                        MyToast.showToast(getActivity(), getString(R.string.check_verification_code_error));
                        return;
                    } else {
                        if (checkVerificationSuccessJo.getIntValue("code") == 200) {
                            int checkResult = checkVerificationSuccessJo.getJSONObject("data").getIntValue("checkResult");
                            // checkResult 1 means the code matched. Any other value keeps the user
                            // on this page with an error toast.
                            if (checkResult == 1) {
                                //成功校验了短信验证码
                                //保存找回密码页面手机号码
                                ((HomeActivity) getActivity()).phone = findPwdPhone.getText().toString().trim();
                                //重置页面内容数据
                                resetData();
                                //切换到重置密码页面
                                ((HomeActivity) getActivity()).selectPwdFragment(HomeActivity.PWD_TWO_FRAGMENT, false);
                            } else {
                                MyToast.showToast(getActivity(), getString(R.string.verificate_err));
                            }
                        } else {
                            MyToast.showToast(getActivity(), getString(R.string.check_verification_code_error));
                            //查看原因
                            LogUtils.getInstance().write(TAG, checkVerificationSuccessJo.toString());
                        }
                    }
                    break;
                // Also sent by the catch in checkVerificationCode when building the request fails.
                case CHECK_VERIFICATION_CODE_FAIL:
                    ((HomeActivity) getActivity()).loadingDismiss();
                    MyToast.showToast(getActivity(), getString(R.string.check_verification_code_error_check_net));
                    break;
                default:
                    break;
            }
        }
    };
}
