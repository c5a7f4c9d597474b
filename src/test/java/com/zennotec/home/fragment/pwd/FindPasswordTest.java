/*
 * Exercises the two-step password recovery reached from the account page, against the CourtServer
 * that holds the users and the SMS codes it sends. Each test starts at step 1 through openStepOne,
 * which clears the server log so that request checks see only the test's own calls. toStepTwo
 * passes step 1 with the code the server last issued. answeredAfterTheScreenIsGone lets an answer
 * arrive only after the screens are destroyed; the test passes if handling it throws nothing.
 */
package com.zennotec.home.fragment.pwd;

import com.zennotec.StandIn;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.yhy.ts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.court.CourtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.zennotec.StandIn.click;
import static com.zennotec.StandIn.shown;
import static com.zennotec.StandIn.text;
import static com.zennotec.StandIn.toast;
import static com.zennotec.StandIn.type;

/** Password recovery from the account page of the login screen: step 1 (phone, SMS code), step 2 (new password). */
@RunWith(RobolectricTestRunner.class)
public class FindPasswordTest {
    /** A user of the data file whose password step 2 changes; it is put back after each test. */
    private static final String PHONE = "13800000003";
    private CourtServer server;
    private HomeActivity home;

    @Before
    public void openStepOne() throws Exception {
        server = StandIn.server();
        home = StandIn.openHome();
        click(home, R.id.login_entry_tv);
        StandIn.waitFor("the account page", () -> shown(home, R.id.forget_pwd_tv));
        click(home, R.id.forget_pwd_tv);
        StandIn.waitFor("recovery step 1", () -> shown(home, R.id.findPwdPhone));
        // Cleared after navigation, so lastRequest only finds requests made by the test.
        server.clearLog();
    }

    @After
    public void close() {
        // Step 2 changes this user's password on the server; it is put back so that later logins
        // with the old one work.
        server.user(PHONE).put("password", "abc12345");
        StandIn.closeScreens();
    }

    @Test
    public void stepOneRefusesAnUnknownPhoneThenChecksTheSmsCodeAndGoesToStepTwo() throws Exception {
        // An unregistered phone is refused with a toast before any code is requested, so the code
        // endpoint is absent from the log.
        type(home, R.id.findPwdPhone, "13900000199");
        click(home, R.id.get_verification);
        toast("请输入已注册的手机号");
        assertNull(server.lastRequest("GET", "/verification-code/api/v1/verification-codes"));

        type(home, R.id.findPwdPhone, PHONE);
        click(home, R.id.get_verification);
        toast("验证码已发送，5分钟内有效");
        // One second of main-looper time after sending moves the button from 90s to 89s; the
        // countdown drops one per second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("89s", text(home, R.id.get_verification));
        type(home, R.id.verificationCode, server.lastCode(PHONE));
        click(home, R.id.find_pwd_btn);
        StandIn.waitFor("recovery step 2", () -> shown(home, R.id.findPwd));
        // The activity keeps the phone verified at step 1 for the request of step 2.
        assertEquals(PHONE, home.phone);
    }

    @Test
    public void stepTwoSetsTheNewPasswordSoOnlyItLogsIn() throws Exception {
        toStepTwo();
        type(home, R.id.findPwd, "new-pass");
        click(home, R.id.find_pwd_two_btn);
        // At 8 characters the length is within 6 to 16, so the hyphen is what fails the check, and
        // nothing is sent to the server.
        assertEquals("密码格式不正确，请输入6-16位字母或数字", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("PUT", "/user/api/v1/users"));
        type(home, R.id.findPwd, "newpass88");
        click(home, R.id.find_pwd_two_btn);
        toast("密码修改成功");
        StandIn.waitFor("the login screen", () -> shown(home, R.id.userName));
        // After success the login screen comes back with the phone filled in.
        assertEquals(PHONE, text(home, R.id.userName));

        // The old password is now refused, and only the new one reaches the hearing list.
        type(home, R.id.pwdEt, "abc12345");
        click(home, R.id.login_btn);
        toast("用户名或密码错误");
        type(home, R.id.pwdEt, "newpass88");
        click(home, R.id.login_btn);
        StandIn.waitFor("the hearing list", () -> shown(home, R.id.head_log_out));
    }

    @Test
    public void anAnswerArrivingAfterTheScreenIsGoneIsDropped() throws Exception {
        type(home, R.id.findPwdPhone, PHONE);
        click(home, R.id.get_verification);
        // The phone check is the request whose answer arrives too late.
        answeredAfterTheScreenIsGone("GET", "/user/api/v1/users/actions/check");

        // The screens were destroyed, so step 1 is opened again on a fresh activity before the
        // step 2 request is tried.
        openStepOne();
        toStepTwo();
        type(home, R.id.findPwd, "newpass88");
        click(home, R.id.find_pwd_two_btn);
        answeredAfterTheScreenIsGone("PUT", "/user/api/v1/users");
    }

    private void toStepTwo() throws Exception {
        type(home, R.id.findPwdPhone, PHONE);
        click(home, R.id.get_verification);
        toast("验证码已发送，5分钟内有效");
        type(home, R.id.verificationCode, server.lastCode(PHONE));
        click(home, R.id.find_pwd_btn);
        StandIn.waitFor("recovery step 2", () -> shown(home, R.id.findPwd));
    }

    /**
     * The request has reached the server; the screen ends before its answer is handled. The wait
     * does not run the main looper, as StandIn.waitFor does, so the answer stays queued.
     */
    private void answeredAfterTheScreenIsGone(String method, String path) throws Exception {
        // Polls with plain sleeps for up to 10 seconds, every 20 ms, so the main looper does not
        // run while the request reaches the server.
        long end = System.currentTimeMillis() + 10000;
        while (server.lastRequest(method, path) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(500);
        StandIn.destroyScreens();
        // Running the looper for 2 seconds afterwards hands the queued answer to the destroyed
        // screen.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }
}
