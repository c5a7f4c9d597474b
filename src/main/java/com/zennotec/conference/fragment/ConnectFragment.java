/*
 * Shows a connecting screen for a conference and logs in to NemoSDK. afterViews fills in the case
 * text and starts the dot animation. With a network it logs in with the participant's title and
 * decrypted name; without one it shows the network error. SDK callbacks and EventBus messages set
 * currentState, and connecting runs on the UI thread 100 ms after each call to redraw picLay for
 * that state, rescheduling itself while logging in or calling. After login it asks the activity to
 * make the call or to show the paused screen, and back presses or a repeated login hang up an
 * active call and close the activity.
 */
package com.zennotec.conference.fragment;

import android.app.Fragment;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ainemo.sdk.otf.ConnectNemoCallback;
import com.ainemo.sdk.otf.LoginResponseData;
import com.ainemo.sdk.otf.NemoSDK;
import com.alibaba.fastjson.JSON;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.Utils;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.basic.socket.ContentSocket;
import com.zennotec.conference.activity.Conference;
import com.zennotec.moudle.meet.MeetItem;
import com.zennotec.moudle.meet.Participant;
import com.zennotec.yhy.ts.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.api.UiThreadExecutor;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EFragment(R.layout.fragment_connect)
public class ConnectFragment extends Fragment implements ConnectNemoCallback {

	private static final String CONNECT = "connect";// 界面runnable特征
	private static final int EVENT_BUS_PRIORITY = 2;// 重复登录优先级

	@ViewById(R.id.net_state)
	protected TextView netState;
	@ViewById(R.id.net_wrong_ah)
	protected TextView netWrongAh;
	@ViewById(R.id.net_wrong_ajmc)
	protected TextView netWrongAjmc;
	@ViewById(R.id.pic4)
	protected ImageView pic4;
	@ViewById(R.id.pic_lay)
	protected LinearLayout picLay;

	/**
	 * Written by callbacks and bus handlers and read by the delayed connecting task.
	 */
	private volatile int currentState = XY_LOGINING;// 当前状态

	/**
	 * Of these states, only XY_LOGINING and XY_MAKE_CALLING keep the animation rescheduling.
	 */
	private static final int NET_NONE = 1; // 网络不可用
	private static final int XY_LOGINING = 2;// 小鱼登录
	private static final int XY_MAKE_CALLING = 3;// 小鱼呼叫
	private static final int LOGIN_FAIL = 4;// 小鱼登陆失败
	private static final int MAKE_CALL_ERR = 5;// 呼叫失败

	/**
	 * Cycles through 0 to 5. At 5 no dot is lit, which gives one blank frame.
	 */
	private int position = 0;// 当前点亮的圆点位置

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// EventBus throws if the same subscriber registers twice, so registration is checked
		// first.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@AfterViews
	protected void afterViews() {
		MeetItem meetData = ((Conference) getActivity()).meetData;
		// Without meeting data the activity closes and nothing else is set up.
		if (meetData == null) {
			((Conference) getActivity()).finishSelf();
		} else {
			YhyApplication.getSingleton().isInConference = false;
			netWrongAh.setText(meetData.getContent());
			netWrongAjmc.setText(meetData.getName());
			// Starts the animation in the initial XY_LOGINING state.
			connecting();
			if (!Utils.isNetworkAvailable(getActivity())) {
				currentState = NET_NONE;
				connecting();
			} else {
				Participant participant = ((Conference) getActivity()).participant;
				String name = AESOperator.getInstance().decrypt(participant.getName());
				String displayName = new StringBuffer(participant.getTitle()).append(" ").append(name).toString();
				LogUtils.getInstance().write("开始登录小鱼");
				// The participant id must have at least 10 characters; only its first ten are
				// passed as the account.
				NemoSDK.getInstance().loginExternalAccount(displayName, participant.getId().substring(0, 10), this);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Cancels pending connecting tasks by their id, which stops the self-rescheduling loop
		// once the views are gone.
		UiThreadExecutor.cancelAll(CONNECT);
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	/**
	 * 接收返回键消息
	 * 
	 * @param busMsg
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onBackPress(BusMsg busMsg) {
		if (busMsg.getMsgType() == Constants.MSG_EVENT_BUS_CONFERENCE_BACK) {
			// Reacts only while this fragment is attached and visible. A call is hung up only once
			// onSuccess has moved the state to XY_MAKE_CALLING.
			if (isAdded() && !isHidden()) {
				if (currentState == XY_MAKE_CALLING) {
					NemoSDK.getInstance().hangup();
				}
				((Conference) getActivity()).finishSelf();
			}
		}
	}

	/**
	 * 收到呼叫错误
	 * 
	 * @param busMsg
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void makeCallErr(BusMsg busMsg) {
		if (busMsg.getMsgType() == Constants.MSG_MAKE_CALL_ERR) {
			currentState = MAKE_CALL_ERR;
			connecting();
		}
	}

	/**
	 * 收到重复登录
	 * 
	 * @param content
	 */
	@Subscribe(priority = EVENT_BUS_PRIORITY, threadMode = ThreadMode.MAIN)
	public void reLogin(ContentSocket content) {
		// Priority 2 makes this subscriber run ahead of ContentSocket subscribers with lower
		// priority.
		if (content.getType().equals("ACCOUNT_REPEATED_LOGIN")) {
			if (isAdded() && !isHidden()) {
				LogUtils.getInstance().write("正在连接收到重复登录消息", JSON.toJSONString(content));
				((Conference) getActivity()).isRelogin = true;
				if (currentState == XY_MAKE_CALLING) {
					NemoSDK.getInstance().hangup();
				}
				((Conference) getActivity()).finishSelf();
				EventBus.getDefault().cancelEventDelivery(content);
			}
		}
	}

	/**
	 * 连接中
	 */
	@UiThread(delay = 100, id = CONNECT)
	protected void connecting() {
		// picLay is null before the views are bound, so an early task draws nothing.
		synchronized (this) {
			if (null != picLay) {

				picLay.removeAllViews();
				switch (currentState) {
				// 断网错误
				case NET_NONE:
					pic4.setImageResource(R.mipmap.network_2);
					netState.setText(getString(R.string.net_err));
					picLay.removeAllViews();
					View view = LayoutInflater.from(getActivity()).inflate(R.layout.item_net_error, null);
					picLay.addView(view);
					break;
				// 连接小鱼中
				case XY_LOGINING:
				case XY_MAKE_CALLING:
					// Draws five 20×20 dots with a 10 px left margin and lights the one at
					// position.
					for (int i = 0; i < 5; i++) {
						ImageView point = new ImageView(getActivity());
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 20);
						lp.setMargins(10, 0, 0, 0);
						point.setLayoutParams(lp);
						if (position == i) {
							point.setImageResource(R.mipmap.white_point2);
						} else {
							point.setImageResource(R.mipmap.white_point1);
						}
						picLay.addView(point);
					}
					// Example: position 4 lights the last dot and then becomes 5; the next frame
					// lights none and becomes 6, which wraps to 0.
					position++;
					if (position > 5) {
						position = 0;
					}
					// Schedules the next frame 100 ms later, so the loop ends only when the state
					// changes or onDestroyView cancels it.
					connecting();
					break;
				// 登录失败
				case LOGIN_FAIL:
					netState.setText(getString(R.string.login_xy_service_err));
					View failView = LayoutInflater.from(getActivity()).inflate(R.layout.item_net_error, null);
					picLay.addView(failView);
					break;
				// 呼叫错误
				case MAKE_CALL_ERR:
					// After a repeated login, a call error closes the activity instead of showing
					// the error view.
					if (((Conference) getActivity()).isRelogin) {
						((Conference) getActivity()).finishSelf();
					} else {
						netState.setText(getString(R.string.make_call_xy_err));
						View errView = LayoutInflater.from(getActivity()).inflate(R.layout.item_net_error, null);
						picLay.addView(errView);
					}
					break;

				default:
					break;
				}
			}
		}
	}

	/**
	 * 回调结果。登录小鱼失败
	 */
	@Override
	public void onFailed(int errorCode) {
		// Back or a repeated login may have closed the room while the login ran.
		if (!isAdded()) {
			return;
		}
		// The mapped message only goes to the log; the screen shows the generic login-failure
		// text.
		String msg = "登录失败";
		switch (errorCode) {
		case 1:
			msg = "无效的参数";
			break;
		case 2:
			msg = "网络不可达";
			break;
		case 3:
			msg = "密码错误";
			break;
		case 4:
			msg = "私有云host设置错误";
			break;
		case 5:
			msg = "含有被禁止使用的特殊字符";
			break;
		case 6:
			msg = "非法的app，未在管理后台认证";
			break;
		default:
			break;
		}
		LogUtils.getInstance().write("xy login fail ->  ", msg);
		currentState = LOGIN_FAIL;
		connecting();
	}

	/**
	 * 回调结果。小鱼登录成功
	 */
	@Override
	public void onSuccess(LoginResponseData loginResponseData, boolean isDetectingNetworkTopology) {
		LogUtils.getInstance().write("登录小鱼成功");
		// The login can finish after the fragment has been detached, when getActivity would no
		// longer be a Conference.
		if (!isAdded()) {
			return;
		}

		// 状态5为休庭中
		if (((Conference) getActivity()).meetData.getStatus() == Constants.CONFERENCE_BS_STATE_ONPAUSE) {
			LogUtils.getInstance().write("休庭中");
			((Conference) getActivity()).showTempClose();
		} else {
			((Conference) getActivity()).makeCall();
			// Set after makeCall, so back presses and repeated logins hang up from then on. In the
			// paused branch the state stays XY_LOGINING, so the animation keeps running.
			currentState = XY_MAKE_CALLING;
		}
	}

	/**
	 * 测试网络后回调结果
	 */
	@Override
	public void onNetworkTopologyDetectionFinished(LoginResponseData loginResponseData) {
	}

}
