/*
 * Robolectric tests that drive the hearing room's materials page against a local court server.
 * They check the page's rows, group tabs and toasts, and the server's request log. Every test
 * first reaches the video page through openVideo and then opens the panel with openMaterials. The
 * helpers read rows by asking the list's adapter for views afresh, so each check sees the list as
 * it is at that moment. The server is shared, so close() releases held uploads and clears injected
 * faults after every test, and a test that holds uploads must release them before it waits for
 * success.
 */
package com.zennotec.conference.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.zennotec.StandIn;
import com.zennotec.basic.FileUtils;
import com.zennotec.basic.socket.SocketIo_;
import com.zennotec.conference.activity.Conference;
import com.zennotec.conference.views.material.MaterialItemView;
import com.zennotec.moudle.material.Material;
import com.zennotec.yhy.ts.R;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.court.CourtServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The hearing's materials (issue 7): groups, open and download, upload, cancel, new-file push. */
@RunWith(RobolectricTestRunner.class)
public class MaterialsTest {
    /**
     * Own phone number. It is also the value put into the socket address and the user the server
     * must report as connected.
     */
    private static final String PHONE = "13800000001";
    private final CourtServer server = StandIn.server();
    private Conference room;

    @After
    public void close() {
        // Releases any upload still held by holdUploads so a test that stopped mid-upload does not
        // leave the server waiting. It then drops injected failures so the next test starts
        // without them.
        server.releaseUploads();
        server.clearFaults();
        SocketIo_.getInstance_(RuntimeEnvironment.getApplication()).disConnect();
        StandIn.closeScreens();
    }

    /** 张三 enters on Wi-Fi with the socket connected, goes through the guide and the call to the video page, answers the licence alert. */
    private void openVideo() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An active, connected Wi-Fi network is set before the room opens. VideoPageTest stays on
        // mobile data and has to skip a Wi-Fi reminder, while this path goes from the guide
        // straight on to the call.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        room = StandIn.openHearing(PHONE, "10000001");
        // The socket address comes from the server's settings with its "account" placeholder
        // replaced by the phone. The wait below passes only once the server lists that phone as
        // connected.
        SocketIo_.getInstance_(app).connectImmediately(server.settings().get("app.android.socket").replace("account", PHONE));
        StandIn.waitFor("the socket", () -> server.connectedUsers().contains(PHONE));
        ((ViewPager) room.findViewById(R.id.guidePager)).setCurrentItem(2);
        // Index 2 is the third guide page, the one that holds the start button, so the wait is for
        // that button to be inflated.
        StandIn.waitFor("the guide's last page", () -> room.findViewById(R.id.btn_experience_right_now) != null);
        room.findViewById(R.id.btn_experience_right_now).performClick();
        StandIn.waitFor("the video page", () -> room.findViewById(R.id.conferenceMore) != null);
        StandIn.waitFor("the refused speech licence's alert", () -> room.alertDialog.isShowing());
        room.alertDialog.findViewById(R.id.cancel).performClick(); // stays, without transcription
    }

    private void openMaterials() throws Exception {
        room.findViewById(R.id.conferenceMore).performClick();
        room.findViewById(R.id.materialUpload).performClick();
        // Waiting for at least one row, and not only for visibility, makes sure the first group's
        // list has arrived from the server before a test reads rows.
        StandIn.waitFor("the materials page", () -> room.materialFragment.isVisible() && !rowViews().isEmpty());
    }

    /** The rows as the list draws them. */
    private List<MaterialItemView> rowViews() {
        // Returns an empty list while the list view is not yet in the layout, because the loop
        // condition checks for null before it touches the adapter.
        ListView list = room.findViewById(R.id.meterialUpload);
        List<MaterialItemView> out = new ArrayList<>();
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            // getView gets no view to reuse, so each call asks the adapter for row i as it stands
            // now. Rows are not kept between calls, and callers look a row up again after every
            // wait.
            out.add((MaterialItemView) list.getAdapter().getView(i, null, list));
        }
        return out;
    }

    /**
     * Returns the first row whose material has exactly this name, or null when none does. Tests
     * use the null to prove that a row was dropped or belongs to another group.
     */
    private MaterialItemView row(String name) {
        for (MaterialItemView row : rowViews()) {
            if (row.material.getName().equals(name)) {
                return row;
            }
        }
        return null;
    }

    private String text(MaterialItemView row, int id) {
        // A missing row gives null instead of failing, so state(name) can be polled inside waits
        // before the row exists.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private String state(String name) {
        return text(row(name), R.id.materialState);
    }

    /** Tab i (0-based): "name|selected|unread". */
    private String tab(int i) {
        // Reads the tab strip's child views in place. For example, the first tab, selected and
        // without an unread mark, reads as its name followed by "true" and "false".
        View tab = ((ViewGroup) room.findViewById(R.id.materialPersonList)).getChildAt(i);
        return ((TextView) tab.findViewById(R.id.materialPersonName)).getText() + "|"
                + (tab.findViewById(R.id.materialPersonSelected).getVisibility() == View.VISIBLE) + "|"
                + (tab.findViewById(R.id.materialFlag).getVisibility() == View.VISIBLE);
    }

    private void clickTab(int i, String material) throws Exception {
        ((ViewGroup) room.findViewById(R.id.materialPersonList)).getChildAt(i).findViewById(R.id.materialPerson).performClick();
        // The wait ends only once a row of the named material is listed, which is how a test knows
        // that the clicked group's files have loaded.
        StandIn.waitFor(material, () -> row(material) != null);
    }

    private static File file(String name, int size) throws Exception {
        // Writes size zero bytes to a file of that name in the app's files directory, replacing
        // any earlier one. The tests' 8 << 20 is 8,388,608 bytes.
        return Files.write(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath(), new byte[size]).toFile();
    }

    /** Picks the file with the page's upload button and the system picker. */
    private void upload(Uri uri) {
        room.findViewById(R.id.upLoadFromLocal).performClick();
        // The shadow records the picker intent instead of showing a picker, and no result comes
        // back on its own.
        IntentForResult picker = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        // The picked Uri is therefore handed straight to the fragment's onActivityResult, with the
        // picker's own request code, as if the user had chosen it.
        room.materialFragment.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Waits until the named row is in upload with at least 20% sent. */
    private void waitForProgress(String name) throws Exception {
        // Multiplying by five avoids fractions. For an 8,388,608-byte file the wait passes once at
        // least 1,677,722 bytes are reported as sent.
        StandIn.waitFor("progress", () -> row(name) != null && row(name).material.getUploadedSize() * 5 >= row(name).material.getSize());
        assertEquals("取消上传", state(name));
        // Fewer bytes sent than the size shows the upload is held mid-way, so the row's label is
        // still the cancel action rather than a final state.
        assertTrue(row(name).material.getUploadedSize() < row(name).material.getSize());
    }

    private long downloads(Material material) {
        // Counts every logged request whose path starts with this file's download prefix.
        // Comparing the count before and after an action shows whether a download was made.
        return server.requests().stream().filter(r -> r.path.startsWith("/files/" + material.getWjbs() + "/")).count();
    }

    private long stored(int group, String name) {
        // Number of materials with that name that the server holds in the given group of the
        // hearing. It is 1 after a successful upload and 0 after a failure or a cancel.
        return server.materials("R2024001", group).stream().filter(m -> m.getString("name").equals(name)).count();
    }

    /** 李四 uploads a material through the server's upload endpoint. */
    private void otherPartyUploads(int group, String name) throws Exception {
        SyncHttpClient http = new SyncHttpClient();
        // A client-credentials token is fetched with Basic authentication first. The file is then
        // posted with Bearer authentication under another member's id, as a second party would
        // post it.
        http.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString("YOUR_CLIENT_ID:YOUR_CLIENT_SECRET".getBytes(StandardCharsets.UTF_8)));
        String token = JSON.parseObject(post(http, "/auth/oauth/token", new RequestParams("grant_type", "client_credentials"))).getString("access_token");
        http.addHeader("Authorization", "Bearer " + token);
        RequestParams params = new RequestParams("groupId", "R2024001", "memberId", "P202400103", "name", name, "ascription", group);
        // Attaches a 100-byte, zero-filled file. The server's reply must carry code 200 for the
        // upload to count.
        params.put("fileName", file(name, 100));
        assertEquals(200, JSON.parseObject(post(http, "/ots/api/v1/files", params)).getIntValue("code"));
    }

    private String post(SyncHttpClient http, String path, RequestParams params) {
        // SyncHttpClient runs the handler before post returns, so the one-element array can carry
        // the body out of the callback. Failure bodies are returned too, which lets callers read
        // the server's error text.
        String[] body = new String[1];
        http.post(server.baseUrl() + path, params, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, String text) { body[0] = text; }

            @Override
            public void onFailure(int status, Header[] headers, String text, Throwable error) { body[0] = text; }
        });
        return body[0];
    }

    @Test
    public void theMaterialsPageListsEachGroupFromTheServer() throws Exception {
        openVideo();
        openMaterials();
        ViewGroup slider = room.findViewById(R.id.faterView);
        // Idling the main looper for a second lets the page's opening scroll run its scheduled
        // steps before the frame is drawn.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ((View) slider.getParent()).draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))); // a frame: a running scroll moves on
        // The first child of the slider's first child is the group menu. A scroll offset equal to
        // its width means the menu is scrolled fully out of view.
        int menuWidth = ((ViewGroup) slider.getChildAt(0)).getChildAt(0).getWidth();
        assertTrue("opens with the group menu closed", menuWidth > 0 && slider.getScrollX() == menuWidth);

        // Three groups are shown: the first is selected and none is marked unread.
        assertEquals(Arrays.asList("原告|true|false", "被告及第三人|false|false", "其他|false|false"), Arrays.asList(tab(0), tab(1), tab(2)));
        assertEquals("原告", ((TextView) room.findViewById(R.id.materialTitle)).getText().toString());
        assertTrue(text(row("起诉状.txt"), R.id.materialTitle).endsWith("-起诉状.txt"));
        assertEquals("上传成功", state("起诉状.txt"));
        // The bottom bar is shown on the first group and hidden on the second.
        assertEquals(View.VISIBLE, room.findViewById(R.id.bottom).getVisibility());

        clickTab(1, "答辩状.txt");
        assertEquals("被告及第三人|true|false", tab(1));
        assertEquals(View.GONE, room.findViewById(R.id.bottom).getVisibility());
        // Selecting the second tab fetches files with ascription 2, so the number sent is the
        // tab's index plus one.
        assertEquals("ascription=2&groupId=R2024001", server.lastRequest("POST", "/ots/api/v1/getFiles").query);
        clickTab(2, "证据目录.txt");
        // Each group lists only its own files: the second group's row is gone after switching to
        // the third.
        assertNull(row("答辩状.txt"));
    }

    @Test
    public void aMaterialIsDownloadedOnceThenOpened() throws Exception {
        openVideo();
        openMaterials();
        // Every request under the download prefix now answers 404, so the first tap must fail
        // without leaving a local file behind.
        server.fail("/files/", 404, "{\"code\":404,\"msg\":\"文件不存在\"}");
        row("起诉状.txt").findViewById(R.id.materialLay).performClick();
        StandIn.toast("文件下载失败");
        Material material = row("起诉状.txt").material;
        File local = FileUtils.getDownFile(room, room.participant, material);
        assertFalse(local.exists());

        server.clearFaults();
        row("起诉状.txt").findViewById(R.id.materialLay).performClick();
        StandIn.toast("起诉状.txt下载成功");
        // The downloaded file holds exactly the server's bytes, and a download on its own starts
        // no viewer.
        assertArrayEquals(server.fileBytes(material.getWjbs()), Files.readAllBytes(local.toPath()));
        assertNull(shadowOf(room).getNextStartedActivityForResult());

        long downloads = downloads(material);
        // A third tap on a file already on disk opens it. The viewer intent is ACTION_VIEW with a
        // plain-text type and a content Uri from the app's file provider that names the local
        // file. The download count stays the same.
        row("起诉状.txt").findViewById(R.id.materialLay).performClick();
        Intent viewer = shadowOf(room).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        assertEquals("com.zennotec.yhy.ts.fileProvider", viewer.getData().getAuthority());
        assertEquals(local.getName(), viewer.getData().getLastPathSegment());
        assertEquals(downloads, downloads(material));
    }

    @Test
    public void anUploadShowsItsProgressThenBecomesAMaterial() throws Exception {
        openVideo();
        openMaterials();
        // Holding uploads keeps the 8 MiB upload in progress so that its partial state can be
        // seen.
        server.holdUploads();
        upload(Uri.fromFile(file("h7-借条照片说明.txt", 8 << 20)));
        waitForProgress("h7-借条照片说明.txt");

        server.releaseUploads();
        StandIn.waitFor("the upload's end", () -> "上传成功".equals(state("h7-借条照片说明.txt")));
        assertEquals("材料上传完成", ShadowToast.getTextOfLatestToast());
        // The file lands in group 1 and is sent under the user's own member id.
        assertEquals(1, stored(1, "h7-借条照片说明.txt"));
        assertEquals("P202400102", server.lastRequest("POST", "/ots/api/v1/files").params.get("memberId"));
        // Exactly one row with this name remains once the upload has finished.
        assertEquals(1, rowViews().stream().filter(r -> r.material.getName().equals("h7-借条照片说明.txt")).count());
    }

    @Test
    public void aFailedUploadIsMarkedThenRemovedTenSecondsLater() throws Exception {
        openVideo();
        openMaterials();
        // The server answers HTTP 200 but with code 500 in the body, which the page treats as a
        // failed upload.
        server.fail("/ots/api/v1/files", 200, "{\"code\":500,\"msg\":\"存储失败\"}");
        // A content Uri with a registered stream represents a document picked from another app.
        // Here the row is named after the Uri's last segment.
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/h7-转账记录.txt");
        shadowOf(room.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream("转账记录".getBytes(StandardCharsets.UTF_8)));
        upload(picked);

        StandIn.waitFor("the failure", () -> "上传失败".equals(state("h7-转账记录.txt")));
        assertEquals("上传失败,10秒后删除", ShadowToast.getTextOfLatestToast());
        // After nine seconds of main-looper time the failed row is still listed. One more second,
        // ten in all, removes it, and the server stores nothing.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertEquals("上传失败", state("h7-转账记录.txt"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(row("h7-转账记录.txt"));
        assertEquals(0, stored(1, "h7-转账记录.txt"));
    }

    @Test
    public void cancellingAnUploadAsksFirstThenDropsItOrUploadsAgain() throws Exception {
        openVideo();
        openMaterials();
        server.holdUploads();
        upload(Uri.fromFile(file("h7-放弃的证据.txt", 8 << 20)));
        waitForProgress("h7-放弃的证据.txt");
        // Tapping the state label of an uploading row asks for confirmation before anything is
        // cancelled.
        row("h7-放弃的证据.txt").findViewById(R.id.materialState).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定取消上传该材料吗？", ((TextView) confirm.findViewById(R.id.content)).getText().toString());
        // Confirming removes the row at once.
        confirm.findViewById(R.id.sure).performClick();
        assertNull(row("h7-放弃的证据.txt"));

        upload(Uri.fromFile(file("h7-重传的证据.txt", 8 << 20)));
        waitForProgress("h7-重传的证据.txt");
        row("h7-重传的证据.txt").findViewById(R.id.materialState).performClick();
        // Declining leaves the second upload running, so once released it finishes and is stored.
        // The cancelled file never reaches the server.
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel).performClick();
        server.releaseUploads();
        StandIn.waitFor("the upload again", () -> "上传成功".equals(state("h7-重传的证据.txt")));
        assertEquals(1, stored(1, "h7-重传的证据.txt"));
        assertEquals(0, stored(1, "h7-放弃的证据.txt"));
        assertNull(row("h7-放弃的证据.txt"));
    }

    @Test
    public void anotherPartysUploadIsMarkedUnreadAndListed() throws Exception {
        openVideo();
        // An upload to group 2 by the other member while the video page is showing raises a badge
        // on the more button and a toast.
        otherPartyUploads(2, "h7-质证意见.txt");
        StandIn.waitFor("the badge", () -> room.findViewById(R.id.morelFlag).getVisibility() == View.VISIBLE);
        assertEquals("有新的材料上传", ShadowToast.getTextOfLatestToast());

        openMaterials();
        // The second tab carries the unread mark until it is selected.
        assertEquals("被告及第三人|false|true", tab(1));
        clickTab(1, "h7-质证意见.txt");
        assertEquals("被告及第三人|true|false", tab(1));

        // getFiles requests so far, to show that the next upload adds a row without fetching the
        // list again.
        int loads = server.requests("POST", "/ots/api/v1/getFiles").size();
        otherPartyUploads(2, "h7-补充意见.txt");
        StandIn.waitFor("the new row", () -> row("h7-补充意见.txt") != null);
        // A further upload to the selected group appears as a row with no new getFiles request,
        // and that tab is not marked unread.
        assertEquals(loads, server.requests("POST", "/ots/api/v1/getFiles").size());
        assertEquals("被告及第三人|true|false", tab(1));
        otherPartyUploads(3, "h7-庭审笔记.txt");
        // An upload to group 3 marks the third tab unread but adds no row to the second group's
        // list.
        StandIn.waitFor("the mark", () -> tab(2).equals("其他|false|true"));
        assertNull(row("h7-庭审笔记.txt"));
    }
}
