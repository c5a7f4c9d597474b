/*
 * Hosts two login pages in a view pager, number login at index 0 and account login at index 1,
 * with an underline that slides as the pager scrolls. Each time the fragment is shown it
 * disconnects the activity's socket and resets the account page's fields. It also listens on
 * EventBus for the home back event and quits the app when back is pressed twice within a second.
 */
package com.zennotec.home.fragment.login;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.library.android.widget.basic.activity.BasicActivityStackManager;
import com.library.android.widget.basic.fragment.BasicFragment;
import com.library.android.widget.utils.WidgetGenerated_ClassUtils;
import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.MyToast;
import com.zennotec.basic.Utils;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.home.adapter.EntryTypeAdapter;
import com.zennotec.yhy.ts.R;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EFragment(R.layout.fragment_login)
public class LoginFragment extends BasicFragment implements
		ViewPager.OnPageChangeListener {
	public static final String TAG = LoginFragment.class.getSimpleName();
	/**
	 * Time of the last back press in milliseconds; starting at zero makes the first press only
	 * show the toast.
	 */
	private long mLastPressBackTime = 0;
	private static final int INTERVAL_OF_TWO_CLICK_TO_QUIT = 1000;
	@ViewById
	protected ViewPager entryTypeView;
	@ViewById
	protected ImageView tabLine;

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			((HomeActivity)getActivity()).mSocketIo.disConnect();
			// The account page's views may not exist yet, so each field is checked before it is
			// set. The account field is refilled from the phone kept by AccountLoginFragment, and
			// the password field is emptied.
			if (viewList.size() == 2
					&& viewList.get(1) instanceof AccountLoginFragment) {
				if (((AccountLoginFragment) viewList.get(1)).userName != null) {
					((AccountLoginFragment) viewList.get(1)).userName
							.setText(((HomeActivity) getActivity()).phone);
				}
				if (((AccountLoginFragment) viewList.get(1)).pwdEt != null) {
					((AccountLoginFragment) viewList.get(1)).pwdEt.setText("");
				}
			}
		}
	}

	/**
	 * Filled in an instance initializer, so both pages exist from construction, and the same
	 * instances serve init's adapter and the casts in this class.
	 */
	private List<Fragment> viewList = new ArrayList<Fragment>() {
		{
			add(WidgetGenerated_ClassUtils.newInstance(NumberLoginFragment.class));
			add(WidgetGenerated_ClassUtils.newInstance(AccountLoginFragment.class));
		}
	};
	private int currentPage = 0;

	@Override
	public void onAttach(Context context) {
		// EventBus rejects a second registration of the same subscriber, so the check keeps a
		// repeated attach from throwing.
		if(!EventBus.getDefault().isRegistered(this)) 
			EventBus.getDefault().register(this);
		super.onAttach(context);
	}

	/**
	 * The underline is half the window width, one tab wide, and 7 pixels tall.
	 */
	@AfterViews
	public void afterViews() {
		// 动态设置下划线长度
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Utils.getWindowsWidth() / 2, 7);
		tabLine.setLayoutParams(lp);
		init();
		((HomeActivity) getActivity()).mSocketIo.disConnect();
	}

	@Override
	public void onDetach() {
		EventBus.getDefault().unregister(this);
		super.onDetach();
	}
	
	@Click(R.id.number_entry_tv)
	public void clickNumberEntryTv() {
		currentPage = 0;
		entryTypeView.setCurrentItem(0);
	}

	@Click(R.id.login_entry_tv)
	public void clickLoginEntryTv() {
		currentPage = 1;
		entryTypeView.setCurrentItem(1);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(BusMsg msg) {
		switch (msg.getMsgType()) {
		case Constants.MSG_EVENT_BUS_HOME_BACK:
			// Only acts while the activity's current fragment is the login screen.
			int curPage = ((HomeActivity) getActivity()).curFragment;
			if (curPage == HomeActivity.LOGIN_FRAGMENT) {
				long now = System.currentTimeMillis();
				// With presses at 0 ms and 800 ms the gap is under 1000, so the activity stack is
				// cleared and the process killed; a second press at 1200 ms instead shows the
				// toast again and restarts the timer.
				if ((now - mLastPressBackTime) < INTERVAL_OF_TWO_CLICK_TO_QUIT) {
					BasicActivityStackManager.clear();
					android.os.Process.killProcess(android.os.Process.myPid());
				} else {
					MyToast.showToast(getActivity(),
							getString(R.string.click_back_exit_application));
					mLastPressBackTime = now;
				}
			}
			break;
		default:
			break;
		}
	}

	private void init() {
		EntryTypeAdapter adapter = new EntryTypeAdapter(
				getChildFragmentManager(), viewList);
		entryTypeView.setAdapter(adapter);
		entryTypeView.setOnPageChangeListener(this);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabLine.getLayoutParams();
		// With a 1080-pixel window, halfway from page 0 to page 1 gives (0 + 0.5) × 1080 / 2 =
		// 270, and settling on page 1 gives 540, directly under the second tab.
		lp.leftMargin = (int) (((position + positionOffset) * Utils
				.getWindowsWidth()) / 2.0F);
		tabLine.setLayoutParams(lp);
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		// The keyboard is hidden when the number page becomes current.
		if (viewList.get(position) instanceof NumberLoginFragment) {
			((NumberLoginFragment) viewList.get(position)).hideKeyboard();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
}
