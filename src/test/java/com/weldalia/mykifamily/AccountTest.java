/*
 * Robolectric tests that drive the account screens from the launcher activity and check both what
 * the user sees and what StandInServer's state and Preferences hold afterwards. Each test builds
 * its screens through start(), logInScreen(), registrationScreen() or appSettings(), which share
 * the main and intro fields. open() and close() move between screens the way the system would:
 * open() takes the intent the starter last launched, stops the starter and builds the new
 * activity, and close() needs a finishing child, returns its result to the parent and resumes the
 * parent. Screens must be closed child first, so each result reaches the screen below it before
 * that one finishes in turn. Dialog text is read through dialogMessage() and message(), and views
 * are found by their text through withText() where the test has no id for them.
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
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.account.AccountInfoActivity;
import com.weldalia.mykifamily.activities.account.AppSettingsActivity;
import com.weldalia.mykifamily.activities.account.LogInOrRegisterActivity;
import com.weldalia.tcpp.TCAndPPActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import standin.server.StandInServer;

/** The account from the app's start: log-in, registration, password reset, language, help and account information, and the error replies they rest on. */
public class AccountTest extends AppTestBase {
    /**
     * The application context, used to resolve expected strings and to read and write Preferences,
     * which the app sees too.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The launcher activity of the current test; JUnit makes a new instance for each test, so this
     * is null until start(), appSettings() or wrongTokenLogsTheAppOut() builds one.
     */
    private ActivityController<MainActivity> main;
    /**
     * The first LogInOrRegisterActivity that the launcher opens; log-in and registration screens
     * are opened from it and close back into it.
     */
    private ActivityController<LogInOrRegisterActivity> intro;

    /** The app's screens end with the test. */
    @After
    public void endTheApp() {
        // Destroying the launcher ends its lifecycle so the next test starts from a fresh app
        // screen.
        if (main != null) main.destroy();
    }

    @Test
    public void logIn() {
        // The account gets a watch, so a successful log-in lands on a home screen whose header
        // names that watch.
        String user = newAccount();
        newWatch(user);
        ActivityController<LogInOrRegisterActivity> login = logInScreen();
        logInWith(login, user, PASSWORD);
        // A successful log-in finishes the log-in screen; close() then passes its result to intro,
        // and intro's own finish passes on to main, in that order.
        waitFor("the log-in", () -> login.get().isFinishing());
        close(login, intro);
        close(intro, main);
        waitForHome(main, "Ana");
        // The token saved on the device must be the very one the server holds for this account.
        assertEquals(StandInServer.state().account(user).optString("token"), Preferences.getString(app, "authToken", ""));
    }

    @Test
    public void logInNeedsAnEmailAddress() {
        ActivityController<LogInOrRegisterActivity> login = logInScreen();
        // The address has no "@", so the screen rejects it itself: the dialog is read right after
        // logInWith() idles, with no waiting, and the screen stays open.
        logInWith(login, "parent.example.com", PASSWORD);
        assertEquals(app.getString(R.string.error_Email_invalid), dialogMessage());
        assertFalse(login.get().isFinishing());
    }

    @Test
    public void wrongPasswordIsRefused() {
        String user = newAccount();
        ActivityController<LogInOrRegisterActivity> login = logInScreen();
        logInWith(login, user, "Wrong123");
        waitFor("the refusal", () -> app.getString(R.string.error_Email_or_password).equals(dialogMessage()));
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(
                d -> app.getString(R.string.error_Incorrect_data_supplied).equals(message(d))));
        // A refused log-in must leave no token stored.
        assertEquals("", Preferences.getString(app, "authToken", ""));
    }

    @Test
    public void register() {
        // The nanosecond clock makes the address unused, so the server does not refuse it as an
        // existing user.
        String user = "new" + System.nanoTime() + "@example.com";
        ActivityController<LogInOrRegisterActivity> registration = registrationScreen(user, "Secret#12", "Secret#12");
        // Each agreement is given on its own terms-and-privacy screen, reached through the link in
        // that agreement's text.
        agreeThrough(registration, R.id.tvTerms);
        agreeThrough(registration, R.id.tvPrivacy);
        registration.get().findViewById(R.id.agreeMarketing).performClick();
        registration.get().findViewById(R.id.btnRegister).performClick();
        waitFor("the registration", () -> registration.get().isFinishing());
        close(registration, intro);
        close(intro, main);
        // The success message is on screen only after both results have been passed down to main.
        assertEquals(app.getString(R.string.label_Registration_successful_), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
        // A new account has no watch, so the home header shows the no-devices label instead of a
        // watch name.
        waitForHome(main, app.getString(R.string.label_You_have_no_devices));
        JSONObject account = StandInServer.state().account(user);
        assertEquals("Secret#12", account.optString("password"));
        assertTrue(account.optBoolean("marketing"));
        assertEquals(account.optString("token"), Preferences.getString(app, "authToken", ""));
    }

    @Test
    public void registrationNeedsAnEmailAddress() {
        LogInOrRegisterActivity registration = registrationScreen("new.example.com", "Secret#12", "Secret#12").get();
        // The warning is shown and the button disabled as soon as the text is set, without any
        // click.
        assertEquals(View.VISIBLE, registration.findViewById(R.id.tvEmailInvalid).getVisibility());
        assertFalse(registration.findViewById(R.id.btnRegister).isEnabled());
    }

    @Test
    public void registrationNeedsAStrongEnoughPassword() {
        // Worked example: "secret12" (lowercase and digits only) rates weak and keeps the button
        // disabled; "Secret12" (one capital added) rates okay.
        LogInOrRegisterActivity registration = registrationScreen("new@example.com", "secret12", "secret12").get();
        assertEquals(app.getString(R.string.label_Password_strength__weak), text(registration, R.id.passwordStrengthText));
        assertFalse(registration.findViewById(R.id.btnRegister).isEnabled());
        ((EditText) registration.findViewById(R.id.etUserPassword)).setText("Secret12");
        assertEquals(app.getString(R.string.label_Password_strength__okay), text(registration, R.id.passwordStrengthText));
    }

    @Test
    public void registrationNeedsTheSamePasswordTwice() {
        // The confirmation differs from the password only in the order of its last two digits,
        // which is still enough to show the mismatch warning.
        LogInOrRegisterActivity registration = registrationScreen("new@example.com", "Secret#12", "Secret#21").get();
        assertEquals(View.VISIBLE, registration.findViewById(R.id.tvPasswordMismatch).getVisibility());
        assertFalse(registration.findViewById(R.id.btnRegister).isEnabled());
    }

    @Test
    public void registrationNeedsTheTermsAndThePrivacyPolicy() {
        String user = "new" + System.nanoTime() + "@example.com";
        LogInOrRegisterActivity registration = registrationScreen(user, "Secret#12", "Secret#12").get();
        // Only the terms box is ticked, so the register click must stop at the missing privacy
        // consent.
        registration.findViewById(R.id.agreeTerms).performClick();
        registration.findViewById(R.id.btnRegister).performClick();
        // Running the main looper lets the click's posted work update the warnings before they are
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, registration.findViewById(R.id.tvAgreeT).getVisibility());
        assertEquals(View.VISIBLE, registration.findViewById(R.id.tvAgreeP).getVisibility());
        assertFalse(registration.isFinishing());
        // No account may exist on the server when a consent is missing.
        assertNull(StandInServer.state().account(user));
    }

    @Test
    public void errorReplyShowsItsLocalizedMessage() {
        String user = newAccount();
        // Registering an address that is already taken makes the server reply with an error, and
        // the app shows that error's localized text.
        LogInOrRegisterActivity registration = registrationScreen(user, "Secret#12", "Secret#12").get();
        registration.findViewById(R.id.agreeTerms).performClick();
        registration.findViewById(R.id.agreePrivacy).performClick();
        registration.findViewById(R.id.btnRegister).performClick();
        waitFor("the refusal", () -> app.getString(R.string.error_Username_already_exists).equals(dialogMessage()));
        // The existing account still has its original password, so the refused registration
        // changed nothing.
        assertEquals(PASSWORD, StandInServer.state().account(user).optString("password"));
    }

    @Test
    public void resetAForgottenPassword() {
        String user = newAccount();
        LogInOrRegisterActivity login = logInScreen().get();
        ((EditText) login.findViewById(R.id.etUserEmail)).setText(user);
        login.findViewById(R.id.tvForgottenPassword).performClick();
        waitFor("the reset button", () -> app.getString(R.string.button_Reset_password).equals(text(login, R.id.btnLogin)));
        login.findViewById(R.id.btnLogin).performClick();
        waitFor("the notice", () -> app.getString(R.string.label_Reset_password_notice).equals(dialogMessage()));
        // The server marks the account as waiting for a reset.
        assertTrue(StandInServer.state().account(user).optBoolean("resetPending"));
    }

    @Test
    public void changeTheLanguageBeforeLogIn() {
        start();
        // Before log-in the language is chosen from the intro screen's label, which opens a list
        // dialog.
        intro.get().findViewById(R.id.currentLanguage).performClick();
        chooseInDialog("Deutsch");
        waitFor("the intro in German", () -> "Deutsch".equals(text(intro.get(), R.id.currentLanguage)));
        // The log-in button's German text shows the screen was rebuilt with the new language's
        // resources, not only the label changed.
        assertEquals("Anmelden", text(intro.get(), R.id.btnLogin));
        // The choice is both saved on the device and applied to the default Locale.
        assertEquals("de", Preferences.getString(app, "appLanguage", ""));
        assertEquals("de", Locale.getDefault().getLanguage());
    }

    @Test
    public void changeTheLanguageWhenLoggedIn() {
        String user = newAccount();
        newWatch(user);
        ActivityController<AppSettingsActivity> settings = appSettings(user);
        // When logged in, the language row in the settings list is used instead of the intro
        // label.
        clickRow(settings.get(), app.getString(R.string.label_Language_title));
        chooseInDialog("Deutsch");
        waitFor("the setting", () -> settings.get().isFinishing());
        close(settings, main);
        waitForHome(main, "Ana");
        // A logged-in change is also sent to the server as the account's language.
        assertEquals("de", StandInServer.state().account(user).optString("lang"));
        assertEquals("de", Locale.getDefault().getLanguage());
    }

    @Test
    public void helpAndSupportChat() {
        start();
        intro.get().findViewById(R.id.tvHelpAndSupport).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The support chat opens as a dialog holding a WebView.
        Dialog chat = ShadowDialog.getLatestDialog();
        assertTrue(chat.isShowing());
        String url = shadowOf((WebView) chat.findViewById(R.id.wv_support)).getLastLoadedUrl();
        // The URL is passed as the assertion message so a failure shows what was loaded; the check
        // covers its start and a language parameter of en, the default locale.
        assertTrue(url, url.startsWith("https://support-chat.vendor.example/livechat_1.php?UUID="));
        assertTrue(url, url.contains("&language=en&"));
    }

    @Test
    public void viewAndEditAccountInformation() throws Exception {
        String user = newAccount();
        newWatch(user);
        ActivityController<AppSettingsActivity> settings = appSettings(user);
        clickRow(settings.get(), app.getString(R.string.label_Account_information_title));
        AccountInfoActivity info = open(settings, AccountInfoActivity.class).get();
        // The account screen has no ids for its fields, so the test waits until the name loaded
        // from the server appears and then finds each field by its current text.
        waitFor("the account's name", () -> withText(info.getWindow().getDecorView(), "Test Parent") != null);
        ((EditText) withText(info.getWindow().getDecorView(), "Test Parent")).setText("Ana's Mum");
        ((EditText) withText(info.getWindow().getDecorView(), StandInServer.state().account(user).optString("phone"))).setText("38640999888");

        // pickPhoto supplies a picture for the account's photo view before saving.
        pickPhoto(info, info.findViewById(R.id.accountPhoto));

        info.findViewById(R.id.btnSaveAccount).performClick();
        waitFor("the saving", info::isFinishing);
        JSONObject account = StandInServer.state().account(user);
        assertEquals("Ana's Mum", account.optString("name"));
        assertEquals("38640999888", account.optString("phone"));
        // Saving sends the name, the phone and the photo; the server then holds an image object
        // for the account.
        assertNotNull(account.optJSONObject("image"));
    }

    @Test
    public void wrongTokenLogsTheAppOut() {
        String user = newAccount();
        newWatch(user);
        loggedIn(user);
        // The stored token is overwritten with another value before the app starts, so its first
        // request carries a token the server does not hold for this account.
        Preferences.put(app, "authToken", "0123456789abcdef");
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The wait scans every broadcast the application has sent for one with the action HUP.
        waitFor("the HUP broadcast", () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "HUP".equals(i.getAction())));
        waitFor("the intro screen", () -> startedBy(main.get()) != null);
        // After the logout the launcher opens the initial startup screen, and the stored token is
        // cleared.
        assertEquals("actionShowInitialStartupScreen", startedBy(main.get()).getAction());
        assertEquals("", Preferences.getString(app, "authToken", ""));
    }

    // -- The app's screens, opened and closed as the system does --

    /** The app's start, logged out: the launcher activity and the intro screen it opens. */
    private void start() {
        // setup() takes the launcher through create, start and resume; logged out, it then opens
        // the intro screen.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        intro = open(main, LogInOrRegisterActivity.class);
    }

    private ActivityController<LogInOrRegisterActivity> logInScreen() {
        start();
        // The intro's log-in button opens another LogInOrRegisterActivity showing the log-in form.
        intro.get().findViewById(R.id.btnLogin).performClick();
        return open(intro, LogInOrRegisterActivity.class);
    }

    private ActivityController<LogInOrRegisterActivity> registrationScreen(String email, String password, String confirmation) {
        start();
        intro.get().findViewById(R.id.btnRegister).performClick();
        // The registration form is the same activity class, opened from intro's register button.
        ActivityController<LogInOrRegisterActivity> registration = open(intro, LogInOrRegisterActivity.class);
        ((EditText) registration.get().findViewById(R.id.etUserEmail)).setText(email);
        ((EditText) registration.get().findViewById(R.id.etUserPassword)).setText(password);
        ((EditText) registration.get().findViewById(R.id.etUserPasswordConfirm)).setText(confirmation);
        // The fields are already filled, so the screen's checks on them have run when the caller
        // gets it.
        return registration;
    }

    private ActivityController<AppSettingsActivity> appSettings(String user) {
        // The account is logged in before the launcher is built, so it goes straight to home
        // rather than to intro.
        loggedIn(user);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        waitForHome(main, "Ana");
        main.get().findViewById(R.id.ivSettings).performClick();
        // The settings icon on the home screen opens the app settings.
        return open(main, AppSettingsActivity.class);
    }

    private void logInWith(ActivityController<LogInOrRegisterActivity> login, String email, String password) {
        ((EditText) login.get().findViewById(R.id.etUserEmail)).setText(email);
        ((EditText) login.get().findViewById(R.id.etUserPassword)).setText(password);
        login.get().findViewById(R.id.btnLogin).performClick();
        // The click's posted work runs here, so local validation and its dialog are in place when
        // the method returns.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the link in the agreement's text and agrees on the terms-and-privacy screen. */
    private void agreeThrough(ActivityController<LogInOrRegisterActivity> registration, int text) {
        // text is the id of the view whose text holds the agreement link.
        TextView link = registration.get().findViewById(text);
        ((Spanned) link.getText()).getSpans(0, link.length(), ClickableSpan.class)[0].onClick(link);
        ActivityController<TCAndPPActivity> terms = open(registration, TCAndPPActivity.class);
        // The agree button is found by its English label, since the screen is opened in the
        // default locale.
        withText(terms.get().getWindow().getDecorView(), "I agree").performClick();
        // Closing hands the agreement back to the registration screen, which then counts that
        // consent as given.
        close(terms, registration);
    }

    /** Opens the screen the activity started last, as the system does: the starter stops. */
    private static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> cls) {
        // A one-element array holds the intent because the lambda can only capture an effectively
        // final variable.
        Intent[] next = new Intent[1];
        // the terms screen that the home screen opens after its first refresh may come in between
        waitFor(cls.getSimpleName(), () -> (next[0] = shadowOf(from.get()).getNextStartedActivity()) != null
                && (cls == TCAndPPActivity.class || !TCAndPPActivity.class.getName().equals(next[0].getComponent().getClassName())));
        Intent intent = next[0];
        // Any other activity started first fails the test here with both class names.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // The starter is paused and stopped as it would be when a new screen covers it.
        from.pause().stop();
        // Building with the started intent lets the new screen read the extras and action it was
        // opened with.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Hands the finished screen's result back to the one that started it, which resumes. */
    private static void close(ActivityController<?> child, ActivityController<?> parent) {
        // Only a screen that has called finish() can be closed; a failure here means the flow did
        // not complete.
        assertTrue(child.get().isFinishing());
        // Order as in the system: the child pauses, the parent restarts, gets the result before it
        // resumes, and only then is the child stopped and destroyed.
        child.pause();
        parent.restart();
        shadowOf(parent.get()).receiveResult(child.get().getIntent(), shadowOf(child.get()).getResultCode(), shadowOf(child.get()).getResultIntent());
        parent.resume();
        child.stop().destroy();
        // Work the parent posted while handling the result runs before the test continues.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void waitForHome(ActivityController<MainActivity> main, String header) {
        // The watch name sits in the deviceName view inside the mainHeader view of the home
        // screen.
        waitFor("the home screen showing " + header, () -> header.equals(
                text(main.get().findViewById(R.id.mainHeader), R.id.deviceName)));
    }

    /** Picks the row of the shown list dialog that has it (the loading dialog may have shown later) and confirms. */
    private static void chooseInDialog(String item) {
        // Held in an array because the waiting lambda sets it.
        Dialog[] dialog = new Dialog[1];
        waitFor("the row " + item, () -> {
            // Every shown dialog is checked and the last showing one whose list has the row is
            // kept, so a dialog shown later that covers the list does not hide it.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                RecyclerView list = d.isShowing() ? d.findViewById(R.id.list) : null;
                if (list != null && withText(list, item) != null) dialog[0] = d;
            }
            return dialog[0] != null;
        });
        // The row is tapped inside that dialog's list, then its OK button confirms the choice.
        clickRow((View) dialog[0].findViewById(R.id.list), item);
        dialog[0].findViewById(R.id.btn_ok).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the list row showing the text. */
    private static void clickRow(Activity activity, String title) {
        // The list may still be filling, so the row's text is awaited before it is tapped.
        waitFor("the row " + title, () -> withText(activity.getWindow().getDecorView(), title) != null);
        clickRow(activity.getWindow().getDecorView(), title);
    }

    private static void clickRow(View root, String title) {
        View row = withText(root, title);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        View clickHolder = row.findViewById(R.id.clickHolder);
        (clickHolder != null ? clickHolder : row).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search returning the first view, in child order, whose text equals the given
     * text; contentEquals compares the characters of styled text too.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(Object screen, int id) {
        // screen may be an Activity or a View, so the same lookup serves whole screens and
        // sub-views such as the header.
        View view = screen instanceof Activity ? ((Activity) screen).findViewById(id) : ((View) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The message of the app's message dialog on screen, or null. */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is read, so an older dialog under it is not seen; null when no
        // dialog was shown or it has been dismissed.
        return dialog == null || !dialog.isShowing() ? null : message(dialog);
    }

    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(R.id.message);
        // Dialogs without a message view, such as list dialogs, give null.
        return message == null ? null : message.getText().toString();
    }
}
