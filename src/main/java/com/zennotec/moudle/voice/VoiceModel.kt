/*
 * Holds speech-recognition credentials and a device identifier in a singleton whose fields are set
 * once, on first access, from the application's config data (each passed through
 * SearchTextUtil.idsHead) and from HomeActivity.deviceId.
 */
package com.zennotec.moudle.voice

import app.common.util.SearchTextUtil
import com.zennotec.HomeActivity
import com.zennotec.application.YhyApplication

/**
 * desc   : 语音识别对象
 */
object VoiceModel {
    val app_id: String
    val pub_key: String
    val pri_key: String
    val license_id: String
    val hardwareinfo: String

    /**
     * Because of the !! calls, configData must be loaded before VoiceModel is first touched;
     * otherwise initialization throws NullPointerException.
     */
    init {
        app_id = SearchTextUtil.idsHead(
            YhyApplication.instance.configData!!.asrAppId
        )
        pub_key = SearchTextUtil.idsHead(
            YhyApplication.instance.configData!!.asrPubKey
        )
        pri_key = SearchTextUtil.idsHead(
            YhyApplication.instance.configData!!.asrPriKey
        )
        license_id = SearchTextUtil.idsHead(
            YhyApplication.instance.configData!!.asrLicenseId
        )
        hardwareinfo = HomeActivity.deviceId
    }
}
