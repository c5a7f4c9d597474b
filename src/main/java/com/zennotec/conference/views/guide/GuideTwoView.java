/*
 * A RelativeLayout with no fields or handlers, so everything the page shows comes from the
 * view_guide_two layout resource.
 */
package com.zennotec.conference.views.guide;

import android.content.Context;
import android.widget.RelativeLayout;

import com.zennotec.yhy.ts.R;

import org.androidannotations.annotations.EViewGroup;

/**
 * 说明： 引导页 第二页
 */
@EViewGroup(R.layout.view_guide_two)
public class GuideTwoView extends RelativeLayout {
    /**
     * 说明： 创建 第二页
     */
    public GuideTwoView(Context context) {
        super(context);
    }
}
