package com.zennotec.conference.views.guide;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.RelativeLayout;

import com.zennotec.basic.Utils;
import com.zennotec.conference.activity.Conference;
import com.zennotec.yhy.ts.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EViewGroup;

/**
 * 说明： 引导页 第三页
 */
@EViewGroup(R.layout.view_guide_three)
public class GuideThreeView extends RelativeLayout {
    /**
     * 说明： 创建 第三页
     */
    public GuideThreeView(Context context) {
        super(context);
    }

    @Click(R.id.btn_experience_right_now)
    public void clickExperienceRightNow() {
        // Ignored unless the host context is Conference, which the casts below depend on. Mobile
        // data (net type 0) shows the Wi-Fi reminder first; any other value connects at once.
        if (getContext() instanceof Conference) {
            // 根据网络类型决定先提示还是直接连接
            if (ConnectivityManager.TYPE_MOBILE == Utils.getNetType(getContext())) {
                ((Conference) getContext()).showWifiRemind();
            } else {
                ((Conference) getContext()).showConnect();
            }
        }
    }
}
