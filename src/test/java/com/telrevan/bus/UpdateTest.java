/*
 * Tests StartActivity's launch sequence: it saves the server's common info into preferences,
 * offers an update when the server's latest version calls for it, and otherwise goes on to log in
 * with saved credentials. Each test edits the server data before start() to pick its case. Update
 * dialogs are recognised by their tipcc view and counted over every dialog shown, including
 * dismissed ones, so a count of 1 after a second launch means no new offer. The last test follows
 * an accepted update into UpdateVersionActivity through the download and the package check.
 */
package com.telrevan.bus;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;

import com.telrevan.bus.activity.MainActivity;
import com.telrevan.bus.activity.StartActivity;
import com.telrevan.bus.activity.UpdateVersionActivity;
import com.telrevan.bus.util.PreferenceHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Common info and the version check at launch, and downloading an update. */
public class UpdateTest extends AppTest {

    /**
     * Each call launches a fresh StartActivity, so one test can run several launches.
     */
    private StartActivity start() {
        return launch(StartActivity.class, new Intent(app, StartActivity.class));
    }

    /** The update dialogs shown so far. */
    private static int updateDialogs() {
        // The count never drops when a dialog is dismissed, because ShadowDialog keeps every
        // dialog shown since the test began.
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += dialog.findViewById(R.id.tipcc) != null ? 1 : 0;
        }
        return count;
    }

    private Dialog waitForUpdateDialog() {
        waitFor(() -> updateDialogs() > 0);
        // Assumes the update dialog is the most recent one shown when the count first rises.
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void launchSavesCommonInfoAndOffersNewerVersionUntilIgnored() {
        StartActivity start = start();
        Dialog dialog = waitForUpdateDialog();
        // readString gives an empty string for an unset key, so this waits until the common info
        // has been saved.
        waitFor(() -> !PreferenceHelper.readString(app, "CommomFile", "agreementUrl").isEmpty());
        assertEquals("400-800-1234", PreferenceHelper.readString(app, "CommomFile", "KeFuNumber"));
        assertEquals(server.url() + "/page/manual.html", PreferenceHelper.readString(app, "CommomFile", "softManualUrl"));
        assertEquals(server.url() + "/page/agreement.html", PreferenceHelper.readString(app, "CommomFile", "agreementUrl"));
        assertEquals("检测到新版本(1.1)", text(dialog.getWindow().getDecorView(), R.id.title));
        assertEquals("描述:修复已知问题", text(dialog.getWindow().getDecorView(), R.id.tipcc));

        // "later" ignores this version: the next launch goes on to log in with what was saved
        dialog.findViewById(R.id.cancel_dialog).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1.1", PreferenceHelper.readString(app, "ApkFile", "IgnoreVersion"));
        type(start, R.id.phoneE, PHONE);
        type(start, R.id.mmE, PASSWORD);
        clickText(start, "登录");
        next(MainActivity.class);
        start();
        next(MainActivity.class);
        assertEquals(1, updateDialogs());
    }

    @Test
    public void sameVersionGoesOnToLogInWithSavedPhoneAndPassword() {
        login();
        // Set after the first launch, so the second launch finds no newer version and logs in with
        // the phone that login() saved.
        server.data().getJSONObject("latest").put("versionCode", 1);
        start();
        MainActivity main = next(MainActivity.class);
        assertEquals(PHONE, server.lastParams("/login").get("cellphone"));
        assertEquals(1, updateDialogs());   // only the one of the first launch
        assertFalse(main.isFinishing());
    }

    @Test
    public void forcedUpdateCannotBePutOffAndItsCancelLeavesTheApp() {
        server.data().getJSONObject("latest").put("force", true);
        StartActivity start = start();
        Dialog dialog = waitForUpdateDialog();
        View cancel = dialog.findViewById(R.id.cancel_dialog);
        // A forced update hides the later button and ignores back. Calling the hidden button's
        // click still runs its handler, which finishes StartActivity and stores no ignored
        // version.
        assertEquals(View.GONE, cancel.getVisibility());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
        cancel.performClick();
        assertTrue(start.isFinishing());
        assertEquals("", PreferenceHelper.readString(app, "ApkFile", "IgnoreVersion"));
    }

    // Error path: opened with no package address, nothing downloads and back leaves.
    @Test
    public void updateWithoutAddressCanBeLeftWithBack() {
        UpdateVersionActivity update = launch(UpdateVersionActivity.class, new Intent(app, UpdateVersionActivity.class));
        // Back needs both the down and the up event, because the activity acts on the release of a
        // back key it saw pressed.
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(update.isFinishing());
    }

    @Test
    public void downloadedPackageWithForeignSignatureIsRefusedAndDeleted() {
        start();
        Dialog dialog = waitForUpdateDialog();
        // The confirm button starts UpdateVersionActivity, which downloads and checks the package
        // and then finishes by itself.
        dialog.findViewById(R.id.sure_dialog).performClick();
        UpdateVersionActivity update = next(UpdateVersionActivity.class);
        waitFor(update::isFinishing);
        assertNotNull(server.lastParams("/download/xiaoba-1.1.apk"));
        // Progress reaches 100 and the size text shows the downloaded and total sizes before the
        // check runs.
        assertEquals(100, ((ProgressBar) update.findViewById(R.id.progress)).getProgress());
        assertEquals("0.29Mb/0.29Mb", text(update.getWindow().getDecorView(), R.id.size));
        assertEquals("下载完成", text(update.getWindow().getDecorView(), R.id.state));
        // The signature check fails, so the downloaded bus.apk is deleted and no install intent is
        // started.
        waitForToast("安装包校验失败");
        assertFalse(new File(app.getExternalCacheDir(), "bus.apk").exists());
        assertNull(shadowOf(app).getNextStartedActivity());   // nothing handed to the installer
    }
}
