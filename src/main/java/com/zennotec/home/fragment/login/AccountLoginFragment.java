/*
 * Logs in with account and password in two asynchronous steps, a password-grant token request and
 * then a user info request, each reporting back to the shared handler under its own what code. The
 * handler chains the steps. On a 200 reply it stores the encrypted phone on the application
 * singleton, connects the activity's socket and shows the meet screen. A failure clears the stored
 * account and shows a toast. The loading indicator opened in getPasswordToken is closed where a
 * chain ends in the handler.
 */
package com.zennotec.home.fragment.login;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.basic.fragment.BasicFragment;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.loopj.android.http.RequestParams;
import com.zennotec.android.upgrade.zennotec.ZennotecPropertiesUtils;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.Installation;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.Utils;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.home.http.TokenHttp;
import com.zennotec.home.http.UserInfoHttp;
import com.zennotec.yhy.ts.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_account_login)
public class AccountLoginFragment extends BasicFragment {

	private static final String TAG = AccountLoginFragment.class
			.getSimpleName();
	private static final int PASSWORD_TOKEN_FINISH = 1;
	private static final int GET_USER_INFO_SUCCESS = 2;
	private static final int GET_USER_INFO_FAIL = 3;

	@ViewById
	protected EditText userName;
	@ViewById
	protected EditText pwdEt;

	/**
	 * Created with the fragment, so messages run on that thread's looper; every case casts the
	 * activity to HomeActivity.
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
			// An arg1 of TokenHttp.AUTO_FAIL is also the marker clickLoginBtn sets when
			// encryption fails, and obj then holds the text to show. Any other arg1 goes on to
			// fetch user info.
			case PASSWORD_TOKEN_FINISH:
				if (msg.arg1 == TokenHttp.AUTO_FAIL) {
					((HomeActivity) getActivity()).loadingDismiss();
					MyToast.showToast(getActivity(), (String) msg.obj);
				} else {
					getUserInfo();
				}
				break;
			case GET_USER_INFO_SUCCESS:
				((HomeActivity) getActivity()).loadingDismiss();
				JSONObject infoSuccessJo = (JSONObject) msg.obj;
				// Only a body code of 200 counts as success; any other code is logged with the
				// full reply.
				if (infoSuccessJo.getIntValue("code") == 200) {
					JSONObject infoData = infoSuccessJo.getJSONObject("data");
					String account = infoData.getString("phone");
					try {
						YhyApplication.getSingleton().account =
								AESOperator.getInstance().encrypt(account);
					} catch (Exception e) {
						YhyApplication.getSingleton().account = "";
						LogUtils.getInstance().recordErr(e);
					}
					LogUtils.getInstance().write(
							TAG,
							"socket开始连接："
									+ YhyApplication.getSingleton().getAccount());
					// The socket address is the app.android.socket property with its literal text
					// account replaced by the stored encrypted account.
					String url = ZennotecPropertiesUtils.getProperty(
							"app.android.socket").replace("account",
							YhyApplication.getSingleton().getAccount());
					((HomeActivity) getActivity()).mSocketIo
							.connectImmediately(url);
					((HomeActivity) getActivity()).showMeetFragment();
				} else {
					LogUtils.getInstance()
							.write(TAG, infoSuccessJo.toString());
					YhyApplication.getSingleton().account = "";
					MyToast.showToast(getActivity(),
							getString(R.string.get_user_info_err));
				}
				break;
			case GET_USER_INFO_FAIL:
				MyToast.showToast(getActivity(),
						getString(R.string.get_user_info_net_err));
				YhyApplication.getSingleton().account = "";
				((HomeActivity) getActivity()).loadingDismiss();
				break;
			default:
				break;
			}
		}
	};

	@Click(R.id.login_btn)
	protected void clickLoginBtn() {
		// The account is trimmed but the password is not, so a whitespace-only account fails the
		// empty check while spaces in a password are kept.
		String account = userName.getText().toString().trim();
		String pwd = pwdEt.getText().toString();
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(pwd)) {
			MyToast.showToast(getActivity(),
					getResources().getString(R.string.user_pwd_not_null));
		} else if (!YhyApplication.getSingleton().isXyInit) {
			// A false isXyInit stops the login before any request is sent.
			MyToast.showToast(getActivity(),
					getString(R.string.get_config_err_reload));
		} else {
			// The phone is kept on the activity before the request, so LoginFragment can refill
			// the account field from it later.
			try {
				((HomeActivity) getActivity()).phone = account;
				getPasswordToken(AESOperator.getInstance().encrypt(account),
						AESOperator.getInstance().encrypt(pwd));
			} catch (Exception e) {
				LogUtils.getInstance().recordErr(e);
				// An encryption failure is reported as a token failure marked AUTO_FAIL, so the
				// handler shows the restart text; being queued, it runs after this click returns.
				Message errMsg = Message.obtain();
				errMsg.arg1 = TokenHttp.AUTO_FAIL;
				errMsg.what = PASSWORD_TOKEN_FINISH;
				errMsg.obj = getString(R.string.auto_err_restart);
				handler.sendMessage(errMsg);
			}
		}
	}

	@Click(R.id.regist_tv)
	protected void clickRegistTv() {
		// The password field is emptied, so it is blank when this screen is shown again.
		pwdEt.setText("");
		((HomeActivity) getActivity())
				.selectRegistFragment(HomeActivity.REGIST_ONE_FRAGMENT, false);
	}

	@Click(R.id.forget_pwd_tv)
	protected void clickFindPwd() {
		pwdEt.setText("");
		((HomeActivity) getActivity())
				.selectPwdFragment(HomeActivity.PWD_ONE_FRAGMENT, false);
	}

	/**
	 * Both values arrive already encrypted. The request uses HTTP Basic authorization from the
	 * Base64 of the application's oAuth value and sends the Installation id as address.
	 */
	private void getPasswordToken(String account, String password) {
		AsyncHttpHelper.addHeader("Content-Type",
				"application/x-www-form-urlencoded");
		AsyncHttpHelper.addHeader("Authorization", "Basic "
				+ Utils.base64Encode(YhyApplication.getSingleton()
						.oAuth));

		RequestParams params = new RequestParams();
		params.put("grant_type", "password");
		params.put("scope", "scope_core");
		params.put("username", account);
		params.put("loginType", "accountLogin");
		params.put("address", Installation.getId());
		params.put("password", password);

		((HomeActivity) getActivity()).showLoading();

		// TokenHttp is given the handler and PASSWORD_TOKEN_FINISH, the code that the handler's
		// first case expects.
		TokenHttp mGetTokenHttp = new TokenHttp(handler,
				PASSWORD_TOKEN_FINISH, "password");
		AsyncHttpHelper.post("/auth/oauth/token", params, mGetTokenHttp);
	}

	/**
	 * Reads the fields again rather than taking values from the token step, so it encrypts and
	 * sends whatever they hold when the token answer arrives.
	 */
	private void getUserInfo() {
		String account = userName.getText().toString().trim();
		String pwd = pwdEt.getText().toString();
		try {
			UserInfoHttp infoHttp = new UserInfoHttp(handler,
					GET_USER_INFO_SUCCESS, GET_USER_INFO_FAIL);
			RequestParams params = new RequestParams();
			params.put("phone", AESOperator.getInstance().encrypt(account));
			params.put("password", AESOperator.getInstance().encrypt(pwd));
			AsyncHttpHelper.get("/user/api/v1/users", params, infoHttp);
		} catch (Exception e) {
			LogUtils.getInstance().recordErr(e);
			Message errMsg = Message.obtain();
			errMsg.what = GET_USER_INFO_FAIL;
			// handleMessage is called directly rather than sent, so the failure is handled at once
			// on the current thread, still behind the activity check.
			handler.handleMessage(errMsg);
		}

	}
}
