/*
 * Helpers for a hearing's material files. They format byte counts for display, build the local
 * path a material is downloaded to, and build a view Intent whose MIME type comes from the
 * material's suffix. They also turn a picked content Uri into a file path, either from the media
 * store's data column or by copying the content into the cache directory. The methods share no
 * state and can be called in any order.
 */
package com.zennotec.basic;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.zennotec.moudle.material.Material;
import com.zennotec.moudle.meet.Participant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;

/**
 * 资料文件工具：本地保存位置、打开文件的 Intent、文件大小显示、选取文件的路径
 */
public class FileUtils {
    /**
     * Each extension appears in lower and upper case, so a plain contains check matches both
     * spellings without changing case first.
     */
    public static final List<String> picList = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "JPG", "JPEG", "PNG", "BMP", "GIF");
    public static final List<String> audioList = Arrays.asList("mp3", "wav", "amr", "aac", "m4a", "MP3", "WAV", "AMR", "AAC", "M4A");
    public static final List<String> videoList = Arrays.asList("mp4", "3gp", "avi", "mov", "mkv", "MP4", "3GP", "AVI", "MOV", "MKV");

    /**
     * 字节数显示为 B、KB、MB 或 GB
     */
    public static String formatFileSize(long size) {
        // The pattern "#.00" always gives two decimals but no leading zero below one; 1536 gives
        // "1.50KB" and 1572864 gives "1.50MB".
        DecimalFormat df = new DecimalFormat("#.00");
        // The limits are 1024, 1024² and 1024³; a size under 1024 is shown as whole bytes, such as
        // "100B".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1048576) {
            return df.format((double) size / 1024) + "KB";
        } else if (size < 1073741824) {
            return df.format((double) size / 1048576) + "MB";
        }
        return df.format((double) size / 1073741824) + "GB";
    }

    /**
     * 下载的资料保存在 files/zennotec/materials/<庭审>/<资料标识>_<文件名>
     */
    public static File getDownFile(Context context, Participant participant, Material material) {
        // The directory is made before the File is returned, so the caller can write to it at
        // once; the material id prefix keeps two materials with the same name apart.
        File dir = new File(context.getFilesDir(), "zennotec/materials/" + participant.getReserveId());
        dir.mkdirs();
        return new File(dir, material.getWjbs() + "_" + material.getName());
    }

    /**
     * 打开资料的 Intent；后缀没有对应的文件类型时返回 null（这种文件不能打开，也不能上传）
     */
    public static Intent getFileIntent(Context context, Material material, String path) {
        // A null suffix becomes "", which MimeTypeMap has no type for, so the method returns null;
        // lowercasing lets "PDF" and "pdf" find the same type.
        String suffix = material.getSuffix() == null ? "" : material.getSuffix().toLowerCase();
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        if (mime == null) {
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An empty path gives an Intent that carries only a type and no data.
        if (path.length() > 0) {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileProvider", new File(path));
            intent.setDataAndType(uri, mime);
        } else {
            intent.setType(mime);
        }
        // The read grant lets the viewing app open the FileProvider content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    /**
     * 媒体库中的文件直接给出其路径；不是媒体库的文件时抛出异常
     */
    public static String getPhotoPathFromContentUri(Context context, Uri uri) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        try {
            // The cursor is closed in finally, so it is released even when this throws for a
            // missing row or a null path.
            if (cursor == null || !cursor.moveToFirst() || cursor.getString(0) == null) {
                throw new IllegalArgumentException("not a media file: " + uri);
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * file:// 给出其路径；其他来源的文件复制到缓存目录，保留文件名
     */
    public static String getFilePathFromURI(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // The last path segment is kept as the name unless the provider gives a display name.
        String name = uri.getLastPathSegment();
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        // Taking getName() drops any directory part of the name, so the copy stays in the cache
        // directory; an existing file there with that name is overwritten.
        File file = new File(context.getCacheDir(), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // A failed copy is only logged, and the path is still returned.
            com.zennotec.basic.log.LogUtils.getInstance().recordErr(e);
        }
        return file.getPath();
    }
}
