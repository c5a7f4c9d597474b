/*
 * Shows a conference's materials split into three numbered categories, and lets the user switch
 * category, open or download a material, and upload a picked local file. loadFile requests the
 * list for the current category over HTTP, and the results come back as Handler messages on the
 * main thread that refill the adapter. Tapping an item opens a local copy or starts a download
 * whose handle is tracked until its finish message arrives. EventBus subscribers handle back
 * presses, repeated logins and socket upload notices; they are registered in onViewCreated and
 * unregistered in onDestroyView, which also cancels pending requests. currAscription drives the
 * title, the bottom bar, the category tags and which list is loaded.
 */
package com.zennotec.conference.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.FileUtils;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.Utils;
import com.zennotec.basic.dialog.OnDialogClickListener;
import com.zennotec.basic.dialog.YhyConfirmDialog;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.basic.socket.ContentSocket;
import com.zennotec.conference.activity.Conference;
import com.zennotec.conference.adapter.MaterialUploadAdapter;
import com.zennotec.conference.http.DownLoadFileHttp;
import com.zennotec.conference.http.LoadFilesHttp;
import com.zennotec.conference.model.material.Ascription;
import com.zennotec.moudle.material.Material;
import com.zennotec.moudle.meet.Participant;
import com.zennotec.conference.views.material.MaterialPerson;
import com.zennotec.conference.views.material.MaterialPerson_;
import com.zennotec.conference.views.material.SlidingMenu;
import com.zennotec.yhy.ts.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EFragment(R.layout.fragment_material)
public class MaterialFragment extends Fragment {
    private static final int PICK_LOCAL_FILE_REQUEST_CODE = 1;
    private static final int OPEN_FILE_REQUEST_CODE = 2;
    /**
     * Upload size limit of 100 MiB, which is 104,857,600 bytes, compared against File.length()
     * when a local file is picked.
     */
    private static final int maxLength = 100 * 1024 * 1024;
    public static final String TAG = MaterialFragment.class.getSimpleName();
    /**
     * Message codes for the handler: DOWNLOAD_MATERIAL_FINISH is passed to each DownLoadFileHttp,
     * and the three LOAD_FILES codes are passed to LoadFilesHttp.
     */
    private static final int DOWNLOAD_MATERIAL_FINISH = 0x10001;
    private static final int LOAD_FILES_SUCCESS = 0x1;
    private static final int LOAD_FILES_FAIL = 0x2;
    private static final int LOAD_FILES_FINISH = 0x3;
    /**
     * Priority shared by both ContentSocket subscribers; EventBus delivers to higher-priority
     * subscribers first within the same thread mode.
     */
    private static final int EVENT_BUS_PRIORITY = 6;


    @Bean
    protected MaterialUploadAdapter adapter;



    @ViewById
    protected LinearLayout bottom;
    @ViewById
    protected SlidingMenu faterView;
    @ViewById
    protected TextView materialTitle;
    @ViewById
    protected ListView meterialUpload;
    @ViewById
    protected LinearLayout materialPersonList;

    /**
     * The three categories, with indexes 1, 2 and 3. An index matches Material.getAscription(),
     * the "ascription" request parameter and the entries in participant.getMaterialType().
     */
    private List<Ascription> ascriptionLists = new ArrayList<Ascription>() {
        {
            add(new Ascription(1, "原告"));
            add(new Ascription(2, "被告及第三人"));
            add(new Ascription(3, "其他"));
        }
    };
    /**
     * The first category is shown until the user picks another.
     */
    private Ascription currAscription = ascriptionLists.get(0);


    /**
     * Download handles keyed by material wjbs. An entry is added when a download starts and
     * removed by a successful finish message. It is used to block a second download of the same
     * item and to cancel all downloads.
     */
    public Map<String, RequestHandle> downLoadFileHttpMap = new HashMap<>();
    /**
     * One LoadFilesHttp per category index, created on first use and reused on later loads of that
     * category.
     */
    private Map<Integer, LoadFilesHttp> loadFilesHttpMap = new HashMap<>();


    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * these UI updates run on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A null material means the download failed. The loading indicator is dismissed in
                // both cases.
                case MaterialFragment.DOWNLOAD_MATERIAL_FINISH://下载文件完成
                    ((Conference) getActivity()).loadingDismiss();
                    Material material = (Material) msg.obj;
                    if (material == null) {
                        MyToast.showToast(getActivity(), getString(R.string.download_file_err));
                    } else {
                        // Dropping the finished handle lets the containsKey check in
                        // clickMaterialItem pass next time; the downloaded file is then found on
                        // disk.
                        if (downLoadFileHttpMap.containsKey(material.getWjbs())) {
                            downLoadFileHttpMap.remove(material.getWjbs());
                        }

                        MyToast.showToast(getActivity(), new StringBuffer(material.getName())
                                .append(getString(R.string.download_success)).toString());

                    }
                    break;
                case MaterialFragment.LOAD_FILES_SUCCESS:
                    JSONObject loadUploadSuccessJo = (JSONObject) msg.obj;
                    // A response without "code" counts as a failure. With code 200, a non-empty
                    // "data" array replaces the adapter's list for the category current at arrival
                    // time. An empty array leaves the list as it was.
                    if (!loadUploadSuccessJo.containsKey("code")) {
                        LogUtils.getInstance().write(TAG, "拉取证据失败:" + loadUploadSuccessJo.toString());
                        MyToast.showToast(getActivity(), getString(R.string.load_file_err));
                    } else {
                        if (loadUploadSuccessJo.getIntValue("code") == 200) {
                            JSONArray result = loadUploadSuccessJo.getJSONArray("data");
                            if (result != null && !result.isEmpty()) {
                                List<Material> list = JSON.parseArray(result.toJSONString(), Material.class);
                                adapter.updateData(currAscription.getIndex(), list);
                            }
                        } else {
                            LogUtils.getInstance().write(TAG, loadUploadSuccessJo.getString("msg") + ":" + loadUploadSuccessJo.toString());
                            MyToast.showToast(getActivity(), loadUploadSuccessJo.getString("msg"));
                        }
                    }
                    break;
                case MaterialFragment.LOAD_FILES_FAIL:
                    MyToast.showToast(getActivity(), getString(R.string.load_file_err));
                    break;
                // Only this message hides the loading shown by loadFile.
                case MaterialFragment.LOAD_FILES_FINISH:
                    ((Conference) getActivity()).loadingDismiss();
                    break;
            }
        }

    }
            ;


    /**
     * 控制fragment也可以让界面每次都更换的效果
     *
     * @param hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Rebuilds the category tags each time the fragment is shown again, so uploads received
        // while it was hidden appear as unread.
        super.onHiddenChanged(hidden);
        if (!hidden) {
            initPersonLay();
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // EventBus throws if the same subscriber registers twice, and this can run again when the
        // view is recreated.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * AndroidAnnotations calls this once the injected views are bound.
     */
    @AfterViews
    public void afterViews() {
        init();
        materialTitle.setText(currAscription.getContent());
        // Without a participant nothing can be loaded, so go back to the video page.
        Participant participant = ((Conference) getActivity()).participant;
        if (participant == null) {
            MyToast.showToast(getActivity(), getString(R.string.init_material_err));
            ((Conference) getActivity()).selectFragment(Conference.VIDEO_FRAGMENT);
        } else {
            // Upload actions are only offered when the participant's group owns the shown category
            // (see isCurrentRole).
            if (isCurrentRole()) {
                bottom.setVisibility(View.VISIBLE);
            } else {
                bottom.setVisibility(View.GONE);
            }

            //检测是否有新材料需要查看
            initPersonLay();
            loadFile();
        }

    }

    @Override
    public void onDestroyView() {
        // Unregister first so no socket event reaches a destroyed view. cancleUpload itself runs
        // on a background thread.
        EventBus.getDefault().unregister(this);
        cancleUpload();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPress(BusMsg busMsg) {
        // Reacts only while this fragment is attached and visible, so a back press elsewhere is
        // left to other screens.
        if (busMsg.getMsgType() == Constants.MSG_EVENT_BUS_CONFERENCE_BACK) {
            if (isAdded() && !isHidden()) {
                clickMaterialBack();
            }
        }

    }




    /**
     * 返回至主界面
     */
    @Click(R.id.materialBack)
    public void clickMaterialBack() {
        ((Conference) getActivity()).selectFragment(Conference.VIDEO_FRAGMENT);
    }

    /**
     * 弹出其他菜单
     */
    @Click(R.id.materialOtherActions)
    public void clickMaterialOthers() {
        // Opens or closes the sliding category menu.
        faterView.exchange();
    }


    /**
     * 点击某个材料
     *
     * @param material
     */
    public void clickMaterialItem(Material material) {

        // Items from a category other than the one shown are ignored.
        if (material.getAscription() != currAscription.getIndex()) {
            return;
        }
        // While this material's download is still running, the loading indicator is shown again
        // and no second request is made.
        if (downLoadFileHttpMap.containsKey(material.getWjbs()) && !downLoadFileHttpMap.get(material.getWjbs()).isFinished()) {
            ((Conference) getActivity()).showLoading();
            return;
        }
        // Status picks the path: "uploading" or "uploadFail" open the local source file;
        // "underway" only shows a toast; any other status opens a downloaded copy or fetches one.
        if (material.getStatus().equals("uploading")
                || material.getStatus().equals("uploadFail")) {
            //上传中或上传失败的文件在本地，直接打开
            startActivityForResult(FileUtils.getFileIntent(getActivity(), material, material.getFile().getPath()), OPEN_FILE_REQUEST_CODE);
        } else if (material.getStatus().equals("underway")) {

            MyToast.showToast(getActivity(), getString(R.string.material_underway_unpeak));
        } else {


            ((Conference) getActivity()).showLoading();
            //查看本地目录是否存在文件，如果存在，直接打开打开下载的文件
            File file = FileUtils.getDownFile(getActivity(), ((Conference) getActivity()).participant, material);
            // Both the early return for a null intent and ActivityNotFoundException still reach
            // the finally block, which dismisses the loading indicator.
            if (file.exists()) {
                try {

                    Intent intent = FileUtils.getFileIntent(getActivity(), material, file.getPath());
                    if (intent == null) {
                        MyToast.showToast(getActivity(), "文件损坏");
                        return;
                    }

                    startActivityForResult(FileUtils.getFileIntent(getActivity(), material, file.getPath()), OPEN_FILE_REQUEST_CODE);
                } catch (ActivityNotFoundException e) {
                    MyToast.showToast(getActivity(), "没有找到打开该文件的阅读器");
                } finally {
                    ((Conference) getActivity()).loadingDismiss();
                }
            } else {
                //请求服务器
                if (TextUtils.isEmpty(material.getOriginalFileUrl())) {
                    ((Conference) getActivity()).loadingDismiss();
                    MyToast.showToast(getActivity(), getString(R.string.file_peek_err));
                } else {
                    LogUtils.getInstance().write("下载材料地址:" + material.getOriginalFileUrl());

                    // The response is written to the same path that the file.exists() check uses,
                    // so the next tap opens the local copy.
                    DownLoadFileHttp downHttp = new DownLoadFileHttp(handler,
                            DOWNLOAD_MATERIAL_FINISH,
                            material,
                            file);
                    RequestHandle requestHandle = AsyncHttpHelper.get(material.getOriginalFileUrl(), null, downHttp);
                    downLoadFileHttpMap.put(material.getWjbs(), requestHandle);
                }
            }
        }
    }

    /**
     * The adapter must first accept the cancellation. Confirming then removes the row, and
     * declining queues the upload again. The activity's single dialog is reused, so its listener
     * is replaced on each call.
     */
    public void cancelUpload(final Material material) {

        if (!adapter.cancleUpload(material)) {
            MyToast.showToast(getActivity(), getString(R.string.material_cancel_upload_fail));
            return;
        }
        final YhyConfirmDialog dialog = ((Conference) getActivity()).alertDialog;
        dialog.bindData(0, getString(R.string.alarm), getString(R.string.cannel_upload_confirm));
        dialog.setListener(new OnDialogClickListener() {
            @Override
            public void clickSure(YhyConfirmDialog dialog, Context context) {
                delListItem(material);
                dialog.dismiss();
            }

            @Override
            public void clickCancel(YhyConfirmDialog dialog, Context context) {
                addOrReUpload(material);
                dialog.dismiss();
            }
        });
        dialog.show();

    }


    /**
     * POSTING delivers on the thread that posted the socket event. The activity's lockObject
     * serializes this with materialUploadFinish.
     */
    @Subscribe(priority = EVENT_BUS_PRIORITY, threadMode = ThreadMode.POSTING)
    public void reLogin(ContentSocket content) {

        if (content.getType().equals("ACCOUNT_REPEATED_LOGIN")) {
            synchronized (((Conference) getActivity()).lockObject) {
                LogUtils.getInstance().write("证据页面开始处理重复登录事件");
                cancleUpload();
            }
        }

    }


    /**
     * 处理材料上传的socket消息
     *
     * @param content socket消息封装
     */
    @Subscribe(priority = EVENT_BUS_PRIORITY, threadMode = ThreadMode.MAIN)
    public void materialUploadFinish(ContentSocket content) {
        // Only NEW_FILE_UPLOAD notices received while in a conference are handled.
        if (!(content.getType().equals("NEW_FILE_UPLOAD") && YhyApplication.getSingleton().isInConference)) {
            return;
        }


        synchronized (((Conference) getActivity()).lockObject) {
            Map<String, Object> dataMap = content.getData();
            LogUtils.getInstance().write(TAG, "收到材料上传消息:" + JSON.toJSONString(content));
            if (!dataMap.containsKey("groupId")) {
                LogUtils.getInstance().write(TAG, "数据错误，材料更新失败");
            } else {
                Participant participant = ((Conference) getActivity()).participant;
                // The groupId value must equal the participant's reserveId under equals(), so both
                // need the same type and value.
                if (!dataMap.get("groupId").equals(participant.getReserveId())) {
                    LogUtils.getInstance().write(TAG, "不是当前会，不处理");
                } else {
                    // The map is turned into a Material by a JSON round trip, and the name is then
                    // decoded with Utils.decode.
                    Material material = JSON.parseObject(JSONObject.toJSONString(dataMap), Material.class);
                    String name = Utils.decode(material.getName());
                    material.setName(name);

                    // A material that is still converting is only logged; processing continues
                    // below.
                    if (material.getProcess().equals("underway")) {
                        LogUtils.getInstance().write(TAG, "材料转换中，不处理");

                    }

                    // Marks the category as having new material. initPersonLay clears the mark
                    // only for the category being shown.
                    participant.getMaterialType().add(material.getAscription());

                    /**
                     * 只有属于当前显示组别的材料才更新列表
                     */
                    if (material.getAscription() == currAscription.getIndex()) {
                        // Other categories pick up the new material the next time they are loaded.
                        adapter.addOrUpdataItem(material);
                    }
                    LogUtils.getInstance().write(TAG, "状态更新成功");
                    if (isAdded() && !isHidden()) {
                        initPersonLay();
                    }
                }
            }
        }
    }


    /**
     * Switching category closes the menu, updates the title and bottom bar, and empties the list.
     * It then redraws the tags, clearing the new category's unread mark, and reloads.
     */
    public void clickMaterialPerson(final Ascription ascription) {
        LogUtils.getInstance().write(TAG, "切换，" + ascription.getIndex());
        faterView.closeMenu();
        currAscription = ascription;
        materialTitle.setText(ascription.getContent());
        if (isCurrentRole()) {
            bottom.setVisibility(View.VISIBLE);
        } else {
            bottom.setVisibility(View.GONE);
        }

        adapter.clearData();
        initPersonLay();
        loadFile();

    }


    /**
     * Opens the system picker for any openable file type. Failure to start it is logged and shown
     * as a toast.
     */
    @Click(R.id.upLoadFromLocal)
    public void clickLocalFileLay() {
        try {
            Intent fileIntent = new Intent(Intent.ACTION_GET_CONTENT);
            fileIntent.setType("*/*");
            fileIntent.addCategory(Intent.CATEGORY_OPENABLE);

            //启动系统自带的文件选择组件
            startActivityForResult(fileIntent, PICK_LOCAL_FILE_REQUEST_CODE);

        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
            MyToast.showToast(getActivity(), getString(R.string.select_file_err));
        }
    }

    /**
     * A cancelled pick returns here without any change.
     */
    @OnActivityResult(PICK_LOCAL_FILE_REQUEST_CODE)
    public void onPicLocalFileResult(Intent data, int resultCode) {
        if (resultCode != Activity.RESULT_OK || currAscription == null) {
            return;
        }
        Uri uri = data.getData();
        String filePath;
        // The photo-path resolver is tried first, and the generic URI resolver is used if it
        // throws.
        try {
            filePath = FileUtils.getPhotoPathFromContentUri(getActivity(), uri);
        } catch (Exception e) {
            filePath = FileUtils.getFilePathFromURI(getActivity(), uri);
        }

        File file = new File(filePath);
        //判断不超过最大长度

        if (file.length() > maxLength) {
            MyToast.showToast(getActivity(), getString(R.string.file_length));
        } else if (!file.getName().contains(".")) {
            MyToast.showToast(getActivity(), getString(R.string.file_no_form));
        } else {
            final Material material = new Material();
            material.setFile(file);
            //获取当前groupId
            material.setGroupId(((Conference) getActivity()).participant.getReserveId());
            material.setMemberId(((Conference) getActivity()).participant.getMark());
            material.setName(file.getName());
            // The suffix is the text after the last dot, so "report.final.pdf" gives "pdf".
            material.setSuffix(file.getName().substring(file.getName().lastIndexOf(".") + 1, file.getName().length()));
            // The int cast cannot overflow, since sizes here are at most 100 MiB.
            material.setSize((int) file.length());
            material.setAscription(currAscription.getIndex());

            // A random id identifies this local upload entry.
            material.setUploadFileId(UUID.randomUUID().toString());
            material.setTime(Long.MAX_VALUE);
            material.setStatus("uploading");

            // An empty path is enough to test whether any intent can open this file type;
            // unsupported types are not uploaded.
            if (FileUtils.getFileIntent(getActivity(), material, "") == null) {
                MyToast.showToast(getActivity(), getString(R.string.file_format_err_connot_upload));
            } else if (material.getName().contains("=")) {
                MyToast.showToast(getActivity(), getString(R.string.file_name_connot_contain_equal));
            } else {
                addOrReUpload(material);
            }
        }
    }


    public void addOrReUpload(Material material) {
       adapter.addOrReUpload(material);
    }

    public void delListItem(Material material) {
        // The adapter returns false when it cannot remove the entry.
        boolean flag = adapter.removeFileUplaod(material);
        if (!flag) {
            MyToast.showToast(getActivity(), getString(R.string.material_cancel_upload_fail));
        }
    }


    /**
     * 判断是否是当前需要看到的mark
     *
     * @return 判断当前的角色是否可以看到当前的证据标签
     */
    private boolean isCurrentRole() {
        // True only for the plaintiff group on category 1 or the defendant group on category 2, so
        // category 3 never shows the upload bar.
        return (((Conference) getActivity()).participant.getTitleGroup() == Constants.CONFERENCE_PARTICIPANT_PLAINTIFF
                && currAscription.getIndex() == 1 ||
                ((Conference) getActivity()).participant.getTitleGroup() == Constants.CONFERENCE_PARTICIPANT_DEFENDANT
                        && currAscription.getIndex() == 2);
    }


    /**
     * AndroidAnnotations runs this on a background thread. It cancels every tracked download,
     * every list request and the adapter's uploads, but leaves the map entries in place.
     */
    @Background
    public void cancleUpload() {

        for (Map.Entry<String, RequestHandle> entry : downLoadFileHttpMap.entrySet()) {
            entry.getValue().cancel(true);
        }
        cancelFileLoadRequest();
        adapter.cancleUpload();
    }


    private void cancelFileLoadRequest() {
        for (Map.Entry<Integer, LoadFilesHttp> entry : loadFilesHttpMap.entrySet()) {
            entry.getValue().cancelRequest(true);
        }
    }


    /**
     * Marks as unread every category listed in the participant's new-material set, then marks the
     * current one read and removes it from the set. Example: set {2,3} with category 1 shown
     * leaves 2 and 3 unread. The tag views are then rebuilt, and bind()'s result for the selected
     * tag becomes currAscription.
     */
    public void initPersonLay() {
        if (currAscription == null) {
            currAscription = ascriptionLists.get(0);
        }
        Participant participant = ((Conference) getActivity()).participant;
        for (Integer index : participant.getMaterialType()) {
            for (Ascription ascription : ascriptionLists) {
                if (ascription.getIndex() == index) {
                    ascription.setRead(false);
                }
            }
        }
        if (participant.getMaterialType().contains(currAscription.getIndex())) {
            currAscription.setRead(true);
            participant.getMaterialType().remove(currAscription.getIndex());
        }
        materialPersonList.removeAllViews();
        for (int i = 0; i < ascriptionLists.size(); i++) {
            MaterialPerson materialPerson = MaterialPerson_.build(getActivity());
            if (currAscription.getIndex() == ascriptionLists.get(i).getIndex()) {
                currAscription = materialPerson.bind(ascriptionLists.get(i), true, ascriptionLists.get(i).isRead());
                materialPersonList.addView(materialPerson);
            } else {
                materialPerson.bind(ascriptionLists.get(i), false, ascriptionLists.get(i).isRead());
                materialPersonList.addView(materialPerson);
            }
        }
    }


    /**
     * 更新当前显示组别的材料
     */
    protected void loadFile() {

        // Pending list requests are cancelled first, so a slower reply for the previous category
        // does not refill the list.
        Participant participant = ((Conference) getActivity()).participant;
        if (participant == null) {
            MyToast.showToast(getActivity(), getString(R.string.init_material_err));
            ((Conference) getActivity()).selectFragment(Conference.VIDEO_FRAGMENT);
        } else {
            cancelFileLoadRequest();
            LoadFilesHttp filesHttp;
            if (loadFilesHttpMap.containsKey(currAscription.getIndex())) {
                filesHttp = loadFilesHttpMap.get(currAscription.getIndex());
            } else {
                filesHttp = new LoadFilesHttp(handler, LOAD_FILES_SUCCESS, LOAD_FILES_FAIL, LOAD_FILES_FINISH);
                loadFilesHttpMap.put(currAscription.getIndex(), filesHttp);
            }
            // Both parameters go into the URL query string, and the POST is sent without a body.
            RequestParams params = new RequestParams();
            params.put("ascription", Integer.toString(currAscription.getIndex()));
            params.put("groupId", participant.getReserveId());
            ((Conference) getActivity()).showLoading();
            String url = "/ots/api/v1/getFiles?" + params.toString();
            AsyncHttpHelper.postNoParams(url, filesHttp);
        }

    }


    /**
     * Attaches the adapter and starts with the category menu closed.
     */
    private void init() {
        meterialUpload.setAdapter(adapter);
        faterView.closeMenu();
    }

}
