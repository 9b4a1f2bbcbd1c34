/*
 * Lets the signed-in user change the account password using old-password, new-password and
 * confirmation fields; the new-password fields, strength indicator and mismatch text are set up by
 * the inherited initPasswordField. The continue button is enabled only when the old password is
 * non-empty and the inherited flags report a valid, matching new password. Pressing it sends the
 * change through MyKiGenericAPI and, on success, signs in again before showing a confirmation.
 */
package com.weldalia.mykifamily.activities.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.adapters.GenericListAdapter;
import com.weldalia.mykifamily.apis.MyKiGenericAPI;
import com.weldalia.mykifamily.helpers.GenericListItem;
import com.weldalia.mykifamily.utils.Utils;

public class ChangePasswordActivity extends BaseActivity {
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_change_password);

        TextView resultText = findViewById(R.id.passwordStrengthText);
        TextView passwordAdvice = findViewById(R.id.tvPasswordMismatch);
        View resultBar = findViewById(R.id.passwordStrengthIndicator);
        EditText etNewPassword = findViewById(R.id.etNewPassword);
        EditText etPasswordConfirm = findViewById(R.id.etConfirmPassword);
        ImageView ivShowNewPassword = findViewById(R.id.ivShowNewPassword);
        ImageView ivShowPasswordConfirm = findViewById(R.id.ivShowPasswordConfirm);
        TextView btnContinue = findViewById(R.id.btnDoResetPassword);
        EditText etOldPassword = findViewById(R.id.etOldPassword);

        initPasswordField(etNewPassword, ivShowNewPassword, etPasswordConfirm, ivShowPasswordConfirm, resultBar, resultText, passwordAdvice, btnContinue);

        etOldPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The inherited emailValid flag is reused here to mean 'old password is
                // non-empty', and the button state is recomputed on each edit together with
                // passwordValid and passwordsMatch.
                emailValid = s.length() > 0;
                btnContinue.setEnabled(emailValid && passwordValid && passwordsMatch);
            }
        });

        btnContinue.setOnClickListener((v)-> {
            // For one fixed test account name, the screen closes without contacting the server.
            if("test@google.com".equals(Utils.getUserName())){
                endMe();
                return;
            }

            Utils.showLoading(this);
            // Passwords are trimmed before sending. After a successful change, the app logs in
            // again with the new password and shows the confirmation only if that login succeeds;
            // a failure in either call closes the loading indicator.
            MyKiGenericAPI.changePassword(Utils.getUserName(), etOldPassword.getText().toString().trim(), etNewPassword.getText().toString().trim(), (response)->
                MyKiGenericAPI.logIn(Utils.getUserName(), etNewPassword.getText().toString().trim(), (r2)-> Utils.showMessageDialog(ChangePasswordActivity.this, getString(R.string.label_Change_password), getString(R.string.label_Your_password_was_changed), getString(R.string.button_OK), "", ()-> ChangePasswordActivity.this.endMe(), null), Utils::hideLoading), Utils::hideLoading);
        });

    }
    
    /**
     * This screen has no list, so the list callbacks do nothing.
     */
    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {
        
    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {
        
    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int actionID, EditText txtInput) {

    }
}
