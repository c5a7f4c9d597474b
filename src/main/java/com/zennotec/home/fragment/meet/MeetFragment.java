/*
 * Shows the signed-in user's meeting list and opens a meeting from it. Loading is two chained
 * requests. The server's zero-hour timestamp is fetched first, and its handler message starts the
 * meeting-list request with that time as startTime. The list replies then parse, sort and hand the
 * result to the adapter. The same chain runs on first view, on pull-to-refresh and when a
 * conference returns with its finish code. EventBus messages start a meeting, react to a repeated
 * login elsewhere and handle the back key, each only while this fragment is added and not hidden.
 */
package com.zennotec.home.fragment.meet;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ainemo.sdk.otf.NemoSDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.basic.fragment.BasicFragment;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.library.android.widget.utils.WidgetGenerated_ClassUtils;
import com.library.android.widget.view.list.PullListView;
import com.loopj.android.http.RequestParams;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.basic.socket.ContentSocket;
import com.zennotec.conference.activity.Conference;
import com.zennotec.moudle.meet.MeetItem;
import com.zennotec.moudle.meet.Participant;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.home.adapter.MeetAdapter;
import com.zennotec.home.http.GetMeetListHttp;
import com.zennotec.home.http.GetZeroTimeHttp;
import com.zennotec.home.model.MeetSort;
import com.zennotec.yhy.ts.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EFragment(R.layout.fragment_meet)
public class MeetFragment extends BasicFragment implements PullListView.IXListViewListener {

    public static final int REQUEST_CODE = 512;
    /**
     * 日志用的TAG
     */
    public static final String TAG = MeetFragment.class.getSimpleName();
    /**
     * 获取会议列表成功
     */
    private static final int GET_MEETS_SUCCESS = 0x1001;
    /**
     * 获取会议列表失败
     */
    private static final int GET_MEETS_FAIL = 0x1002;
    /**
     * 获取会议列表完成
     */
    private static final int GET_MEETS_FINISH = 0X1003;
    /**
     * 获取服务器时间0点戳成功
     */
    private static final int GET_SERVER_TIME_FINISH = 1;
    /**
     * 会议列表
     */
    private List<MeetItem> meets = new ArrayList<>();
    /**
     * 会议列表适配器
     */
    @Bean
    protected MeetAdapter mMeetAdapter;
    /**
     * 会议列表
     */
    @ViewById
    protected PullListView meetList;
    /**
     * 是否正在加入会议
     */
    private boolean isJoining = false;

    @Override
    public void onAttach(Context activity) {
        // The check comes first because EventBus throws when the same subscriber registers twice,
        // which would happen on a second attach without a detach in between.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onAttach(activity);
    }

    @AfterViews
    public void afterViews() {
        // An empty account means no one is signed in, since reLogin clears it. The login screen is
        // shown instead of loading a list.
        if (TextUtils.isEmpty(YhyApplication.getSingleton().account)) {
            MyToast.showToast(getActivity(), getString(R.string.zjhm_null));
            ((HomeActivity) getActivity()).showLoginFragment();
        } else {
            //初始化主页
            initPage();
            ((HomeActivity) getActivity()).showLoading();
            // The loading dialog shown just above stays up until the GET_MEETS_FINISH branch of
            // the handler dismisses it.
            getServerZeroTime();
        }
    }

    @Override
    public void onDetach() {
        // Pairs with the register in onAttach, so no bus events reach a detached fragment.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    /**
     * 跳转到会议之后SDK返回的状态回调
     */
    @OnActivityResult(REQUEST_CODE)
    protected void meetResult(Intent data, int resultCode) {
        // The conference SDK is logged out for every result code, before the code decides what the
        // home screen shows.
        NemoSDK.getInstance().logout();
        if (resultCode == Conference.FINISH_CODE) {
            //返回主页，刷新会议列表
            ((HomeActivity) getActivity()).showLoading();
            // A normal meeting end reloads the list through the same time-then-list chain as the
            // first view.
            getServerZeroTime();
        } else if (resultCode == Conference.RELOGIN_CODE) {
            //账号已在其他地方登录，弹出登录页面
            clickLogOut();
            ((HomeActivity) getActivity()).showReLogin();
        } else if (resultCode == Conference.NET_CODE) {
            //网络断开
            ((HomeActivity) getActivity()).showNetErr();
        } else if (resultCode == Conference.CONFMGMT_KICKOUT) {
            //被踢出提示
            ((HomeActivity) getActivity()).showKickOut();
        }
    }

    /**
     * 加入会议
     *
     * @param busMsg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void joinTheMeet(BusMsg busMsg) {
        // Other fragments of HomeActivity listen for the same BusMsg types, so the added and
        // not-hidden check lets only the visible one react.
        if (busMsg.getMsgType() == Constants.MSG_JOIN_MEET && isAdded() && !isHidden()) {
            if (busMsg.getData() != null && busMsg.getData() instanceof MeetItem) {
                MeetItem meetItem = (MeetItem) busMsg.getData();
                // isJoining blocks a second join while this one is being set up, and it is cleared
                // again on every exit path below.
                if (!isJoining) {
                    isJoining = true;
                    //从获取到的参会者列表中获取自己的参会者信息
                    Participant p = null;
                    // The user's own entry is the participant whose phone ends with the signed-in
                    // account. If several match, the last one in the list wins. For example,
                    // account 1234 matches a phone ending in 1234.
                    for (Participant participant : meetItem.getParticipants()) {
                        if (participant.getPhone().endsWith(YhyApplication.getSingleton().account))
                            p = participant;
                    }
                    // Without the user's own participant there is no virtual number to dial, so
                    // the join is abandoned with a log line and a toast.
                    if (p == null) {
                        isJoining = false;
                        LogUtils.getInstance().write(TAG, "join meet err,participant null");
                        MyToast.showToast(getActivity(), getString(R.string.par_init_err));
                        return;
                    }
                    Intent conferenceIntent = new Intent(getActivity(),
                            WidgetGenerated_ClassUtils.get(Conference.class));
                    // The conference screen gets only the participant's virtual number, under the
                    // extra key "number".
                    conferenceIntent.putExtra("number", p.getParticipantMetaList().getVirtualNumber());
                    startActivityForResult(conferenceIntent, REQUEST_CODE);
                    isJoining = false;
                }
            }
        }
    }

    /**
     * 账号在其他地方登录时，注销账号
     *
     * @param content
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reLogin(ContentSocket content) {
        // Clearing the account shows the re-login prompt now, and it also sends the user to login
        // the next time afterViews runs.
        if (content.getType().equals(Constants.MESSAGE_TYPE_ACCOUNT_REPEATED_LOGIN) && isAdded() && !isHidden()) {
            LogUtils.getInstance().write("庭审列表收到重复登录消息", JSON.toJSONString(content));
            YhyApplication.getSingleton().account = "";
            ((HomeActivity) getActivity()).showReLogin();
            clickLogOut();
        }
    }

    /**
     * 物理返回键触发事件
     *
     * @param busMsg
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPress(BusMsg busMsg) {
        // The back key on the meeting list goes to the login fragment through clickLogOut.
        if (busMsg.getMsgType() == Constants.MSG_EVENT_BUS_HOME_BACK && isAdded() && !isHidden()) {
            clickLogOut();
        }
    }

    /**
     * 注销，返回登录页面
     */
    @Click(R.id.head_log_out)
    protected void clickLogOut() {
        ((HomeActivity) getActivity()).showLoginFragment();
    }


    /**
     * 加载主页
     */
    private void initPage() {
        // Only pull-down refresh is used. Load-more is off, which is why onLoadMore is empty.
        meetList.setPullLoadEnable(false);
        meetList.setAdapter(mMeetAdapter);
        // Pull gestures on the list now call onRefresh of this fragment.
        meetList.setXListViewListener(this);
        //更新刷新时间
        SimpleDateFormat hmsSdf = new SimpleDateFormat("HH:mm:ss");
        meetList.setRefreshTime(hmsSdf.format(new Date()));
    }

    /**
     * 获取服务器时间0点戳
     */
    private void getServerZeroTime() {
        // The handler receives GET_SERVER_TIME_FINISH with the timestamp in msg.obj and then
        // requests the meeting list.
        GetZeroTimeHttp getZeroTimeHttp = new GetZeroTimeHttp(handler, GET_SERVER_TIME_FINISH);
        AsyncHttpHelper.getNoParams("/ots/api/v1/serverZeroTime", getZeroTimeHttp);
    }

    /**
     * 获取会议列表
     */
    private void getMeetList(long time) {
        // All three outcome messages go to the same handler, where each branch decides what the
        // list shows.
        GetMeetListHttp getMeetListHttp = new GetMeetListHttp(handler, GET_MEETS_SUCCESS, GET_MEETS_FAIL, GET_MEETS_FINISH);
        RequestParams params = new RequestParams();
        params.put("mark", YhyApplication.getSingleton().account);
        params.put("reserveType", ((HomeActivity) getActivity()).reserveType);
        // startTime is the server's zero-hour timestamp, not the device clock. endTime is sent
        // empty.
        params.put("startTime", time);
        params.put("endTime", "");
        params.put("clientType", "2");
        AsyncHttpHelper.get("/ots/api/v2/meetings", params, getMeetListHttp);
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // A refresh restarts the whole chain, fetching the zero-hour time again before the list.
        // No loading dialog is shown here, only the list's own refresh indicator.
        getServerZeroTime();
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Created without a Looper argument, so it runs on the thread that builds the fragment. Its
     * branches touch views directly, and replies can arrive after the fragment has left its
     * activity, hence the getActivity checks.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_SERVER_TIME_FINISH:
                    // A pull refresh shows no loading dialog, so the list may have been left
                    // (sign out) before the time arrives; then no list is asked for.
                    if (getActivity() == null) {
                        return;
                    }
                    // The time reply must put a Long in msg.obj; the cast unboxes it.
                    long time = (long) msg.obj;
                    getMeetList(time);
                    break;
                case GET_MEETS_SUCCESS:
                    //解析响应
                    JSONObject meetJson = (JSONObject) msg.obj;
                    // A reply without a code key counts as a failed load, and meets is left as it
                    // was.
                    if (!meetJson.containsKey("code")) {
                        MyToast.showToast(getActivity(), getString(R.string.meets_load_fail));
                        return;
                    }
                    // Only code 200 replaces meets. Any other code keeps the previous list, which
                    // the finish branch shows again.
                    if (meetJson.getIntValue("code") == 200) {
                        //将JSON数组转化为数组
                        meets = JSON.parseArray(meetJson.getJSONObject("data").getJSONArray("reserveList").toJSONString(), MeetItem.class);
                    }
                    break;
                case GET_MEETS_FAIL:
                    MyToast.showToast(getActivity(), getString(R.string.meets_load_fail));
                    break;
                case GET_MEETS_FINISH:
                    // The loading dialog and the refresh indicator are stopped only in this
                    // branch.
                    if (getActivity() == null) {
                        return;
                    }
                    ((HomeActivity) getActivity()).loadingDismiss();
                    //更新刷新时间
                    SimpleDateFormat hmsSdf = new SimpleDateFormat("HH:mm:ss");
                    meetList.setRefreshTime(hmsSdf.format(new Date()));
                    meetList.stopRefresh();
                    // Sorting happens here rather than at parse time, so the MeetSort order
                    // applies to whatever list is current, including an unchanged one.
                    Collections.sort(meets, new MeetSort());
                    // White is set before the update and switched to transparent for an empty
                    // list, so an empty result lets the layout behind the list show through.
                    meetList.setBackgroundColor(getResources().getColor(R.color.white));
                    mMeetAdapter.update(meets);
                    if (meets.size() == 0) {
                        meetList.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
