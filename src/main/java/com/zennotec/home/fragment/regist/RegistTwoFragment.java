/*
 * The second registration step. It reads a trimmed name, takes the phone and password that
 * HomeActivity kept from the first step, and posts all three as a JSON body to /user/api/v1/users.
 * RegisterHttp reports back through the handler with the three message codes. The handler hides
 * the loading indicator, then fetches a new token on 401, returns to the login page on 200, or
 * shows the server's msg or a generic error. The fragment stays registered on EventBus from attach
 * to detach, so a home-back event acts like the back button. getActivity() is cast to HomeActivity
 * throughout.
 */
package com.zennotec.home.fragment.regist;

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
import com.zennotec.basic.log.LogUtils;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.home.http.RegisterHttp;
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
 * description: 注册第二页：填写姓名，用第一页的手机号和密码注册
 */
@EFragment(R.layout.fragment_regist_two)
public class RegistTwoFragment extends BasicFragment {

    public static final String TAG = RegistTwoFragment.class.getSimpleName();

    @ViewById
    protected EditText registName;

    private static final int REGISTER_SUCCESS = 0;
    private static final int REGISTER_FAIL = 1;
    private static final int REGISTER_FINISH = 2;

    @Override
    public void onAttach(Context context) {
        // EventBus throws when an object registers twice, so this check keeps a repeated attach
        // from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onAttach(context);
    }

    @AfterViews
    protected void afterViews() {
        registName.setText("");
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach, so a detached fragment with no activity no
        // longer receives events.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    @Click(R.id.registTwoBack)
    protected void clickRegistTwoBack() {
        // The name is cleared before leaving, so returning to this page starts empty.
        registName.setText("");
        ((HomeActivity) getActivity()).selectRegistFragment(HomeActivity.LOGIN_FRAGMENT, true);
    }

    // 点击注册
    @Click(R.id.registTwoBtn)
    protected void clickRegistTwoBtn() {
        // The text is trimmed, so a name of only spaces counts as empty and shows regist_name_null
        // instead of sending a request.
        String name = registName.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            MyToast.showToast(getActivity(), getString(R.string.regist_name_null));
        } else {
            // phone and password are read from HomeActivity at tap time, so they are whatever the
            // first page stored last.
            register(((HomeActivity) getActivity()).phone, ((HomeActivity) getActivity()).password, name);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMsg busMsg) {
        switch (busMsg.getMsgType()) {
            case Constants.MSG_EVENT_BUS_HOME_BACK:
                // Only an added, visible fragment reacts to message type 12289.
                if (isAdded() && !isHidden()) {
                    clickRegistTwoBack();
                }
                break;
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; the UI calls below need that
     * to be the main thread.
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
                case REGISTER_SUCCESS:
                    ((HomeActivity) getActivity()).loadingDismiss();
                    // A null obj skips every code check and ends in the generic regist_error
                    // toast.
                    JSONObject registJo = (JSONObject) msg.obj;
                    if (registJo != null && registJo.getIntValue("code") == 401) {//返回401 认证
                        // The token was refused: a new one is fetched and the user must tap again.
                        MyToast.showToastLong(getActivity(), getString(R.string.auto_err_re_get));
                        ((HomeActivity) getActivity()).getToken();
                    } else if (registJo != null && registJo.getIntValue("code") == 200) {
                        MyToast.showToast(getActivity(), getString(R.string.regist_success));
                        // Back to the login page, whose account field shows HomeActivity.phone.
                        ((HomeActivity) getActivity()).password = "";
                        registName.setText("");
                        ((HomeActivity) getActivity()).selectRegistFragment(HomeActivity.LOGIN_FRAGMENT, true);
                    } else if (registJo != null && !TextUtils.isEmpty(registJo.getString("msg"))) {
                        // When the server sends a non-empty msg for any other code, that text is
                        // shown as it is.
                        MyToast.showToast(getActivity(), registJo.getString("msg"));
                    } else {
                        MyToast.showToast(getActivity(), getString(R.string.regist_error));
                    }
                    break;
                case REGISTER_FAIL:
                    ((HomeActivity) getActivity()).loadingDismiss();
                    MyToast.showToast(getActivity(), getString(R.string.regist_net_error));
                    break;
                // Loading is dismissed in the success and fail cases.
                case REGISTER_FINISH:
                    break;
            }
        }
    };

    // 注册
    private void register(String phone, String pwd, String name) {
        try {
            RegisterHttp registerHttp = new RegisterHttp(handler, REGISTER_SUCCESS, REGISTER_FAIL, REGISTER_FINISH);
            Map<String, String> params = new HashMap<String, String>();
            // Phone and password are encrypted with AESOperator before sending; the name is sent
            // as typed, after trimming.
            params.put("phone", AESOperator.getInstance().encrypt(phone));
            params.put("password", AESOperator.getInstance().encrypt(pwd));
            params.put("name", name);
            JSONObject jo = (JSONObject) JSONObject.toJSON(params);
            // The body is encoded as UTF-8 so non-ASCII names arrive intact, and the explicit
            // Content-Type marks it as JSON.
            ByteArrayEntity requestData = new ByteArrayEntity(jo.toString().getBytes("UTF-8"));
            requestData.setContentType(new BasicHeader("Content-Type", "application/json"));//设置ContentType
            ((HomeActivity) getActivity()).showLoading();
            AsyncHttpHelper.post(YhyApplication.getBasicApplication(), "/user/api/v1/users", requestData, registerHttp);
        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
            // Any exception while building or sending the request is logged and turned into
            // REGISTER_FAIL, which shows the network-error toast.
            handler.sendEmptyMessage(REGISTER_FAIL);
        }
    }
}
