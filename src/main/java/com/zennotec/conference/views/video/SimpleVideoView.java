/*
 * Lays out the video tiles of a conference on one screen: the local camera view plus remote views,
 * with one tile drawn full screen and the others as small tiles stacked upward from the
 * bottom-left corner. setLayoutInfos matches the remote views to the latest stream list, picks the
 * full-screen tile through findFirstPerson and resetOthersPosition, then asks for layout and
 * starts a repeating render loop on the main-thread Handler. onMeasure and onLayout share the l,
 * t, r, b bounds and read each tile's full-screen flag and order. Clicking a small tile swaps it
 * with the full-screen one. setVideoFragment must be called before layout or drawing, since both
 * use the fragment's mic icon and top bar.
 */
package com.zennotec.conference.views.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ainemo.sdk.otf.NemoSDK;
import com.ainemo.sdk.otf.VideoInfo;
import com.zennotec.basic.AESOperator;
import com.zennotec.basic.Constants;
import com.zennotec.basic.Utils;
import com.zennotec.conference.activity.Conference;
import com.zennotec.conference.fragment.VideoFragment;
import com.zennotec.moudle.meet.Participant;
import com.zennotec.yhy.ts.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.androidannotations.annotations.EViewGroup;

/**
 * Marks the class for AndroidAnnotations, which pairs it with the SimpleVideoView_ subclass;
 * instances are made through that subclass's build methods.
 */
@EViewGroup
public class SimpleVideoView extends ViewGroup implements MeetingPersonLayout.Click{
	
	//TAG
	private static final String TAG = SimpleVideoView.class.getSimpleName();
	//承载参会人员实体对象（除本地图像以外）的List集合
	private List<MeetingPersonLayout> mVideoViews = new ArrayList<MeetingPersonLayout>();
	//定义与主线程绑定的Handler对象
	private Handler handler = new Handler();
	//图像左侧的x轴坐标
	private float l = 0;
	//图像顶端的y轴坐标
	private float t = 0;
	//图像右侧的x轴坐标
	private float r = Utils.getWindowsHeight();
	//图像底端的y轴坐标
	private float b = Utils.getWindowsWidth();
	//图像容器中每行可以现实的图像的数量
	private int lineShowNum = 4;
	//图像容器中允许存在的最大的参会人员视频数
	private int maxVideoNum = 5;
	//标题显示文本框的宽度
	private int titleWidth = 160;
	//标题显示的画笔
    public Paint textPaint = new Paint();
    //本地图像
	private MeetingPersonLayout localVideoView;
	//VIEW容器
	private VideoFragment videoFragment;
    
	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	
	/**
	 * 带参数构造函数的实现，采用androidAnnotations注解辅助布局文件时必须实现的构造方法
	 * @param context  Context
	 */
	public SimpleVideoView(Context context) {
		super(context);
		// init casts the context to the Conference activity, so this view can only be created with
		// that activity as its context.
		init();
	}
	
	/**
	 * 带参数构造函数的实现，采用androidAnnotations注解辅助布局文件时必须实现的构造方法
	 * @param context  Context
	 * @param attrs  AttributeSet
	 */
	public SimpleVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 初始化方法
	 */
	private void init() {
		textPaint.setStrokeWidth(3);
		textPaint.setTextSize(55);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.LEFT);
		// The local tile is created only when the activity already holds a participant; onMeasure
		// checks localVideoView for null for this reason.
		final Participant participant = ((Conference) getContext()).participant;
		if (participant != null) {
			localVideoView = MeetingPersonLayout_.build(getContext());
			localVideoView.setSourceID(NemoSDK.getInstance().getLocalVideoStreamID());
			localVideoView.setContent(false);
			localVideoView.setRole(participant.getTitleGroup());
			localVideoView.setShowText(participant.getTitle() + " " + AESOperator.getInstance().decrypt(participant.getName()));
			localVideoView.setPersonId(participant.getMark());
			// The local tile starts full screen and is the only child until setLayoutInfos adds
			// remote tiles.
			localVideoView.setFullScrean(true);
			addView(localVideoView);
			return;
		}
	}
	/**
	 * 在顶部居中绘制全屏图像的标题文本，并调整麦克风图标的位置
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The title is drawn after the children so that it sits on top of the full-screen video.
		MeetingPersonLayout person = findFullScreenPerson();
		String title = person.getShowText();
		// Titles longer than 12 characters keep their first 6 and last 6 characters around "...",
		// so a 20-character title becomes 15 characters.
		if (title.length() > 12) {
			String start = person.getShowText().substring(0, 6);
			String last = person.getShowText().substring(title.length() - 6, title.length());
			title = start + "..." + last;
		}
		Rect bounds = new Rect();
		textPaint.getTextBounds(title, 0, title.length(), bounds);
		Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
		// The ascent is negative, so subtracting it puts the baseline one text height below the
		// fragment's top bar and the text starts right under it.
		int y = videoFragment.topLay.getMeasuredHeight() - fontMetrics.ascent;
		canvas.drawText(title, getMeasuredWidth() / 2 - bounds.width() / 2, y, textPaint);
		// The mic icon is moved to the right edge of the centered title, at half the width plus
		// half the text width.
		videoFragment.resetMicPosition((getMeasuredWidth() / 2 + bounds.width() / 2));
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View#onLayout(boolean, int, int, int, int)
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		synchronized(this) {
			//需要布局的远端视频数量
			int smallVideoViewNum = Math.min(mVideoViews.size(), maxVideoNum);
			// The bounds are stored before any tile is placed, because setViewFullScreen,
			// setViewSmallScreen and the tile geometry helpers all read these fields rather than
			// the parameters.
			this.l = l;
			this.t = t;
			this.r = r;
			this.b = b;
			if (localVideoView.isFullScrean()) {
				setViewFullScreen(localVideoView);
			} else {
				setViewSmallScreen(localVideoView);
			}
			// Only the first maxVideoNum remote tiles get a position; any later ones stay children
			// but are not laid out here.
			for (int index = 0; index < smallVideoViewNum; index++) {
				if (mVideoViews.get(index).isFullScrean()) {
					setViewFullScreen(mVideoViews.get(index));
				} else {
					setViewSmallScreen(mVideoViews.get(index));
				}
			}
		}
	}
	
	/**
	 * 该方法主要是设置该容器中的图像图列，包括对就图像的移除，当前图像的添加，以及可见性的控制，内部处理逻辑较多，需要反复阅读才能理解
	 * @param videoInfos videoInfos
	 */
	public synchronized void setLayoutInfos(List<VideoInfo> videoInfos) {
		//临时存放该次所要删除的VideoView列表
		List<MeetingPersonLayout> toDel = new ArrayList<MeetingPersonLayout>();
		//需要展示的参会人员的VideoView列表
		List<VideoInfo> mList = new ArrayList<VideoInfo>();
		// The input is copied, so the caller's list is never changed here.
		mList.addAll(videoInfos);
		//更新仍在列表中的图像状态，移除不在新列表中的图像
		for (MeetingPersonLayout videoCellView : mVideoViews) {
			// Remote tiles are matched to streams by participant id; a match refreshes mute state,
			// source and content flag in place, so the existing view is kept.
			boolean del = true;
			for(VideoInfo mVideoInfo : mList) {
				if(mVideoInfo.getParticipantId() == videoCellView.getParticipantId()) {
					videoCellView.setMicMute(mVideoInfo.isAudioMute());
					videoCellView.setVideoMute(mVideoInfo.isVideoMute());
					videoCellView.setSourceID(mVideoInfo.getDataSourceID());
					videoCellView.setContent(mVideoInfo.isContent());
					videoCellView.resetVideoState();
					del = false;
					break;
				}
			}
			
			if(del) {
				toDel.add(videoCellView);
				// Views are only queued here and removed from mVideoViews after the loop, because
				// removing from a list while iterating it with for-each would throw
				// ConcurrentModificationException.
				removeView(videoCellView);
			}
		}
		mVideoViews.removeAll(toDel);
		// Streams with no tile yet get a new one. The order of mVideoViews decides which tile can
		// go full screen: a shared screen goes to the front, nothing displaces a shared screen
		// already at the front, and a judge goes to the front otherwise. Example: [A] plus judge J
		// gives [J, A]; adding share S gives [S, J, A]; a second judge J2 is then appended.
		for(int i = 0; i < mList.size(); i ++) { 
			boolean add = true;
			for(MeetingPersonLayout videoCellView : mVideoViews) {
				if(videoCellView.getParticipantId() == mList.get(i).getParticipantId()) {
					add = false;
					break;
				}
			}
			if(add) {
				Participant participant = videoFragment.lockingPersonByRole(mList.get(i).getRemoteName());
				MeetingPersonLayout person = initPersonLay(participant, mList.get(i));
				addView(person);
				if(mVideoViews.size() == 0) {
					mVideoViews.add(person);
					continue;
				}
                if (person.isSharedScreen()) {
                    mVideoViews.add(0, person);
                } else if (mVideoViews.get(0).isSharedScreen()) {
                    mVideoViews.add(person);
                } else if (person.getRole() == Constants.CONFERENCE_PARTICIPANT_JUDGE) {
                    mVideoViews.add(0, person);
                } else {
                    mVideoViews.add(person);
                }
			}
		}
		// After the list changes, the full-screen tile is chosen again and every small tile gets a
		// new slot before layout is requested.
		MeetingPersonLayout person = findFirstPerson();
		resetOthersPosition(person);
		requestLayout();
		// Each call posts one more delayed render run; stopRender and destroy remove all queued
		// runs at once.
		requestRender();
	}

	
	
	/**
	 * 销毁容器中所有的元素与数据
	 */
	public void destroy(){
		destroyDrawingCache();
		mVideoViews.clear();
		// A null token removes every queued callback and message, which ends the remote and the
		// local render loops together.
		handler.removeCallbacksAndMessages(null);
	}
	
	
	/**
	 * 初始化一个人员图像，方便添加视频的使用
	 * @param participant 与会者对象
	 * @param videoStream 视频信息
	 * @return 按照角色返回一个VideoView
	 */
	private MeetingPersonLayout initPersonLay(Participant participant,VideoInfo videoStream){
		MeetingPersonLayout returnLay = MeetingPersonLayout_.build(getContext());
		// Three kinds of tile: with no matching participant, the stream's remote name is shown and
		// the tile is flagged as an XY device; a content stream becomes a shared-screen tile with
		// no role or mute state; a normal stream gets role, title plus decrypted name, and mute
		// state.
		if (participant == null) {
			returnLay.setPersonId("");
			returnLay.setShowText(videoStream.getRemoteName());
			returnLay.setParticipantId(videoStream.getParticipantId());
			returnLay.setSourceID(videoStream.getDataSourceID());
			returnLay.setMicMute(videoStream.isAudioMute());
			returnLay.setVideoMute(videoStream.isVideoMute());
			returnLay.setXyDevice(true);
		} else {
			if(videoStream.isContent()){
				returnLay.setPersonId(participant.getMark());
				returnLay.setShowText(AESOperator.getInstance().decrypt(participant.getName())+getContext().getString(R.string.shared_screen));
				returnLay.setParticipantId(videoStream.getParticipantId());
				returnLay.setSourceID(videoStream.getDataSourceID());
				returnLay.setSharedScreen(true);
			}else{
				returnLay.setRole(participant.getTitleGroup());
				returnLay.setPersonId(participant.getMark());
				returnLay.setShowText(participant.getTitle()+" "+ AESOperator.getInstance().decrypt(participant.getName()));
				returnLay.setParticipantId(videoStream.getParticipantId());
				returnLay.setSourceID(videoStream.getDataSourceID());
				returnLay.setMicMute(videoStream.isAudioMute());
				returnLay.setVideoMute(videoStream.isVideoMute());
			}
		}
		return returnLay;
	}

	/**
	 * 设置某个VideoView在容器不同的情况下，处于全屏状态时显示的尺寸与位置
	 * @param view VideoView
	 */
	private void setViewFullScreen(MeetingPersonLayout view) {
		view.setFullScrean(true);
		// The fragment's mic icon is shown only for a participant's camera tile, not for shared
		// screens or unmatched devices, and it shows the mute state of whichever tile is full
		// screen.
		if (!view.isXyDevice() && !view.isSharedScreen()) {
			videoFragment.micState.setVisibility(VISIBLE);
		} else {
			videoFragment.micState.setVisibility(GONE);
		}
		if (view.isMicMute) {
			videoFragment.micState.setBackgroundResource(R.mipmap.mic_mute);
		} else {
			videoFragment.micState.setBackgroundResource(R.mipmap.mic_normal);
		}
		// The moving area is the container's right and bottom edge, for the full-screen and the
		// small tiles alike.
		view.setMovingAreaX((int) r);
		view.setMovingAreaY((int) b);
		view.layout((int) l, (int) t, (int) r, (int) b);
		view.setClick(this);
	}

	/**
	 * 设置某个VideoView在容器不同的情况下，处于小屏状态时显示的尺寸与位置
	 * @param view VideoView
	 */
	private void setViewSmallScreen(MeetingPersonLayout view) {
		view.setFullScrean(false);
		view.setMovingAreaX((int) r);
		view.setMovingAreaY((int) b);
		// A tile gets a fresh slot from its order in three cases: its rectangle is empty or
		// inverted (a tile never placed), it reaches past the container, or it still covers the
		// whole container (a tile that was full screen).
		if (view.left >= view.right || view.top >= view.bottom) {
			reSetPosition(view,view.getOrder());
		} else if (view.bottom > b || view.right > r) {
			reSetPosition(view,view.getOrder());
		} else if (view.left == l && view.top == t && view.right == r && view.bottom == b) {
			reSetPosition(view,view.getOrder());
		}
		view.layout((int) view.left, (int) view.top, (int) view.right, (int) view.bottom);
		// Bringing each small tile to the front keeps it drawn above the full-screen tile.
		view.bringToFront();
		view.setClick(this);
	}

	/**
	 * 重置某个VideoView在所有VideoView中的位置，默认左到右，从下到上一次往上摆放
	 * @param view  MeetingPersonLayout
	 * @param position position
	 */
	private void reSetPosition(MeetingPersonLayout view,int position) {
		// Small tiles use orders starting at 2, so subtracting 2 turns order 2 into slot 0.
		// Example in a 1920x1080 container starting at 0,0: order 3 is slot 1, giving left 480,
		// right 960, top 810, bottom 1080.
		view.left = left(position - 2);
		view.right = right(position - 2);
		view.bottom = bottom(position - 2);
		view.top = top(position - 2);
	}
	
	/**
	 * 停止对VideoView进行进行图像渲染
	 */
	public void stopRender() {
		// Remote tiles are removed and the local tile is made full screen again, so the next
		// layout shows only the local camera.
		handler.removeCallbacks(drawVideoFrameRunnable);
		for(MeetingPersonLayout view : mVideoViews) {
			removeView(view);
		}
		mVideoViews.clear();
		localVideoView.setFullScrean(true);
		requestLayout();
	}
	
	/**
	 * 开始对VideoView进行视频图像的渲染
	 */
	private void requestRender() {
		// The 33 ms delay gives roughly 30 render passes per second.
		handler.postDelayed(drawVideoFrameRunnable, 33);
	}
	
	/**
	 * 请求本地图像渲染，先移除已排队的本地渲染任务，再重新开始渲染
	 */
	public void requestLocalFrame() {
		// Removing the queued run first keeps exactly one local render loop running however often
		// this is called.
		handler.removeCallbacks(drawLocalVideoFrameRunnable);
		requestLocalVideoRender();
	}
	
	/**
	 * 停止本地图像的渲染
	 */
	public void stopLocalFrameRender() {
		handler.removeCallbacks(drawLocalVideoFrameRunnable);
	}
	
	/**
	 * 开始请求本地图像的渲染
	 */
	private void requestLocalVideoRender() {
		handler.postDelayed(drawLocalVideoFrameRunnable, 33);
	}
	
	/**
	 * 渲染的Runnable接口，渲染所有远端图像后再次排队执行自身。VideoView图像渲染核心的方法
	 */
	private Runnable drawVideoFrameRunnable = new Runnable() {
		@Override
		public void run() {
			for (MeetingPersonLayout videoCellView : mVideoViews) {
				videoCellView.requestRender();
			}
			// The runnable posts itself again after each pass, so the loop keeps running until its
			// callbacks are removed.
			requestRender();
		}
	};
	
	/**
	 * 本地图像渲染的Runnable接口，渲染本地图像后再次排队执行自身
	 */
	private Runnable drawLocalVideoFrameRunnable = new Runnable() {
		@Override
		public void run() {
			localVideoView.requestRender();
			requestLocalVideoRender();
		}
	};
	
	/* (non-Javadoc)
	 * @see android.view.ViewGroup#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Full-screen tiles are measured at r by b and small tiles at one quarter of the container
		// in each direction; only MeetingPersonLayout children are measured.
		int width = (int) width();
		int height = (int) height();
		if(localVideoView != null) {
			if(localVideoView.isFullScrean()) {
				localVideoView.measure(MeasureSpec.makeMeasureSpec((int) r, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) b, MeasureSpec.EXACTLY));
			} else {
				localVideoView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			for (int index = 0; index < getChildCount(); index++) {
				View child = getChildAt(index);
				if (child instanceof MeetingPersonLayout) {
					if(((MeetingPersonLayout) child).isFullScrean() ) {
						child.measure(MeasureSpec.makeMeasureSpec((int) r, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) b, MeasureSpec.EXACTLY));
					} else {
						child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
					}
				}
			}
		}
	}
	
	public void setVideoFragment(VideoFragment videoFragment) {
		this.videoFragment = videoFragment;
	}

	/**
	 * 获取每个小VideoView的宽度
	 * @return 宽度的值
	 */
	private float width() {
		// Example: a container from 0 to 1920 gives tiles 480 wide.
		float width = (r  - l)/4;
		return width;
	}
	
	/**
	 * 获取每个小VideoView的高度
	 * @return  高度的值
	 */
	private float height() {
		// This equals (b - t) / 4, so a container from 0 to 1080 gives tiles 270 high.
		float height = b * 1.0f / 4 - t / 4;
		return height;
	}
	
	/**
	 * VideoView左侧的坐标
	 * @param position 在VideoView容器中的位置编号
	 * @return 坐标的值
	 */
	private float left(int position) {
		// Negative slots, such as order 0 minus 2 for the full-screen tile, are clamped to slot 0.
		// The column is position % lineShowNum.
		position = position < 0 ? 0 : position;
		return position % lineShowNum * width();
	}
	
	/**
	 * VideoView顶端的坐标
	 * @param position 在VideoView容器中的位置编号
	 * @return 坐标的值
	 */
	private float top(int position) {
		position = position < 0 ? 0 : position;
		// Rows are filled from the bottom up: slot 4 with four per row is row 1, so its top is b
		// minus two tile heights.
		return b - height() * (position / lineShowNum + 1);
	}
	
	/**
	 * VideoView右侧的坐标
	 * @param position 在VideoView容器中的位置编号
	 * @return 坐标的值
	 */
	private float right(int position) {
		position = position < 0 ? 0 : position;
		return  width() * (position % lineShowNum + 1);
	}
	
	
	/**
	 * VideoView底端的坐标
	 * @param position 在VideoView容器中的位置编号
	 * @return 坐标的值
	 */
	private float bottom(int position) {
		position = position < 0 ? 0 : position;
		return  b - height() * (position / lineShowNum);
	}
	
	
	/**
	 * 重新设定指定图像的位置，给某个VideoView设定正确的位置
	 * @param view VideoView
	 */
	private synchronized void resetOthersPosition(MeetingPersonLayout view) {
		// When the chosen view is a remote one, index 0 goes full screen; findFirstPerson only
		// returns a remote view that is at index 0. The other remote tiles get orders 3, 4, and so
		// on, and the local tile takes order 2, the bottom-left slot. Otherwise the local tile
		// goes full screen and the remote tiles fill the slots from order 2.
		if (mVideoViews.contains(view)) {
			for (int i = 0; i < mVideoViews.size(); i++) {
				if (i == 0) {
					mVideoViews.get(i).setFullScrean(true);
					mVideoViews.get(i).setOrder(i);
				} else {
					mVideoViews.get(i).setFullScrean(false);
					mVideoViews.get(i).setOrder(i + 2);
					reSetPosition(mVideoViews.get(i), i + 2);
				}
			}
			localVideoView.setFullScrean(false);
			localVideoView.setOrder(2);
			reSetPosition(localVideoView, 2);
		} else {
			for (int i = 0; i < mVideoViews.size(); i++) {
				mVideoViews.get(i).setFullScrean(false);
				mVideoViews.get(i).setOrder(i + 2);
				reSetPosition(mVideoViews.get(i), i + 2);
			}
			localVideoView.setOrder(0);
			localVideoView.setFullScrean(true);
		}
	}
	
	/**
	 * Picks the full-screen tile in this order of priority: the local tile when there are no
	 * remote tiles, a shared screen at the front, the local tile when its role is judge and it is
	 * visible, and otherwise the first remote tile.
	 */
	private synchronized MeetingPersonLayout findFirstPerson() {
		if(mVideoViews.size() == 0) {
			return localVideoView;
		}
		if(mVideoViews.get(0).isSharedScreen()) {
			return mVideoViews.get(0);
		}
		if(localVideoView.getRole() == Constants.CONFERENCE_PARTICIPANT_JUDGE&&localVideoView.getVisibility() == VISIBLE) {
			return localVideoView;
		}
		return mVideoViews.get(0);
	}
	
	/**
	 * 判断是否处于全屏的VideoView，找到处于全屏的VideoView
	 * 
	 * @return 返回一个MeetingPersonLayout对象
	 */
	public synchronized MeetingPersonLayout findFullScreenPerson() {
		// Returns the first remote tile flagged full screen and falls back to the local tile when
		// there is none.
		MeetingPersonLayout view = localVideoView;
		boolean flag = false;
		for (MeetingPersonLayout v : mVideoViews) {
			if (v.isFullScrean()) {
				view = v;
				flag = true;
				break;
			}
		}
		if (!flag) {
			view = localVideoView;
		}
		return view;
	}
	
	
	/**
	 * 重某个人员对应的VideoView，根据人员的id获取
	 * @param personId  personId
	 * @return  返回一个MeetingPersonLayout对象
	 */
	private MeetingPersonLayout findPersonById(String personId) {
		MeetingPersonLayout local = localVideoView;
		// The local tile is checked first. Shared-screen tiles are skipped because they carry the
		// same person id as that participant's camera tile, so mute changes reach only the camera
		// tile. Returns null when no tile matches.
		if (!local.getPersonId().equals(personId)) {
			for (MeetingPersonLayout videoCellView : mVideoViews) {
				if (videoCellView.isSharedScreen()) {
					continue;
				}
				if (videoCellView.getPersonId().equals(personId)) {
					return videoCellView;
				}
			}
		} else {
			return localVideoView;
		}
		return null;
	}

	
	/**
	 * 我是否处于全屏
	 * @return 如果是全屏的话就返回true
	 */
	public synchronized boolean isMineFullScreen() {
		return localVideoView.isFullScrean();
	}

	/**
	 * 给自己解除静音摄作，就是给自己的VideoView图像取消静音，同时设定视频的状态
	 */
	public synchronized void mineMuteCancel() {
		if (localVideoView != null) {
			localVideoView.setMicMute(false);
			localVideoView.resetVideoState();
		}
	}
	
	/**
	 * 设置自己为静音状态，同时设定视频的状态
	 */
	public synchronized void mineMute() {
		if (localVideoView != null) {
			localVideoView.setMicMute(true);
			localVideoView.resetVideoState();
		}
	}

	/**
	 * 获取本地的VideoView，返回一个VideoView对象
	 * @return 返回一个VideoView对象
	 */
	public MeetingPersonLayout getLocalVideoView() {
		return localVideoView;
	}
	
	
	/**
	 * 关闭指定与会者的视频，同时对对应的VideoView进行视频状态的复位
	 * @param personIds 需要关闭视频的与会者id列表
	 * @return 其中有处于全屏的VideoView时返回true，否则返回false
	 */
	public synchronized boolean videoMute(List<String> personIds) {
		// Ids with no tile are ignored. The result is true if any muted tile is the full-screen
		// one.
		boolean success = false;
		for (String personId : personIds) {
			MeetingPersonLayout person = findPersonById(personId);
			if (person != null) {
				person.setVideoMute(true);
				person.resetVideoState();
				if (!success) {
					success = person.isFullScrean();
				}
			}
		}
		return success;
	}
	
	/**
	 * 开启指定与会者的视频，同时对对应的VideoView进行视频状态的复位
	 * @param personIds 需要开启视频的与会者id列表
	 * @return 其中有处于全屏的VideoView时返回true，否则返回false
	 */
	public synchronized boolean videoMuteCancel(List<String> personIds) {
		// Same as videoMute but turns video back on; the result is true if any affected tile is
		// full screen.
		boolean success = false;
		for (String personId : personIds) {
			MeetingPersonLayout person = findPersonById(personId);
			if (person != null) {
				person.setVideoMute(false);
				person.resetVideoState();
				if (!success) {
					success = person.isFullScrean();
				}
			}
		}
		return success;
	}

	
	/**
	 * 交换两个VideoView的位置，全屏的图像取得小图像的上下左右位置后变为小屏，小图像变为全屏
	 * @param fullScreen 当前全屏的VideoView对象
	 * @param view VideoView对象
	 */
	protected void changePosition(MeetingPersonLayout fullScreen,MeetingPersonLayout view) {
		synchronized (this) {
			// The former full-screen tile takes the clicked tile's rectangle. The clicked tile
			// keeps its old small rectangle, which setViewFullScreen ignores because it uses the
			// container bounds.
			fullScreen.left = view.left;
			fullScreen.top = view.top;
			fullScreen.right = view.right;
			fullScreen.bottom = view.bottom;
			fullScreen.setFullScrean(false);
			view.setFullScrean(true);
		}
	}

	@Override
	public void onClick(MeetingPersonLayout view) {
		synchronized (this) {
			// A click on the full-screen tile goes to the fragment; a click on a small tile swaps
			// it with the full-screen one and lays out again.
			if (view.isFullScrean()) {
				videoFragment.clickConferenceFatherView();
			} else {
				MeetingPersonLayout fullScreen = findFullScreenPerson();
				changePosition(fullScreen, view);
				requestLayout();
				requestRender();
			}
		}
	}
}
