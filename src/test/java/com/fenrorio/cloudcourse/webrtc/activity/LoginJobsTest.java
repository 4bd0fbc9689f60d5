/*
 * Robolectric tests that drive the splash and login screens through their views. Each test builds
 * a screen, types into fields and clicks views through the JobTest helpers, then checks toasts,
 * started activities, view state and what LoginPrefs holds. The saved login in LoginPrefs links
 * the cases, because the splash reads what the login screen saved. AppHost runs the app and waits
 * for the next started activity. The field checks are exercised in the order the screens apply
 * them, so each expected toast only appears once every earlier field is valid.
 */
package com.fenrorio.cloudcourse.webrtc.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrorio.cloudcourse.AppHost;
import com.fenrorio.cloudcourse.AppUtils;
import com.fenrorio.cloudcourse.R;
import com.fenrorio.cloudcourse.webrtc.JobTest;
import com.fenrorio.cloudcourse.webrtc.api.LoginPrefs;
import com.fenrorio.cloudcourse.webrtc.entity.UserInfoBean;
import com.fenrorio.cloudcourse.webrtc.fragment.CourseNowFragment;
import com.fenrorio.cloudcourse.webrtc.View.NoScrollViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Splash, login, auto-login, password reset and register (J1-J9). */
public class LoginJobsTest extends JobTest {

    /** J1: the splash opens the login screen unless a saved login is accepted, also when the permission request is closed. */
    @Test
    public void splashOpensLoginScreenWithoutAutoLoginOrWhenTheSavedLoginIsRefused() {
        // First case: nothing is saved, so the splash must hand over to the login screen and
        // finish itself.
        StartPageActivity splash = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        AppHost.run(1500);
        // No activity has started after this first 1500 ms run; the login screen is only awaited
        // afterwards.
        assertNull(AppHost.startNext());
        AppHost.waitForStart(LoginActivity.class);
        assertTrue(splash.isFinishing());

        // Second case: auto login is ticked but the saved password is wrong, so the splash's login
        // is refused and it still falls back to the login screen.
        LoginPrefs.getInstance().saveAutoLogin(true);
        LoginPrefs.getInstance().saveLogin(LECTURER, "not-the-password");
        splash = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        AppHost.waitForStart(LoginActivity.class);
        assertTrue(splash.isFinishing());

        // Third case: the saved login is valid, but with the camera permission denied the splash
        // asks for it first, and closing that dialog with its negative button must still lead to
        // the login screen rather than the main screen.
        LoginPrefs.getInstance().saveLogin(LECTURER, PASSWORD);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        splash = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        // The permission prompt is an AlertDialog, so the test waits until one exists before
        // clicking it.
        AppHost.waitFor("permission request", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.waitForStart(LoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    /** J3 + J4 + J1: with auto login ticked a login is saved, pre-filled, and the splash logs in with it. */
    @Test
    public void autoLoginTickedSavesTheLoginAndTheSplashLogsInWithIt() {
        LoginActivity screen = loginScreen();
        TextView toggle = screen.findViewById(R.id.fragment_login_auto_login);
        // The toggle's state is read from its left compound drawable: it starts as the unselect
        // image, and one click switches it to selected.
        assertEquals(R.mipmap.unselect, shadowOf(toggle.getCompoundDrawables()[0]).getCreatedFromResId());
        click(screen, R.id.fragment_login_auto_login);
        assertEquals(R.mipmap.selected, shadowOf(toggle.getCompoundDrawables()[0]).getCreatedFromResId());
        // The flag is stored as soon as the toggle is clicked, before any login happens.
        assertTrue(LoginPrefs.getInstance().isAutoLogin());
        type(screen, R.id.fragment_login_phone, GARDEN_USER);
        type(screen, R.id.fragment_login_pwd, PASSWORD);
        click(screen, R.id.fragment_login_login);
        mainScreen();
        // After a successful login with the flag set, the saved login key is the phone number.
        assertEquals(GARDEN_USER, LoginPrefs.getInstance().getLoginInfo().getKey());

        LoginActivity again = loginScreen();
        // A new login screen pre-fills both fields from the saved login.
        assertEquals(GARDEN_USER, text(again, R.id.fragment_login_phone));
        assertEquals(PASSWORD, text(again, R.id.fragment_login_pwd));

        // Replacing the shared user with an empty bean means the nickname checked below can only
        // come from the login the splash does itself.
        AppUtils.userInfo = new UserInfoBean();
        StartPageActivity splash = Robolectric.buildActivity(StartPageActivity.class).setup().get();
        LiveInfoActivity main = mainScreen();
        assertTrue(splash.isFinishing());
        assertEquals("阳光幼儿园", text(main, R.id.tv_nickname));

        // Unticking on the earlier screen clears the flag, and a fresh login screen then comes up
        // with an empty phone field.
        click(again, R.id.fragment_login_auto_login);
        assertFalse(LoginPrefs.getInstance().isAutoLogin());
        assertEquals("", text(loginScreen(), R.id.fragment_login_phone));
    }

    /** J4: a login without auto login opens the user's main screen and saves nothing. */
    @Test
    public void loginOpensTheMainScreenOfThatUser() {
        LoginActivity screen = loginScreen();
        type(screen, R.id.fragment_login_phone, LECTURER);
        type(screen, R.id.fragment_login_pwd, PASSWORD);
        click(screen, R.id.fragment_login_login);
        LiveInfoActivity main = mainScreen();
        expectToast("登录成功");
        assertTrue(screen.isFinishing());
        assertEquals("张老师", text(main, R.id.tv_nickname));
        // The group name comes from the user info that the login stored in AppUtils.
        assertEquals("讲师组", AppUtils.userInfo.getGroupname());
        // Without auto login the saved login key stays empty.
        assertEquals("", LoginPrefs.getInstance().getLoginInfo().getKey());
    }

    /** J4: phone and password are checked in order before the server is asked; its refusal is shown. */
    @Test
    public void loginChecksPhoneAndPasswordAndShowsTheServersRefusal() {
        LoginActivity screen = loginScreen();
        // An empty form fails on the phone check first.
        click(screen, R.id.fragment_login_login);
        expectToast("请输入手机号");
        // Both numbers fail the format check: the first has eleven digits but starts with 2, and
        // the second has only ten digits.
        for (String bad : new String[]{"23800000001", "1380000000"}) {
            type(screen, R.id.fragment_login_phone, bad);
            click(screen, R.id.fragment_login_login);
            expectToast("请正确输入手机号");
        }
        // A valid phone moves the failure on to the missing password.
        type(screen, R.id.fragment_login_phone, LECTURER);
        click(screen, R.id.fragment_login_login);
        expectToast("请输入密码");
        // This password passes the local checks, so the server is asked and its refusal is shown
        // as a toast.
        type(screen, R.id.fragment_login_pwd, "654321");
        click(screen, R.id.fragment_login_login);
        expectToast("密码不正确");
        // After the refusal no activity is started and the login screen stays open.
        assertNull(AppHost.startNext());
        assertFalse(screen.isFinishing());
    }

    /** J2: the tabs switch the pager between the login and the register page; back closes the screen. */
    @Test
    @Config(qualifiers = "xxhdpi")
    public void tabsSwitchBetweenLoginAndRegisterPages() {
        LoginActivity screen = loginScreen();
        NoScrollViewPager pager = screen.findViewById(R.id.viewpager);
        assertEquals(0, pager.getCurrentItem());
        click(screen, R.id.tab_register);
        assertEquals(1, pager.getCurrentItem());
        // 36 sp selected and 26 dp plain, at density 3.
        assertEquals(108, ((TextView) screen.findViewById(R.id.tab_register)).getTextSize(), 0.5);
        assertEquals(78, ((TextView) screen.findViewById(R.id.tab_login)).getTextSize(), 0.5);
        // Switching to the register tab shows the register button, and switching back shows the
        // login button; the back arrow then finishes the screen.
        assertTrue(screen.findViewById(R.id.fragment_regiest_regiest_done).isShown());
        click(screen, R.id.tab_login);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(screen.findViewById(R.id.fragment_login_login).isShown());
        click(screen, R.id.iv_back);
        assertTrue(screen.isFinishing());
    }

    /** J5-J7: the reset panel sends a code, the new password is set with it and logs the user in. */
    @Test
    public void passwordResetWithTheSmsCodeLetsTheUserLogInWithTheNewPassword() {
        // newUser gives a registered mobile, so the reset request can succeed.
        String mobile = newUser();
        LoginActivity screen = loginScreen();
        // The reset link hides the login panel and shows the reset panel within the same screen.
        click(screen, R.id.tv_turn2FindPwd);
        assertEquals(View.GONE, screen.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_find_pwd).getVisibility());
        type(screen, R.id.et_phone_findPwd, mobile);
        // smsCode returns the code the server issued for this mobile and purpose while the click
        // runs.
        String code = smsCode(mobile, "resetpwd", () -> click(screen, R.id.tv_captchaGet));
        expectToast("验证码已发送");
        // Right after sending, the button shows a countdown, which the pattern matches from 50s to
        // 59s, and the button stays disabled while it runs.
        AppHost.waitFor("countdown", () -> text(screen, R.id.tv_captchaGet).matches("5\\ds"));
        assertFalse(screen.findViewById(R.id.tv_captchaGet).isEnabled());

        type(screen, R.id.et_captcha_findPwd, code);
        type(screen, R.id.et_pwd_findPwd, "newpass1");
        type(screen, R.id.et_pwd2_findPwd, "newpass1");
        click(screen, R.id.tv_findPwd);
        expectToast("密码修改成功");
        // A successful reset clears the code field, returns to the login panel and stops the
        // countdown, which re-enables the code button.
        assertEquals("", text(screen, R.id.et_captcha_findPwd));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_find_pwd).getVisibility());
        AppHost.waitFor("countdown stopped", () -> screen.findViewById(R.id.tv_captchaGet).isEnabled());

        // The new password is then accepted by the ordinary login.
        type(screen, R.id.fragment_login_phone, mobile);
        type(screen, R.id.fragment_login_pwd, "newpass1");
        click(screen, R.id.fragment_login_login);
        mainScreen();
    }

    /** J5-J7: the reset fields are checked in order; a wrong code is refused by the server. */
    @Test
    public void passwordResetChecksItsFieldsInOrder() {
        LoginActivity screen = loginScreen();
        click(screen, R.id.tv_turn2FindPwd);
        // With no phone typed, the code button fails on the phone check.
        click(screen, R.id.tv_captchaGet);
        expectToast("请输入手机号");
        type(screen, R.id.et_phone_findPwd, "1380000000");
        click(screen, R.id.tv_captchaGet);
        expectToast("请正确输入手机号");
        // The reset button applies the same phone format check before anything else.
        click(screen, R.id.tv_findPwd);
        expectToast("请正确输入手机号");
        type(screen, R.id.et_phone_findPwd, GARDEN_USER);
        click(screen, R.id.tv_findPwd);
        expectToast("请输入验证码");
        // Any code passes this step; only the server judges it, at the end.
        type(screen, R.id.et_captcha_findPwd, "000000");
        click(screen, R.id.tv_findPwd);
        expectToast("请输入密码");
        // Five and seventeen characters both fall outside the 6 to 16 range and get the same
        // toast; six characters pass.
        type(screen, R.id.et_pwd_findPwd, "12345");
        click(screen, R.id.tv_findPwd);
        expectToast("密码有效长度:6-16");
        type(screen, R.id.et_pwd_findPwd, "12345678901234567");
        click(screen, R.id.tv_findPwd);
        expectToast("密码有效长度:6-16");
        type(screen, R.id.et_pwd_findPwd, "123456");
        click(screen, R.id.tv_findPwd);
        expectToast("请输入确认密码");
        // The confirmation differs by one character, so the match check fails.
        type(screen, R.id.et_pwd2_findPwd, "1234567");
        click(screen, R.id.tv_findPwd);
        expectToast("两次密码输入不一致");
        // With every local check passed, the made-up code reaches the server and is refused.
        type(screen, R.id.et_pwd2_findPwd, "123456");
        click(screen, R.id.tv_findPwd);
        expectToast("验证码不正确");

        // The back link returns from the reset panel to the login panel.
        click(screen, R.id.tv_backToLogin);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_login).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.layout_find_pwd).getVisibility());
    }

    /** J8-J9: a new mobile gets a code and registers; the main screen shows the new user with no courses. */
    @Test
    public void registerWithTheSmsCodeOpensTheMainScreenOfTheNewUser() {
        // freshMobile gives a mobile that is not yet registered.
        String mobile = freshMobile();
        LoginActivity screen = loginScreen();
        click(screen, R.id.tab_register);
        type(screen, R.id.fragment_regiest_phone, mobile);
        // The register page's code button asks with the register purpose, unlike the reset panel.
        String code = smsCode(mobile, "register", () -> click(screen, R.id.fragment_regiest_rege_get));
        expectToast("验证码已发送");
        AppHost.waitFor("countdown", () -> text(screen, R.id.fragment_regiest_rege_get).matches("5\\ds"));
        assertFalse(screen.findViewById(R.id.fragment_regiest_rege_get).isEnabled());

        type(screen, R.id.fragment_regiest_nickname, "新的园所");
        type(screen, R.id.fragment_regiest_passwd, "abcdef");
        type(screen, R.id.fragment_regiest_rege, code);
        // On success the main screen opens and the login screen finishes.
        click(screen, R.id.fragment_regiest_regiest_done);
        LiveInfoActivity main = mainScreen();
        expectToast("注册成功");
        assertTrue(screen.isFinishing());
        assertEquals("新的园所", text(main, R.id.tv_nickname));
        // A new registration is placed in the garden user group.
        assertEquals("园所用户", AppUtils.userInfo.getGroupname());
        ListView list = courseList(main, CourseNowFragment.class);
        // The list gets a second to load before it is checked; it is then empty and its empty view
        // is shown.
        AppHost.run(1000);
        assertEquals(0, list.getCount());
        assertTrue(list.getEmptyView().isShown());
    }

    /** J8-J9: the register fields are checked in order; a registered mobile gets no code. */
    @Test
    public void registerChecksItsFieldsInOrder() {
        LoginActivity screen = loginScreen();
        click(screen, R.id.tab_register);
        // The register code button checks the phone alone: first an empty one, then one starting
        // with 2.
        click(screen, R.id.fragment_regiest_rege_get);
        expectToast("请输入手机号");
        type(screen, R.id.fragment_regiest_phone, "23900000001");
        click(screen, R.id.fragment_regiest_rege_get);
        expectToast("请正确输入手机号");
        // An already registered mobile passes the format checks, but the server refuses to send a
        // code.
        type(screen, R.id.fragment_regiest_phone, GARDEN_USER);
        click(screen, R.id.fragment_regiest_rege_get);
        expectToast("手机号已被注册");

        // The register button checks the nickname before the phone, so the phone still filled in
        // from above does not matter yet.
        click(screen, R.id.fragment_regiest_regiest_done);
        expectToast("请输入用户名");
        // These nicknames have 3 and 11 characters, both outside the 4 to 10 range.
        for (String nickname : new String[]{"小园所", "十一个字的园所名字太长"}) {
            type(screen, R.id.fragment_regiest_nickname, nickname);
            click(screen, R.id.fragment_regiest_regiest_done);
            expectToast("用户名有效长度：4-10");
        }
        type(screen, R.id.fragment_regiest_nickname, "新的园所");
        // The phone is cleared so that the register button's own phone checks can be reached.
        type(screen, R.id.fragment_regiest_phone, "");
        click(screen, R.id.fragment_regiest_regiest_done);
        expectToast("请输入手机号");
        // Twelve digits fail the format check.
        type(screen, R.id.fragment_regiest_phone, "139000000011");
        click(screen, R.id.fragment_regiest_regiest_done);
        expectToast("请正确输入手机号");
        // An unregistered mobile passes, so the password check comes next.
        type(screen, R.id.fragment_regiest_phone, freshMobile());
        click(screen, R.id.fragment_regiest_regiest_done);
        expectToast("请输入注册密码");
        // Five characters are one short of the six-character minimum.
        type(screen, R.id.fragment_regiest_passwd, "abcde");
        click(screen, R.id.fragment_regiest_regiest_done);
        expectToast("密码有效长度：6-16");
        type(screen, R.id.fragment_regiest_passwd, "abcdef");
        click(screen, R.id.fragment_regiest_regiest_done);
        expectToast("请输入短信验证码");
        // Three and nine digits fall outside the 4 to 8 range for the code.
        for (String captcha : new String[]{"123", "123456789"}) {
            type(screen, R.id.fragment_regiest_rege, captcha);
            click(screen, R.id.fragment_regiest_regiest_done);
            expectToast("验证码有效长度：4-8");
        }
        // Four digits pass the length check, so the server is asked and refuses the code, and no
        // activity is started.
        type(screen, R.id.fragment_regiest_rege, "1234");
        click(screen, R.id.fragment_regiest_regiest_done);
        expectToast("验证码不正确");
        assertNull(AppHost.startNext());
    }
}
