/*
 * Exercises the two-step registration reached from the account page. Step 1 refuses a registered
 * phone, sends an SMS code behind a 90-second button lock, and checks the code with the password.
 * Step 2 sends the name and returns to the login screen with the phone filled in. openStepOne
 * opens step 1 before each test and clears the server log; toStepTwo passes step 1 with the code
 * the server last issued. Each test uses a different unregistered phone, so an account created by
 * one test does not affect another.
 */
package com.zennotec.home.fragment.regist;

import com.zennotec.StandIn;
import com.zennotec.home.activity.HomeActivity;
import com.zennotec.yhy.ts.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.court.CourtServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static com.zennotec.StandIn.click;
import static com.zennotec.StandIn.shown;
import static com.zennotec.StandIn.text;
import static com.zennotec.StandIn.toast;
import static com.zennotec.StandIn.type;

/** Registration from the account page of the login screen: step 1 (phone, SMS code, password), step 2 (name). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private CourtServer server;
    private HomeActivity home;

    @Before
    public void openStepOne() throws Exception {
        server = StandIn.server();
        home = StandIn.openHome();
        click(home, R.id.login_entry_tv);
        StandIn.waitFor("the account page", () -> shown(home, R.id.regist_tv));
        click(home, R.id.regist_tv);
        StandIn.waitFor("registration step 1", () -> shown(home, R.id.phoneNum));
        // Cleared after navigation, so request checks see only this test's calls.
        server.clearLog();
    }

    @After
    public void close() {
        server.clearFaults();
        StandIn.closeScreens();
    }

    @Test
    public void stepOneRefusesARegisteredPhoneThenChecksTheSmsCodeAndGoesToStepTwo() throws Exception {
        // A registered phone is refused with a toast, and no code is requested.
        type(home, R.id.phoneNum, "13800000001");
        click(home, R.id.registOneVerificationCodeTv);
        toast("该手机号已注册");
        assertNull(server.lastRequest("GET", "/verification-code/api/v1/verification-codes"));

        type(home, R.id.phoneNum, "13900000101");
        click(home, R.id.registOneVerificationCodeTv);
        toast("验证码已发送，5分钟内有效");
        // One second after sending, the lock reads 89s.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("89s", text(home, R.id.verificationCodeTv));

        // Types a code sure to be wrong: if the issued code is 000000, 111111 is typed instead.
        type(home, R.id.verificationCodeEdit, "000000".equals(server.lastCode("13900000101")) ? "111111" : "000000");
        type(home, R.id.registPwd, "reg12345");
        click(home, R.id.registOneBtn);
        toast("验证码错误");
        type(home, R.id.verificationCodeEdit, server.lastCode("13900000101"));
        click(home, R.id.registOneBtn);
        StandIn.waitFor("registration step 2", () -> shown(home, R.id.registName));
        // Step 1's phone and password stay on the activity for step 2 to send.
        assertEquals("13900000101", home.phone);
        assertEquals("reg12345", home.password);
    }

    @Test
    public void theCodeButtonStaysLockedForNinetySecondsAndTheCodeStillCountsAfter() throws Exception {
        type(home, R.id.phoneNum, "13900000102");
        click(home, R.id.registOneVerificationCodeTv);
        toast("验证码已发送，5分钟内有效");
        // A second tap during the lock sends nothing, so the log later holds exactly one code
        // request.
        click(home, R.id.registOneVerificationCodeTv);
        // At 90 seconds the label reads 0s and the button is still locked; one second later its
        // normal label returns.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals("0s", text(home, R.id.verificationCodeTv));
        assertEquals(1, server.requests("GET", "/verification-code/api/v1/verification-codes").size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("获取验证码", text(home, R.id.verificationCodeTv));
        type(home, R.id.verificationCodeEdit, server.lastCode("13900000102")); // valid for five minutes
        type(home, R.id.registPwd, "reg12345");
        click(home, R.id.registOneBtn);
        StandIn.waitFor("registration step 2", () -> shown(home, R.id.registName));
    }

    @Test
    public void stepTwoCreatesTheAccountThatThenLogsInFromTheLoginScreen() throws Exception {
        toStepTwo("13900000103", "reg12345");
        type(home, R.id.registName, "赵六");
        click(home, R.id.registTwoBtn);
        toast("注册成功，请登录");
        StandIn.waitFor("the login screen", () -> shown(home, R.id.userName));
        // The name is stored on the server, the phone is carried to the login screen, and the
        // password field is left empty.
        assertEquals("赵六", server.user("13900000103").getString("name"));
        assertEquals("13900000103", text(home, R.id.userName));
        assertEquals("", text(home, R.id.pwdEt));

        type(home, R.id.pwdEt, "reg12345");
        click(home, R.id.login_btn);
        StandIn.waitFor("the hearing list", () -> shown(home, R.id.head_log_out));
    }

    @Test
    public void aRefusedTokenAtStepTwoFetchesANewOneAndTheNextTapRegisters() throws Exception {
        toStepTwo("13900000104", "reg12345");
        type(home, R.id.registName, "孙七");
        // Makes the server refuse the token the app holds, so the next registration attempt is
        // rejected.
        server.revokeTokens();
        click(home, R.id.registTwoBtn);
        toast("认证已过期，正在重新获取，请稍后再试");
        // The closed dialog marks the end of fetching a new token; no account exists yet.
        StandIn.waitFor("a new token", () -> !home.dialog.isShowing());
        assertNull(server.user("13900000104"));
        // The second tap uses the new token and creates the account.
        click(home, R.id.registTwoBtn);
        toast("注册成功，请登录");
        assertEquals("孙七", server.user("13900000104").getString("name"));
    }

    private void toStepTwo(String phone, String password) throws Exception {
        type(home, R.id.phoneNum, phone);
        click(home, R.id.registOneVerificationCodeTv);
        toast("验证码已发送，5分钟内有效");
        type(home, R.id.verificationCodeEdit, server.lastCode(phone));
        type(home, R.id.registPwd, password);
        click(home, R.id.registOneBtn);
        StandIn.waitFor("registration step 2", () -> shown(home, R.id.registName));
    }
}
