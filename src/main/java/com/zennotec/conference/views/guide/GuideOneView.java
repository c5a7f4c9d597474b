/*
 * A RelativeLayout whose content comes entirely from the view_guide_one layout through
 * @EViewGroup; it adds no state or logic.
 */
package com.zennotec.conference.views.guide;

import android.content.Context;
import android.widget.RelativeLayout;

import com.zennotec.yhy.ts.R;

import org.androidannotations.annotations.EViewGroup;

/**
 * 说明： 引导页 第一页
 */
@EViewGroup(R.layout.view_guide_one)
public class GuideOneView extends RelativeLayout {
	public GuideOneView(Context context) {
		super(context);
	}
}
