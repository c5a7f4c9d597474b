/*
 * Shows a three-page swipeable guide with a row of dots that marks the current page, and reacts to
 * two bus events while it is on screen. afterViews builds the page views, hands them to the
 * adapter and draws the dots for page 0, and each onPageSelected redraws the dots. The fragment
 * registers with the default EventBus once its view exists and unregisters when the view is
 * destroyed, so both subscribers run only between those two points. A back message closes the host
 * Conference activity. A repeated-login socket message clears the account, flags a relogin, closes
 * the activity and stops the message from reaching lower-priority subscribers.
 */
package com.zennotec.conference.fragment.guide;

import android.app.Fragment;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.Utils;
import com.zennotec.basic.log.LogUtils;
import com.zennotec.basic.socket.ContentSocket;
import com.zennotec.conference.activity.Conference;
import com.zennotec.conference.adapter.GuideAdapter;
import com.zennotec.conference.views.guide.GuideOneView_;
import com.zennotec.conference.views.guide.GuideThreeView_;
import com.zennotec.conference.views.guide.GuideTwoView_;
import com.zennotec.yhy.ts.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EFragment(R.layout.fragment_guide)
public class GuideFragment extends Fragment implements ViewPager.OnPageChangeListener {

    /**
     * Priority of reLogin. EventBus hands an event to higher-priority subscribers first, so
     * priority 1 runs before subscribers left at the default of 0.
     */
    private final static int EVENT_BUS_PRIORITY = 1;

    @ViewById
    protected ViewPager guidePager;

    @ViewById
    protected LinearLayout pointLayout;

    @Bean
    protected GuideAdapter mGuideAdapter;

    private List<View> mViewList = new ArrayList<View>();

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // EventBus throws if an object is registered twice. The check keeps a second onViewCreated
        // on the same instance from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    protected void afterViews() {
        // The list must be filled before update() and directLay(0). The dot count is
        // mViewList.size(), so an empty list would draw no dots. A view created again for this
        // fragment starts from an empty list.
        mViewList.clear();
        mViewList.add(GuideOneView_.build(getActivity()));
        mViewList.add(GuideTwoView_.build(getActivity()));
        mViewList.add(GuideThreeView_.build(getActivity()));
        guidePager.setAdapter(mGuideAdapter);
        mGuideAdapter.update(mViewList);
        guidePager.setOnPageChangeListener(this);
        directLay(0);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register in onViewCreated, so a destroyed view no longer receives back or
        // relogin events.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackPress(BusMsg busMsg) {
        if (busMsg.getMsgType() == Constants.MSG_EVENT_BUS_CONFERENCE_BACK) {
            // Only an attached, visible guide reacts, so a hidden guide does not finish the
            // activity on back.
            if (isAdded() && !isHidden()) {
                ((Conference) getActivity()).finishSelf();
            }
        }
    }

    /**
     * POSTING mode runs this on the poster's thread, which cancelEventDelivery requires.
     */
    @Subscribe(priority = EVENT_BUS_PRIORITY, threadMode = ThreadMode.POSTING)
    public void reLogin(final ContentSocket content) {
        if (content.getType().equals("ACCOUNT_REPEATED_LOGIN")) {
            if (isAdded() && !isHidden()) {
                // Holding the activity's lockObject keeps the logout steps from interleaving with
                // any other block that synchronizes on the same object.
                synchronized (((Conference) getActivity()).lockObject) {
                    LogUtils.getInstance().write("引导页收到重复登录消息", JSON.toJSONString(content));
                    // 登出
                    YhyApplication.getSingleton().account = "";
                    ((Conference) getActivity()).isRelogin = true;
                    ((Conference) getActivity()).finishSelf();
                    // 取消转发
                    EventBus.getDefault().cancelEventDelivery(content);
                }
            }
        }
    }

    /**
     * Rebuilds the whole dot row: one square of 8 dp per page, with a 50 px left margin, using
     * circle_current at pos and circle elsewhere. With three pages and pos 1 the row reads circle,
     * circle_current, circle. A pos outside the list gives only plain dots.
     */
    private void directLay(int pos) {
        // Each call adds a full set of dots. Without this clear, three pages would show six dots
        // after the first swipe.
        pointLayout.removeAllViews();
        int size = Utils.dip2px(getActivity(), 8.0F);
        // The same params object is shared by every dot, so they all get the same size and margin.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        // This margin is in raw pixels. Only the dot size is converted from dp.
        params.setMargins(50, 0, 0, 0);
        for (int i = 0; i < mViewList.size(); i++) {
            View point = new View(getActivity());
            if (i == pos) {
                point.setBackgroundResource(R.drawable.circle_current);
            } else {
                point.setBackgroundResource(R.drawable.circle);
            }
            point.setLayoutParams(params);
            pointLayout.addView(point);
        }
    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Redraws every dot on each page change so that only the new page's dot is highlighted.
        directLay(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
