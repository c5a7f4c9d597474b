package com.zennotec.basic.voice;

import android.text.TextUtils;

import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.Installation;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.home.model.ConfigData;

/**
 * Identity sent as "author" to the speech-recognition service (and as the body of the licence
 * check and activation requests). The ASR values come from the server configuration, where they
 * are AES-encrypted, and are decrypted here; hardwareinfo is this installation's id. The values
 * are read once, when the object is made: with no configuration loaded yet, or a value that
 * cannot be decrypted, the field is "".
 */
public class VoiceAiModel {
    private static final String TAG = VoiceAiModel.class.getSimpleName();

    public String app_id = "";
    public String pub_key = "";
    public String pri_key = "";
    public String license_id = "";
    public String hardwareinfo = "";

    public VoiceAiModel() {
        ConfigData configData = YhyApplication.configData;
        if (configData != null) {
            app_id = decrypt(configData.getAsrAppId());
            pub_key = decrypt(configData.getAsrPubKey());
            pri_key = decrypt(configData.getAsrPriKey());
            license_id = decrypt(configData.getAsrLicenseId());
        } else {
            LogUtils.getInstance().write(TAG, "配置未加载，语音识别参数为空");
        }
        hardwareinfo = Installation.getId();
    }

    private static String decrypt(String value) {
        if (TextUtils.isEmpty(value)) {
            return "";
        }
        try {
            return AESOperator.getInstance().decrypt(value);
        } catch (Exception e) {
            LogUtils.getInstance().write(TAG, "语音识别参数解密失败");
            LogUtils.getInstance().recordErr(e);
            return "";
        }
    }
}
