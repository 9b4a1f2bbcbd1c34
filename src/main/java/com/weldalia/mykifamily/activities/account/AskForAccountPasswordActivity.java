/*
 * Asks the user to re-enter the account password before an action named by the caller: the 'msg'
 * extra is shown above a fixed prompt, and the 'btn' extra labels the confirm button. Confirming
 * logs in again with the stored user name and the typed password. Success closes with result
 * 16635; failure shows an incorrect-password dialog and refocuses the field. An eye icon, visible
 * only while the field has focus, switches the password between hidden and plain text.
 */
package com.weldalia.mykifamily.activities.account;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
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

import java.util.Locale;

public class AskForAccountPasswordActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both extras are required; if either is missing, endMe is called.
        if (getIntent() == null || !getIntent().hasExtra("msg") || !getIntent().hasExtra("btn")) endMe();

        setContentView(R.layout.activity_ask_for_account_password);

        ImageView ivShowPassword = findViewById(R.id.ivShowPassword);
        EditText etPassword = findViewById(R.id.etUserPassword);

        TypedValue typedValue = new TypedValue();

        final String btnText = getIntent().getStringExtra("btn");

        ivShowPassword.setOnClickListener(view -> {
            Utils.logData("etPassword's type is " + etPassword.getInputType());
            String text = etPassword.getText().toString();
            // The current input type decides the direction: plain text with no suggestions counts
            // as visible and is switched to hidden, and any other type is switched to visible. The
            // resolved theme colour then tints the icon, normal when hidden and focused when
            // visible.
            if (etPassword.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)) {

                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                getTheme().resolveAttribute(R.attr.inputFieldTextColourNormal, typedValue, true);
                // Password input types switch the field to a monospace font, so the default
                // typeface is set back.
                etPassword.setTypeface(Typeface.DEFAULT);
            } else {
                etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                getTheme().resolveAttribute(R.attr.inputFieldTextColourFocused, typedValue, true);
            }

            etPassword.setText(text);
            ivShowPassword.getDrawable().setTint(typedValue.data);
        });

        etPassword.setOnFocusChangeListener((view, isFocused) -> {
            ivShowPassword.setVisibility(isFocused ? View.VISIBLE : View.GONE);
        });


        TextView tvMessage = findViewById(R.id.tvMessage);
        tvMessage.setText(String.format(Locale.ENGLISH, "%s\n\n%s", getIntent().getStringExtra("msg"), getString(R.string.label_Ask_for_account_password_message)));


        ((TextView) findViewById(R.id.btnDoDeleteAccount)).setText(btnText);
        findViewById(R.id.btnDoDeleteAccount).setOnClickListener((view)->{
            // Whitespace-only input sends nothing; otherwise the text is sent as typed, without
            // trimming.
            if (etPassword.getText().toString().trim().length() == 0) return;

            Utils.showLoading(this);
            MyKiGenericAPI.logIn(Utils.getUserName(), etPassword.getText().toString(), (jsonResponse)->{
                setResult(16635);
                endMe();
            }, ()-> {
                Utils.hideLoading();
                // Both the OK and dismiss handlers return focus to the password field so the user
                // can retype.
                Utils.showMessageDialog(this, btnText,
                        getString(R.string.label_Password_incorrect),
                        getString(R.string.button_OK), "",
                        ()-> etPassword.requestFocus(),
                        ()-> etPassword.requestFocus()
                        );
            }, true);
        });
    }

    /**
     * This screen has no list, so the list callbacks do nothing.
     */
    @Override
    public void settingsItemToggled(GenericListItem item, GenericListAdapter adapter) {

    }

    @Override
    public void settingsItemEditableActionTriggered(GenericListItem item, GenericListAdapter adapter, int actionID, EditText txtInput) {

    }

    @Override
    public void settingsItemActivated(GenericListItem item, GenericListAdapter adapter) {

    }
}
