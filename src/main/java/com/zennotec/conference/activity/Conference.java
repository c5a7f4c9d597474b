/*
 * Runs one video hearing session. On start it takes a virtual number from saved state or the
 * launching intent, asks for four runtime permissions one at a time, and fetches the meeting
 * detail over HTTP. The handler then keeps the first reserve, finds the local participant, builds
 * the socket recipient list and may check or activate speech recognition. makeCall dials through
 * NemoSDK, and the call-state callbacks switch fragments and start or stop speech-to-text. Socket
 * events arrive through EventBus; most run under lockObject and set currentPage before hanging up,
 * so the DISCONNECTED branch can choose the next screen. Shared state is currentPage, enableMic,
 * meetData and participant.
 */
package com.zennotec.conference.activity;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ainemo.sdk.model.AICaptionInfo;
import com.ainemo.sdk.model.AIParam;
import com.ainemo.sdk.otf.NemoSDK;
import com.ainemo.sdk.otf.NemoSDKListener;
import com.ainemo.sdk.otf.RosterWrapper;
import com.ainemo.sdk.otf.VideoInfo;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.basic.activity.BasicActivity;
import com.library.android.widget.basic.activity.BasicActivityStackManager;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpResponseJsonHandler;
import com.library.android.widget.utils.WidgetGenerated_ClassUtils;
import com.loopj.android.http.RequestParams;
import com.zennotec.android.upgrade.zennotec.ZennotecPropertiesUtils;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.Utils;
import com.zennotec.basic.dialog.CloseCourtDialog;
import com.zennotec.basic.dialog.CloseCourtListener;
import com.zennotec.basic.dialog.DisciplineDialog;
import com.zennotec.basic.dialog.LoadingDialog;
import com.zennotec.basic.dialog.OnDialogClickListener;
import com.zennotec.basic.dialog.YhyConfirmDialog;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.basic.socket.ContentSocket;
import com.zennotec.basic.socket.SocketIo;
import com.zennotec.basic.voice.VoiceAiModel;
import com.zennotec.basic.voice.VoiceListener;
import com.zennotec.basic.voice.VoiceWords;
import com.zennotec.conference.fragment.ConnectFragment;
import com.zennotec.conference.fragment.MaterialFragment;
import com.zennotec.conference.fragment.NoteFragment;
import com.zennotec.conference.fragment.TempCloseFragment;
import com.zennotec.conference.fragment.VideoFragment;
import com.zennotec.conference.fragment.WifiRemind;
import com.zennotec.conference.fragment.guide.GuideFragment;
import com.zennotec.conference.http.CheckVoiceInject;
import com.zennotec.conference.http.DetailHttp;
import com.zennotec.conference.http.InjectVoiceHttp;
import com.zennotec.conference.model.SocketBaseData;
import com.zennotec.moudle.material.Material;
import com.zennotec.moudle.meet.Clerk;
import com.zennotec.moudle.meet.MeetItem;
import com.zennotec.moudle.meet.Participant;
import com.zennotec.conference.views.video.SpeakerLayoutBuilder;
import com.zennotec.yhy.ts.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;
import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 视频主页面
 *
 */
@EActivity(R.layout.activity_conference)
public class Conference extends BasicActivity implements NemoSDKListener,VoiceListener {
    public static final String TAG = Conference.class.getSimpleName();

    /**
     * Page codes held in currentPage. selectFragment handles VIDEO, NOTE, MATERIAL, TEMP_CLOSE and
     * MEET_ONPAUSE. For NONE_PAGE or ENTER_BEFORE it only hides whatever is attached.
     * onCallStateChange also reads these codes on DISCONNECTED to choose how the activity ends.
     */
    public static final int VIDEO_FRAGMENT         = 2;
    private static final int NONE_PAGE             = 1;
    public static final int NOTE_FRAGMENT          = 3;
    public static final int MATERIAL_FRAGMENT = 4;
    public static final int TEMP_CLOSE = 5;
    public static final int MEET_ONPAUSE = 6;

    /**
     * Three URLs read from properties once, when the class loads. checkVoiceRegist posts to the
     * first, injectVoice to the second and setHotWord to the third.
     */
    public static final String VOICE_CHECK = ZennotecPropertiesUtils.getProperty("app.voice.check");
    public static final String VOICE_ACTIVE = ZennotecPropertiesUtils.getProperty("app.voice.active");
    public static final String APP_VOICE_HOT_WORD = ZennotecPropertiesUtils.getProperty("app.voice.hotwords");

    //会议返回结果码
    //正常退出
    public static final int FINISH_CODE = 257;
    //重复登录
    public static final int RELOGIN_CODE = 258;
    //网络异常
    public static final int NET_CODE = 259;
    //被kitout
    public static final int CONFMGMT_KICKOUT = 260;
    //从之前的页面进入
    public static final int ENTER_BEFORE = 0;

    /**
     * Key used both for the launching intent extra and for the saved-instance bundle, so a
     * recreated activity finds the number in the same place.
     */
    public static final String NUM = "number";

    /**
     * Serialized as the JSON body of the check and inject requests, and sent as the author field
     * of the hot-word request.
     */
    public VoiceAiModel voiceModel;
    public YhyConfirmDialog alertDialog;
    public CloseCourtDialog closeDialog;
    public LoadingDialog loadingDialog;
    public DisciplineDialog disciplineDialog;

    /**
     * One message envelope shared by every outgoing socket message. initSocketData sets toAccounts
     * once; msgRandom, msgId and content are overwritten on each send.
     */
    @Bean
    public SocketBaseData socketData;
    @Bean
    public SocketIo mSocketIo;

    /**
     * Message codes for the handler. DetailHttp receives the three detail codes, and
     * CHECK_VOICE_STATE_FINISH / INJECT_VOICE_FINISH carry a Boolean result in msg.obj.
     */
    private static final int NET_DETAIL_SUCCESS = 0x1001;
    private static final int NET_DETAIL_FAIL = 0x1002;
    private static final int NET_DETAIL_FINISH = 0x1003;

    private static final int CHECK_VOICE_STATE_FINISH = 0x1004;
    private static final int INJECT_VOICE_FINISH = 0x1005;

    /**
     * isVoiceOpen returns true only when this property equals "1".
     */
    String yysb = ZennotecPropertiesUtils.getProperty("app.yysb");

    private VideoFragment mVideoFragment;//视频

    /**
     * Stays empty until onCreate fills it. afterViews finishes the activity when it is still empty
     * or null.
     */
    private String num = "";

    //界面类型，默认为0，需要重新渲染
    public volatile int currentPage = ENTER_BEFORE ;

    /**
     * These fragments are created only in afterViews, after every permission passes and num is
     * set. selectFragment and removeAllFragment dereference them, so both must run after that
     * point.
     */
    private NoteFragment noteFragment;
    public MaterialFragment materialFragment;
    private TempCloseFragment tempCloseFragment;
    /**
     * Set by findMyself. The socket handlers compare incoming reserveId and mark values against
     * this participant, and words() and sendFaceCertifySocketData read it too.
     */
    public Participant participant = null;
    //重复登录
    public volatile boolean isRelogin = false;
    //角色数量
    public volatile int currentRoleNum = 0;

    /**
     * Set true in onCreate and cleared by makeCall.
     */
    public boolean isFirstCall = true;

    /**
     * The mic flag handed to NemoSDK.enableMic. mute() sets it true and unMute() false, and
     * CONNECTED, DISCONNECTED and resume apply it again. pause calls the SDK with true without
     * changing the field, so resume can bring back the earlier value.
     */
    public boolean enableMic = false;

    /**
     * Parsed from the first reserveList entry in the detail response; it stays null when the list
     * is empty or the request fails.
     */
    public MeetItem meetData;

    /**
     * Sent as a detail query parameter. showDiscipline does nothing when it equals "2".
     */
    String reserveType = ZennotecPropertiesUtils.getProperty("reserveType");

    /**
     * Monitor held by the socket event handlers, so one event's changes to status, page and call
     * state are not interleaved with another's.
     */
    public Object lockObject = new Object();


    /**
     * The EventBus registration is guarded because registering the same subscriber twice throws.
     * The SDK listener is set here and cleared in onDestroy, so call callbacks reach only this
     * activity while it lives. A number in the saved bundle takes precedence over the intent
     * extra.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setKeepScreen(true);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        isFirstCall = true;
        enableMic = false;
        NemoSDK.getInstance().setNemoSDKListener(this);
        if (savedInstanceState != null){
            LogUtils.getInstance().write("开始数据恢复",savedInstanceState.getString(NUM));
            num = savedInstanceState.getString(NUM);
        }else {
            num = getIntent().getStringExtra(NUM);
        }

        // All dialogs exist from here on, so disDialog, loadingDismiss and onDestroy can call them
        // without null checks during the activity's life.
        voiceModel = new VoiceAiModel();
        alertDialog = new YhyConfirmDialog(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(true);
        disciplineDialog = new DisciplineDialog(this);
        closeDialog = new CloseCourtDialog(this);
    }

    /**
     * Only the number is persisted; everything else is rebuilt when afterViews fetches the detail
     * again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LogUtils.getInstance().write(TAG,"未知原因，activity要被销毁，开始存储数据");
        outState.putString(NUM,num);
    }

    /**
     * Each checkPermissions call that finds a permission missing requests it and returns false,
     * which stops the chain. On a grant, onRequestPermissionsResult calls afterViews again and the
     * chain re-runs from the top. Example: camera is granted and audio is not, so audio is
     * requested; after the grant the next pass gets through camera and audio and checks the
     * storage permissions. Only the pass where all four are held reaches the number check.
     */
    @AfterViews
    protected void afterViews(){
        //判断是否具有相机权限
        if (checkPermissions("android.permission.CAMERA",Constants.PERMISION_CAMERA)) {
            //判断是否有麦克风权限
            if (checkPermissions("android.permission.RECORD_AUDIO",Constants.PERMISION_RECORD_AUDIO)) {
                //判断是否有外部存储读的权限
                if(checkPermissions("android.permission.READ_EXTERNAL_STORAGE",Constants.PERMISION_READ_EXTERNAL_STORAGE)){
                    //判断是否有外部存储写的权限
                    if (checkPermissions("android.permission.WRITE_EXTERNAL_STORAGE",Constants.PERMISION_WRITE_EXTERNAL_STORAGE)) {
                        if (TextUtils.isEmpty(num)){
                            MyToast.showToast(this,getString(R.string.num_not_null));
                            finishSelf();
                        }else {
                            LogUtils.getInstance().write(TAG,"----------------准备入会议,num："+num+",reserveType:"+reserveType+"------------------");
                            // The guide fragment is shown first. getConferenceDetail is posted
                            // with a 200 ms delay, and its handler decides whether the session
                            // continues.
                            mVideoFragment = WidgetGenerated_ClassUtils.newInstance(VideoFragment.class);
                            noteFragment = WidgetGenerated_ClassUtils.newInstance(NoteFragment.class);
                            materialFragment = WidgetGenerated_ClassUtils.newInstance(MaterialFragment.class);
                            tempCloseFragment = WidgetGenerated_ClassUtils.newInstance(TempCloseFragment.class);
                            showGuide();
                            VoiceWords.setListener(this);
                            getConferenceDetail();
                        }
                    }
                }
            }
        }
    }


    //横竖屏切换
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a switch to landscape resizes the video, and only when the video fragment is
        // attached.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if(mVideoFragment != null && mVideoFragment.isAdded()){
                mVideoFragment.resizeVideoView();
            }
        }
    }



    @Override
    protected void onDestroy() {
        // Every listener and pending request is released before super so no HTTP, voice or call
        // callback reaches a destroyed activity.
        EventBus.getDefault().unregister(this);
        AsyncHttpHelper.cancelAllRequests();
        VoiceWords.setListener(null);
        NemoSDK.getInstance().setNemoSDKListener(null);
        // loadingDismiss skips a finishing activity, and this one is always finishing here.
        if(loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        if(disciplineDialog != null && disciplineDialog.isShowing()) {
            disciplineDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the back key never finishes the activity by itself; it only
        // posts a back event on EventBus.
        BusMsg busMsg=new BusMsg();
        busMsg.setMsgType(Constants.MSG_EVENT_BUS_CONFERENCE_BACK);
        EventBus.getDefault().post(busMsg);
    }

    @UiThread
    public void selectFragment(int type) {
        currentPage=type;
        selectFragment();
    }

    /**
     * Hides every attached fragment, sets the page's orientation and then shows the target or
     * attaches it. The video fragment goes in with replace, which removes everything in
     * content_frame (including a guide or connect fragment). The other pages are added next to it.
     * commitAllowingStateLoss keeps the commit from throwing if state was already saved.
     */
    private synchronized void selectFragment(){
        if(this.isDestroyed() || isFinishing()){
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Only fragments already attached are hidden; the others have nothing in this container to
        // hide.
        if (mVideoFragment.isAdded()) {
            ft.hide(mVideoFragment);
        }
        if (noteFragment.isAdded()) {
            ft.hide(noteFragment);
        }
        if (materialFragment.isAdded()) {
            ft.hide(materialFragment);
        }
        if (tempCloseFragment.isAdded()) {
            ft.hide(tempCloseFragment);
        }
        switch (currentPage) {
            case NOTE_FRAGMENT:
                //笔记|签名都是竖屏
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (noteFragment.isAdded()) {
                    ft.show(noteFragment);
                } else {
                    ft.add(R.id.content_frame, noteFragment);
                }
                break;
            case VIDEO_FRAGMENT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                if (mVideoFragment.isAdded()) {
                    ft.show(mVideoFragment);
                } else {
                    // Because replace removes the note, material and temp-close fragments too, a
                    // later switch back to one of them takes the add branch again.
                    ft.replace(R.id.content_frame, mVideoFragment,VideoFragment.TAG);
                }
                break;
            case MATERIAL_FRAGMENT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (materialFragment.isAdded()) {
                    ft.show(materialFragment);
                } else {
                    ft.add(R.id.content_frame, materialFragment);
                }
                break;
            case TEMP_CLOSE:
            // Temporary shielding and a pause share the same fragment and portrait orientation.
            case MEET_ONPAUSE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                if (tempCloseFragment.isAdded()) {
                    ft.show(tempCloseFragment);
                } else {
                    ft.add(R.id.content_frame, tempCloseFragment);
                }
                break;
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * Unlike selectFragment, this removes the fragments instead of hiding them, and sets NONE_PAGE
     * so later page checks treat the activity as having no page. The DISCONNECTED handler calls it
     * before showing the close dialog.
     */
    public void removeAllFragment() {
        currentPage=NONE_PAGE;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        if (mVideoFragment.isAdded()) {
            ft.remove(mVideoFragment);
        }
        if (noteFragment.isAdded()) {
            ft.remove(noteFragment);
        }
        if (materialFragment.isAdded()) {
            ft.remove(materialFragment);
        }
        if (tempCloseFragment.isAdded()) {
            ft.remove(tempCloseFragment);
        }
        ft.commitAllowingStateLoss();
    }

    /**
     * 有设备重复登录
     * @param content
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reLogin(ContentSocket content){
        // isRelogin makes finishSelf report RELOGIN_CODE. When a call is up, only hangup is done
        // here; the activity then closes in the DISCONNECTED branch, where the page decides the
        // exit path.
        if (content.getType().equals("ACCOUNT_REPEATED_LOGIN")){
            synchronized (lockObject){
                isRelogin = true;
                LogUtils.getInstance().write("会议室收到重复登录消息",JSON.toJSONString(content));
                //清除登录信息
                YhyApplication.getSingleton().account = "";
                if (YhyApplication.getSingleton().isInConference){
                    NemoSDK.getInstance().hangup();
                }else {
                    finishSelf();
                }
            }

        }
    }

    /**
     * 休庭
     * @param content
     */
    @Subscribe
    public void pause(ContentSocket content) {
        // This subscriber has no thread mode, so it runs on the posting thread;
        // selectFragment(int) still moves the page switch to the UI thread. participant and
        // meetData must be set before such an event arrives. The status check makes a repeated
        // pause event do nothing.
        if (content.getType().equals("PAUSE")){
            Map<String,Object> dataMap = content.getData();
            LogUtils.getInstance().write(TAG,"收到休庭消息:"+JSON.toJSONString(content));
            if (!dataMap.containsKey("reserveId")){
                LogUtils.getInstance().write(TAG,"数据错误，休庭失败");
            }else {
                // The payload value is compared with Object.equals, so it must match the
                // participant's reserveId in type as well as value.
                if (!dataMap.get("reserveId").equals(participant.getReserveId())){
                    LogUtils.getInstance().write(TAG,"不是当前会，不处理");
                }else {
                    if (meetData.getStatus() == Constants.CONFERENCE_BS_STATE_ONPAUSE){
                        LogUtils.getInstance().write(TAG,"已经是休庭状态，不处理");
                    }else {
                        synchronized (lockObject){
                            // The SDK mic call is made with true without touching enableMic, so
                            // resume can restore the earlier setting from the field.
                            NemoSDK.getInstance().setVideoMute(true);
                            NemoSDK.getInstance().enableMic(true,true);
                            meetData.setStatus(Constants.CONFERENCE_BS_STATE_ONPAUSE);
                            disDialog();
                            stopVoiceToWord();
                            selectFragment(MEET_ONPAUSE);
                        }
                    }
                }
            }
        }
    }

    @Subscribe
    public void resume(ContentSocket content) {
        // Status 2 is the value startVoiceToWord requires before it starts recognition.
        if (content.getType().equals("RESUME")) {
            Map<String,Object> dataMap = content.getData();
            LogUtils.getInstance().write(TAG,"收到结束休庭消息:"+JSON.toJSONString(content));
            if (!dataMap.containsKey("reserveId")){
                LogUtils.getInstance().write(TAG,"数据错误，结束休庭失败");
            }else {
                if (!dataMap.get("reserveId").equals(participant.getReserveId())){
                    LogUtils.getInstance().write(TAG,"不是当前会，不处理");
                }else {
                    synchronized (lockObject){
                        NemoSDK.getInstance().setVideoMute(false);
                        NemoSDK.getInstance().enableMic(enableMic,true);
                        meetData.setStatus(2);
                        // Set here as well: selectFragment(int) runs later on the UI thread, and
                        // startVoiceToWord refuses while currentPage is still MEET_ONPAUSE.
                        currentPage = VIDEO_FRAGMENT;
                        selectFragment(VIDEO_FRAGMENT);
                        startVoiceToWord();
                    }
                }
            }
        }
    }


    /**
     * 暂时屏蔽
     * @param content
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void videoTempClosed(ContentSocket content) {
        // Only acts when mark equals the logged-in account. currentPage is set to TEMP_CLOSE
        // before hangup. The DISCONNECTED branch then dismisses dialogs and calls
        // selectFragment(), which shows the temp-close fragment in portrait.
        if (content.getType().equals("SHIELD_SCREEN")){
            Map<String,Object> dataMap = content.getData();
            LogUtils.getInstance().write(TAG,"收到屏蔽消息:"+JSON.toJSONString(content));
            if (!dataMap.containsKey("mark") || !dataMap.containsKey("reserveId")){
                LogUtils.getInstance().write(TAG,"数据错误，屏蔽失败");
            }else {
                if (!dataMap.get("reserveId").equals(participant.getReserveId())){
                    LogUtils.getInstance().write(TAG,"不是当前会，不处理");
                }else {
                    if (!dataMap.get("mark").equals(YhyApplication.getSingleton().getAccount())){
                        LogUtils.getInstance().write(TAG,"屏蔽的不是自己，不处理");
                    }else {
                        synchronized (lockObject){
                            enableMic = false;
                            currentPage = TEMP_CLOSE;
                            NemoSDK.getInstance().hangup();
                        }
                    }
                }
            }
        }
    }


    /**
     * 签名
     * @param content
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startSignUp(ContentSocket content) {
        // The outer condition already requires being in a call and not on the note page. The inner
        // isInConference branch is therefore only the logging path. The signatrueState value is
        // cast straight to boolean. Neither outcome changes the page: true dismisses dialogs and
        // shows one toast, false shows another.
        if (content.getType().equals("JUDGE_SIGNATURE_SIGN") && YhyApplication.getSingleton().isInConference && currentPage != NOTE_FRAGMENT) {
            synchronized (lockObject){
                Map<String,Object> dataMap = content.getData();
                LogUtils.getInstance().write(TAG,"收到签名消息:"+JSON.toJSONString(content));
                if (!YhyApplication.getSingleton().isInConference){
                    LogUtils.getInstance().write(TAG,"未入会，不处理");
                }else {
                    if (!dataMap.containsKey("reserveId") || !dataMap.containsKey("signatrueState")){
                        LogUtils.getInstance().write(TAG,"数据错误，开启签名失败");
                    }else {
                        if (!dataMap.get("reserveId").equals(participant.getReserveId())){
                            LogUtils.getInstance().write(TAG,"不是当前会，不处理");
                        }else {
                            if ((boolean)dataMap.get("signatrueState")){
                                disDialog();
                                MyToast.showToastWithShock(this,getString(R.string.note_sure_sign));
                            }else {
                                MyToast.showToastWithShock(this,getString(R.string.note_sign_data_clear));
                            }
                        }
                    }
                }
            }

        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void startCourt(ContentSocket content) {
        // Marks the meeting as started (status 2) before calling startVoiceToWord, which checks
        // that status among its guards.
        if (content.getType().equals("START")) {
            synchronized (lockObject){
                Map<String,Object> dataMap = content.getData();
                LogUtils.getInstance().write(TAG,"收到开庭消息:"+JSON.toJSONString(content));
                if (!dataMap.containsKey("reserveId")){
                    LogUtils.getInstance().write(TAG,"数据错误，开庭失败");
                }else {
                    if (!dataMap.get("reserveId").equals(participant.getReserveId())){
                        LogUtils.getInstance().write(TAG,"不是当前会，不处理");
                    }else {
                        meetData.setStatus(2);
                        startVoiceToWord();
                        MyToast.showToastWithShock(this,getString(R.string.court_open));
                    }
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void closeCourt(ContentSocket content) {
        // A missing time gives a cost of 0, and a missing actualStartTime defaults to now. time is
        // unboxed as Integer and widened, while actualStartTime is cast straight to Long, so each
        // must arrive with that boxed type. Example: time 3600 gives a cost time of 3600L.
        // NONE_PAGE is set before hangup so the DISCONNECTED branch removes all fragments and
        // shows the close dialog.
        if (content.getType().equals("END")) {
            synchronized (lockObject){
                Map<String,Object> dataMap = content.getData();
                LogUtils.getInstance().write(TAG,"收到闭庭消息:"+JSON.toJSONString(content));
                if (!dataMap.containsKey("mark") || !dataMap.containsKey("reserveId")){
                    LogUtils.getInstance().write(TAG,"数据错误，闭庭失败");
                }else {
                    if (!dataMap.get("reserveId").equals(participant.getReserveId())){
                        LogUtils.getInstance().write(TAG,"不是当前会，不处理");
                    }else {
                        long caseCostTime = 0;
                        if(dataMap.containsKey("time")) {
                            caseCostTime = (long) (int) dataMap.get("time");
                        }
                        closeDialog.setCostTime(caseCostTime);
                        long startTime = new Date().getTime();
                        if(dataMap.containsKey("actualStartTime")) {
                            startTime = (long) dataMap.get("actualStartTime");
                        }
                        closeDialog.setCaseDate(startTime);
                        currentPage = NONE_PAGE;
                        NemoSDK.getInstance().hangup();
                    }
                }
            }
        }
    }


    /**
     * 点击身份验证
     * @param content
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void faceVerification(ContentSocket content) {
        // When the request names this account for this reserve, the reply is a FACE_VERIFICATION
        // message with result "true".
        if (content.getType().equals("JUDGE_CONFIRM_FACE_VERIFICATION")){
            synchronized (lockObject){
                Map<String,Object> dataMap = content.getData();
                LogUtils.getInstance().write(TAG,"收到身份认证消息:"+JSON.toJSONString(content));
                if (!dataMap.containsKey("mark") || !dataMap.containsKey("reserveId")){
                    LogUtils.getInstance().write(TAG,"数据错误，闭庭失败");
                }else {
                    if (!dataMap.get("reserveId").equals(participant.getReserveId())){
                        LogUtils.getInstance().write(TAG,"不是当前会，不处理");
                    }else {
                        if (!dataMap.get("mark").equals(YhyApplication.getSingleton().getAccount())){
                            LogUtils.getInstance().write(TAG,"屏蔽的不是自己，不处理");
                        }else {
                            sendFaceCertifySocketData();
                        }
                    }
                }
            }
        }
    }


    /**
     * Only handled while in a call, and groupId is matched against the participant's reserveId.
     * The payload map is turned into a Material through a JSON round trip, and its name is
     * decoded. A process of "underway" only shows a converting toast. Any other value shows one of
     * two toasts, depending on whether memberId is the local participant's id.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void materialUploadFinish(ContentSocket content) {
        if (content.getType().equals("NEW_FILE_UPLOAD") && YhyApplication.getSingleton().isInConference){
            synchronized (lockObject) {
                Map<String, Object> dataMap = content.getData();
                LogUtils.getInstance().write(TAG, "tempLog 收到材料上传消息:" + JSON.toJSONString(content));
                if (!dataMap.containsKey("groupId")) {
                    LogUtils.getInstance().write(TAG, "tempLog 数据错误，材料更新失败");
                } else {
                    if (!dataMap.get("groupId").equals(participant.getReserveId())) {
                        LogUtils.getInstance().write(TAG, "tempLog 不是当前会，不处理");
                    } else {
                        Material material = JSON.parseObject(JSONObject.toJSONString(dataMap), Material.class);
                        //解码材料名称
                        String name = Utils.decode(material.getName());
                        material.setName(name);
                        if (material.getProcess().equals("underway")) {
                            LogUtils.getInstance().write(TAG, "tempLog 材料转换中，不处理");
                            MyToast.showToast(this,"材料转换中");
                        } else {
                            //自己上传
                            if (material.getMemberId().equals(participant.getId())) {
                                MyToast.showToastWithShock(this, getString(R.string.material_upload_finish));
                            } else {
                                MyToast.showToastWithShock(this, getString(R.string.material_new_uploaded));
                            }
                            LogUtils.getInstance().write(TAG, "tempLog 给出材料更新提示");
                        }
                    }
                }
            }
        }
    }



    /**
     * With no meeting data the activity finishes. Otherwise the current mic flag and SDK options
     * are applied before dialing with the reserve's number and password. The outcome comes back
     * through onCallStateChange or onCallFailed.
     */
    public void makeCall() {
        if (meetData == null){
            finishSelf();
        }else {
            isFirstCall = false;
            LogUtils.getInstance().write(TAG,"开始呼入会议："+meetData.getAinemoMeta().getAinemoNumber());
            NemoSDK.getInstance().enableMic(enableMic,true);
            NemoSDK.getInstance().setPortraitLandscape(false);
            NemoSDK.getInstance().setMicDataByAEReadyEnabled(true);
            NemoSDK.getInstance().makeCall(meetData.getAinemoMeta().getAinemoNumber(),meetData.getAinemoMeta().getAinemoPassword());
        }
    }

    /**
     * Replaces whatever fills content_frame with a fresh guide fragment in landscape; currentPage
     * is left unchanged.
     */
    protected void showGuide(){
        if(this.isDestroyed() || isFinishing()){
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        GuideFragment guideFragment = WidgetGenerated_ClassUtils.newInstance(GuideFragment.class);
        ft.replace(R.id.content_frame, guideFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Same pattern as showGuide, with a fresh connect fragment in portrait.
     */
    public void showConnect(){
        if(this.isDestroyed() || isFinishing()){
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ConnectFragment connectFragment = WidgetGenerated_ClassUtils.newInstance(ConnectFragment.class);
        ft.replace(R.id.content_frame, connectFragment);
        ft.commitAllowingStateLoss();
    }

    /**
     * Sets MEET_ONPAUSE directly instead of going through selectFragment, then puts the temp-close
     * fragment back in content_frame with replace, which removes every other fragment there.
     */
    public void showTempClose(){
        if(this.isDestroyed() || isFinishing()){
            return;
        }
        currentPage = MEET_ONPAUSE;
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (tempCloseFragment.isAdded()) {
            ft.hide(tempCloseFragment);
        }
        ft.replace(R.id.content_frame, tempCloseFragment);
        ft.commitAllowingStateLoss();
    }


    /**
     * Same pattern as showConnect, with a fresh wifi reminder fragment.
     */
    public void showWifiRemind(){
        if(this.isDestroyed() || isFinishing()){
            return;
        }
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        WifiRemind wifiRemind = WidgetGenerated_ClassUtils.newInstance(WifiRemind.class);
        ft.replace(R.id.content_frame, wifiRemind);
        ft.commitAllowingStateLoss();
    }

    /**
     * Confirm finishes the activity. Cancel only closes the dialog, and isActive stays false, so
     * startVoiceToWord keeps logging instead of starting recognition.
     */
    public void showVoiceAlert() {
        alertDialog.bindData(0,getString(R.string.alarm),getString(R.string.voice_inject_err));
        alertDialog.setListener(new OnDialogClickListener() {
            @Override
            public void clickSure(YhyConfirmDialog dialog, Context context) {
                Conference.this.finishSelf();
                dialog.dismiss();
            }

            @Override
            public void clickCancel(YhyConfirmDialog dialog, Context context) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }


    /**
     * Posted to the UI thread with a 200 ms delay, so the lifecycle check runs when the post
     * executes. The dialog is shown only if it is not already showing and its isCancel flag is
     * false.
     */
    @UiThread(delay = 200)
    public void showDiscipline(){
        if (this.isDestroyed() || isFinishing()){
            return;
        }
        //reserveType为2时不显示，弹窗未被取消时才显示
        if (reserveType.equals("2") || disciplineDialog == null){
            return;
        }
        if (!disciplineDialog.isShowing() && !disciplineDialog.isCancel){
            disciplineDialog.show();
        }
    }


    /**
     * Posted with a 1 s delay. The close button finishes every other activity and this one, then
     * kills the app process, so closing the hearing ends the whole app.
     */
    @UiThread(delay = 1000)
    protected void showCloseCourt(){
        if(this.isDestroyed() || isFinishing()){
            return;
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        closeDialog.bind(meetData);
        closeDialog.setListener(new CloseCourtListener() {
            @Override
            public void close(Dialog dialog, Context context) {
                BasicActivityStackManager.finishOtherActivity(Conference.this);
                BasicActivityStackManager.finishCurrentActivity();
                android.os.Process.killProcess(android.os.Process.myPid());
                dialog.dismiss();
            }
        });
        closeDialog.show();
    }


    /**
     * Sets enableMic to true and pushes it to the SDK at once. The field is applied again on
     * connect, disconnect and resume.
     */
    public void mute() {
        enableMic = true;
        NemoSDK.getInstance().enableMic(enableMic,true);
    }

    /**
     * Sets enableMic to false and pushes it to the SDK; same re-application as mute().
     */
    public void unMute() {
        enableMic = false;
        NemoSDK.getInstance().enableMic(enableMic,true);
    }

    /**
     * Runs on CONNECTED and when a judge asks for face verification. msgRandom maps Math.random()
     * in [0,1) to (r*9+1)*1e8, a nine-digit int in [100000000, 1000000000). Example: r = 0.5 gives
     * 5.5 * 1e8 = 550000000. The shared envelope keeps the toAccounts set by initSocketData.
     */
    public void sendFaceCertifySocketData() {
        ContentSocket content = new ContentSocket();
        content.setType("FACE_VERIFICATION");
        content.getData().put("reserveId",participant.getReserveId());
        content.getData().put("mark",YhyApplication.getSingleton().getAccount());
        content.getData().put("result","true");

        socketData.setMsgRandom((int)((Math.random() * 9 + 1) * 100000000));
        socketData.setMsgId(UUID.randomUUID().toString());
        socketData.setContent(content);
        mSocketIo.sendMsg(JSONObject.toJSONString(socketData));
    }

    @Override
    public void customSettingsClick() {
    }

    @Override
    public void customBackClick() {

    }

    @Override
    public void onContentStateChanged(ContentState state) {

    }

    /**
     * A failed dial is reported only as an EventBus error event with MSG_MAKE_CALL_ERR; the reason
     * code goes only to the log.
     */
    @Override
    public void onCallFailed(int reason) {
        LogUtils.getInstance().write(TAG,"xy makeCall fail -> "+reason);
        BusMsg busMsg = new BusMsg();
        busMsg.setMsgType(Constants.MSG_MAKE_CALL_ERR);
        EventBus.getDefault().post(busMsg);
    }


    @Override
    public void onNewContentReceive(Bitmap bitmap) {

    }


    /**
     * just() emits on an io thread and observeOn moves the switch onto the main thread, so UI and
     * fragment work is safe from SDK callback threads. States other than the three handled are
     * ignored.
     */
    @Override
    public void onCallStateChange(final CallState state, final String msg) {
        Observable.just(state)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CallState>() {
                    @Override
                    public void accept(CallState state) throws Exception {
                        switch (state){
                            case CONNECTING:
                                LogUtils.getInstance().write("呼入会议中...");
                                break;
                            case CONNECTED:
                                LogUtils.getInstance().write("呼入会议成功");
                                // isInConference must be true before startVoiceToWord below, which
                                // refuses while it is false.
                                YhyApplication.getSingleton().isInConference = true;
                                sendFaceCertifySocketData();
                                //加入会议，恢复静音状态
                                NemoSDK.getInstance().enableMic(enableMic, true);
                                NemoSDK.getInstance().setLayoutBuilder(new SpeakerLayoutBuilder());
                                selectFragment(VIDEO_FRAGMENT);
                                startVoiceToWord();
                                break;
                            case DISCONNECTED:
                                LogUtils.getInstance().write(TAG,"与小鱼服务断开:"+msg);
                                NemoSDK.getInstance().enableMic(enableMic,true);
                                YhyApplication.getSingleton().isInConference = false;
                                stopVoiceToWord();
                                // currentPage is checked before msg. ENTER_BEFORE means no page
                                // was ever shown, so a call error is reported. TEMP_CLOSE and
                                // NONE_PAGE were set by the shield and close handlers before their
                                // hangup. Any other page, MEET_ONPAUSE included, falls through to
                                // msg. Example: on the video page, msg "SIGNAL_TIMEOUT" ends with
                                // NET_CODE, "CONFMGMT_KICKOUT" with CONFMGMT_KICKOUT, and anything
                                // else with finishSelf.
                                if (currentPage == ENTER_BEFORE) {
                                    BusMsg busMsg = new BusMsg();
                                    busMsg.setMsgType(Constants.MSG_MAKE_CALL_ERR);
                                    EventBus.getDefault().post(busMsg);
                                }else if (currentPage == TEMP_CLOSE){
                                    disDialog();
                                    selectFragment();
                                } else if (currentPage == NONE_PAGE) {
                                    disDialog();
                                    removeAllFragment();
                                    showCloseCourt();
                                }else if (msg.equals("MEDIA_TIMEOUT") || msg.equals("LOCAL_NET_DISCONNECT") || msg.equals("SIGNAL_TIMEOUT")){
                                    finishByNet();
                                } else if (msg.equals("CONFMGMT_KICKOUT")) {
                                    finishByKitout();
                                } else {
                                    finishSelf();
                                }
                                break;
                        }
                    }
                });
    }


    /**
     * There is no subscribeOn, so emission stays on the caller's thread and only the body moves to
     * the main thread. Recognition is started or stopped only when the source count changes.
     * Example: 0 to 2 stores 2 and calls startVoiceToWord; 2 to 2 does nothing; 2 to 0 stores 0
     * and stops recording.
     */
    @Override
    public void onVideoDataSourceChange(final List<VideoInfo> list) {
        Observable.just(list)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<VideoInfo>>() {
                    @Override
                    public void accept(List<VideoInfo> videoInfos) {
                        mVideoFragment.onVideoDataSourceChange(videoInfos);
                        if (currentRoleNum != videoInfos.size()){
                            currentRoleNum = videoInfos.size();
                            if (currentRoleNum > 0){
                                startVoiceToWord();
                            }else {
                                stopVoiceToWord();
                            }
                        }
                    }
                });
    }

    @Override
    public void onRosterChange(RosterWrapper rosterWrapper) {
    }

    @Override
    public void onConfMgmtStateChanged(int i, String s, boolean b) {

    }

    @Override
    public void onRecordStatusNotification(int i, boolean b, String s) {

    }


    /**
     * isRelogin is set before finishSelf so the result code is RELOGIN_CODE, not FINISH_CODE.
     */
    @Override
    public void onKickOut(int code,int reason) {
        isRelogin = true;
        finishSelf();
        LogUtils.getInstance().write("XY 被踢下线","code:"+code+",reason:"+reason);
    }



    /**
     * Only level 1 shows a toast, and not while paused. meetData must already be set when the SDK
     * reports a level.
     */
    @Override
    @UiThread
    public void onNetworkIndicatorLevel(final int level) {
        LogUtils.getInstance().write("xy 网络波动:" + level);
        if (meetData.getStatus() != Constants.CONFERENCE_BS_STATE_ONPAUSE) {
            if (level == 1) {
                MyToast.showToastLong(this, getString(R.string.video_net_err));
            }
        }
    }

    @Override
    public void onVideoStatusChange(int i) {
    }


    @Override
    public void onIMNotification(int i, String s, String s1) {
    }

    @Override
    public void onCallReceive(String s, String s1, int i) {

    }

    @Override
    public void onDualStreamStateChange(int i, NemoDualState nemoDualState, int i1, String s) {
    }

    @Override
    public void onAiFace(AIParam aiParam, boolean b) {
    }

    @Override
    public void onAiCaption(AICaptionInfo aiCaptionInfo) {
    }

    @Override
    public void onWhiteboardStateChanged(String s) {
    }


    /**
     * Guards are checked in order, and only when all pass does VoiceWords.transform run. They
     * require voice enabled, at least one video source, activation, being in a call and meeting
     * data present. The page must not be TEMP_CLOSE or MEET_ONPAUSE, the mic must not be muted and
     * the status must be 2. Only the zero-source branch stops recording; the others just log.
     * Being synchronized keeps UI-thread calls and the delayed background call from disConnect
     * from overlapping.
     */
    public synchronized void startVoiceToWord() {
        LogUtils.getInstance().write(TAG,"开始语音识别");
        if (!isVoiceOpen()) {
            LogUtils.getInstance().write(TAG, "语音识别服务未打开");
        }else {
            if (currentRoleNum == 0) {
                VoiceWords.stopRecording();
                LogUtils.getInstance().write(TAG, "会议中只有一个人，不进行语音识别");
            }else {
                if (!YhyApplication.getSingleton().isActive){
                    LogUtils.getInstance().write(TAG,"语音服务未授权，无法进行语音识别");
                }else {
                    if (!YhyApplication.getSingleton().isInConference) {
                        LogUtils.getInstance().write(TAG, "未加入会议中，无法识别");
                    } else {
                        if (meetData == null){
                            LogUtils.getInstance().write(TAG,"数据错误，无法进行语音识别");
                        }else {
                            if (currentPage == TEMP_CLOSE){
                                LogUtils.getInstance().write(TAG,"临时屏蔽中，无法进行语音识别");
                            }else if (currentPage == MEET_ONPAUSE){
                                LogUtils.getInstance().write(TAG,"休庭中，不进行语音识别");
                            }else {
                                if (NemoSDK.getInstance().isMicMuted()) {
                                    LogUtils.getInstance().write(TAG, "被静音中，无法进行语音识别");
                                }else {
                                    if (meetData.getStatus() == 2) {
                                        VoiceWords.transform();
                                    } else {
                                        LogUtils.getInstance().write(TAG, "会议未开始，无法识别");
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Stops unconditionally; the callers own the decision, and startVoiceToWord decides when to
     * resume.
     */
    public void stopVoiceToWord() {
        VoiceWords.stopRecording();
    }


    /**
     * The first participant whose raw phone field ends with the logged-in account becomes the
     * local participant. If none matches, participant keeps its earlier value, which is null on a
     * first load, and NET_DETAIL_FINISH then exits.
     */
    private void findMyself() {
        LogUtils.getInstance().write(TAG,"当前登录账号:" + YhyApplication.getSingleton().account);
        for (Participant participant : meetData.getParticipants()) {
            if (participant.getPhone().endsWith(YhyApplication.getSingleton().account)) {
                this.participant = participant;
                break;
            }
        }
    }

    /**
     * Recipients are the decrypted phones of every other participant plus the decrypted jury marks
     * of every clerk, with duplicates skipped by contains. Self-exclusion compares the raw phone
     * field, as findMyself does. Example: self, B, B again and clerk C give [B, C].
     */
    private void initSocketData(){
        List<String> toList = new ArrayList<>();
        for (Participant participant : meetData.getParticipants()) {
            if (!participant.getPhone().endsWith(YhyApplication.getSingleton().account) && !toList.contains(AESOperator.getInstance().decrypt(participant.getPhone()))) {
                //参会人手机号是加密状态
                toList.add(AESOperator.getInstance().decrypt(participant.getPhone()));
            }
        }
        for (Clerk clerk : meetData.getClerk()) {
            if (!toList.contains(AESOperator.getInstance().decrypt(clerk.getJuryMark()))) {
                //书记员手机号是加密状态
                toList.add(AESOperator.getInstance().decrypt(clerk.getJuryMark()));
            }
        }
        socketData.setToAccounts(toList);
        LogUtils.getInstance().write("tempLog，socketData",JSONObject.toJSONString(socketData));
    }


    /**
     * 检测安卓6及以上的系统的权限
     */
    private boolean checkPermissions(String permission,int code){
        // Below API 23 permissions are granted at install, so this returns true. Otherwise a
        // missing permission is requested for itself alone and false is returned; the answer
        // arrives later in onRequestPermissionsResult.
        boolean permissionOk = true;
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionState = checkSelfPermission(permission);
            if (permissionState != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{permission}, code);
                permissionOk = false;
            }
        }
        return permissionOk;
    }

    /**
     * 权限回调结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reads only grantResults[0], matching checkPermissions, which asks for one permission per
        // request. A grant re-runs afterViews to continue the chain. Denying camera or audio
        // finishes the activity. Denying storage only shows a toast and leaves the activity open
        // with no further setup.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode){
            case Constants.PERMISION_CAMERA:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    afterViews();
                }else {
                    this.finish();
                    MyToast.showToast(this,getString(R.string.camera_right_lose));
                }
                break;
            case Constants.PERMISION_RECORD_AUDIO:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    afterViews();
                }else {
                    this.finish();
                    MyToast.showToast(this,getString(R.string.sound_right_lose));
                }
                break;

            case Constants.PERMISION_READ_EXTERNAL_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    afterViews();
                }else {
                    MyToast.showToast(this,getString(R.string.sd_right_lose));
                }
                break;
            case Constants.PERMISION_WRITE_EXTERNAL_STORAGE:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    afterViews();
                }else {
                    MyToast.showToast(this,getString(R.string.sd_right_lose));
                }
                break;
            default:
                break;
        }
    }



    /**
     * The isFinishing guard makes repeated calls from several paths, such as kick-out and
     * disconnect, set the result and finish once. The code returned is RELOGIN_CODE when isRelogin
     * is true and FINISH_CODE otherwise.
     */
    public synchronized void finishSelf(){
        if (!isFinishing()){
            if (isRelogin){
                LogUtils.getInstance().write("重复登录，退出会议室");
                setResult(RELOGIN_CODE);
            }else {
                LogUtils.getInstance().write("正常退出会议室");
                setResult(FINISH_CODE);
            }
            finish();
        }

    }

    /**
     * Unlike finishSelf there is no isFinishing guard; the result is always NET_CODE.
     */
    public void finishByNet(){
        setResult(NET_CODE);
        finish();
    }

    /**
     * Returns CONFMGMT_KICKOUT, which onCallStateChange chooses when the disconnect message is
     * "CONFMGMT_KICKOUT".
     */
    public void finishByKitout(){
        setResult(CONFMGMT_KICKOUT);
        finish();
    }


    /**
     * Dismisses all four dialogs whether or not they are showing; it relies on onCreate having
     * built each one.
     */
    private void disDialog() {
        loadingDialog.dismiss();
        disciplineDialog.dismiss();
        alertDialog.dismiss();
        closeDialog.dismiss();
    }

    /**
     * True only while currentPage is TEMP_CLOSE, the value set by videoTempClosed before it hangs
     * up.
     */
    public boolean isTempClose(){
        return currentPage == TEMP_CLOSE;
    }


    /**
     * Posted to the UI thread with a 200 ms delay. The loading dialog opens here and stays up
     * through the detail request and any voice check or inject, until loadingDismiss. DetailHttp
     * is given the three codes that drive the handler below.
     */
    @UiThread(delay = 200)
    protected void getConferenceDetail(){
        RequestParams requestParams = new RequestParams();
        requestParams.put("virtualNumber",num);
        requestParams.put("role","litigant");
        requestParams.put("reserveType",reserveType);
        showLoading();
        DetailHttp detailHttp = new DetailHttp(handler,NET_DETAIL_SUCCESS,NET_DETAIL_FAIL,NET_DETAIL_FINISH);
        AsyncHttpHelper.get("/ots/api/v2/meeting/detail/virtualNumber",requestParams,detailHttp);
    }

    /**
     * Built while the activity is constructed on the main thread, so messages are handled there.
     * It moves the session on from the detail response to participant lookup, then to the voice
     * check, inject and hot words.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case NET_DETAIL_SUCCESS:
                    JSONObject data = (JSONObject)msg.obj;
                    if (data.containsKey("code")){
                        if (data.getIntValue("code") == 200){
                            // Only the first entry of reserveList is used. An empty list leaves
                            // meetData null, and NET_DETAIL_FINISH ends the activity.
                            JSONArray reserveList = data.getJSONObject("data").getJSONArray("reserveList");
                            if (reserveList != null && !reserveList.isEmpty()) {
                                meetData = JSON.parseObject(reserveList.get(0).toString(),MeetItem.class);
                                LogUtils.getInstance().write(TAG,"获取会议详情成功,reserveId:"+meetData.getReserveId());
                            }
                        }else {
                            // A non-200 code only shows the server's msg; meetData stays null, so
                            // NET_DETAIL_FINISH ends the activity.
                            MyToast.showToast(Conference.this,data.getString("msg"));
                        }
                    }
                    break;
                case NET_DETAIL_FAIL:
                    MyToast.showToast(Conference.this,getString(R.string.get_meet_detail_err));
                    break;
                case NET_DETAIL_FINISH:
                    // Order matters: meetData must exist before findMyself and initSocketData read
                    // its lists, and participant must exist before any socket handler or words()
                    // uses it. Voice activation is checked only when it is not yet active and
                    // voice is enabled. Otherwise the loading dialog closes here.
                    if (meetData == null){
                        finishSelf();
                    }else {
                        findMyself();
                        initSocketData();
                        if (participant == null){
                            LogUtils.getInstance().write(TAG,"NET_ENTER_FINISH，participant null,exit");
                            MyToast.showToast(Conference.this,getString(R.string.par_init_err));
                            finishSelf();
                        }else {
                            //检测账号是否被激活过了
                            if (!YhyApplication.getSingleton().isActive && isVoiceOpen()) {
                                checkVoiceRegist();
                            }else {
                                loadingDismiss();
                            }
                        }
                    }
                    break;

                // An active account skips injection and goes straight to hot words. Otherwise
                // injectVoice runs while the loading dialog stays open.
                case CHECK_VOICE_STATE_FINISH:
                    boolean isActive = (Boolean) msg.obj;
                    if (isActive) {
                        loadingDismiss();
                        YhyApplication.getSingleton().isActive = true;
                        setHotWord();
                    } else {
                        injectVoice();
                    }
                    break;

                // The loading dialog closes whatever the result. Success marks the account active
                // and sends hot words; failure shows the alert that can end the activity.
                case INJECT_VOICE_FINISH:
                    loadingDismiss();
                    boolean isInject = (Boolean) msg.obj;
                    if (isInject) {
                        YhyApplication.getSingleton().isActive = true;
                        setHotWord();
                    } else {
                        showVoiceAlert();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Any exception, whether from serializing, encoding or posting, is turned into a false result
     * on the handler. The flow therefore continues to injectVoice instead of stalling with the
     * loading dialog open.
     */
    private void checkVoiceRegist() {
        try {
            String joStr = JSONObject.toJSONString(voiceModel);
            LogUtils.getInstance().write("checkVoiceRegist params", joStr);
            ByteArrayEntity entity = new ByteArrayEntity(joStr.getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            CheckVoiceInject checkVoiceInject = new CheckVoiceInject(handler, CHECK_VOICE_STATE_FINISH);
            AsyncHttpHelper.post(YhyApplication.getSingleton(), VOICE_CHECK, entity, checkVoiceInject);
        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
            Message.obtain();
            Message msg = Message.obtain();
            msg.what = CHECK_VOICE_STATE_FINISH;
            msg.obj = false;
            handler.sendMessage(msg);
        }
    }

    /**
     * On an exception the handler gets false, which closes the loading dialog and shows the voice
     * alert.
     */
    private void injectVoice() {
        try {
            String joStr = JSONObject.toJSONString(voiceModel);
            LogUtils.getInstance().write("injectVoice params", joStr);
            ByteArrayEntity entity = new ByteArrayEntity(joStr.getBytes("UTF-8"));
            entity.setContentType(new BasicHeader("Content-Type", "application/json"));
            InjectVoiceHttp injectVoiceHttp = new InjectVoiceHttp(handler, INJECT_VOICE_FINISH);
            AsyncHttpHelper.post(YhyApplication.getSingleton(), VOICE_ACTIVE, entity, injectVoiceHttp);
        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
            Message.obtain();
            Message msg = Message.obtain();
            msg.what = INJECT_VOICE_FINISH;
            msg.obj = false;
            handler.sendMessage(msg);
        }
    }

    /**
     * The hot words are the decrypted participant names, sent with voiceModel as author. Both
     * response callbacks are empty, so the outcome has no effect here; nothing is sent while
     * meetData is null.
     */
    private void setHotWord(){
        if (meetData != null){
            List<String> hotWords = new ArrayList<>();
            for (Participant participant:meetData.getParticipants()) {
                hotWords.add(AESOperator.getInstance().decrypt(participant.getName()));
            }
            try {
                JSONObject jo = new JSONObject();
                jo.put("author",voiceModel);
                jo.put("description","Nodescription");
                jo.put("name","hotword");
                jo.put("words",hotWords);
                ByteArrayEntity entity = new ByteArrayEntity(jo.toString().getBytes("UTF-8"));
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));
                AsyncHttpHelper.post(YhyApplication.getBasicApplication(), APP_VOICE_HOT_WORD, entity, new AsyncHttpResponseJsonHandler() {
                    @Override
                    public void onAsyncSuccess(int statusCode, Header[] headers, JSONObject responseJson) {

                    }

                    @Override
                    public void onAsyncFailure(int statusCode, Header[] headers, JSONObject responseJson, Throwable throwable) {

                    }
                });
            }catch (Exception e){
                LogUtils.getInstance().recordErr(e);
            }
        }
    }


    //语音识别断开后延迟重新开始识别
    @Background(delay = 800)
    @Override
    public void disConnect(){
        // Runs on a background thread 800 ms after the recognizer disconnects. It retries only
        // while video sources are present, and startVoiceToWord applies the other conditions.
        if (currentRoleNum > 0){
            startVoiceToWord();
        }
    }

    /**
     * Empty results and a missing participant are dropped. The name, title and text are each
     * encoded before sending. groupId carries the reserveId and memberId the participant id. The
     * envelope gets the same nine-digit random and UUID scheme as sendFaceCertifySocketData.
     */
    @UiThread
    @Override
    public void words(String result) {
        if (TextUtils.isEmpty(result)){
            LogUtils.getInstance().write("内容为空，不发送语音内容");
        }else {
            if (participant == null){
                LogUtils.getInstance().write("参会人为空，不发送语音内容");
            }else {
                ContentSocket contentSocket = new ContentSocket();
                contentSocket.setType("VOICEINFO");
                contentSocket.getData().put("groupId",participant.getReserveId());
                contentSocket.getData().put("memberId",participant.getId());
                Map<String,String> contentMap = new HashMap<>();
                contentMap.put("name",Utils.enCode(AESOperator.getInstance().decrypt(participant.getName())));
                contentMap.put("title", Utils.enCode(participant.getTitle()));
                contentMap.put("content",Utils.enCode(result));
                contentSocket.getData().put("info",contentMap);
                socketData.setMsgRandom((int)((Math.random() * 9 + 1) * 100000000));
                socketData.setMsgId(UUID.randomUUID().toString());
                socketData.setContent(contentSocket);
                mSocketIo.sendMsg(JSONObject.toJSONString(socketData));
            }
        }
    }

    /**
     * Only the exact property value "1" enables recognition; any other value turns it off.
     */
    public boolean isVoiceOpen() {
        if (yysb.equals("1")){
            return true;
        }else {
            return false;
        }
    }


    /**
     * Skips showing while finishing or when the dialog is already up, so repeated calls do not
     * stack.
     */
    public void showLoading() {
        if(!isFinishing() && loadingDialog != null && !loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Unlike showLoading there is no null check, so loadingDialog must already exist, as it does
     * after onCreate.
     */
    public void loadingDismiss() {
        if(!isFinishing() && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }


}
