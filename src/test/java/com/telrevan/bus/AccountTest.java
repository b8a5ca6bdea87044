/*
 * Robolectric tests that drive the account pages through their widgets against a test server:
 * login, registration with its SMS code, filling in a nickname and head image, password reset and
 * change, my info, and logout. Each test checks three sides. These are what the pages show and
 * toast, what the app kept in the "user" preferences file, and what the server holds or answers to
 * a fresh login.
 */
package com.telrevan.bus;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.alibaba.fastjson.JSONObject;
import com.telrevan.bus.activity.FillInfomationActivity;
import com.telrevan.bus.activity.ForgotPswActivity;
import com.telrevan.bus.activity.MainActivity;
import com.telrevan.bus.activity.MyInfoActivity;
import com.telrevan.bus.activity.ReSetPswActivity;
import com.telrevan.bus.activity.RegisteActivity;
import com.telrevan.bus.activity.StartActivity;
import com.telrevan.bus.util.DeviceUtil;
import com.telrevan.bus.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, register, fill in the new user's info, forgotten and changed password, my info, log out. */
public class AccountTest extends AppTest {
    /**
     * A number with no account before registration; the forgotten-password test relies on it being
     * unregistered.
     */
    private static final String NEW_PHONE = "13900139000";

    /**
     * Lets pending work finish so the page is ready before typing.
     */
    private StartActivity start() {
        StartActivity start = launch(StartActivity.class, new Intent(app, StartActivity.class));
        settle();
        return start;
    }

    private String user(String key) {
        // Reads through PreferenceHelper, so a key never written or cleared comes back as "".
        return PreferenceHelper.readString(app, "user", key);
    }

    /** What the server answers to a login, as another client would ask. */
    private int loginCode(String phone, String password) throws Exception {
        // Sends the MD5 of the password, matching the hash the server keeps; tests expect 200 when
        // accepted and 1015 for a wrong password.
        return call("/login", "cellphone", phone, "password", DeviceUtil.getMD5(password)).getIntValue("code");
    }

    private JSONObject serverUser(String phone) {
        // Null means no account for that phone, which shows that a refused registration created
        // nothing.
        for (Object user : server.data().getJSONArray("users")) {
            if (phone.equals(((JSONObject) user).getString("cellphone"))) {
                return (JSONObject) user;
            }
        }
        return null;
    }

    /** The code the SMS brings to the phone. */
    private String sms(String phone) {
        // Read from the server's data, so a test can type the real code or pick one that surely
        // differs.
        return server.data().getJSONObject("verifies").getString(phone);
    }

    private void toastAfter(Runnable action, String toast) {
        // Clears recorded toasts first, so a same-text toast from an earlier step cannot satisfy
        // the wait.
        ShadowToast.reset();
        action.run();
        waitForToast(toast);
    }

    /** Registers NEW_PHONE from the launcher and returns the info page it leads to. */
    private FillInfomationActivity register() {
        clickText(start(), "注册");
        RegisteActivity reg = next(RegisteActivity.class);
        type(reg, R.id.phone, NEW_PHONE);
        // Waiting for the toast makes sure a code is stored before sms reads it.
        toastAfter(() -> clickText(reg, "获取验证码"), "验证码已发送，请查收");
        type(reg, R.id.yzm, sms(NEW_PHONE));
        type(reg, R.id.psw1, "abc123");
        type(reg, R.id.psw2, "abc123");
        clickText(reg, "我已阅读并同意");
        clickText(reg, "注册");
        return next(FillInfomationActivity.class);
    }

    /** Picks "拍照" or "从相册选择" in the head image pop-up. */
    private void choose(int id) {
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(id).performClick();
        assertFalse(popup.isShowing());
    }

    /** Answers the crop request as the crop app would: the cropped picture written where asked. */
    private Uri crop(Activity caller) throws IOException {
        Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", request.getAction());
        // The crop request names its output file in EXTRA_OUTPUT; a 150 by 150 picture is written
        // there for the page to show after the result.
        File out = new File(((Uri) request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(150, 150, BufferedImage.TYPE_INT_RGB), "png", out);
        answer(caller, Activity.RESULT_OK, null);
        // The request's data is the picture being cropped, returned so tests can check its source.
        return request.getData();
    }

    private static void back(Activity activity) {
        // Sends a whole press, down then up, because Activity handles the back key on release.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void logIn() {
        StartActivity start = start();
        type(start, R.id.phoneE, PHONE);
        type(start, R.id.mmE, PASSWORD);
        clickText(start, "登录");
        next(MainActivity.class);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        // A login keeps nickname, full head image URL, a 32-character token, the phone and the
        // plain password.
        assertEquals("小巴乘客", user("nick"));
        assertEquals(server.url() + "/img/avatar-1.png", user("headimg"));
        assertEquals(32, user("token").length());
        assertEquals(PHONE, user("cellphone"));
        assertEquals(PASSWORD, user("password"));
        assertTrue(start.isFinishing());
    }

    @Test
    public void logInRefusesWrongFormAndWrongPassword() {
        StartActivity start = start();
        // Ten digits starting with 2 fail the phone check, and then five characters fail the
        // password check; neither reaches the server.
        type(start, R.id.phoneE, "2380013800");
        type(start, R.id.mmE, PASSWORD);
        toastAfter(() -> clickText(start, "登录"), "手机号码格式错误");
        type(start, R.id.phoneE, PHONE);
        type(start, R.id.mmE, "12345");
        toastAfter(() -> clickText(start, "登录"), "密码格式错误");
        assertNull(server.lastParams("/login"));
        // A well-formed but wrong password is refused: no token is stored and no page starts.
        type(start, R.id.mmE, "654321");
        toastAfter(() -> clickText(start, "登录"), "用户名或密码错误");   // 1015
        assertEquals("", user("token"));
        assertFalse(start.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    @Test
    public void registerLeadsToFillingInInfo() throws Exception {
        register();
        JSONObject created = serverUser(NEW_PHONE);
        // The server keeps only the password's MD5 while the app keeps the plain text, and the new
        // account logs in at once.
        assertEquals(DeviceUtil.getMD5("abc123"), created.getString("password"));
        assertEquals(NEW_PHONE, user("cellphone"));
        assertEquals("abc123", user("password"));
        assertEquals(32, user("token").length());
        assertEquals(200, loginCode(NEW_PHONE, "abc123"));
    }

    @Test
    public void registerChecksEachInput() {
        clickText(start(), "注册");
        RegisteActivity reg = next(RegisteActivity.class);
        // Pins the order of checks: a ten-digit number, then a registered one, are both refused
        // before any code is sent, and the button keeps its label.
        type(reg, R.id.phone, "1380013800");
        toastAfter(() -> clickText(reg, "获取验证码"), "您输入的手机号码有误");
        type(reg, R.id.phone, PHONE);
        toastAfter(() -> clickText(reg, "获取验证码"), "该手机号已被注册");
        assertNull(server.lastParams("/sendVerify"));
        assertEquals("获取验证码", text(reg.getWindow().getDecorView(), R.id.getyzm));

        type(reg, R.id.phone, NEW_PHONE);
        type(reg, R.id.yzm, "123456");
        type(reg, R.id.psw1, "abc123");
        type(reg, R.id.psw2, "abc124");
        toastAfter(() -> clickText(reg, "注册"), "两次输入密码不一致");
        type(reg, R.id.psw2, "abc123");
        toastAfter(() -> clickText(reg, "注册"), "请获取验证码");

        // the code is asked for, and the button counts down until it may be asked again
        toastAfter(() -> clickText(reg, "获取验证码"), "验证码已发送，请查收");
        // Right after sending, the button shows a countdown and is not clickable; reaching 58s
        // proves the timer runs.
        assertEquals("59s  ", text(reg.getWindow().getDecorView(), R.id.getyzm));
        assertFalse(reg.findViewById(R.id.getyzm).isClickable());
        waitFor(() -> "58s  ".equals(text(reg.getWindow().getDecorView(), R.id.getyzm)));
        toastAfter(() -> clickText(reg, "注册"), "请阅读并同意协议");
        clickText(reg, "我已阅读并同意");
        String code = sms(NEW_PHONE);
        // If the real code is 000000 it types 000001, otherwise 000000, so the code is surely
        // wrong.
        type(reg, R.id.yzm, code.equals("000000") ? "000001" : "000000");
        toastAfter(() -> clickText(reg, "注册"), "验证码错误");
        // After a wrong code the button shows its label again instead of the countdown.
        assertEquals("获取验证码", text(reg.getWindow().getDecorView(), R.id.getyzm));
        type(reg, R.id.yzm, "");
        toastAfter(() -> clickText(reg, "注册"), "请输入完整的信息");
        assertNull(server.lastParams("/regist"));
        assertNull(serverUser(NEW_PHONE));
    }

    @Test
    public void fillInNicknameAndHeadImageFromCamera() throws Exception {
        FillInfomationActivity fill = register();
        ImageView head = fill.findViewById(R.id.head_img);
        // The new user's page shows the default nickname and fetches the default avatar.
        waitFor(() -> "小巴乘客".equals(text(fill.getWindow().getDecorView(), R.id.name)));
        waitFor(() -> server.lastParams("/img/default-avatar.png") != null);
        int served = 0xff000000 | ("/img/default-avatar.png".hashCode() & 0xffffff);   // the stand-in's picture
        // The pixel must be opaque with the low 24 bits of the path's hash as its colour, tying
        // the shown image to the fetched file.
        waitFor(() -> ((BitmapDrawable) head.getDrawable()).getBitmap().getPixel(2, 2) == served);

        // An empty nickname is refused with nothing sent.
        type(fill, R.id.name, "");
        toastAfter(() -> clickText(fill, "下一步"), "昵称不合法,请重新输入");
        assertNull(server.lastParams("/modifyNickname"));

        head.performClick();
        choose(R.id.paizhao);
        // Answering the camera with RESULT_OK and no data leads the page on to a crop request.
        Intent camera = shadowOf(fill).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        answer(fill, Activity.RESULT_OK, null);
        // The crop works on the file the camera was told to write, and the head view then shows
        // the 150-pixel result.
        assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop(fill));
        assertEquals(150, ((BitmapDrawable) head.getDrawable()).getBitmap().getWidth());
        type(fill, R.id.name, "新乘客");
        clickText(fill, "下一步");
        next(MainActivity.class);

        JSONObject created = serverUser(NEW_PHONE);
        assertEquals("新乘客", created.getString("nickname"));
        // The upload is stored under /img/upload/ and the app keeps it as a full URL on the
        // server's address.
        assertTrue(created.getString("avatar").matches("/img/upload/\\d+-1\\.png"));
        assertEquals("新乘客", user("nick"));
        assertEquals(server.url() + created.getString("avatar"), user("headimg"));
    }

    @Test
    public void forgottenPasswordForRegisteredPhoneOnly() throws Exception {
        clickText(start(), "忘记密码");
        ForgotPswActivity forgot = next(ForgotPswActivity.class);
        type(forgot, R.id.phoneE, NEW_PHONE);
        // An unregistered number is refused before any code is sent.
        toastAfter(() -> clickText(forgot, "获取验证码"), "改手机号还未注册，请注册");
        assertNull(server.lastParams("/sendVerify"));

        type(forgot, R.id.phoneE, PHONE);
        toastAfter(() -> clickText(forgot, "获取验证码"), "验证码已发送，请查收");
        String code = sms(PHONE);
        // A surely wrong code, then the right code with mismatching passwords; neither reaches the
        // reset call.
        type(forgot, R.id.yamE, code.equals("000000") ? "000001" : "000000");
        type(forgot, R.id.newpswE1, "abc123");
        type(forgot, R.id.pswE2, "abc123");
        toastAfter(() -> clickText(forgot, "确定"), "验证码错误");
        type(forgot, R.id.yamE, code);
        type(forgot, R.id.pswE2, "abc124");
        toastAfter(() -> clickText(forgot, "确定"), "两次密码输入不一致");
        assertNull(server.lastParams("/resetPassword"));

        type(forgot, R.id.pswE2, "abc123");
        clickText(forgot, "确定");
        // A reset logs in directly; afterwards the server accepts only the new password.
        next(MainActivity.class);
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isFinishing());
        assertEquals("abc123", user("password"));
        assertEquals(32, user("token").length());
        assertEquals(200, loginCode(PHONE, "abc123"));
        assertEquals(1015, loginCode(PHONE, PASSWORD));
    }

    @Test
    public void changePasswordChecksOldOneThenLogsInAgain() throws Exception {
        MainActivity main = login();
        click(main.getWindow().getDecorView(), R.id.btn5);
        ReSetPswActivity reset = next(ReSetPswActivity.class);
        // A wrong old password leaves the page open and the old password still working.
        type(reset, R.id.psw1, "654321");
        type(reset, R.id.psw2, "abc123");
        type(reset, R.id.psw3, "abc123");
        toastAfter(() -> clickText(reset, "确定"), "旧密码错误");   // 1014
        assertFalse(reset.isFinishing());
        assertEquals(200, loginCode(PHONE, PASSWORD));

        type(reset, R.id.psw1, PASSWORD);
        toastAfter(() -> clickText(reset, "确定"), "密码修改成功,请重新登录");
        // The start page opens without its animation, both earlier pages finish, and the new
        // password is already filled in.
        StartActivity start = next(StartActivity.class);
        assertFalse(start.getIntent().getBooleanExtra("animator", true));
        assertTrue(reset.isFinishing());
        assertTrue(main.isFinishing());
        assertEquals("abc123", text(start.getWindow().getDecorView(), R.id.mmE));
        assertEquals(200, loginCode(PHONE, "abc123"));
        assertEquals(1015, loginCode(PHONE, PASSWORD));
    }

    @Test
    public void myInfoSendsChangesWhenLeavingAndRefusesEmptyName() throws Exception {
        MainActivity main = login();
        click(main.getWindow().getDecorView(), R.id.head_img);
        MyInfoActivity info = next(MyInfoActivity.class);
        assertEquals("小巴乘客", text(info.getWindow().getDecorView(), R.id.name));
        assertEquals(PHONE, text(info.getWindow().getDecorView(), R.id.phone));

        type(info, R.id.name, "");
        // Leaving with an empty name is blocked by a toast.
        toastAfter(() -> back(info), "姓名不能为空");
        assertFalse(info.isFinishing());

        type(info, R.id.name, "阿巴");
        // r1 opens the head image pop-up; the album choice starts ACTION_PICK, and the picked URI
        // is what gets cropped.
        click(info.getWindow().getDecorView(), R.id.r1);
        choose(R.id.xiangce);
        assertEquals(Intent.ACTION_PICK, shadowOf(info).peekNextStartedActivityForResult().intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        answer(info, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, crop(info));
        assertEquals(150, ((BitmapDrawable) ((ImageView) info.findViewById(R.id.head_img)).getDrawable()).getBitmap().getWidth());
        // On leaving, the server gets the new nickname and an upload named head.jpg, and the app's
        // stored copy matches.
        clickText(info, "返回");
        waitFor(info::isFinishing);

        JSONObject seeded = serverUser(PHONE);
        assertEquals("阿巴", seeded.getString("nickname"));
        assertEquals("head.jpg", server.lastParams("/modifyAvatar").get("img"));
        assertTrue(seeded.getString("avatar").matches("/img/upload/1-1\\.png"));
        assertEquals("阿巴", user("nick"));
        assertEquals(server.url() + seeded.getString("avatar"), user("headimg"));
    }

    @Test
    public void logOutClearsUserAndBackTwiceLeaves() {
        MainActivity main = login();
        click(main.getWindow().getDecorView(), R.id.btn6);
        // Confirming clears token, phone and password and returns to an empty start page.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.sure_dialog).performClick();
        assertEquals("", user("token"));
        assertEquals("", user("cellphone"));
        assertEquals("", user("password"));
        assertTrue(main.isFinishing());
        StartActivity start = next(StartActivity.class);
        assertEquals("", text(start.getWindow().getDecorView(), R.id.phoneE));

        // Logging in again shows login still works after logout; the main page then needs two back
        // presses, the first only toasting.
        type(start, R.id.phoneE, PHONE);
        type(start, R.id.mmE, PASSWORD);
        clickText(start, "登录");
        MainActivity again = next(MainActivity.class);
        settle();
        toastAfter(() -> back(again), "再按一次退出");
        assertFalse(again.isFinishing());
        back(again);
        assertTrue(again.isFinishing());
    }
}
