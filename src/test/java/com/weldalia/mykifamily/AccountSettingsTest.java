/*
 * Drives the account screens through Robolectric as a user would. Each test makes a new account,
 * starts the app logged in and moves on with follow: it taps a list row or a dialog's OK, takes
 * the intent the tap started and builds that activity. handBack returns a finished screen's result
 * to the screen that opened it. Server-side effects are checked in StandInServer.state() and local
 * ones in Preferences. Rows and dialogs are found by their shown text, gathered by walking the
 * view tree.
 */
package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.account.AccountInfoActivity;
import com.weldalia.mykifamily.activities.account.AppSettingsActivity;
import com.weldalia.mykifamily.activities.account.AskForAccountPasswordActivity;
import com.weldalia.mykifamily.activities.account.ChangePasswordActivity;
import com.weldalia.mykifamily.activities.account.LogInOrRegisterActivity;
import com.weldalia.mykifamily.firebase.FCMMessagingService;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.tcpp.TCAndPPActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

/** The account's settings reached from the home screen: password, deletion, log-out, notifications, documents, exit. */
public class AccountSettingsTest extends AppTestBase {

    @Test
    public void changePasswordThenLogsInWithTheNewOne() {
        String user = newAccount();
        // The Password row is found in the list with id accountDeleteHolder, reached through
        // accountInfo.
        ChangePasswordActivity screen = follow(accountInfo(startLoggedIn(user)), ChangePasswordActivity.class,
                R.id.accountDeleteHolder, R.string.label_Password);
        enter(screen, R.id.etOldPassword, PASSWORD);
        enter(screen, R.id.etNewPassword, "Newer456");
        enter(screen, R.id.etConfirmPassword, "Newer456");
        screen.findViewById(R.id.btnDoResetPassword).performClick();
        // The server's stored password changes only after the success dialog is shown, and its OK
        // finishes the screen.
        tapOk(R.string.label_Your_password_was_changed);
        assertEquals("Newer456", StandInServer.state().account(user).optString("password"));
        assertTrue(screen.isFinishing());
    }

    /**
     * Order matters: a weak new password disables the button, then a strong one that differs from
     * the confirmation shows the mismatch, then matching entries enable it. The old password is
     * wrong, so the server refuses the change.
     */
    @Test
    public void changePasswordChecksStrengthMatchAndTheOldPassword() {
        String user = newAccount();
        startLoggedIn(user);
        // Built directly, without navigation, since only this screen's own checks are tested.
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        View button = screen.findViewById(R.id.btnDoResetPassword);
        enter(screen, R.id.etOldPassword, "Wrong999");
        enter(screen, R.id.etNewPassword, "abcdef1");
        enter(screen, R.id.etConfirmPassword, "abcdef1");
        assertEquals(screen.getString(R.string.label_Password_strength__weak), text(screen, R.id.passwordStrengthText));
        assertFalse(button.isEnabled());
        // The confirmation still holds "abcdef1", so this is the mismatch case.
        enter(screen, R.id.etNewPassword, "Newer456");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tvPasswordMismatch).getVisibility());
        assertFalse(button.isEnabled());
        enter(screen, R.id.etConfirmPassword, "Newer456");
        assertTrue(button.isEnabled());
        button.performClick();
        // The server rejects "Wrong999" as the old password, and the stored password stays
        // PASSWORD.
        tapOk(R.string.error_Incorrect_data_supplied);
        assertEquals(PASSWORD, StandInServer.state().account(user).optString("password"));
        // getShownDialogs lists every dialog ever shown, so every one of them, the loading dialog
        // included, must be closed now.
        assertTrue("the loading dialog is closed", ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }

    @Test
    public void deleteAccountAfterThePasswordLeadsToTheIntro() {
        String user = newAccount();
        MainActivity main = startLoggedIn(user);
        String watch = Utils.getCurrentDeviceID();
        AppSettingsActivity settings = follow(main, AppSettingsActivity.class, R.id.ivSettings, 0);
        AccountInfoActivity info = follow(settings, AccountInfoActivity.class, R.id.accountSettingsList, R.string.label_Account_information_title);
        // The rows appear only once the account's lists have loaded, so the test waits for the
        // Delete row before tapping it.
        waitFor("the account's lists", () -> row(info, R.id.accountDeleteHolder, R.string.label_Delete_account) != null);
        row(info, R.id.accountDeleteHolder, R.string.label_Delete_account).performClick();
        // With id 0, follow taps the OK of the confirmation dialog, which starts the password
        // prompt.
        AskForAccountPasswordActivity ask = follow(info, AskForAccountPasswordActivity.class, 0, R.string.label_Delete_account_confirmation);
        enter(ask, R.id.etUserPassword, PASSWORD);
        ask.findViewById(R.id.btnDoDeleteAccount).performClick();
        waitFor("the password check", ask::isFinishing);
        // The result travels back along the chain of screens, ask to info, then info to settings,
        // then settings to main. Only then does main open the intro screen.
        handBack(info, ask);
        tapOk(R.string.label_Your_account_was_deleted);
        assertNull(StandInServer.state().account(user));
        // Deletion also removes the owner from the user's watch.
        assertFalse(StandInServer.state().watch(watch).has("owner"));
        handBack(settings, info);
        handBack(main, settings);
        assertIntro(main);
    }

    @Test
    public void logOutUnregistersPushAndLeadsToTheIntro() {
        String user = newAccount();
        MainActivity main = startLoggedIn(user);
        // A new push token starts the registration, and the test waits until the account's fcm
        // list holds it.
        Robolectric.buildService(FCMMessagingService.class).create().get().onNewToken("push-" + user);
        waitFor("the push registration", () -> fcm(user).length() == 1);
        AppSettingsActivity settings = follow(main, AppSettingsActivity.class, R.id.ivSettings, 0);
        row(settings, R.id.logOutSettingsList, R.string.label_Log_out).performClick();
        tapOk(R.string.label_Log_out_confirmation);
        // This result code is what handBack later delivers to main.
        assertEquals(16710, shadowOf(settings).getResultCode());
        assertFalse(Preferences.contains(settings, "authToken"));
        // The unregistration still reaches the server, since its request is built before logOut
        // deletes the preferences.
        waitFor("the push unregistration", () -> fcm(user).length() == 0);
        handBack(main, settings);
        assertIntro(main);
    }

    @Test
    public void chosenNotificationKindsReachThePushRegistration() {
        String user = newAccount();
        AppSettingsActivity settings = follow(startLoggedIn(user), AppSettingsActivity.class, R.id.ivSettings, 0);
        row(settings, R.id.accountSettingsList, R.string.label_Notifications_title).performClick();
        Dialog dialog = dialog(R.string.label_Choose_notifications_to_receive);
        ListView kinds = dialog.findViewById(R.id.list);
        // A fresh row view for the second kind is made through the adapter and clicked. This turns
        // the second mask digit off: "111111111" becomes "101111111".
        kinds.getAdapter().getView(1, null, kinds).performClick();
        dialog.findViewById(R.id.btn_ok).performClick();
        assertEquals("101111111", Preferences.getString(settings, "pushNotificationsMask", ""));
        // The account's fcm list must hold exactly one entry, and that entry must carry the new
        // mask.
        waitFor("the registration with the new mask", () -> fcm(user).length() == 1
                && "101111111".equals(fcm(user).optJSONObject(0).optString("mask")));
    }

    @Test
    public void termsAndPrivacyPolicyOpenFromTheSettings() {
        AppSettingsActivity settings = follow(startLoggedIn(newAccount()), AppSettingsActivity.class, R.id.ivSettings, 0);
        TCAndPPActivity terms = follow(settings, TCAndPPActivity.class, R.id.privacySettingsList, R.string.label_Terms_and_conditions);
        // The joined texts must contain the heading as a whole text followed by another text, not
        // only as part of a longer string.
        assertTrue(String.join("\n", texts(terms.getWindow().getDecorView())).contains("Terms and conditions\n"));
        // getNextStartedActivity takes intents in order, so this call gets the second intent
        // started from settings, after the terms screen's.
        TCAndPPActivity policy = follow(settings, TCAndPPActivity.class, R.id.privacySettingsList, R.string.label_Privacy_policy);
        assertTrue(String.join("\n", texts(policy.getWindow().getDecorView())).contains("Privacy policy\n"));
    }

    @Test
    public void doubleBackOnHomeExits() {
        MainActivity main = startLoggedIn(newAccount());
        main.onBackPressed();
        // The first back press only shows the toast, and the activity stays open.
        assertEquals(main.getString(R.string.label_Press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void releaseBuildOffersNoDarkMode() {
        AppSettingsActivity settings = follow(startLoggedIn(newAccount()), AppSettingsActivity.class, R.id.ivSettings, 0);
        // In this build isDebuggable is false, so the Language row is listed but Dark mode is not.
        assertFalse(BaseActivity.isDebuggable);
        assertNotNull(row(settings, R.id.accountSettingsList, R.string.label_Language_title));
        assertNull(row(settings, R.id.accountSettingsList, R.string.label_Dark_mode));
    }

    /** With a watch "Ana" of the user's, the app started logged in. */
    private static MainActivity startLoggedIn(String user) {
        newWatch(user);
        loggedIn(user);
        return startApp("Ana");
    }

    /** Home -> settings -> account information, once its lists have come from the stand-in. */
    private static AccountInfoActivity accountInfo(MainActivity main) {
        AppSettingsActivity settings = follow(main, AppSettingsActivity.class, R.id.ivSettings, 0);
        AccountInfoActivity info = follow(settings, AccountInfoActivity.class, R.id.accountSettingsList, R.string.label_Account_information_title);
        waitFor("the account's lists", () -> row(info, R.id.accountDeleteHolder, R.string.label_Password) != null);
        return info;
    }

    /**
     * Taps the view (a list's row titled title, or the view itself when title is 0; with id 0, the OK
     * of the dialog saying title) and starts the screen this opens, as the system would.
     */
    private static <T extends Activity> T follow(Activity from, Class<T> cls, int id, int title) {
        // With id 0 the OK of the dialog is tapped. With title 0 the view with that id is tapped.
        // Otherwise the row of list id whose text matches title is tapped.
        if (id == 0) dialog(title).findViewById(R.id.btn_ok).performClick();
        else (title == 0 ? from.findViewById(id) : row(from, id, title)).performClick();
        waitFor("the start of " + cls.getSimpleName(), () -> startedBy(from) != null);
        // This takes the started intent off the shadow's queue, so the next call returns the next
        // one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() runs the activity up to resumed, so the returned screen can be used at once.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Hands the finished screen's result to the one that started it. */
    private static void handBack(Activity to, Activity finished) {
        // The finished screen's original intent, result code and result intent are delivered to
        // the result handler of `to`.
        assertTrue(finished.isFinishing());
        shadowOf(to).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        waitFor("the result", () -> true);
    }

    private static void assertIntro(MainActivity main) {
        waitFor("the intro screen", () -> startedBy(main) != null);
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(LogInOrRegisterActivity.class.getName(), intro.getComponent().getClassName());
        // The intro is identified both by its class and by this action string.
        assertEquals("actionShowInitialStartupScreen", intro.getAction());
    }

    /** The row of the list titled title, or null. */
    private static View row(Activity activity, int listId, int title) {
        // Only rows currently attached to the list are searched, so a row scrolled out of view
        // gives null.
        RecyclerView list = activity.findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++)
            if (texts(list.getChildAt(i)).contains(activity.getString(title))) return list.getChildAt(i);
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Pre-order walk: a view's own text comes before its children's texts.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                out.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Waits for the app's dialog saying message (the message or title), then returns it. */
    private static Dialog dialog(int message) {
        String text = RuntimeEnvironment.getApplication().getString(message);
        // An array lets the lambda store its find. When several showing dialogs match, the last
        // one found is returned.
        Dialog[] found = new Dialog[1];
        waitFor("the dialog saying " + text, () -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text)) found[0] = d;
            return found[0] != null;
        });
        return found[0];
    }

    private static void tapOk(int message) {
        dialog(message).findViewById(R.id.btn_ok).performClick();
        waitFor("the dialog's action", () -> true);
    }

    private static void enter(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static JSONArray fcm(String user) {
        // This is null when the account has no fcm list, and the lookup fails if the account is
        // gone.
        return StandInServer.state().account(user).optJSONArray("fcm");
    }
}
