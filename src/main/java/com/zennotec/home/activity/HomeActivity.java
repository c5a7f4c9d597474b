/*
 * Hosts the sign-in screens in one container and runs a chain of HTTP requests that prepares the
 * app for sign-in. The login page and the meeting screen replace everything in homeContent, while
 * password and registration steps are added on top of a hidden login page. getToken starts the
 * chain, and every request reports to the shared handler under its own what code. The handler then
 * starts the next step: token, version check, logout of any stored account, then the service
 * configuration unless isXyInit is set. One loading dialog spans the chain and is dismissed
 * wherever it stops, and curFragment records which screen is showing.
 */
package com.zennotec.home.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.fragment.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;

import com.ainemo.sdk.otf.NemoSDK;
import com.library.android.widget.basic.activity.BasicActivity;
import com.library.android.widget.basic.activity.BasicActivityStackManager;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.library.android.widget.utils.WidgetGenerated_ClassUtils;
import com.loopj.android.http.RequestParams;
import com.zennotec.android.upgrade.zennotec.ZennotecPropertiesUtils;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.Utils;
import com.zennotec.basic.dialog.ApkUploadDialog;
import com.zennotec.basic.dialog.LoadingDialog;
import com.zennotec.basic.dialog.OnDialogClickListener;
import com.zennotec.basic.dialog.YhyConfirmDialog;
import com.zennotec.basic.socket.SocketIo;
import com.zennotec.conference.activity.Conference;
import com.zennotec.home.fragment.login.LoginFragment;
import com.zennotec.home.fragment.login.NumberLoginFragment;
import com.zennotec.home.fragment.meet.MeetFragment;
import com.zennotec.home.fragment.pwd.FindPwdOneFragment;
import com.zennotec.home.fragment.pwd.FindPwdTwoFragment;
import com.zennotec.home.fragment.regist.RegistOneFragment;
import com.zennotec.home.fragment.regist.RegistTwoFragment;
import com.zennotec.home.http.ConfigHttp;
import com.zennotec.home.http.TokenHttp;
import com.zennotec.home.http.UnLoginHttp;
import com.zennotec.home.http.VersionInfoHttp;
import com.zennotec.moudle.VersionInfoModel;
import com.zennotec.yhy.ts.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.UiThread;
import org.greenrobot.eventbus.EventBus;

@EActivity(R.layout.activity_home)
public class HomeActivity extends BasicActivity {
    /**
     * Screen ids kept in curFragment. The part above bit 12 picks the flow and the low bits pick
     * the step, so PWD_ONE_FRAGMENT is 4096, PWD_TWO_FRAGMENT is 4097, REGIST_ONE_FRAGMENT is
     * 8192, REGIST_TWO_FRAGMENT is 8193 and MEET_FRAGMENT is 12288; LOGIN_FRAGMENT is 0, which
     * isLogin compares against.
     */
    public static final int LOGIN_FRAGMENT = 0;
    public static final int PWD_ONE_FRAGMENT = (1 << 12);
    public static final int PWD_TWO_FRAGMENT = (1 << 12) + 1;
    public static final int REGIST_ONE_FRAGMENT = (2 << 12);
    public static final int REGIST_TWO_FRAGMENT = (2 << 12) + 1;
    public static final int MEET_FRAGMENT = (3 << 12);

    /**
     * 提示框
     */
    public YhyConfirmDialog alertDialog;
    /**
     * 等待窗
     */
    public LoadingDialog dialog;
    /**
     * Each fragment is created the first time its screen is needed and then kept, so returning to
     * a screen reuses the same instance.
     */
    private LoginFragment mLoginFragment;
    private FindPwdOneFragment mFindPwdOneFragment;
    private FindPwdTwoFragment mFindPwdTwoFragment;
    private RegistOneFragment mRegistOneFragment;
    private RegistTwoFragment mRegistTwoFragment;
    private MeetFragment mMeetFragment;
    /**
     * The what codes given to each request object, so the handler can tell which step of the chain
     * has finished; arg1 carries the result and obj carries a message text or a model.
     */
    private static final int GET_TOKEN_FINISH = 0x1000;
    private static final int UNLOGIN_FINISH = 0x1001;
    private static final int GET_SERVICE_CONFIG_FINISH = 0x1002;
    private static final int VERSION_UPLOAD_FINISH = 0x1003;
    /**
     * Read once when the activity is constructed and sent as the reserveType query parameter of
     * the version check.
     */
    public String reserveType = ZennotecPropertiesUtils.getProperty("reserveType");
    /**
     * Built with the no-argument constructor while the activity is being constructed, so it is
     * bound to the main thread's looper; each result below therefore runs on the main thread and
     * may touch dialogs and views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_TOKEN_FINISH:
                    // An arg1 of AUTO_FAIL ends the startup chain here and shows msg.obj as text;
                    // any other result goes on to the version check.
                    if (msg.arg1 == TokenHttp.AUTO_FAIL) {
                        loadingDismiss();
                        MyToast.showToast(HomeActivity.this, ((String) msg.obj));
                    } else {
                        checkVersionUpload();
                    }
                    break;
                case GET_SERVICE_CONFIG_FINISH:
                    loadingDismiss();
                    // Every result except CONFIG_SUCCESS is shown to the user as the text in msg.obj.
                    if (msg.arg1 != ConfigHttp.CONFIG_SUCCESS) {
                        MyToast.showToast(HomeActivity.this, ((String) msg.obj));
                    }
                    break;
                case UNLOGIN_FINISH:
                    // The stored account is cleared whatever the logout reply was, so a later
                    // unLoginAccount skips the request.
                    YhyApplication.getSingleton().account = "";
                    // When isXyInit is already set the chain ends here; otherwise the service
                    // configuration is fetched, and its reply ends the chain.
                    if (YhyApplication.getSingleton().isXyInit) {
                        loadingDismiss();
                    }else {
                        getServiceConfig();
                    }
                    break;
                case VERSION_UPLOAD_FINISH:
                    // NEW_VERSION shows the upgrade dialog and stops the chain, so the loading
                    // dialog goes; any other result goes on to logging out the stored account.
                    if (msg.arg1 == VersionInfoHttp.NEW_VERSION) {
                        loadingDismiss();
                        // The upgrade dialog opens only when obj carries a VersionInfoModel;
                        // otherwise the chain simply stops with the loading dialog gone.
                        if (msg.obj != null && msg.obj instanceof VersionInfoModel) {
                            showVersionUpload((VersionInfoModel) msg.obj);
                        }
                    } else {
                        unLoginAccount();
                    }
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Kept on the activity, so these values outlive the fragments that are swapped in and out of
     * the container.
     */
    public String phone = "";
    public String password = "";
    /**
     * Holds one of the *_FRAGMENT ids and is set by each navigation method before it commits its
     * transaction.
     */
    public int curFragment = 0;

    @Bean
    public SocketIo mSocketIo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setKeepScreen(false);
    }

    @AfterViews
    protected void afterViews() {
        // The dialogs are created here, after the layout is bound, so the dialog field is null
        // before this point; showLoading checks for that.
        alertDialog = new YhyConfirmDialog(this);
        dialog = new LoadingDialog(this);
        // The wait dialog can't be dismissed by the user while the request chain is running; only
        // loadingDismiss closes it.
        dialog.setCancelable(false);
        showLoginFragment();
    }

    @Override
    public void onBackPressed() {
        BusMsg busMsg = new BusMsg();
        busMsg.setMsgType(Constants.MSG_EVENT_BUS_HOME_BACK);
        EventBus.getDefault().post(busMsg);
    }

    public void showLoginFragment() {
        // All hosted fragments are cleared in one transaction, then login replaces the container
        // in a second one. commitAllowingStateLoss lets this run even after the state has been
        // saved, at the cost of losing the change if the activity is recreated.
        removeAllFragment();
        curFragment = LOGIN_FRAGMENT;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mLoginFragment == null) {
            mLoginFragment = WidgetGenerated_ClassUtils.newInstance(LoginFragment.class);
        }
        transaction.replace(R.id.homeContent, mLoginFragment);
        transaction.commitAllowingStateLoss();
    }


    /**
     * Moves through the password flow. PWD_ONE_FRAGMENT adds step one over the hidden login page,
     * PWD_TWO_FRAGMENT swaps step one for step two, and LOGIN_FRAGMENT removes both and shows
     * login again. isLeft picks one of two mirrored animation sets (enter, exit, pop enter, pop
     * exit). Any other index only sets curFragment and hides login.
     */
    public void selectPwdFragment(int index, boolean isLeft) {
        curFragment = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (isLeft) {
            transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out,
                    R.anim.push_left_in, R.anim.push_left_out);
        } else {
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                    R.anim.push_right_in, R.anim.push_right_out);
        }
        if (mFindPwdOneFragment == null) {
            mFindPwdOneFragment = WidgetGenerated_ClassUtils.newInstance(FindPwdOneFragment.class);
        }
        if (mFindPwdTwoFragment == null) {
            mFindPwdTwoFragment = WidgetGenerated_ClassUtils.newInstance(FindPwdTwoFragment.class);
        }
        // The login page stays under the steps; hiding it while a step shows lets its
        // onHiddenChanged refill the account field when it comes back.
        hideOrShowLogin(transaction, index != LOGIN_FRAGMENT);
        switch (index) {
            case PWD_ONE_FRAGMENT:
                transaction.add(R.id.homeContent, mFindPwdOneFragment);
                break;
            case PWD_TWO_FRAGMENT:
                // Step one is removed only if it is in the container, so step two ends up alone
                // above the hidden login page.
                if (mFindPwdOneFragment.isAdded()) {
                    transaction.remove(mFindPwdOneFragment);
                }
                transaction.add(R.id.homeContent, mFindPwdTwoFragment);
                break;
            case LOGIN_FRAGMENT:
                if (mFindPwdOneFragment.isAdded()) {
                    transaction.remove(mFindPwdOneFragment);
                }
                if (mFindPwdTwoFragment.isAdded()) {
                    transaction.remove(mFindPwdTwoFragment);
                }
                break;
            default:
                break;
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Follows the same pattern as selectPwdFragment for registration: 8192 adds step one, 8193
     * swaps it for step two, and LOGIN_FRAGMENT removes both steps and reveals login.
     */
    public void selectRegistFragment(int index, boolean isLeft) {
        curFragment = index;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (isLeft) {
            transaction.setCustomAnimations(R.anim.push_right_in, R.anim.push_right_out,
                    R.anim.push_left_in, R.anim.push_left_out);
        } else {
            transaction.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out,
                    R.anim.push_right_in, R.anim.push_right_out);
        }
        if (mRegistOneFragment == null) {
            mRegistOneFragment = WidgetGenerated_ClassUtils.newInstance(RegistOneFragment.class);
        }
        if (mRegistTwoFragment == null) {
            mRegistTwoFragment = WidgetGenerated_ClassUtils.newInstance(RegistTwoFragment.class);
        }
        // The login page stays under the steps; hiding it while a step shows lets its
        // onHiddenChanged refill the account field when it comes back.
        hideOrShowLogin(transaction, index != LOGIN_FRAGMENT);
        switch (index) {
            case REGIST_ONE_FRAGMENT:
                transaction.add(R.id.homeContent, mRegistOneFragment);
                break;
            case REGIST_TWO_FRAGMENT:
                if (mRegistOneFragment.isAdded()) {
                    transaction.remove(mRegistOneFragment);
                }
                transaction.add(R.id.homeContent, mRegistTwoFragment);
                break;
            case LOGIN_FRAGMENT:
                if (mRegistOneFragment.isAdded()) {
                    transaction.remove(mRegistOneFragment);
                }
                if (mRegistTwoFragment.isAdded()) {
                    transaction.remove(mRegistTwoFragment);
                }
                break;
            default:
                break;
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Does nothing when the login page has not been created or is not added, for example after
     * showMeetFragment has removed it. The hide or show joins the caller's transaction and takes
     * effect only when that transaction is committed.
     */
    private void hideOrShowLogin(FragmentTransaction transaction, boolean hide) {
        if (mLoginFragment != null && mLoginFragment.isAdded()) {
            if (hide) {
                transaction.hide(mLoginFragment);
            } else {
                transaction.show(mLoginFragment);
            }
        }
    }

    @Override
    public void customSettingsClick() {

    }

    @Override
    public void customBackClick() {

    }

    /**
     * Works like showLoginFragment but puts the meeting screen in the container; curFragment
     * becomes MEET_FRAGMENT, so isLogin then returns false.
     */
    public void showMeetFragment() {
        removeAllFragment();
        curFragment = MEET_FRAGMENT;
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mMeetFragment == null) {
            mMeetFragment = WidgetGenerated_ClassUtils.newInstance(MeetFragment.class);
        }
        transaction.replace(R.id.homeContent, mMeetFragment);
        transaction.commitAllowingStateLoss();
    }

    /**
     * Queues a removal for each created fragment that is currently added and commits them all
     * together. The references stay set, so later navigation reuses the same instances.
     */
    public void removeAllFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mLoginFragment != null && mLoginFragment.isAdded()) {
            transaction.remove(mLoginFragment);
        }
        if (mFindPwdOneFragment != null && mFindPwdOneFragment.isAdded()) {
            transaction.remove(mFindPwdOneFragment);
        }
        if (mFindPwdTwoFragment != null && mFindPwdTwoFragment.isAdded()) {
            transaction.remove(mFindPwdTwoFragment);
        }
        if (mRegistOneFragment != null && mRegistOneFragment.isAdded()) {
            transaction.remove(mRegistOneFragment);
        }
        if (mRegistTwoFragment != null && mRegistTwoFragment.isAdded()) {
            transaction.remove(mRegistTwoFragment);
        }
        if (mMeetFragment != null && mMeetFragment.isAdded()) {
            transaction.remove(mMeetFragment);
        }
        transaction.commitAllowingStateLoss();
    }

    @OnActivityResult(NumberLoginFragment.REQUEST_CODE)
    protected void numberLoginResult(Intent data, int resultCode) {
        mSocketIo.disConnect();
        NemoSDK.getInstance().logout();
        // FINISH_CODE, RELOGIN_CODE and NET_CODE fetch a fresh token; CONFMGMT_KICKOUT only
        // shows the dialog.
        if (resultCode == Conference.FINISH_CODE || resultCode == Conference.RELOGIN_CODE
                || resultCode == Conference.NET_CODE) {
            getToken();
        }
        if (resultCode == Conference.RELOGIN_CODE) {
            // @UiThread delays showReLogin by one second on the UI thread, so it appears after the
            // loading dialog that getToken has just opened.
            showReLogin();
        } else if (resultCode == Conference.NET_CODE) {
            showNetErr();
        } else if (resultCode == Conference.CONFMGMT_KICKOUT) {
            showKickOut();
        }
    }

    /**
     * Opens the upgrade dialog for the model from the version check. A successful download clears
     * the activity stack and kills the process; failure or finish leave the app running, with the
     * chain already stopped.
     */
    public void showVersionUpload(final VersionInfoModel model) {
        final ApkUploadDialog dia = new ApkUploadDialog(this, R.style.DialogTheme,model);
        dia.setOnDownLoadListener(new ApkUploadDialog.DownLoadListener() {
            @Override
            public void downLoadSuccess(Context context, ApkUploadDialog dialog) {
                BasicActivityStackManager.clear();
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            @Override
            public void downLoadFail(Context context, ApkUploadDialog dialog) {

            }

            @Override
            public void downLoadFinish(Context context, ApkUploadDialog dialog) {

            }
        });
        dia.show();
    }


    @UiThread(delay = 1 * 1000)
    public void showReLogin() {
        // The three alerts share one alertDialog, so an open one is closed before it is rebound
        // with new text and a new listener; both buttons only dismiss it.
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog.bindData(View.GONE,
                getString(R.string.alarm),
                getString(R.string.login_repeat));
        alertDialog.setCancelable(false);
        alertDialog.setListener(new OnDialogClickListener() {
            @Override
            public void clickSure(YhyConfirmDialog dialog, Context c) {
                dialog.dismiss();
            }

            @Override
            public void clickCancel(YhyConfirmDialog dialog, Context c) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void showNetErr() {
        // Uses the same shared-dialog steps as showReLogin but shows at once, with the text for a
        // meeting left because of a network error.
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog.bindData(View.GONE,
                getString(R.string.alarm),
                getString(R.string.net_err_conference_out));
        alertDialog.setCancelable(false);
        alertDialog.setListener(new OnDialogClickListener() {
            @Override
            public void clickSure(YhyConfirmDialog dialog, Context c) {
                dialog.dismiss();
            }

            @Override
            public void clickCancel(YhyConfirmDialog dialog, Context c) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    public void showKickOut() {
        // Uses the same shared-dialog steps as showReLogin but shows at once, with the kick-out
        // text.
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog.bindData(View.GONE,
                getString(R.string.alarm),
                getString(R.string.click_out_allert));
        alertDialog.setCancelable(false);
        alertDialog.setListener(new OnDialogClickListener() {
            @Override
            public void clickSure(YhyConfirmDialog dialog, Context c) {
                dialog.dismiss();
            }

            @Override
            public void clickCancel(YhyConfirmDialog dialog, Context c) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * True only while curFragment is 0; any password or registration step, or the meeting screen,
     * makes it false.
     */
    public boolean isLogin() {
        return curFragment == LOGIN_FRAGMENT;
    }


    /**
     * @Title checkVersionUpload
     * @Description 检查升级
     */
    public void checkVersionUpload() {
        // VersionInfoHttp posts VERSION_UPLOAD_FINISH to the handler; NEW_VERSION stops the chain
        // there and any other result moves on to the logout.
        VersionInfoHttp versionInfoHttp = new VersionInfoHttp(handler, VERSION_UPLOAD_FINISH);
        RequestParams params = new RequestParams();
        params.put("reserveType", reserveType);
        AsyncHttpHelper.get("/upgrade/api/v1/version/5", params, versionInfoHttp);
    }

    /**
     * @Title unLoginAccount
     * @Description 注销登录账号
     */
    public void unLoginAccount() {
        // With no stored account there is nothing to log out, so UNLOGIN_FINISH is sent at once
        // and the chain continues without a request.
        if (TextUtils.isEmpty(YhyApplication.getSingleton().account)) {
            handler.sendEmptyMessage(UNLOGIN_FINISH);
        } else {
            // The word params in the template is replaced by the encoded account; for example,
            // account "a b" gives logout?account=a%20b. Uri.encode keeps characters such as & or =
            // from splitting the query.
            String url = "/user/api/v1/users/actions/logout?account=params"
                    .replace("params", Uri.encode(YhyApplication.getSingleton().account));
            showLoading();
            UnLoginHttp unLoginHttp = new UnLoginHttp(handler, UNLOGIN_FINISH);
            AsyncHttpHelper.postNoParams(url, unLoginHttp);
        }
    }

    /**
     * 获取token
     */
    public void getToken() {
        // This is the start of the chain. The loading dialog opens here and stays up through the
        // version check and logout, until a later step dismisses it.
        showLoading();

        //添加请求头扩展
        AsyncHttpHelper.resetHeaders();
        // The headers are reset first, so each call builds a single Basic Authorization header
        // from the base64 of oAuth.
        AsyncHttpHelper.addHeader("Authorization",
                "Basic " + Utils.base64Encode(YhyApplication.getSingleton().oAuth));

        TokenHttp mGetTokenHttp = new TokenHttp(handler, GET_TOKEN_FINISH,"");
        RequestParams params = new RequestParams();
        params.put("grant_type", "client_credentials");
        params.put("scope", "scope_edge+scope_core");

        AsyncHttpHelper.post("/auth/oauth/token",
                params, mGetTokenHttp);
    }

    /**
     * 获取XY云会议对接信息
     */
    public void getServiceConfig() {
        showLoading();
        // This is the last step of the chain; its reply dismisses the loading dialog in every
        // case.
        ConfigHttp configHttp = new ConfigHttp(handler, GET_SERVICE_CONFIG_FINISH);
        AsyncHttpHelper.getNoParams("/ots/api/v1/configuration", configHttp);
    }


    public void showLoading() {
        // Skipped while the activity is finishing, before afterViews has created the dialog, or
        // when the dialog is already open, so consecutive steps keep a single dialog up.
        if (!isFinishing() &&
                dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    public void loadingDismiss() {
        // Skipped while the activity is finishing; it is called at each point where the request
        // chain stops.
        if (!isFinishing() && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
