/*
 * Offers an update to the version in versionModel and downloads its APK into a file named after
 * that version, showing progress as a strip in the dialog and in an ongoing notification. The
 * constructors inflate the views and prepare the file, onCreate shows the pre-download page, and a
 * click on either download button hands a DownApk handler to AsyncHttpHelper. DownApk's callbacks
 * switch pageState, update or cancel the notification, and check that the download is signed like
 * the running app before starting the installer. They also tell the optional DownLoadListener the
 * outcome.
 */
package com.zennotec.basic.dialog;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.annotation.NonNull;
import androidx.annotation.StyleRes;
import androidx.core.content.FileProvider;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.library.android.widget.forward.http.asynchttp.AsyncHttpHelper;
import com.library.android.widget.utils.WidgetGenerated_ClassUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.zennotec.android.commons.io.FileUtils;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.Utils;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.moudle.VersionInfoModel;
import com.zennotec.yhy.ts.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.Header;

public class ApkUploadDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = ApkUploadDialog.class.getSimpleName();

    private TextView mTitle;
    private TextView mContentUp;
    private TextView mContentDown;
    private LinearLayout apkBtnLay;
    private TextView apkConnectWifi;
    private TextView apkUploadUpload;
    private RelativeLayout apkDownloading;
    private View percentView;
    private ImageView downLoadPic;
    private LinearLayout updateImmediateLay;
    private TextView immediateUpdate;

    /**
     * Page states passed to pageState; any other value leaves the views unchanged.
     */
    private static final int UPLOAD_PRE = 0;
    private static final int UPLOADING = 1;
    private static final int UPLOAD_FAIL = 2;
    /**
     * One fixed notification id, so each later notify updates the same progress notification and
     * cancel removes it.
     */
    private static final int STATUS_BAR_ID = 5;
    private static final String CHANNEL_ID = "upload";

    private RotateAnimation mAnim;
    /**
     * Last percent shown. It is never reset, so a retried download starts its notification bar at
     * the percent the previous attempt reached.
     */
    private int currentPercent = 0;
    private View rootView;
    private RemoteViews mRemoteViews;
    private NotificationCompat.Builder mBuilder;
    private NotificationManager manager;
    private VersionInfoModel versionModel;
    private File updateFile;

    /**
     * versionModel is set before initUpdateFile, which builds the file name from its latest
     * version. init uses getWindow, which the Dialog constructor has already created.
     */
    public ApkUploadDialog(@NonNull Context context, @StyleRes int themeResId, VersionInfoModel model) {
        super(context, themeResId);
        this.versionModel = model;
        init();
        initUpdateFile();
    }

    public ApkUploadDialog(@NonNull Context context, VersionInfoModel model) {
        super(context);
        this.versionModel = model;
        init();
        initUpdateFile();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        downLoadState(0);
        pageState(UPLOAD_PRE);
        getWindow().setContentView(rootView);
        this.setCancelable(false);
    }

    private void init() {
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_apk_upload, null);
        mTitle = rootView.findViewById(R.id.apkUploadTitle);
        percentView = rootView.findViewById(R.id.percentView);
        mContentUp = rootView.findViewById(R.id.apkUploadContent);
        mContentDown = rootView.findViewById(R.id.apkDownPercent);
        apkBtnLay = rootView.findViewById(R.id.apkBtnLay);
        apkConnectWifi = rootView.findViewById(R.id.apkConnectWifi);
        apkUploadUpload = rootView.findViewById(R.id.apkUploadUpload);
        updateImmediateLay = rootView.findViewById(R.id.updateImmediateLay);
        immediateUpdate = rootView.findViewById(R.id.immediateUpdate);
        apkDownloading = rootView.findViewById(R.id.apkDownloading);
        downLoadPic = rootView.findViewById(R.id.downLoadPic);
        // One full turn per second about the icon's centre, repeated without end.
        mAnim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mAnim.setDuration(1000L);
        mAnim.setRepeatCount(Animation.INFINITE);
        mAnim.setRepeatMode(Animation.RESTART);
        mAnim.setStartTime(Animation.START_ON_FIRST_FRAME);
        downLoadPic.setAnimation(mAnim);
        apkConnectWifi.setOnClickListener(this);
        apkUploadUpload.setOnClickListener(this);
        immediateUpdate.setOnClickListener(this);
        // Width is 60% of the screen in landscape and 98% in portrait, and height is 60% in both.
        // On a 1920-wide landscape screen the dialog is 1152 wide.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if(Utils.isLandscape(getContext())){
            lp.width = (int) (Utils.getWindowsWidth() * 0.6);
        } else {
            lp.width = (int) (Utils.getWindowsWidth() * 0.98);
        }
        lp.height = (int) (Utils.getWindowsHeight() * 0.6);
        getWindow().setAttributes(lp);
    }

    private void pageState(int uploadState) {
        switch (uploadState) {
            case UPLOAD_PRE:
                // On Wi-Fi the single update button is offered; otherwise the alarm text and the
                // two-button row are shown.
                if(Utils.isWifi(getContext())) {
                    mTitle.setText(getContext().getString(R.string.find_update));
                    mContentUp.setText("\"" + versionModel.getLatestVersion() + "\"可用于您的客户端");
                    mContentDown.setText("");
                    apkBtnLay.setVisibility(View.GONE);
                    updateImmediateLay.setVisibility(View.VISIBLE);
                    apkDownloading.setVisibility(View.GONE);
                } else {
                    mTitle.setText(getContext().getString(R.string.alarm));
                    mContentUp.setText(getContext().getString(R.string.switch_download));
                    mContentDown.setText("");
                    apkBtnLay.setVisibility(View.VISIBLE);
                    updateImmediateLay.setVisibility(View.GONE);
                    apkDownloading.setVisibility(View.GONE);
                }
                break;
            case UPLOADING:
                mTitle.setText(getContext().getString(R.string.find_update));
                mContentUp.setText("\"" + versionModel.getLatestVersion()
                        + "\"" + getContext().getString(R.string.user_in_your_client));
                mContentDown.setText(getContext().getString(R.string.is_download_zero_percent));
                apkBtnLay.setVisibility(View.GONE);
                updateImmediateLay.setVisibility(View.GONE);
                apkDownloading.setVisibility(View.VISIBLE);
                break;
            case UPLOAD_FAIL:
                // The failure page keeps the content texts from the last page and relabels the
                // update button. Tapping it goes through the same onClick case and starts a new
                // download.
                mTitle.setText(getContext().getString(R.string.updating_interrupt));
                immediateUpdate.setText(getContext().getString(R.string.re_download));
                apkBtnLay.setVisibility(View.GONE);
                updateImmediateLay.setVisibility(View.VISIBLE);
                apkDownloading.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * The target is download/ on external storage when an SD card is present, otherwise the app's
     * data directory, and the file is named after the version: 2.1.0 gives 2.1.0.apk. An existing
     * file is reused, and a failure to create one is only logged.
     */
    private void initUpdateFile(){
        File updateDir = null;
        if (FileUtils.hasSdcard()) {
            updateDir = new File(Environment.getExternalStorageDirectory(), "download/");

        } else {
            updateDir = new File("/data/data/" + getContext().getPackageName());
        }

        updateFile = new File(updateDir, new StringBuffer(versionModel.getLatestVersion()).append(".apk").toString());
        try {
            if (!updateFile.exists()) {
                updateFile.createNewFile();
            }
        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Both download buttons start a request that writes into updateFile; each click creates a
        // new handler.
        switch (v.getId()) {
            case R.id.apkUploadUpload:
            case R.id.immediateUpdate:
                DownApk downApk = new DownApk(updateFile);
                AsyncHttpHelper.get(versionModel.getUpdateURL(), null, downApk);
                break;
        }
    }

    private class DownApk extends FileAsyncHttpResponseHandler {

        public DownApk(File file) {
            super(file);
        }

        @Override
        public void onStart() {
            // initNotifyUpload runs here, before any progress or result callback, because those
            // use the manager, mBuilder and mRemoteViews it creates.
            super.onStart();
            initNotifyUpload();
            manager.notify(STATUS_BAR_ID, mBuilder.build());
            pageState(UPLOADING);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
            // The ongoing notification goes away here too; the user cannot swipe it away.
            manager.cancel(STATUS_BAR_ID);
            pageState(UPLOAD_FAIL);
            if (onDownLoadListener != null) {
                onDownLoadListener.downLoadFail(getContext(), ApkUploadDialog.this);
            }
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, File file) {
            // The notification is removed first. A file whose signers differ from the installed
            // app is deleted and handled as a failure; otherwise the installer is opened on it.
            manager.cancel(STATUS_BAR_ID);
            if (!isSignedLikeThisApp(file)) {
                file.delete();
                pageState(UPLOAD_FAIL);
                if (onDownLoadListener != null) {
                    onDownLoadListener.downLoadFail(getContext(), ApkUploadDialog.this);
                }
                return;
            }
            getContext().startActivity(getIntent());
            if (onDownLoadListener != null) {
                onDownLoadListener.downLoadSuccess(getContext(), ApkUploadDialog.this);
            }
        }

        @Override
        public void onProgress(int bytesWritten, int totalSize) {
            super.onProgress(bytesWritten, totalSize);
            // The percent is truncated: 350 of 1000 bytes gives 35. An unknown, negative total
            // makes it negative, which falls through to the waiting message.
            int percent = (int) ((float) bytesWritten / totalSize * 100);
            if (percent != currentPercent && percent >= 0) {
                currentPercent = percent;
                // The dialog text follows every new percent, but the notification is redrawn only
                // at multiples of 10. After a jump from 38 to 41 the bar keeps its old value until
                // a later percent lands exactly on a multiple of 10.
                if (currentPercent % 10 == 0) {
                    mRemoteViews.setProgressBar(R.id.downLoadBar, 100, currentPercent, false);
                    manager.notify(STATUS_BAR_ID, mBuilder.build());
                }
                mContentDown.setText(getContext().getString(R.string.is_download) + percent + "%");
                downLoadState(percent);
            } else {
                // A callback that repeats the same percent replaces the figure with this waiting
                // text until the next change.
                mContentDown.setText("正在下载，请耐心等待...");
            }
        }

        @Override
        public void onFinish() {
            super.onFinish();
            // Runs after the success or failure callback, so a listener receives finish last in
            // both cases.
            if (onDownLoadListener != null) {
                onDownLoadListener.downLoadFinish(getContext(), ApkUploadDialog.this);
            }
        }

    }

    /**
     * Compares the signer sets of the downloaded archive and the installed package, ignoring
     * order. An unreadable archive, a missing or empty set on either side, or any exception gives
     * false.
     */
    private boolean isSignedLikeThisApp(File apk) {
        try {
            PackageManager pm = getContext().getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            PackageInfo own = pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || own.signatures == null || own.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(own.signatures)));
        } catch (Exception e) {
            LogUtils.getInstance().recordErr(e);
            return false;
        }
    }

    private Intent getIntent(){
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // 7.0适配
        Uri uri=null;
        // From API 24 the file is shared through FileProvider under the package name plus
        // .fileProvider, which must match the provider declared in the manifest, and the installer
        // is granted read permission. Older versions get a file URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !TextUtils.isEmpty(updateFile.getAbsolutePath())) {
            uri = FileProvider.getUriForFile(getContext(), YhyApplication.getSingleton().
                    getPackageName() + ".fileProvider", new File(updateFile.getAbsolutePath()));
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.parse("file://" + updateFile.getAbsolutePath());
        }
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        return installIntent;
    }

    private void downLoadState(int percent){
        WindowManager wm = getWindow().getWindowManager();
        // Width is the display width scaled by percent, and height is 8 pixels: at 35% on a
        // 1080-wide display the strip is 378 wide. Multiplying before dividing keeps the integer
        // result from collapsing to 0.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(wm.getDefaultDisplay().getWidth() * percent / 100, 8);
        percentView.setLayoutParams(params);
    }

    /**
     * Builds the progress notification without posting it; its bar starts at currentPercent.
     */
    private void initNotifyUpload() {
        manager = (NotificationManager) getContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mRemoteViews = new RemoteViews(getContext().getPackageName(), R.layout.down_notice);
        mRemoteViews.setProgressBar(R.id.downLoadBar, 100, currentPercent, false);


        // Under the manifest's target SDK a notification without a channel is dropped; creating
        // an existing channel again changes nothing.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getContext().getString(R.string.upload_alarm), NotificationManager.IMPORTANCE_LOW));
        mBuilder = new NotificationCompat.Builder(getContext(), CHANNEL_ID);

        mBuilder.setContent(mRemoteViews);

        mBuilder.setPriority(64);
        // Tapping the notification opens HomeActivity.
        mBuilder.setContentIntent(getDefaultIntent());

        mBuilder.setOngoing(true);
        mBuilder.setContentTitle(getContext().getString(R.string.upload_alarm));
        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentText(getContext().getString(R.string.updating));


    }

    public PendingIntent getDefaultIntent() {
        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent across builds and
        // replaces its extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(),
                1, new Intent(getContext(), WidgetGenerated_ClassUtils.get(HomeActivity.class)),
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }


    /**
     * Fail is sent both for network errors and for a signature mismatch, and finish follows either
     * outcome.
     */
    public interface DownLoadListener {
        void downLoadSuccess(Context context, ApkUploadDialog dialog);
        void downLoadFail(Context context, ApkUploadDialog dialog);
        void downLoadFinish(Context context, ApkUploadDialog dialog);
    }

    /**
     * Null until setOnDownLoadListener is called. Every callback checks for null, so a listener is
     * optional.
     */
    private DownLoadListener onDownLoadListener = null;

    public void setOnDownLoadListener(DownLoadListener onDownLoadListener) {
        this.onDownLoadListener = onDownLoadListener;
    }
}
