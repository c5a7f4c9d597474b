/*
 * Robolectric tests of the login screen's start: its labels and tabs, and the chain it runs
 * against the local server when it opens. The chain fetches a client-credentials token, checks for
 * an update, logs out any stored account, loads the configuration and initialises the video SDK. A
 * failure at the token step must stop every step after it.
 */
package com.zennotec.home.activity;

import android.Manifest;
import android.view.View;

import com.zennotec.StandIn;
import com.zennotec.application.YhyApplication;
import com.zennotec.basic.AESOperator;
import com.zennotec.yhy.ts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.court.CourtServer;

import static com.zennotec.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeStartTest {
    private CourtServer server;

    @Before
    public void grantStorage() {
        // Clearing the request log and the cached configuration makes each test see only its own
        // start-up requests. Granting storage permissions up front keeps a permission prompt from
        // interrupting start-up.
        server = StandIn.server();
        server.clearLog();
        YhyApplication.configData = null;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void clearFaults() {
        server.clearFaults();
        StandIn.closeScreens();
    }

    @Test
    public void startsOnTheLoginScreenWithBothTabsAndTheVersion() throws Exception {
        HomeActivity activity = StandIn.open(HomeActivity_.class, null);

        assertEquals("虚拟号登录", text(activity, R.id.number_entry_tv));
        assertEquals("账号登录", text(activity, R.id.login_entry_tv));
        assertEquals("版本 3.6.1.4", text(activity, R.id.loginVersion));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.joinConferenceBtn).getVisibility());
        activity.findViewById(R.id.login_entry_tv).performClick();
        StandIn.waitFor("the account page", () -> activity.findViewById(R.id.pwdEt).isShown());
    }

    @Test
    public void startupChainLogsOutTheStoredAccountAndInitialisesTheVideoSdk() throws Exception {
        // The stored account is kept encrypted, so it is set to a phone number's cipher. The chain
        // must log that phone out and then reset the field to an empty string.
        String account = AESOperator.getInstance().encrypt("13800000002");
        YhyApplication.getSingleton().account = account;
        StandIn.open(HomeActivity_.class, null);

        StandIn.waitFor("the video SDK", () -> YhyApplication.getSingleton().isXyInit);
        assertEquals("client_credentials", server.lastRequest("POST", "/auth/oauth/token").param("grant_type"));
        // The update check is made exactly once.
        assertEquals(1, server.requests("GET", "/upgrade/api/v1/version/5").size());
        assertTrue(server.loggedOutAccounts().contains("13800000002"));
        assertEquals("", YhyApplication.getSingleton().account);
        assertEquals("court-standin-enterprise", YhyApplication.configData.getEnterpriseId());
    }

    @Test
    public void anErrorAtTheTokenStepIsShownAndStopsTheChain() throws Exception {
        server.fail("/auth/oauth/token", 500, "{\"msg\":\"认证服务维护中\"}");
        StandIn.open(HomeActivity_.class, null);

        StandIn.toast("认证服务维护中");
        // The short sleep and a wait on a condition that is already true give queued callbacks
        // time to run. The checks below would then catch any later step that started after the
        // error.
        Thread.sleep(300);
        StandIn.waitFor("idle", () -> true);
        assertNull(server.lastRequest("GET", "/upgrade/api/v1/version/5"));
        assertNull(server.lastRequest("GET", "/ots/api/v1/configuration"));
        assertFalse(YhyApplication.getSingleton().isXyInit);
    }
}
