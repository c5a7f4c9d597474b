/*
 * First step of registration: phone number, SMS verification code and password. Tapping the code
 * button first checks the account state with a GET, and a code is requested only when the account
 * is unregistered. A sent code starts a 90-step countdown that keeps the button locked. Submitting
 * needs a phone number, a code sent at least once, a non-empty code and a valid password. The code
 * is then posted for checking, and on checkResult 1 the phone and password are stored on
 * HomeActivity and the second registration fragment is selected. All replies arrive at one handler
 * keyed by the what constants. codeFlag and codeSent are shared between the clicks, the handler
 * and the countdown.
 */
package com.zennotec.home.fragment.regist;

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
import com.zennotec.basic.Utils;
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
 * description: 注册第一页
 *
 */
@EFragment(R.layout.fragment_regist_one)
public class RegistOneFragment extends BasicFragment {

    public static final String TAG = RegistOneFragment.class.getSimpleName();

    @ViewById
    protected EditText phoneNum;
    @ViewById
    protected EditText verificationCodeEdit;
    @ViewById
    protected TextView verificationCodeTv;
    @ViewById
    protected EditText registPwd;

    /**
     * Every countdown tick is scheduled under this id, so onDetach can cancel the pending ones in
     * one call.
     */
    private static final String CODE_THREAD = "codeThread";

    // 防止用户快速点击,导致上次点击也会计算
    private boolean codeFlag = true;
    // 验证码已发送. The code stays valid after the countdown unlocks the button.
    private boolean codeSent = false;

    /**
     * All requests report to the same handler, so these what values (0 to 6 here) must stay
     * distinct from one another.
     */
    private static final int GET_VERIFICATION_CODE_SUCCESS = 2; // 验证获取
    private static final int GET_VERIFICATION_CODE_FAIL = 3; // 验证码获取失败
    public static final int CHECK_VERIFICATION_CODE_SUCCESS = 4; // 验证码验证
    public static final int CHECK_VERIFICATION_CODE_FAIL = 5;
    /**
     * Passed to the code-check callback as its finish code; the handler ignores it.
     */
    public static final int CHECK_VERIFICATION_CODE_FINISH = 6;

    private static final int CHECK_ACCOUNT_SUCCESS = 0; // 校验账户
    private static final int CHECK_ACCOUNT_FAIL = 1;

    @Override
    public void onAttach(Context context) {

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        super.onAttach(context);
    }

    @AfterViews
    protected void afterViews() {
        // Runs each time the views are bound, so the screen always starts with an unlocked code
        // button and no code marked as sent, with the phone number prefilled from the activity.
        verificationCodeTv.setText(getString(R.string.get_verification_code));
        phoneNum.setText(((HomeActivity) getActivity()).phone);
        verificationCodeEdit.setText("");
        codeFlag = true;
        codeSent = false;
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        // Without this, pending countdown ticks would keep running after the fragment leaves its
        // activity.
        UiThreadExecutor.cancelAll(CODE_THREAD);
        super.onDetach();
    }

    /**
     * Each call runs one second later on the UI thread and schedules the next one. Trace from
     * countDown(90): after 1 s it shows "89s", … then countDown(1) shows "0s", and countDown(0)
     * one second later unlocks the button and restores the label, about 91 seconds in all.
     */
    @UiThread(delay = 1000, id = CODE_THREAD)
    protected void countDown(int count) {

        // Once the label view is gone, the chain stops and the button is simply unlocked.
        if (verificationCodeTv == null) {

            codeFlag = true;

        } else {

            // Post-decrement: the old value decides whether to stop, and the new value is shown
            // and passed on, so 1 shows "0s" rather than stopping.
            if (count-- <= 0) {

                codeFlag = true;
                verificationCodeTv.setText(getString(R.string.get_verification_code));

            } else {

                codeFlag = false;
                verificationCodeTv.setText(count + "s");
                countDown(count);

            }

        }

    }

    // 获取验证码
    @Click(R.id.registOneVerificationCodeTv)
    protected void clickVerificationCodeTv() {

        // codeFlag is false while an account check or code request is running and during the
        // countdown, so taps at those times do nothing.
        if (codeFlag) {

            String account = phoneNum.getText().toString().trim();

            if (TextUtils.isEmpty(account)) {
                MyToast.showToast(getActivity(), getString(R.string.phone_not_null));
            } else {
                // The button is locked before the request starts, so quick repeated taps cannot
                // start a second account check.
                codeFlag = false;
                checkAccountState(account);
            }

        }

    }

    // 点击提交
    @Click(R.id.registOneBtn)
    protected void clickRegistOneBtn() {

        String account = phoneNum.getText().toString().trim();
        String code = verificationCodeEdit.getText().toString().trim();
        String pwd = registPwd.getText().toString().trim();

        if (TextUtils.isEmpty(account)) {
            MyToast.showToast(getActivity(), getString(R.string.phone_not_null));
        } else if (!codeSent) {
            MyToast.showToast(getActivity(), getString(R.string.get_code_first));
        } else if (TextUtils.isEmpty(code)) {
            MyToast.showToast(getActivity(), getString(R.string.verificate_null));
        } else if (!Utils.checkPassword(pwd)) {
            MyToast.showToast(getActivity(), getString(R.string.user_pwd_form_err));
        } else {
            // Only the phone number and code are sent here; the password stays in its field and is
            // read when the check succeeds.
            checkVerificationCode(account, code);
        }

    }

    @Click(R.id.registOneBack)
    protected void clickRegistOneBack() {

        resetData();
        ((HomeActivity) getActivity()).selectRegistFragment(HomeActivity.LOGIN_FRAGMENT, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMsg busMsg) {

        switch (busMsg.getMsgType()) {
            case Constants.MSG_EVENT_BUS_HOME_BACK:
                // Only an attached, visible fragment handles the back message.
                if (isAdded() && !isHidden()) {
                    clickRegistOneBack();
                }
                break;
        }

    }

    private void resetData() {

        // The phone field is refilled from the activity instead of being emptied, while the code
        // and password fields are cleared.
        phoneNum.setText(((HomeActivity) getActivity()).phone);
        verificationCodeEdit.setText("");
        registPwd.setText("");
        codeFlag = true;
        codeSent = false;

    }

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
                case GET_VERIFICATION_CODE_SUCCESS:
                    ((HomeActivity) getActivity()).loadingDismiss();
                    JSONObject getVerificationSuccessJo = (JSONObject) msg.obj;
                    if (getVerificationSuccessJo != null && getVerificationSuccessJo.containsKey("code")) {
                        // Success keeps the button locked, marks a code as sent and starts the
                        // countdown from 90.
                        if (getVerificationSuccessJo.getIntValue("code") == 200) {
                            codeFlag = false;
                            codeSent = true;
                            MyToast.showToast(getActivity(),
                                    getString(R.string.done_regist_in_five_minute));
                            countDown(90);
                        } else {
                            codeFlag = true;
                            MyToast.showToast(getActivity(),
                                    getString(R.string.get_verification_code_error));
                        }
                    } else {
                        codeFlag = true;
                        MyToast.showToast(getActivity(),
                                getString(R.string.get_verification_code_error));
                    }
                    break;
                case GET_VERIFICATION_CODE_FAIL:
                    codeFlag = true;
                    ((HomeActivity) getActivity()).loadingDismiss();
                    MyToast.showToast(getActivity(), getString(R.string.get_verification_code_net_error));
                    break;
                case CHECK_VERIFICATION_CODE_SUCCESS:
                    ((HomeActivity) getActivity()).loadingDismiss();
                    JSONObject checkVerificationSuccessJo = (JSONObject) msg.obj;
                    if (checkVerificationSuccessJo != null && checkVerificationSuccessJo.containsKey("code")) {
                        if (checkVerificationSuccessJo.getIntValue("code") == 200) {
                            // checkResult 1 means the code matched; any other value only shows the
                            // wrong-code toast and leaves the fields as they are.
                            int checkResult = checkVerificationSuccessJo.getJSONObject("data").getIntValue("checkResult");
                            if (checkResult == 1) {
                                ((HomeActivity) getActivity()).phone = phoneNum.getText().toString().trim();
                                ((HomeActivity) getActivity()).password = registPwd.getText().toString().trim();
                                // The reset comes after phone and password are copied to the
                                // activity, because it clears the password field they are read
                                // from.
                                resetData();
                                ((HomeActivity) getActivity()).selectRegistFragment(HomeActivity.REGIST_TWO_FRAGMENT, false);
                            } else {
                                MyToast.showToast(getActivity(), getString(R.string.verificate_err));
                            }
                        } else {
                            MyToast.showToast(getActivity(), getString(R.string.check_verification_code_error));
                        }
                    } else {
                        MyToast.showToast(getActivity(), getString(R.string.check_verification_code_error));
                    }
                    break;
                case CHECK_VERIFICATION_CODE_FAIL:
                    ((HomeActivity) getActivity()).loadingDismiss();
                    MyToast.showToast(getActivity(), getString(R.string.check_verification_code_error_check_net));
                    break;
                // Nothing to do when the code check finishes; results arrive through the success
                // and fail cases.
                case CHECK_VERIFICATION_CODE_FINISH:
                    break;
                // In the unregistered case the loading view stays up, because getCertifyCode shows
                // none and the code-request result dismisses it.
                case CHECK_ACCOUNT_SUCCESS:
                    JSONObject checkAccountSuccessJo = (JSONObject) msg.obj;
                    if (checkAccountSuccessJo != null && checkAccountSuccessJo.containsKey("code")) {
                        if (checkAccountSuccessJo.getIntValue("code") == 401) {//返回401 认证
                            codeFlag = true;
                            ((HomeActivity) getActivity()).loadingDismiss();
                            MyToast.showToastLong(getActivity(), getString(R.string.auto_err_re_get));
                            ((HomeActivity) getActivity()).getToken();
                        } else {
                            if (checkAccountSuccessJo.getIntValue("code") == 200) {
                                JSONObject dataJo = checkAccountSuccessJo.getJSONObject("data");
                                // The status decides the next step: refuse with the server's
                                // description, request a code, or silently unlock.
                                int status = dataJo.getInteger("status");
                                switch (status) {
                                    // Invalid and already-registered accounts both unlock the
                                    // button and show the text the server sent in description.
                                    case Constants.ACCOUNT_STATE_INVALID:
                                        codeFlag = true;
                                        ((HomeActivity) getActivity()).loadingDismiss();
                                        MyToast.showToast(getActivity(), dataJo.getString("description"));
                                        break;

                                    case Constants.ACCOUNT_STATE_REGISTERED:
                                        codeFlag = true;
                                        ((HomeActivity) getActivity()).loadingDismiss();
                                        MyToast.showToast(getActivity(), dataJo.getString("description"));
                                        break;

                                    // The button stays locked, since a code request follows at
                                    // once.
                                    case Constants.ACCOUNT_STATE_UNREGISTE:
                                        codeFlag = false;
                                        getCertifyCode(phoneNum.getText().toString().trim());
                                        break;

                                    // An unknown status dismisses loading and unlocks the button
                                    // without any message.
                                    default:
                                        ((HomeActivity) getActivity()).loadingDismiss();
                                        codeFlag = true;
                                }
                            } else {
                                codeFlag = true;
                                ((HomeActivity) getActivity()).loadingDismiss();
                                MyToast.showToast(getActivity(), getString(R.string.get_verification_code_error));
                            }
                        }

                    } else {
                        codeFlag = true;
                        ((HomeActivity) getActivity()).loadingDismiss();
                        MyToast.showToast(getActivity(), getString(R.string.get_verification_code_error));
                    }
                    break;
                case CHECK_ACCOUNT_FAIL:
                    codeFlag = true;
                    ((HomeActivity) getActivity()).loadingDismiss();
                    MyToast.showToast(getActivity(), getString(R.string.get_verification_code_net_error));
                    break;
            }
        }
    };

    /**
     * Sends the AES-encrypted account as a query parameter of a GET; its result decides in the
     * handler whether a code is requested.
     */
    private void checkAccountState(String account) {

        try {

            CheckAccountHttp mCheckAccountHttp = new CheckAccountHttp(
                    handler, CHECK_ACCOUNT_SUCCESS, CHECK_ACCOUNT_FAIL);
            RequestParams params = new RequestParams();
            params.put("account", AESOperator.getInstance().encrypt(account));
            ((HomeActivity) getActivity()).showLoading();
            AsyncHttpHelper.get("/user/api/v1/users/actions/check", params, mCheckAccountHttp);

        } catch (Exception e) {

            LogUtils.getInstance().recordErr(e);
            handler.sendEmptyMessage(CHECK_ACCOUNT_FAIL);

        }

    }

    /**
     * Called only from the handler after an unregistered status, while the loading view from the
     * account check is still showing.
     */
    private void getCertifyCode(String account) {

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

    public void checkVerificationCode(String account, String code) {

        try {

            // The encrypted phone number is URI-encoded and put in place of the "account"
            // placeholder, which occurs once in the template.
            String strUrl = "/verification-code/api/v1/verification-codes/actions/check?phone=account"
                    .replace("account", Uri.encode(AESOperator.getInstance().encrypt(account)));

            CheckVerificationCodeHttp mCheckVerificationCodeHttp = new CheckVerificationCodeHttp(
                    handler, CHECK_VERIFICATION_CODE_SUCCESS,
                    CHECK_VERIFICATION_CODE_FAIL, CHECK_VERIFICATION_CODE_FINISH);

            Map<String, String> params = new HashMap<String, String>();
            // Unlike the query string, the JSON body carries the phone number and code
            // unencrypted.
            params.put("phone", account);
            params.put("verificationCode", code);
            JSONObject jo = (JSONObject) JSONObject.toJSON(params);
            ByteArrayEntity requestData = new ByteArrayEntity(jo.toString().getBytes("UTF-8"));
            requestData.setContentType(new BasicHeader("Content-Type", "application/json"));//设置ContentType
            ((HomeActivity) getActivity()).showLoading();
            AsyncHttpHelper.post(YhyApplication.getBasicApplication(), strUrl, requestData, mCheckVerificationCodeHttp);

        } catch (Exception e) {

            LogUtils.getInstance().recordErr(e);
            // Failures before the request is sent, such as in encryption or encoding, end in the
            // same network-error toast as a failed request.
            handler.sendEmptyMessage(CHECK_VERIFICATION_CODE_FAIL);

        }

    }

}
