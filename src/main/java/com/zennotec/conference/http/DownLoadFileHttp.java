/*
 * Receives a file download into a given File and reports which Material it was for. On failure or
 * cancel it deletes the partly written file and drops the Material, so the finish message sent to
 * the Handler carries null. In other cases obj is the Material passed to the constructor.
 */
package com.zennotec.conference.http;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.zennotec.moudle.material.Material;

import java.io.File;

import org.apache.http.Header;

/**
 * @ClassName: DownLoadFileHttp
 * @Descriptions: 下载文件
 */
public class DownLoadFileHttp extends FileAsyncHttpResponseHandler {

    private Handler mHandler;
    private int finish;
    private Material material;
    private Context context;
    private File tempFile;

    /**
     * Only this constructor sets the Handler, the finish code and the Material. The file is also
     * kept as tempFile so it can be deleted later.
     */
    public DownLoadFileHttp(Handler handler, int finish, Material material, File file) {
        super(file);
        this.material = material;
        mHandler = handler;
        this.finish = finish;
        this.tempFile = file;
    }

    public DownLoadFileHttp(File file, boolean append) {
        super(file, append);
    }

    public DownLoadFileHttp(Context context) {
        super(context);
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
        // The isFile check limits deletion to a regular file, so a directory passed in is never
        // removed.
        if (tempFile != null && tempFile.isFile() && tempFile.exists()) {
            tempFile.delete();
        }
        // A null Material in the finish message is how the receiver learns that the download did
        // not complete.
        material = null;
    }

    @Override
    public void onCancel() {
        super.onCancel();
        // A cancelled download is cleaned up the same way as a failed one.
        if (tempFile != null && tempFile.isFile() && tempFile.exists()) {
            tempFile.delete();
        }
        material = null;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, File file) {

    }

    @Override
    public void onProgress(int bytesWritten, int totalSize) {
        super.onProgress(bytesWritten, totalSize);
    }

    @Override
    public void onFinish() {
        super.onFinish();
        Message msg = Message.obtain();
        msg.what = finish;
        // Either the Material given at construction or null after a failure or cancel.
        msg.obj = material;
        mHandler.sendMessage(msg);
    }

}
