/*
 * Shows a signing web page for the current meeting in a WebView, built from data the host
 * Conference activity holds. afterViews fills noteUrlData from the activity's meetData and
 * participant. It then turns that data into JSON, Base64 and a query string with tokens under a
 * configured base URL, sets up the WebView and loads the page. The page is loaded again each time
 * the fragment becomes visible and on each matching JUDGE_SIGNATURE_SIGN socket message. The
 * loading indicator is shown before each load and hidden when progress reaches 100 or a load
 * fails. Every handler casts getActivity() to Conference.
 */
package com.zennotec.conference.fragment;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.zennotec.android.upgrade.zennotec.ZennotecPropertiesUtils;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.basic.socket.ContentSocket;
import com.zennotec.conference.activity.Conference;
import com.zennotec.moudle.meet.Clerk;
import com.zennotec.moudle.meet.MeetItem;
import com.zennotec.moudle.meet.Participant;
import com.zennotec.conference.model.note.NoteUrlData;
import com.zennotec.conference.model.note.NoteUrlGroup;
import com.zennotec.conference.model.note.NoteUrlMember;
import com.zennotec.yhy.ts.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EFragment(R.layout.fragment_note)
public class NoteFragment extends Fragment{

    public static final String TAG = NoteFragment.class.getSimpleName();
    /**Event Bus优先级*/
    private static final int EVENT_BUS_PRIORITY = 4;
    /**
     * AndroidAnnotations injects this view by matching the field name to a view id in
     * fragment_note.
     */
    @ViewById
    protected WebView noteContent;
    /**
     * AndroidAnnotations injects this bean. Its managerIds list is cleared and refilled each time
     * initSignUrlData runs.
     */
    @Bean
    protected NoteUrlData noteUrlData;
    /**
     * Stays empty until initNoteUrl builds it, and reFreshSign treats empty as nothing to load.
     */
    private String noteUrl = "";
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads only when the fragment is shown, not when it is hidden, so the page shows the
        // latest signature state.
        if (!hidden) {
            reFreshSign();
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The guard keeps a new view from registering twice, and onDestroyView undoes the
        // registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @AfterViews
    protected void afterViews() {
        // The order matters: initNoteUrl serializes what initSignUrlData filled, and init installs
        // the clients before reFreshSign loads, so that loading is dismissed later.
        initSignUrlData();
        initNoteUrl();
        init();
        reFreshSign();
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Click(R.id.backNote)
    protected void clickNoteBack() {
        ((Conference)getActivity()).selectFragment(Conference.VIDEO_FRAGMENT);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPress(BusMsg busMsg) {
        // Other fragments subscribe to the same BusMsg, so only the note page that is attached and
        // visible reacts.
        if (busMsg.getMsgType() == Constants.MSG_EVENT_BUS_CONFERENCE_BACK
                && isAdded() && !isHidden()) {
            // Back first walks the WebView history and shows loading, which the chrome client
            // dismisses. Only an empty history returns to the video page.
            if (noteContent.canGoBack()) {
                ((Conference)getActivity()).showLoading();
                noteContent.goBack();
            } else {
                clickNoteBack();
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Subscribe(priority = EVENT_BUS_PRIORITY, threadMode = ThreadMode.MAIN)
    public void startSignUp(ContentSocket content) {
        if(content.getType().equals("JUDGE_SIGNATURE_SIGN")){
            int currentPage = ((Conference) getActivity()).currentPage;
            // Only the note page handles the message. Other pages leave it to other subscribers.
            if(currentPage != Conference.NOTE_FRAGMENT){
                return;
            }
            Map<String, Object> dataMap = content.getData();
            LogUtils.getInstance().write(TAG, "收到签名消息:" + JSON.toJSONString(content));
            // The message must carry both keys, as they are spelled here, or it is dropped.
            if (!(dataMap.containsKey("reserveId") && dataMap.containsKey("signatrueState"))) {
                LogUtils.getInstance().write(TAG, "数据错误，开庭失败");
                return;
            }
            Participant participant = ((Conference)getActivity()).participant;
            // The comparison uses equals on the map value, so a reserveId of another type or value
            // counts as another meeting and is ignored.
            if (!dataMap.get("reserveId").equals(participant.getReserveId())) {
                LogUtils.getInstance().write(TAG, "不是当前会，不处理");
                return;
            }
            // The value is cast to Boolean. True gives the signed toast, false the cleared toast,
            // and both then reload the page.
            if ((Boolean) dataMap.get("signatrueState")) {
                MyToast.showToastWithShock(getActivity(), getString(R.string.note_sure_sign));
            } else {
                MyToast.showToastWithShock(getActivity(), getString(R.string.note_sign_data_clear));
            }
            reFreshSign();
        }
    }
    /**
     * 刷新签名信息
     */
    public void reFreshSign(){
        // With no URL there is nothing to load, so the video page is selected instead.
        if(TextUtils.isEmpty(noteUrl)){
            ((Conference)getActivity()).selectFragment(Conference.VIDEO_FRAGMENT);
            return;
        }
        // The header travels with this load only. Links followed later go through
        // shouldOverrideUrlLoading without it.
        Map<String,String> header = new HashMap<>();
        header.put("User-Agent", "android");
        ((Conference)getActivity()).showLoading();
        noteContent.loadUrl(noteUrl, header);

    }
    /**
     * Fills noteUrlData from meetData and participant. Phone, name and jury mark are decrypted,
     * while title and order are copied as they are. If either source is null it shows an error and
     * selects the video page, and afterViews still goes on to initNoteUrl.
     */
    private void initSignUrlData(){

        // Both values come from the host activity, so they must be set there before this view is
        // created.
        MeetItem meetItem = ((Conference)getActivity()).meetData;
        Participant participant = ((Conference)getActivity()).participant;
        if(meetItem == null || participant == null){
            MyToast.showToast(getActivity(), getString(R.string.note_load_err));
            ((Conference)getActivity()).selectFragment(Conference.VIDEO_FRAGMENT);
            return;
        }

        //note数据初始化
        //当前登录人电话
        noteUrlData.setCurrentMemberId(AESOperator.getInstance().decrypt(participant.getPhone()));
        //compose组
        NoteUrlGroup noteUrlGroup = new NoteUrlGroup();
        // The group id is the meeting's reserveId, the same value startSignUp matches against
        // incoming messages.
        noteUrlGroup.setId(meetItem.getReserveId());
        noteUrlGroup.setName(meetItem.getName());
        noteUrlData.setGroup(noteUrlGroup);
        //compose组人员信息
        List<NoteUrlMember> members = new ArrayList<NoteUrlMember>();
        // Each member's id is the decrypted phone, made the same way as currentMemberId, so the
        // current user's id matches one of these members.
        for(Participant p : meetItem.getParticipants()){
            NoteUrlMember member = new NoteUrlMember();
            member.setId(AESOperator.getInstance().decrypt(p.getPhone()));
            member.setName(AESOperator.getInstance().decrypt(p.getName()));
            member.setTitle(p.getTitle());
            member.setSignatureOrder(p.getParticipantOrder());
            members.add(member);
        }
        noteUrlData.setMembers(members);
        //笔录员
        // The list held by noteUrlData is refilled, since afterViews runs again when the view is
        // created again for this fragment.
        noteUrlData.getManagerIds().clear();
        // One manager id is added per clerk, taken from the decrypted jury mark.
        for(Clerk clerk :meetItem.getClerk()){
            noteUrlData.getManagerIds().add(AESOperator.getInstance().decrypt(clerk.getJuryMark()));
        }
    }
    private void initNoteUrl() {
        // fastjson serializes the bean through its getters, so the JSON holds the current member,
        // group, members and manager ids set above.
        String noteData = JSONObject.toJSONString(noteUrlData);
        // String.replace swaps every literal occurrence. For example, "data=noteData" becomes
        // "data=" plus the Base64 of the JSON, on one line and URL-encoded so that its "+", "/"
        // and "=" reach the page as they are, and the data is inserted before either token.
        noteUrl = "/record?mina=1&data=noteData&mode=2&access_token=token1&token=token2";
        noteUrl = noteUrl.replace("noteData", Uri.encode(Base64.encodeToString(noteData.getBytes(), Base64.NO_WRAP)));
        noteUrl = noteUrl.replace("token1",AsyncHttpHelper.getToken());
        noteUrl = noteUrl.replace("token2",AsyncHttpHelper.getToken());
        // The path is appended to the value of the app.android.url property, which forms the
        // scheme and host part of the final URL.
        noteUrl = new StringBuffer(ZennotecPropertiesUtils.getProperty("app.android.url")).append(noteUrl).toString();
        // The data holds the participants' phones and names, so only the hearing is logged.
        LogUtils.getInstance().write(TAG, "笔录noteData,reserveId:" + (noteUrlData.getGroup() == null ? null : noteUrlData.getGroup().getId()));
    }

    private void init() {
        // This gives the WebView focus so that touch input on the page is received.
        noteContent.requestFocusFromTouch();
        WebSettings webSettings = noteContent.getSettings();
        // JavaScript is enabled, and DOM storage and file-URL access stay off in the settings
        // below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true); // 关键点
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小

        webSettings.setDomStorageEnabled(false); // 关闭DOM storage API 功能
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setSupportZoom(true); // 执行动作的时候支持缩放//设置这个不会出现错误提示
        webSettings.setBuiltInZoomControls(true); // 将触摸放大缩小
        webSettings.setDisplayZoomControls(false); // 隐藏缩放按钮
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAllowFileAccess(true); // 可以读取文件缓存(manifest生效)
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true); // 图片加载
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        // No cache, as set above, so that each load shows the current signature state.
        noteContent.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Hardware layer rendering applies to the whole WebView.
        noteContent.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        noteContent.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Progress 100 marks the end of a load. The activity check skips dismissal after
                // the fragment is detached.
                if (newProgress >= 100 && NoteFragment.this.getActivity() != null) {
                    ((Conference)NoteFragment.this.getActivity()).loadingDismiss();
                }
            }
        });
        noteContent.setWebViewClient(new WebViewClient() {
            //页面加载开始
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            //加载url使用其自己加载而不启动浏览器
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true after loading the URL here keeps every navigation inside this
                // WebView, so it builds the history that onBackPress walks.
                view.loadUrl(url);

                return true;
            }
            //页面加载失败
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                // A failed load still dismisses the loading indicator, which would otherwise stay
                // up because progress may not reach 100.
                if (NoteFragment.this.getActivity() != null) {
                    ((Conference)NoteFragment.this.getActivity()).loadingDismiss();
                }
            }
            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler sslErrorHandler, SslError sslError) {
                sslErrorHandler.cancel();// 证书无效时不加载
            }
        });
    }
}
