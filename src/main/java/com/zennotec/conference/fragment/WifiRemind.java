/*
 * Shows a Wi-Fi prompt inside the Conference activity. The skip button goes straight to the
 * activity's showConnect. The connect button opens the system Wi-Fi settings under request code
 * WIFI_STATE, and on return showConnect runs only if the device is now on Wi-Fi. While the page is
 * visible, a conference back message on the bus finishes the activity.
 */
package com.zennotec.conference.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.zennotec.basic.BusMsg;
import com.zennotec.basic.Constants;
import com.zennotec.basic.Utils;
import com.zennotec.conference.activity.Conference;
import com.zennotec.yhy.ts.R;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@EFragment(R.layout.activity_wifi_remind)
public class WifiRemind extends Fragment {
    /**
     * Request code that ties the settings launch to wifiSettingsResult.
     */
    public static final int WIFI_STATE = 1;
    @ViewById(R.id.connect_wifi)
    protected Button mConnectWifi;
    @ViewById(R.id.ignore_step)
    protected TextView mIgnoreStep;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Back reaches this page only through the bus message 12290, as on its sibling pages.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onViewCreated.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Click(R.id.ignore_step)
    public void clickIgnoreStep() {
        ((Conference) getActivity()).showConnect();
    }

    @Click(R.id.connect_wifi)
    public void clickConnectWifi() {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // NO_HISTORY drops the settings screen from the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivityForResult(intent, WIFI_STATE);
    }

    @OnActivityResult(WIFI_STATE)
    protected void wifiSettingsResult(Intent data, int resultCode) {
        // The result code is not consulted; only the current network type decides, and the page
        // stays put when it is not Wi-Fi.
        if (Utils.getNetType(getActivity()) == ConnectivityManager.TYPE_WIFI) {
            ((Conference) getActivity()).showConnect();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BusMsg busMsg) {
        if (busMsg.getMsgType() == Constants.MSG_EVENT_BUS_CONFERENCE_BACK) {
            // Acts only while this page is attached and shown, because hidden sibling pages
            // receive the same message.
            if (!isAdded() || isHidden()) {
                return;
            }
            ((Conference) getActivity()).finishSelf();
        }
    }
}
