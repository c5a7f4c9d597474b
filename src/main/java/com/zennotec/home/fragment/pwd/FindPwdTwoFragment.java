/*
 * Second step of password recovery: it reads a new password, checks its form with
 * Utils.checkPassword, and sends it with the phone number held on HomeActivity as a JSON PUT. Both
 * the phone number and the password are AES-encrypted before sending. The HTTP callback reports
 * back through the handler, using the success and failure codes given to UpdatePasswordHttp. On
 * code 200 the field is cleared and the login fragment is selected, which is also where the back
 * button and the home-back bus message lead. The fragment registers on EventBus in onAttach and
 * unregisters in onDetach.
 */
package com.zennotec.home.fragment.pwd;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.basic.fragment.BasicFragment;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.Utils;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.home.http.UpdatePasswordHttp;
import com.zennotec.yhy.ts.R;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 找回密码第二步
 */

@EFragment(R.layout.fragment_find_pwd_two)
public class FindPwdTwoFragment extends BasicFragment {
    public static final String TAG = FindPwdTwoFragment.class.getSimpleName();
    @ViewById
    protected EditText findPwd;
    private static final int UPDATE_PASSWORD_HTTP_SUCCESS = 0;
    private static final int UPDATE_PASSWORD_HTTP_FAIL = 1;

    @Override
    public void onAttach(Context context) {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        super.onAttach(context);
    }

    @AfterViews
    protected void afterViews() {
        findPwd.setText("");
    }

    /**
     * When nobody is logged in and the activity holds no phone number, there is no account to
     * reset, so the screen goes straight back to login.
     */
    @AfterViews
    public void afterView() {
        if (!((HomeActivity) getActivity()).isLogin()) {
            if (TextUtils.isEmpty(((HomeActivity) getActivity()).phone)) {
                clickFindPwdTwoBack();
            }
        }
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Click(R.id.findpwdLayoutTwoBack)
    public void clickFindPwdTwoBack() {
        findPwd.setText("");
        ((HomeActivity) getActivity()).selectPwdFragment(HomeActivity.LOGIN_FRAGMENT, true);
    }

    @Click(R.id.find_pwd_two_btn)
    public void clickFindPwdTwoBtn() {
        // Surrounding spaces are trimmed, so they never become part of the password.
        String pwd = findPwd.getText().toString().trim();
        if (!Utils.checkPassword(pwd)) {
            MyToast.showToast(getActivity(), getString(R.string.user_pwd_form_err));
        } else {
            updatePassword(((HomeActivity) getActivity()).phone, pwd);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMsg busMsg) {
        switch (busMsg.getMsgType()) {
            case Constants.MSG_EVENT_BUS_HOME_BACK:
                // Only an attached, visible fragment reacts to the back message; a hidden one
                // stays where it is.
                if (isAdded() && !isHidden()) {
                    clickFindPwdTwoBack();
                }
                break;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so
     * request results are handled on that thread.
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
                case UPDATE_PASSWORD_HTTP_SUCCESS:
                    ((HomeActivity) getActivity()).loadingDismiss();
                    JSONObject updatePwdSuccessJo = (JSONObject) msg.obj;
                    // A null reply or one without a code gets the same generic error toast as any
                    // code other than 200 or 401.
                    if (updatePwdSuccessJo != null && updatePwdSuccessJo.containsKey("code")) {
                        // On 401 the activity is asked for a new token, but the password is not
                        // resent, so the user must tap the button again.
                        if (updatePwdSuccessJo.getIntValue("code") == 401) {//返回401 认证
                            MyToast.showToastLong(getActivity(), getString(R.string.auto_err_re_get));
                            ((HomeActivity) getActivity()).getToken();
                        } else {
                            if (updatePwdSuccessJo.getIntValue("code") == 200) {
                                MyToast.showToast(getActivity(), getString(R.string.pwd_fix_ok));
                                findPwd.setText("");
                                ((HomeActivity) getActivity()).selectPwdFragment(HomeActivity.LOGIN_FRAGMENT, true);
                            } else {
                                MyToast.showToast(getActivity(), getString(R.string.modify_pwd_error));
                            }
                        }
                    } else {
                        MyToast.showToast(getActivity(), getString(R.string.modify_pwd_error));
                    }
                    break;
                case UPDATE_PASSWORD_HTTP_FAIL:
                    ((HomeActivity) getActivity()).loadingDismiss();
                    MyToast.showToast(getActivity(), getString(R.string.modify_pwd_error));
                    break;
            }
        }
    };

    // 修改密码
    public void updatePassword(String phone, String pwd) {
        try {
            // The two codes passed here become msg.what in handleMessage; they must match the
            // cases in the switch.
            UpdatePasswordHttp mUpdatePasswordHttp = new UpdatePasswordHttp(handler, UPDATE_PASSWORD_HTTP_SUCCESS, UPDATE_PASSWORD_HTTP_FAIL);
            Map<String, String> params = new HashMap<String, String>();
            params.put("phone", AESOperator.getInstance().encrypt(phone));
            params.put("password", AESOperator.getInstance().encrypt(pwd));
            // The map becomes a JSON object such as
            // {"phone":"<encrypted>","password":"<encrypted>"}, sent as the UTF-8 body.
            JSONObject jo = (JSONObject) JSONObject.toJSON(params);
            ByteArrayEntity requestData = new ByteArrayEntity(jo.toString().getBytes("UTF-8"));
            requestData.setContentType(new BasicHeader("Content-Type", "application/json"));//设置ContentType
            ((HomeActivity) getActivity()).showLoading();
            AsyncHttpHelper.put(YhyApplication.getSingleton(), "/user/api/v1/users", requestData, mUpdatePasswordHttp);
        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
            // Any exception, such as one from encryption or encoding, takes the failure path, so
            // the user still gets the error toast.
            handler.sendEmptyMessage(UPDATE_PASSWORD_HTTP_FAIL);
        }
    }
}
