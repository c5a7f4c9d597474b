package com.zennotec.home.fragment.regist;

import android.widget.EditText;
import android.widget.TextView;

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

/** Registration from the account page of the login screen: step 1 (phone, SMS code, password), step 2 (name). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private CourtServer server;
    private HomeActivity home;

    @Before
    public void openStepOne() throws Exception {
        server = StandIn.server();
        home = StandIn.openHome();
        click(R.id.login_entry_tv);
        StandIn.waitFor("the account page", () -> shown(R.id.regist_tv));
        click(R.id.regist_tv);
        StandIn.waitFor("registration step 1", () -> shown(R.id.phoneNum));
        server.clearLog();
    }

    @After
    public void close() {
        server.clearFaults();
        StandIn.closeScreens();
    }

    @Test
    public void stepOneRefusesARegisteredPhoneThenChecksTheSmsCodeAndGoesToStepTwo() throws Exception {
        type(R.id.phoneNum, "13800000001");
        click(R.id.registOneVerificationCodeTv);
        toast("该手机号已注册");
        assertNull(server.lastRequest("GET", "/verification-code/api/v1/verification-codes"));

        type(R.id.phoneNum, "13900000101");
        click(R.id.registOneVerificationCodeTv);
        toast("验证码已发送，5分钟内有效");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("89s", text(R.id.verificationCodeTv));

        type(R.id.verificationCodeEdit, "000000".equals(server.lastCode("13900000101")) ? "111111" : "000000");
        type(R.id.registPwd, "reg12345");
        click(R.id.registOneBtn);
        toast("验证码错误");
        type(R.id.verificationCodeEdit, server.lastCode("13900000101"));
        click(R.id.registOneBtn);
        StandIn.waitFor("registration step 2", () -> shown(R.id.registName));
        assertEquals("13900000101", home.phone);
        assertEquals("reg12345", home.password);
    }

    @Test
    public void theCodeButtonStaysLockedForNinetySecondsAndACodeMustBeRequestedAgainAfter() throws Exception {
        type(R.id.phoneNum, "13900000102");
        click(R.id.registOneVerificationCodeTv);
        toast("验证码已发送，5分钟内有效");
        click(R.id.registOneVerificationCodeTv);
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals("0s", text(R.id.verificationCodeTv));
        assertEquals(1, server.requests("GET", "/verification-code/api/v1/verification-codes").size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("获取验证码", text(R.id.verificationCodeTv));
        type(R.id.verificationCodeEdit, server.lastCode("13900000102"));
        type(R.id.registPwd, "reg12345");
        click(R.id.registOneBtn);
        assertEquals("请先获取验证码", ShadowToast.getTextOfLatestToast());
        assertNull(server.lastRequest("POST", "/verification-code/api/v1/verification-codes/actions/check"));
    }

    @Test
    public void stepTwoCreatesTheAccountThatThenLogsInFromTheLoginScreen() throws Exception {
        toStepTwo("13900000103", "reg12345");
        type(R.id.registName, "赵六");
        click(R.id.registTwoBtn);
        toast("注册成功，请登录");
        StandIn.waitFor("the login screen", () -> shown(R.id.userName));
        assertEquals("赵六", server.user("13900000103").getString("name"));
        assertEquals("13900000103", text(R.id.userName));
        assertEquals("", text(R.id.pwdEt));

        type(R.id.pwdEt, "reg12345");
        click(R.id.login_btn);
        StandIn.waitFor("the hearing list", () -> shown(R.id.head_log_out));
    }

    @Test
    public void aRefusedTokenAtStepTwoFetchesANewOneAndTheNextTapRegisters() throws Exception {
        toStepTwo("13900000104", "reg12345");
        type(R.id.registName, "孙七");
        server.revokeTokens();
        click(R.id.registTwoBtn);
        toast("认证已过期，正在重新获取，请稍后再试");
        StandIn.waitFor("a new token", () -> !home.dialog.isShowing());
        assertNull(server.user("13900000104"));
        click(R.id.registTwoBtn);
        toast("注册成功，请登录");
        assertEquals("孙七", server.user("13900000104").getString("name"));
    }

    private void toStepTwo(String phone, String password) throws Exception {
        type(R.id.phoneNum, phone);
        click(R.id.registOneVerificationCodeTv);
        toast("验证码已发送，5分钟内有效");
        type(R.id.verificationCodeEdit, server.lastCode(phone));
        type(R.id.registPwd, password);
        click(R.id.registOneBtn);
        StandIn.waitFor("registration step 2", () -> shown(R.id.registName));
    }

    private boolean shown(int id) {
        return home.findViewById(id) != null && home.findViewById(id).isShown();
    }

    private void type(int id, String value) {
        ((EditText) home.findViewById(id)).setText(value);
    }

    private void click(int id) {
        home.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static void toast(String expected) throws Exception {
        StandIn.waitFor("the toast " + expected, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }
}
