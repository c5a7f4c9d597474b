/*
 * One video tile inflated from view_meeting_person by AndroidAnnotations. Setters only store
 * participant state. requestRender() turns that state into the visible placeholder, so callers set
 * the flags first and then call requestRender() or resetVideoState(). A tap on the personVideo
 * child goes to the Click listener when one is set. left, top, right and bottom are public and
 * carry no logic here.
 */
package com.zennotec.conference.views.video;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zennotec.yhy.ts.R;

import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * 一个参会人（或终端设备、共享屏幕）的视频画面，由 SimpleVideoView 摆放：全屏或小窗。
 * left、top、right、bottom 为小窗在容器中的位置。视频 SDK 的替身不提供画面帧，
 * requestRender() 只刷新占位画面：底色（视频关闭时为黑色）、小窗中的名称和静音图标。
 */
@EViewGroup(R.layout.view_meeting_person)
public class MeetingPersonLayout extends RelativeLayout {

	/**
	 * 点击画面的回调
	 */
	public interface Click {
		void onClick(MeetingPersonLayout v);
	}

	private static final int VIDEO_COLOR = Color.rgb(0x33, 0x44, 0x55);
	private static final int VIDEO_MUTE_COLOR = Color.BLACK;

	/**
	 * Bound after inflation and null before it, which is why requestRender returns early.
	 */
	@ViewById
	protected TextView personName;
	@ViewById
	protected ImageView personMicState;

	// 小窗在容器中的位置
	public float left;
	public float top;
	public float right;
	public float bottom;
	// 是否被静音
	public boolean isMicMute = false;

	private boolean isVideoMute = false;
	private String sourceID;
	private boolean content = false;
	private int role;
	private String showText = "";
	private String personId = "";
	/**
	 * requestRender reads this to hide the name label and the mic icon.
	 */
	private boolean fullScrean = false;
	private int participantId;
	private boolean xyDevice = false;
	private boolean sharedScreen = false;
	private int movingAreaX;
	private int movingAreaY;
	private int order;
	private Click click;

	public MeetingPersonLayout(Context context) {
		super(context);
	}

	public MeetingPersonLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@org.androidannotations.annotations.Click(R.id.personVideo)
	protected void clickPersonVideo() {
		if (click != null) {
			click.onClick(this);
		}
	}

	/**
	 * 绘制该画面的当前内容
	 */
	public void requestRender() {
		// Returns early before the child views are bound, so a call made straight after
		// construction draws nothing instead of failing on null views.
		if (personName == null) {
			return;
		}
		// A closed video shows a black tile; otherwise the fixed dark blue-grey color is shown.
		setBackgroundColor(isVideoMute ? VIDEO_MUTE_COLOR : VIDEO_COLOR);
		personName.setText(showText);
		// 全屏画面的名称由 SimpleVideoView 画在顶部
		personName.setVisibility(fullScrean ? GONE : VISIBLE);
		// The mic icon shows only on small tiles of ordinary participants. For example, any
		// full-screen tile, device tile or shared-screen tile hides it, whatever isMicMute says.
		boolean showMic = !fullScrean && !xyDevice && !sharedScreen;
		personMicState.setVisibility(showMic ? VISIBLE : GONE);
		// The icon image follows isMicMute even while hidden, so it is already correct when the
		// tile becomes small again.
		personMicState.setBackgroundResource(isMicMute ? R.mipmap.mic_mute : R.mipmap.mic_normal);
		invalidate();
	}

	/**
	 * 按静音、视频状态刷新画面
	 */
	public void resetVideoState() {
		requestRender();
	}

	public void setSourceID(String sourceID) {
		this.sourceID = sourceID;
	}

	public void setContent(boolean content) {
		this.content = content;
	}

	public boolean isContent() {
		return content;
	}

	public void setRole(int role) {
		this.role = role;
	}

	public int getRole() {
		return role;
	}

	public void setShowText(String showText) {
		// Null becomes an empty string, so personName never gets null text and getShowText never
		// returns null.
		this.showText = showText == null ? "" : showText;
	}

	public String getShowText() {
		return showText;
	}

	public void setPersonId(String personId) {
		// Same null-to-empty rule as setShowText, so getPersonId can be compared without a null
		// check.
		this.personId = personId == null ? "" : personId;
	}

	public String getPersonId() {
		return personId;
	}

	public void setFullScrean(boolean fullScrean) {
		this.fullScrean = fullScrean;
	}

	public boolean isFullScrean() {
		return fullScrean;
	}

	public void setParticipantId(int participantId) {
		this.participantId = participantId;
	}

	public int getParticipantId() {
		return participantId;
	}

	public void setMicMute(boolean micMute) {
		this.isMicMute = micMute;
	}

	public void setVideoMute(boolean videoMute) {
		this.isVideoMute = videoMute;
	}

	public boolean isVideoMute() {
		return isVideoMute;
	}

	public void setXyDevice(boolean xyDevice) {
		this.xyDevice = xyDevice;
	}

	public boolean isXyDevice() {
		return xyDevice;
	}

	public void setSharedScreen(boolean sharedScreen) {
		this.sharedScreen = sharedScreen;
	}

	public boolean isSharedScreen() {
		return sharedScreen;
	}

	public void setMovingAreaX(int movingAreaX) {
		this.movingAreaX = movingAreaX;
	}

	public void setMovingAreaY(int movingAreaY) {
		this.movingAreaY = movingAreaY;
	}

	public void setClick(Click click) {
		this.click = click;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}
}
