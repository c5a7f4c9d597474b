package com.zennotec.conference.views.video;

import com.ainemo.sdk.otf.LayoutBuilder;

/**
 * 演讲者布局：交给视频 SDK（NemoSDK.setLayoutBuilder）的布局构造器。画面的排布（一个全屏、其余为
 * 四分之一大小的小窗，自下而上每行 4 个）由 SimpleVideoView 完成，SDK 不需要本类计算任何内容。
 */
public class SpeakerLayoutBuilder implements LayoutBuilder {

	public SpeakerLayoutBuilder() {
	}
}
