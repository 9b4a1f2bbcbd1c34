/*
 * Shows one of four screens chosen by the launching intent's action: an intro screen, a log-in
 * form, a registration form, or a plain text fallback that lists the action and its extras. The
 * intro screen starts this same activity for a result with the log-in or registration action.
 * Those child screens finish with fixed result codes, and onActivityResult either passes success
 * up to its own caller or swaps to the other form. On the registration screen, the terms and
 * privacy switches, the agreedAccordingly flag and the shared tcAndPP object work together with
 * results for request codes 66612 and 66611. Together they decide whether pressing continue
 * actually registers.
 */
package com.weldalia.mykifamily.activities.account;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.tcpp.TCAndPP;
import com.github.angads25.toggle.widget.LabeledSwitch;

import java.util.Locale;

public class LogInOrRegisterActivity extends BaseActivity {
    /**
     * Bound to the main looper so delayed work, such as showing the keyboard after the
     * reset-password dialog, runs on the UI thread.
     */
    private Handler mHandler;

    /** Whether both the terms and conditions and the privacy policy switches are on. */
    private boolean agreedAccordingly = false;
    /**
     * Holds the terms and privacy state for registration; onActivityResult reads its agreement
     * answers back into the switches.
     */
    private final TCAndPP tcAndPP = new TCAndPP();
    /**
     * Kept as fields rather than locals because onActivityResult must set them. They are assigned
     * only when the registration screen is built.
     */
    private LabeledSwitch cbTerms, cbPrivacy, cbMarketing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the action switch so every screen's lambdas can post to it.
        mHandler = new Handler(Looper.getMainLooper());

        if (getIntent() != null) {
            Utils.logData("!!!LogInOrRegisterActivity with intent " + getIntent());
            Utils.logIntentExtras(getIntent(), "LogInOrRegisterActivity");

            // This one TypedValue is shared: it is resolved to the normal input colour here, and
            // the log-in show-password toggle later re-resolves it and reads tv.data as the icon
            // tint.
            TypedValue tv = new TypedValue();

            getTheme().resolveAttribute(R.attr.inputFieldTextColourNormal, tv, true);
            // Each action builds a different layout. Any action not listed falls to the default
            // text screen.
            switch (getIntent().getAction()) {
                case "actionStartAddingNewDevice":
                    startAddingNewDevice();
                    break;
                case "actionShowInitialStartupScreen":
                    setContentView(R.layout.activity_intro);

                    // The locale display name is shown with its first character upper-cased, e.g.
                    // "français (France)" becomes "Français (France)".
                    String selectedLanguage = Locale.getDefault().getDisplayName();
                    selectedLanguage = selectedLanguage.substring(0,1).toUpperCase() +
                            selectedLanguage.substring(1);

                    TextView currentLanguage = findViewById(R.id.currentLanguage);
                    currentLanguage.setText(selectedLanguage);

                    currentLanguage.setOnClickListener(view -> selectLanguage(null, false));

                    // Log-in and registration open as new instances of this activity with request
                    // codes 7800 and 7810, whose results are routed in onActivityResult.
                    findViewById(R.id.btnLogin).setOnClickListener(view -> {
                        startActivityForResult(
                            new Intent(LogInOrRegisterActivity.this, LogInOrRegisterActivity.class)
                                .setAction("actionShowLogIn"),
                            7800
                        );

                        overridePendingTransition(enterTransition, exitTransition);
                    });

                    findViewById(R.id.btnRegister).setOnClickListener(view -> {
                        startActivityForResult(
                            new Intent(LogInOrRegisterActivity.this, LogInOrRegisterActivity.class)
                                .setAction("actionShowRegistration"),
                            7810
                        );

                        overridePendingTransition(enterTransition, exitTransition);
                    });

                    findViewById(R.id.tvHelpAndSupport).setOnClickListener(
                        view -> Utils.showSupportDialog(LogInOrRegisterActivity.this,
                            Locale.getDefault().getLanguage())
                    );

                    break;
                case "actionShowLogIn":
                    setContentView(R.layout.activity_login);

                    // The log-in form: the email is prefilled, the password has a show/hide icon,
                    // and there is a remember-me switch and a forgotten-password path that
                    // repurposes the login button.
                    EditText etUserEmail = findViewById(R.id.etUserEmail);

                    EditText etUserPassword = findViewById(R.id.etUserPassword);
                    etUserPassword.setTypeface(Typeface.DEFAULT);

                    // The keyboard's Go action clicks btnLogin. performClick runs whatever
                    // listener btnLogin holds at that moment, so after the forgotten-password
                    // switch Go requests a reset instead.
                    etUserPassword.setOnEditorActionListener((textView, i, keyEvent) -> {
                        if (i == EditorInfo.IME_ACTION_GO) {
                            findViewById(R.id.btnLogin).performClick();

                            return true;
                        }

                        return false;
                    });

                    ImageView ivShowPassword = findViewById(R.id.ivShowPassword);

                    TextView currentLanguage2 = findViewById(R.id.currentLanguage);

                    String selectedLanguage2 = Locale.getDefault().getDisplayName();
                    selectedLanguage2 = selectedLanguage2.substring(0,1).toUpperCase() +
                            selectedLanguage2.substring(1);

                    currentLanguage2.setText(selectedLanguage2);
                    currentLanguage2.setOnClickListener(view -> selectLanguage(null, false));

                    // Toggles the input type between 524289 and 129 and puts the typed text back.
                    // The icon is tinted with the focused colour while the type is 524289 and with
                    // the normal colour otherwise; the typeface is reset to default only on the
                    // switch to 129.
                    ivShowPassword.setOnClickListener(view -> {
                        Utils.logData("etUserPassword's type is " + etUserPassword.getInputType());

                        String currentText = etUserPassword.getText().toString();

                        if (etUserPassword.getInputType() == 524289) {
                            etUserPassword.setInputType(129);//128 + 1
                            getTheme().resolveAttribute(R.attr.inputFieldTextColourNormal, tv, true);
                            etUserPassword.setTypeface(Typeface.DEFAULT);
                        } else {
                            etUserPassword.setInputType(524289);//524288 + 1
                            getTheme().resolveAttribute(R.attr.inputFieldTextColourFocused, tv, true);
                        }

                        etUserPassword.setText(currentText);

                        // tv.data here is whichever colour attribute was resolved in the branch
                        // above.
                        ivShowPassword.getDrawable().setTint(tv.data);
                    });

                    TextView btnLogin = findViewById(R.id.btnLogin);

                    // Prefills with the stored user name, which the login click below saves before
                    // each attempt, so a failed attempt is still remembered.
                    etUserEmail.setText(Utils.getUserName());

                    // The show-password icon is visible only while the password field has focus.
                    etUserPassword.setOnFocusChangeListener((view, b) ->
                            ivShowPassword.setVisibility(b ? View.VISIBLE : View.GONE));

                    LabeledSwitch rememberMe = findViewById(R.id.rememberMe);
                    findViewById(R.id.tvRememberMe).setOnClickListener(view -> {
                        rememberMe.setOn(!rememberMe.isOn());
                    });

                    // Only the email format is checked before calling the server. The password is
                    // sent trimmed and unchecked, and an empty one goes through as "".
                    btnLogin.setOnClickListener(view -> {
                        String userMail = etUserEmail.getText().toString().trim();
                        String userPass = etUserPassword.getText().toString().trim();
                        if (!Utils.checkValidEmail(userMail)) {
                            // OK just closes the dialog so the user can correct the email; Exit
                            // finishes the activity with no result set.
                            Utils.showMessageDialog(
                                    LogInOrRegisterActivity.this,
                                    getString(R.string.label_Error),
                                    getString(R.string.error_Email_invalid),
                                    getString(R.string.button_OK),
                                    getString(R.string.button_Exit),
                                    () -> {},
                                    LogInOrRegisterActivity.this::finish
                            );

                            return;
                        }

                        Utils.setUserName(userMail);
                        Utils.showLoading(LogInOrRegisterActivity.this);
                        // On success the remember-me choice is stored and the caller gets 16670.
                        // On failure, Try again leaves the form open, while Exit returns
                        // RESULT_CANCELED.
                        MyKiGenericAPI.logIn(userMail, userPass, (objResponse) -> {
                            Utils.hideLoading();
                            Preferences.put(getApplicationContext(), "rememberMe", rememberMe.isOn());
                            setResult(16670);
                            endMe();
                        }, () -> {
                            Utils.hideLoading();
                            Utils.showMessageDialog(
                                    LogInOrRegisterActivity.this,
                                    getString(R.string.label_Error),
                                    getString(R.string.error_Email_or_password),
                                    getString(R.string.button_Try_again),
                                    getString(R.string.button_Exit),
                                    () -> {},
                                    () -> {
                                        setResult(RESULT_CANCELED);
                                        endMe();
                                    }
                            );
                        });
                    });

                    // Result 16671 tells the intro instance to open the registration screen
                    // instead.
                    findViewById(R.id.tvCreateAccount).setOnClickListener(view -> {
                        setResult(16671);
                        endMe();
                    });

                    TextView tvForgottenPassword = findViewById(R.id.tvForgottenPassword);
                    // Fades out the password, this link and the remember-me row, relabels the
                    // button, and replaces its click listener. From then on this screen can only
                    // request a password reset.
                    tvForgottenPassword.setOnClickListener(v -> {
                        Utils.hideElementWithAnimation(
                            etUserPassword,
                            R.anim.fade_out
                        );
                        Utils.hideElementWithAnimation(
                            tvForgottenPassword,
                            R.anim.fade_out
                        );
                        Utils.hideElementWithAnimation(
                            findViewById(R.id.rememberMeHolder),
                            R.anim.fade_out
                        );
                        btnLogin.setText(R.string.button_Reset_password);

                        btnLogin.setOnClickListener(control -> {
                            // An invalid or empty email shows a notice whose OK selects the email
                            // text and, 250 ms later via mHandler, asks for the soft keyboard.
                            if (!Utils.checkValidEmail(etUserEmail.getText().toString().trim())) {
                                //no email or invalid email...
                                Utils.showMessageDialog(
                                    LogInOrRegisterActivity.this,
                                    getString(R.string.label_Reset_password),
                                    getString(R.string.label_Email_invalid),
                                    getString(R.string.button_OK),
                                    "",
                                    () -> {
                                        etUserEmail.selectAll();

                                        mHandler.postDelayed(() -> {
                                            inputMethodManager.showSoftInput(etUserEmail, InputMethodManager.SHOW_IMPLICIT);
                                        }, 250);
                                    },
                                    null,
                                    false
                                );

                                return;
                            }

                            Utils.showLoading(LogInOrRegisterActivity.this);
                            // On success the notice is shown and its OK ends the activity with no
                            // result set. On failure only the loading indicator is hidden, with no
                            // message.
                            MyKiGenericAPI.resetPassword(
                                etUserEmail.getText().toString().trim(),
                                (objResponse) -> {
                                    Utils.showMessageDialog(
                                        LogInOrRegisterActivity.this,
                                        getString(R.string.label_Reset_password),
                                        getString(R.string.label_Reset_password_notice),
                                        getString(R.string.button_OK),
                                        "",
                                        LogInOrRegisterActivity.this::endMe,
                                        null,
                                        false
                                    );

                                    Utils.hideLoading();
                                }, Utils::hideLoading
                            );
                        });
                    });

                // Clears any loading indicator left showing when the log-in screen is built.
                Utils.hideLoading();
                break;
                case "actionShowRegistration":
                    // The registration form: the email, password and confirm fields drive the
                    // continue button's enabled state, while consent is checked only when continue
                    // is pressed.
                    setContentView(R.layout.activity_register);

                    String selectedLanguage3 = Locale.getDefault().getDisplayName(),
                            languageDisplay = selectedLanguage3.substring(0, 1).toUpperCase() +
                                    selectedLanguage3.substring(1);

                    View btnContinue = findViewById(R.id.btnRegister);
                    TextView currentLanguage3 = findViewById(R.id.currentLanguage);

                    currentLanguage3.setText(languageDisplay);
                    currentLanguage3.setOnClickListener(view -> selectLanguage(null, false));

                    // Result 16689 tells the intro instance to open the log-in screen instead.
                    findViewById(R.id.tvLogIn).setOnClickListener(view -> {
                        setResult(16689);
                        endMe();
                    });

                    // Reset on each build so a new registration screen starts without consent.
                    agreedAccordingly = false;

                    tcAndPP.initialiseVersions(this, Locale.getDefault().getLanguage());

                    TextView tvTerms = findViewById(R.id.tvTerms),
                            tvPrivacy = findViewById(R.id.tvPrivacy);

                    String tcText = getString(R.string.label_I_have_read_and_agree_to_the__s,
                            getString(R.string.label_the_terms_and_conditions));
                    String ppText = getString(R.string.label_I_acknowledge_and_agree_to_the__s,
                            getString(R.string.label_the_privacy_policy));

                    // LinkMovementMethod lets the clickable span built by addClickablePart receive
                    // taps. Tapping shows the loading indicator before tcAndPP opens the text, and
                    // onResume hides it again when this activity comes back.
                    tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
                    tvTerms.setText(
                        addClickablePart(
                            tcText,
                            getString(R.string.label_the_terms_and_conditions),
                            () -> {
                                Utils.showLoading(LogInOrRegisterActivity.this);

                                tcAndPP.readTCOnStartRegister(
                                    LogInOrRegisterActivity.this,
                                    Locale.getDefault().getLanguage()
                                );
                            }
                        ),
                        TextView.BufferType.SPANNABLE
                    );

                    tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
                    tvPrivacy.setText(
                        addClickablePart(
                            ppText,
                            getString(R.string.label_the_privacy_policy),
                            () -> {
                                Utils.showLoading(LogInOrRegisterActivity.this);

                                tcAndPP.readPPOnStartRegister(
                                    LogInOrRegisterActivity.this,
                                    Locale.getDefault().getLanguage()
                                );
                            }
                        ),
                        TextView.BufferType.SPANNABLE
                    );

                    cbTerms = findViewById(R.id.agreeTerms);
                    cbPrivacy = findViewById(R.id.agreePrivacy);
                    cbMarketing = findViewById(R.id.agreeMarketing);
                    // Consent is recorded here and when the terms or policy screen returns; the
                    // button state depends on the field checks alone, and missing consent is
                    // handled when the button is pressed.
                    Runnable chk = () -> {
                        // Only the terms and privacy switches call chk. The marketing switch has
                        // no listener and is read only after registration succeeds.
                        agreedAccordingly = cbTerms.isOn() && cbPrivacy.isOn();

                        btnContinue.setEnabled(emailValid && passwordValid && passwordsMatch);
                    };

                    cbTerms.setOnToggledListener((toggleableView, b) -> chk.run());
                    cbPrivacy.setOnToggledListener((toggleableView, b) -> chk.run());

                    TextView passwordStrengthText = findViewById(R.id.passwordStrengthText);
                    TextView tvPasswordMismatch = findViewById(R.id.tvPasswordMismatch);
                    View passwordStrengthIndicator = findViewById(R.id.passwordStrengthIndicator);

                    EditText etUserEmail2 = findViewById(R.id.etUserEmail);
                    EditText etUserPassword2 = findViewById(R.id.etUserPassword);
                    EditText etUserPasswordConfirm = findViewById(R.id.etUserPasswordConfirm);

                    // Receives both password fields, their show icons, the strength views, the
                    // mismatch label and the continue button, so it can take part in the password
                    // and match checks alongside the email watcher.
                    initPasswordField(
                        etUserPassword2,
                        findViewById(R.id.ivShowPassword),
                        etUserPasswordConfirm,
                        findViewById(R.id.ivShowPasswordConfirm),
                        passwordStrengthIndicator,
                        passwordStrengthText,
                        tvPasswordMismatch,
                        btnContinue
                    );

                    etUserEmail2.addTextChangedListener(new TextWatcher() {
                        @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                        @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // An empty field counts as invalid and disables continue, but the
                            // invalid-email label is shown only for non-empty text, so an
                            // untouched field shows no error.
                            emailValid = editable.length() > 0 &&
                                Utils.checkValidEmail(editable.toString());

                            btnContinue.setEnabled(emailValid && passwordValid && passwordsMatch);

                            findViewById(R.id.tvEmailInvalid).setVisibility(
                                editable.length() > 0
                                && !Utils.checkValidEmail(editable.toString())
                                    ? View.VISIBLE : View.GONE
                            );
                        }
                    });
                    // Without both consents, each warning label is set from its own switch: it is
                    // shown while that switch is off and hidden once it is on at the next press.
                    // Nothing is sent in that case.
                    btnContinue.setOnClickListener(view -> {
                        if (!agreedAccordingly) {
                            findViewById(R.id.tvAgreeT).setVisibility(!cbTerms.isOn()
                                ? View.VISIBLE : View.GONE);
                            findViewById(R.id.tvAgreeP).setVisibility(cbPrivacy.isOn()
                                ? View.GONE : View.VISIBLE);

                            return;
                        }

                        String newEmail = etUserEmail2.getText().toString().trim(),
                            newPass = etUserPassword2.getText().toString().trim();

                        Utils.logData("!!!!!! REGISTERING " + newEmail + "!!!");
                        // The consent record for the new email is passed to tcAndPP before the
                        // account request is made.
                        tcAndPP.onConfirmRegistration(LogInOrRegisterActivity.this, newEmail, true);

                        // No loading indicator is shown here and the failure callback is null, so
                        // a failed registration leaves the form as it was.
                        MyKiGenericAPI.registerAccount(
                            newEmail,
                            newPass,
                            (objResponse) -> {
                            Utils.logData("!!!ACCOUNT REGISTERED!!!");
                            Utils.setUserName(newEmail);
                            // The marketing choice is sent as a setting for the new email with an
                            // empty success callback and no failure callback. The result 16690 and
                            // endMe do not wait for it.
                            MyKiGenericAPI.setSetting(
                                newEmail,
                                "marketing", cbMarketing.isOn(),
                                true,
                                response -> {},
                                null
                            );
                            setResult(16690);
                            endMe();
                        }, null);
                    });
                    break;
                default:
                    // Any other action shows a centred text listing the action and each extra
                    // whose value is not null.
                    TextView tv2 = new TextView(this);
                    StringBuilder sb = new StringBuilder("NOT IMPLEMENTED YET");
                    sb.append("\nAction: ").append(getIntent().getAction());
                    if (getIntent().getExtras() != null) {
                        sb.append("\nExtras:");
                        for (String key : getIntent().getExtras().keySet()) {
                            Object val = getIntent().getExtras().get(key);
                            if (val != null) {
                                sb.append("\n - key: ").append(key).append(" => ").append(val.toString());
                            }
                        }
                    }
                    tv2.setText(sb.toString());
                    tv2.setGravity(Gravity.CENTER);
                    setContentView(tv2);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent requestIntent) {
        Utils.logData("onActivityResult( requestCode " + requestCode + ", resultCode " + resultCode + ", requestIntent " + requestIntent + " )");
        Utils.logIntentExtras(requestIntent, "LogInOrRegisterActivity::onActivityResult");

        // Child results from 7800 and 7810 are either passed up (16670, 16690) or swapped to the
        // other form (16671, 16689). Any other result code, such as a cancel or 16680 from back,
        // leaves this screen as it is.
        switch (requestCode) {
            case 7810:
                if (16690 == resultCode) {
                    setResult(16690);
                    endMe();
                } else if (16689 == resultCode) {
                    startActivityForResult(
                        new Intent(LogInOrRegisterActivity.this, LogInOrRegisterActivity.class)
                                .setAction("actionShowLogIn"),
                        7800
                    );

                    overridePendingTransition(enterTransition, exitTransition);
                }
                break;
            case 7800:
                if (16670 == resultCode) {
                    setResult(16670);
                    endMe();
                } else if (16671 == resultCode) {
                    startActivityForResult(
                        new Intent(LogInOrRegisterActivity.this, LogInOrRegisterActivity.class)
                            .setAction("actionShowRegistration"),
                        7810
                    );

                    overridePendingTransition(enterTransition, exitTransition);
                }
                break;
            // The agreement answers are copied from tcAndPP into the switches, and
            // agreedAccordingly is recomputed directly from both switches here. Continue then uses
            // the answer from the terms or privacy screen.
            case 66612:
                cbTerms.setOn(tcAndPP.hasNewUserAgreedToTC());
                agreedAccordingly = cbTerms.isOn() && cbPrivacy.isOn();
                break;
            case 66611:
                cbPrivacy.setOn(tcAndPP.hasNewUserAgreedToPP());
                agreedAccordingly = cbTerms.isOn() && cbPrivacy.isOn();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, requestIntent);
        }
    }

    @Override
    public void onBackPressed() {
        // A view with id btnRegister exists on the intro and registration layouts, so back from
        // those returns 16680. Any other screen just ends with whatever result was already set.
        if (findViewById(R.id.btnRegister) != null) {
            setResult(16680);
            endMe();

            return;
        }

        endMe();
    }

    @Override
    protected void onDestroy() {
        Utils.logData("!!!onDestroy()");

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Utils.logData("onResume()");

        super.onResume();

        // Hides any loading indicator still showing, for example one started before the terms or
        // privacy text opened, and re-initialises the API client with this activity on each
        // resume.
        Utils.hideLoading();
        MyKiGenericAPI.init(this);
    }

    /**
     * These supertype list-item callbacks are overridden with empty bodies, so list-item events
     * have no effect in this activity.
     */
    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {}

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int type, EditText editorCtrl) {}

    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {}
}
