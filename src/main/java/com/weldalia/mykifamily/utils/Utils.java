/*
 * Central static helper for the app's screens. It holds session state (access token, its expiry,
 * user name, API base URL and current device ID), which init loads from Preferences, and a device
 * adapter that setDeviceList fills from JSON. Every dialog builder reuses one customDialog slot,
 * so opening any dialog first closes the one on screen; selector dialogs report results through
 * static fields or callbacks. The remaining members are conversions for bitmaps, Base64, dates,
 * durations, hashing, validation, Luhn digits and distances. Many helpers read mActivity, so init
 * must run first, and logOut clears the stored preferences, the in-memory session and the cached
 * files.
 */
package com.weldalia.mykifamily.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Base64OutputStream;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.res.ResourcesCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.Preferences;
import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.device.OwnerInformationActivity;
import com.weldalia.mykifamily.adapters.MultipleItemSelectorAdapter;
import com.weldalia.mykifamily.adapters.MyKiGenericDeviceAdapter;
import com.weldalia.mykifamily.adapters.SetupCompletionAdapter;
import com.weldalia.mykifamily.adapters.SingleItemSelectorListAdapter;
import com.weldalia.mykifamily.helpers.MultipleItemSelectorItem;
import com.weldalia.mykifamily.helpers.devices.GenericMyKiDevice;
import com.weldalia.mykifamily.volley.MyVolley;
import com.github.angads25.toggle.widget.LabeledSwitch;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {
    /**
     * Set only by init. showLoading(int), getApiURL(deviceID), getBitmapFromXmlResource, the
     * animation helpers, getDisplayMetrics, logOut and deleteFilesIn dereference it without a null
     * check, so they throw a NullPointerException until init has run; readJsonFromAssetFile and
     * setDeviceList(JSONObject) check for null instead.
     */
    private static BaseActivity mActivity; //!!MAKE SURE THIS STAYS NOT LEAKING!!
    /**
     * Bound to the main looper, so the auto-hide runnable posted by showLoading always runs on the
     * UI thread, whichever thread posted it.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Allowlist for logWithCaller: a message without the "!!!" prefix is printed only when the
     * caller name starts with one of these prefixes, while "!!!" messages are always printed.
     */
    private static final String onlyLogThese[] = new String[]{
            "IncomingMessageProcessor",
            "MainActivity"
    };
    /**
     * One shared instance, so that removeCallbacks can cancel exactly the pending auto-hide and
     * leave other callbacks posted on mHandler in place.
     */
    private static final Runnable hideLoadingRunnable = Utils::hideLoading;
    /**
     * Two separate slots, so a loading spinner and a message dialog can be on screen together;
     * each new customDialog replaces and dismisses the previous one.
     */
    private static Dialog loadingDialog, customDialog;
    /**
     * The session strings start empty rather than null, so length checks such as hasAccessToken
     * work before init; UUID stays null until setUUID is called.
     */
    private static String accessToken = "", userName = "", apiURL = "", currentDeviceID = "", UUID;
    /**
     * Filled by the OK button of the single-list selector, and reset to "" each time such a dialog
     * opens.
     */
    private static String singleListSelectedItem;
    /**
     * Index matching singleListSelectedItem; -1 means nothing was chosen, or the dialog was
     * cancelled.
     */
    private static int singleListSelectedItemIndex = -1;
    private static int lastPermissionRequest = -1;
    /**
     * Epoch milliseconds compared with System.currentTimeMillis in hasAccessToken; 0, the value
     * after logOut, always counts as expired.
     */
    private static long accessTokenExpires = 0;
    private static boolean languageChanged = false;
    /**
     * Filled lazily on the first getDisplayMetrics call and never refreshed after that, so later
     * rotations or display changes are not reflected.
     */
    private static DisplayMetrics displayMetrics;
    /**
     * Created once, either by init or by setDeviceList, and never replaced afterwards, so a later
     * init keeps the devices that are already loaded.
     */
    private static MyKiGenericDeviceAdapter deviceAdapter;
    /**
     * Pattern with a literal 'Z', so the zone comes from setTimeZone rather than from the text;
     * fromUtcString sets UTC before each parse.
     */
    private static final SimpleDateFormat simpleDateFormatForUTCConversion =
            new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    Locale.ENGLISH);

    /**
     * Stores the activity, creates the device adapter only if none exists yet, and loads the
     * token, its expiry, the user name and the API URL from Preferences. The API URL falls back to
     * the same default that logOut restores. Calling init again with a new activity swaps the
     * reference but keeps the adapter and its devices.
     */
    public static void init (BaseActivity activity) {
        Utils.mActivity = activity;
        if (deviceAdapter == null) deviceAdapter = new MyKiGenericDeviceAdapter(mActivity, 0);
        setAccessToken(Preferences.getString(mActivity, "authToken", ""));
        setAccessTokenExpires(Preferences.getLong(mActivity, "tokenExpires", 0L));
        setUserName(Preferences.getString(mActivity, "username", ""));
        setApiURL(Preferences.getString(mActivity, "apiUrl", "https://api.vendor.example:8020/japi"));
    }

    /**
     * Sets the JVM default locale and updates this activity's resource configuration in place. It
     * does not set the languageChanged flag; callers record that separately with
     * setLanguageChanged.
     */
    public static void changeLanguage(BaseActivity activity, String lang) {
        logData("Changing language to " + lang);
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);

        Resources res = activity.getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = locale;
        res.updateConfiguration(conf, activity.getResources().getDisplayMetrics());
    }

    public static void showLoading(BaseActivity activity) {
        // Uses the default auto-hide of 10000 ms, so the spinner closes itself after ten seconds
        // if hideLoading is never called.
        showLoading(activity, 10000);
    }

    public static void showLoading(int millisecondsAutoHide) {
        // Uses the stored mActivity, so init must have run first.
        showLoading(mActivity, millisecondsAutoHide);
    }

    public static void showLoading(BaseActivity activity, int millisecondsAutoHide) {
        // A timer left from an earlier call is removed first, so it cannot close the spinner shown
        // by this call too early.
        try { mHandler.removeCallbacks(hideLoadingRunnable); } catch (Exception ignored) {} //Don't remove any other hide calls than ours
        try {
            if (loadingDialog != null) {
                // If a spinner is already visible it is kept as it is, and the auto-hide timer is
                // posted again for it before returning.
                if (loadingDialog.isShowing()) {
                    if (millisecondsAutoHide > 0) mHandler.postDelayed(hideLoadingRunnable, millisecondsAutoHide);
                    return;
                }
            }

            loadingDialog = new Dialog(activity);
            loadingDialog.setContentView(R.layout.custom_dialog_loading);
            loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Not cancelable, neither by the back key nor by a tap outside, so only hideLoading or
            // the timer can close it.
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            logData("!!!Error showing loading dialog: " + e.getMessage());
            e.printStackTrace();
        }

        // A value of zero or less means no timer; for example, showLoading(activity) posts
        // hideLoading 10000 ms later.
        if (millisecondsAutoHide > 0) mHandler.postDelayed(hideLoadingRunnable, millisecondsAutoHide);
    }

    /**
     * Cancels the pending timer first so it does not fire later, then dismisses only when the
     * spinner is showing; exceptions from dismiss are swallowed.
     */
    public static void hideLoading() {
        try { mHandler.removeCallbacks(hideLoadingRunnable); } catch (Exception ignored) {} //Don't remove any other hide calls than ours
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                try {
                    loadingDialog.dismiss();
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Reads the asset as UTF-8 and joins its lines without separators, which leaves JSON structure
     * intact. It returns "{}" when init has not run or when opening or reading fails, so callers
     * can parse the result directly; try-with-resources closes the reader on both paths.
     */
    public static String readJsonFromAssetFile(String fileName) {
        String json = "{}";
        if (mActivity != null) {
            try (BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(mActivity.getAssets().open(fileName), StandardCharsets.UTF_8))) {

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                json = stringBuilder.toString();
            } catch (IOException e) {
                logData("Failed opening asset " + fileName + ": " + e.getMessage());
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * Closes customDialog whichever builder created it; errors from dismiss are ignored. It does
     * the same as dismissCustomDialog.
     */
    public static void hideMessageDialog() {
        try {
            if (customDialog != null) {
                if (customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        } catch (Exception ignored) {}
    }

    public static Dialog showMessageDialog(BaseActivity activity, String title, String message, String okButton, String cancelButton, Bitmap icon, boolean largeIcon, Runnable okAction, Runnable cancelAction, boolean cancelable) {
        // Builds the plain dialog with icon resource 0, which hides the small icon, and then fills
        // either the large or the small ImageView from the bitmap.
        showMessageDialog(activity, title, message, okButton, cancelButton, 0, okAction, cancelAction, cancelable, false);
        ImageView iconView = customDialog.findViewById(largeIcon ? R.id.iconLarge : R.id.icon);
        // A radius of 0 makes getRoundedCornerBitmap clip to a circle or pill. A null icon yields
        // a null bitmap, so the view becomes visible but shows nothing.
        iconView.setImageBitmap(Utils.getRoundedCornerBitmap(icon, 0f));
        iconView.setVisibility(View.VISIBLE);
        return customDialog;
    }

    public static Dialog showMessageDialog(BaseActivity activity, String title, String message, String okButton, String cancelButton, Runnable okAction, Runnable cancelAction) {
        // Defaults to a cancelable dialog, so a tap outside or the back key also runs
        // cancelAction.
        return showMessageDialog(activity, title, message, okButton, cancelButton, okAction, cancelAction, true);
    }

    public static Dialog showMessageDialog(BaseActivity activity, String title, String message, String okButton, String cancelButton, Runnable okAction, Runnable cancelAction, boolean cancelable) {
        return showMessageDialog(activity, title, message, okButton, cancelButton, 0, okAction, cancelAction, cancelable, false);
    }

    /**
     * The core message dialog, which the other overloads delegate to. A null button label throws
     * at length(); the catch logs it, and because customDialog was already assigned, the new
     * dialog is returned without being shown.
     */
    public static Dialog showMessageDialog(BaseActivity activity, String title, String message, String okButton, String cancelButton, int icon, Runnable okAction, Runnable cancelAction, boolean cancelable, boolean showProgress) {
        try {
            if (customDialog != null) {
                if (customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }

            customDialog = new Dialog(activity, R.style.MyDialogStyle);
            customDialog.setContentView(R.layout.custom_alert_dialog);

            ((TextView) customDialog.findViewById(R.id.title)).setText(title);
            ((TextView) customDialog.findViewById(R.id.message)).setText(message);

            // An empty label hides the OK button, so a dialog can have only a cancel button, or no
            // buttons at all as in showLoadingDialog.
            if (okButton.length() > 0) {
                ((TextView) customDialog.findViewById(R.id.btn_ok)).setText(okButton);
                customDialog.findViewById(R.id.btn_ok).setVisibility(View.VISIBLE);
            } else {
                customDialog.findViewById(R.id.btn_ok).setVisibility(View.GONE);
            }
            // The listener reads the static customDialog when clicked and dismisses it before
            // running the action, so the action can open another dialog into the same slot without
            // it being closed again.
            customDialog.findViewById(R.id.btn_ok).setOnClickListener(view -> {
                customDialog.dismiss();
                if (okAction != null) okAction.run();
            });
            ((ImageView) customDialog.findViewById(R.id.icon)).setImageResource(icon);
            // Resource 0 hides the icon view; setImageResource(0) also clears any image it held.
            customDialog.findViewById(R.id.icon).setVisibility(icon > 0 ? View.VISIBLE : View.GONE);

            // An empty cancel label hides the separator along with the button, so a single OK
            // button has no divider beside it.
            if (cancelButton.length() > 0) {
                customDialog.findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
                customDialog.findViewById(R.id.btnSeparator).setVisibility(View.VISIBLE);
                ((TextView) customDialog.findViewById(R.id.btn_cancel)).setText(cancelButton);
            } else {
                customDialog.findViewById(R.id.btn_cancel).setVisibility(View.GONE);
                customDialog.findViewById(R.id.btnSeparator).setVisibility(View.GONE);
            }
            customDialog.findViewById(R.id.btn_cancel).setOnClickListener(view -> {
                customDialog.dismiss();
                if (cancelAction != null) cancelAction.run();
            });

            customDialog.findViewById(R.id.pbLoading).setVisibility(showProgress ? View.VISIBLE : View.GONE);

            // Anchored to the bottom centre of the window; MyDialogStyle supplies the rest of the
            // look.
            customDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            customDialog.setCanceledOnTouchOutside(cancelable);
            customDialog.setCancelable(cancelable);
            // When cancelable, a cancel by back key or outside tap runs cancelAction as well. The
            // cancel button calls dismiss rather than cancel, so it does not also trigger this
            // listener and the action runs only once.
            customDialog.setOnCancelListener(!cancelable ? null : dialogInterface -> { if (cancelAction != null) cancelAction.run();});
            customDialog.show();
        } catch (Exception e) {
            logData("!!!showMessageDialog failed! " + e.getMessage());
            e.printStackTrace();
        }

        return customDialog;
    }

    /**
     * Shows a non-cancelable message dialog with a progress bar and without buttons.
     * @param activity - the Activity the dialog should be associated with
     * @param title - String: the title of the dialog
     * @param message - String: the default (technically second) text of the dialog
     */
    public static Dialog showLoadingDialog(BaseActivity activity, String title, String message) {
        // Both labels are empty, so both buttons are hidden, and the dialog is not cancelable.
        // Only dismissCustomDialog, hideMessageDialog or the next dialog built into customDialog
        // can close it.
        return showMessageDialog(activity, title, message, "", "", 0, null, null, false, true);
    }

    /**
     * Shows a dialog with a single-choice list.
     * Default behaviour: dismisses when tapping outside of the dialog's borders
     * Default behaviour: dismisses when tapping "OK"
     * @param activity - the Activity the dialog should be associated with
     * @param title - String: the title of the dialog
     * @param message - String: the default (technically second) text of the dialog
     * @param items - String Array: the list of items to show
     * @param preselectedIndex - int: which one of the items is selected (if preset); -1 if none preselected
     * @param itemIcon - int: the resource for item to show for each list item
     * @param okButton - String: the text to show when tapping "OK"
     * @param cancelButton - String: the text to show when tapping "Cancel"
     * @param okAction - Runnable: what to do when tapping "OK"
     * @param cancelAction - Runnable: what to do when tapping "Cancel"
     */
    public static void showDialogWithASingleListItemSelector(BaseActivity activity, String title, String message, String[] items, int preselectedIndex, int itemIcon, String okButton, String cancelButton, Runnable okAction, Runnable cancelAction) {
        //See 2nd method call with null and true for typeAdapter and cancelable
        showDialogWithASingleListItemSelector(activity, title, message, items, preselectedIndex, itemIcon, okButton, cancelButton, okAction, cancelAction, null, true);
    }

    /**
     * Shows a dialog with a single-choice list.
     * Default behaviour: dismisses when tapping "OK"
     * @param activity - the Activity the dialog should be associated with
     * @param title - String: the title of the dialog
     * @param message - String: the default (technically second) text of the dialog
     * @param items - String Array: the list of items to show
     * @param preselectedIndex - int: which one of the items is selected (if preset); -1 if none preselected
     * @param itemIcon - int: the resource for item to show for each list item
     * @param okButton - String: the text to show when tapping "OK"
     * @param cancelButton - String: the text to show when tapping "Cancel"
     * @param okAction - Runnable: what to do when tapping "OK"
     * @param cancelAction - Runnable: what to do when tapping "Cancel"
     * @param typeAdapter - OnSingleListItemSelected: what to do when selecting a specific item; may be null
     * @param cancelable - boolean: whether to show this dialog cancelable or not; when set to true then not using the cancel button will also call the cancelAction, so it is more or less a global cancel action
     */
    public static Dialog showDialogWithASingleListItemSelector(BaseActivity activity, String title, String message, String[] items, int preselectedIndex, int itemIcon, String okButton, String cancelButton, Runnable okAction, Runnable cancelAction, SingleItemSelectorListAdapter.OnSingleListItemSelected typeAdapter, boolean cancelable) {
        // Unlike the core message dialog there is no try/catch here, so exceptions from inflating
        // the layout or from null arguments reach the caller.
        if (customDialog != null) {
            if (customDialog.isShowing()) {
                customDialog.dismiss();
            }
        }

        customDialog = new Dialog(activity, R.style.MyDialogStyle);
        customDialog.setContentView(R.layout.custom_single_list_item_selector_dialog);

        SingleItemSelectorListAdapter adapter = new SingleItemSelectorListAdapter(activity, items);
        adapter.setItemIcon(itemIcon);
        // A negative index leaves the adapter's own default selection in place.
        if (preselectedIndex >= 0) adapter.setSelectedItem(preselectedIndex);
        adapter.setOnSingleListItemSelected(typeAdapter);
        ((RecyclerView)customDialog.findViewById(R.id.list)).setAdapter(adapter);

        ((TextView) customDialog.findViewById(R.id.title)).setText(title);
        ((TextView) customDialog.findViewById(R.id.message)).setText(message);
        ((TextView) customDialog.findViewById(R.id.btn_ok)).setText(okButton);
        // The results are reset before the dialog shows, so reading them after a cancel gives ""
        // and -1 rather than the previous choice.
        setSingleListSelectedItem("");
        setSingleListSelectedItemIndex(-1);
        customDialog.findViewById(R.id.btn_ok).setOnClickListener(view -> {
            customDialog.dismiss();
            // Reads the adapter's selection when OK is clicked. For example, with items {"A","B"}
            // and row 1 selected, the item becomes "B" and the index 1; a selection of -1 maps to
            // "".
            setSingleListSelectedItem(adapter.getSelectedItem() >= 0 ? items[adapter.getSelectedItem()] : "");
            setSingleListSelectedItemIndex(adapter.getSelectedItem());
            if (okAction != null) okAction.run();
        });
        ((TextView) customDialog.findViewById(R.id.btn_cancel)).setText(cancelButton);
        customDialog.findViewById(R.id.btn_cancel).setOnClickListener(view -> {
            customDialog.dismiss();
            if (cancelAction != null) cancelAction.run();
        });

        customDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        customDialog.setCanceledOnTouchOutside(cancelable);
        customDialog.setCancelable(cancelable);
        // As in the core dialog, when cancelable, dismissing by outside tap or back key also runs
        // cancelAction.
        customDialog.setOnCancelListener(!cancelable ? null : dialogInterface -> { if (cancelAction != null) cancelAction.run();});

        singleListSelectedItem = "";
        customDialog.show();
        return customDialog;
    }

    public static Dialog showSetupCompletionDialog(BaseActivity activity, String deviceID, SetupCompletionAdapter.OnSetupCompletionStageSelected onstageItemSelectedAction) {
        // Closes any dialog in the shared slot before the setup guide takes it over.
        dismissCustomDialog();

        customDialog = new Dialog(activity, R.style.MyDialogStyle);
        customDialog.setContentView(R.layout.custom_setup_completion_dialog);

        SetupCompletionAdapter adapter = new SetupCompletionAdapter(activity, deviceID, onstageItemSelectedAction);
        ((RecyclerView)customDialog.findViewById(R.id.list)).setAdapter(adapter);

        ((LabeledSwitch)customDialog.findViewById(R.id.hideSetupGuide)).setOn(Preferences.getBoolean(activity, "hideDeviceSetupGuide_" + deviceID, false));
        ((LabeledSwitch)customDialog.findViewById(R.id.hideSetupGuide)).setOnToggledListener((toggleableView, isOn) -> {
            logData("!!!Setting hideDeviceSetupGuide_" + deviceID + " to " + isOn);
            Preferences.put(activity, "hideDeviceSetupGuide_" + deviceID, isOn);
        });
        // Tapping the label forwards a click to the switch, so the text toggles the preference as
        // well.
        customDialog.findViewById(R.id.hideSetupGuideText).setOnClickListener(view -> {
            customDialog.findViewById(R.id.hideSetupGuide).performClick();
        });

        ((TextView) customDialog.findViewById(R.id.message)).setText(activity.getString(R.string.label_Setup_guide_title, getUserName()));
        // Centred, and left cancelable by default, unlike the bottom-anchored dialogs above.
        customDialog.getWindow().setGravity(Gravity.CENTER);
        customDialog.show();

        return customDialog;

    }

    /**
     * Closes whatever dialog is in the shared slot, if it is showing, and ignores errors from
     * dismiss.
     */
    public static void dismissCustomDialog() {
        try {
            if (customDialog != null) {
                if (customDialog.isShowing()) {
                    customDialog.dismiss();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Receives the same boolean array that was passed in as preselectedItems, already updated in
     * place by the row switches.
     */
    public interface OnMultiItemSelectorDialogFinished {
        void onMultiItemsSelected(boolean[] checkedItems);
    }

    /**
     * Shows a dialog with a multiple-choice list and an optional Bitmap icon.
     * Default behaviour: dismisses when tapping "OK"
     * @param activity - the Activity the dialog should be associated with
     * @param title - String: the title of the dialog
     * @param message - String: the default (technically second) text of the dialog
     * @param icon - Bitmap: the icon to show; hidden when null
     * @param listIItems - String Array: the list of items to show
     * @param preselectedItems - boolean array: which of the items are selected; must have the same size as listIItems
     * @param hiddenIndices - the indices of the items to hide; may be null
     * @param okButton - String: the text to show when tapping "OK"
     * @param cancelButton - String: the text to show when tapping "Cancel"
     * @param okAction - receives the selection when tapping "OK"
     * @param cancelAction - Runnable: what to do when tapping "Cancel"
     * @param cancelable - boolean: whether to show this dialog cancelable or not
     */
    public static Dialog showMultiItemSelectorDialog(BaseActivity activity, String title, String message, Bitmap icon, String[] listIItems, boolean[] preselectedItems, List<Integer> hiddenIndices, String okButton, String cancelButton, OnMultiItemSelectorDialogFinished okAction, Runnable cancelAction, boolean cancelable) {
        // Delegates the build and then sets the bitmap. On a length mismatch the delegate returns
        // null, but customDialog already holds the new dialog, which was never shown, so that
        // dialog gets the icon and is returned here.
        showMultiItemSelectorDialog(activity, title, message, listIItems, preselectedItems, hiddenIndices, okButton, cancelButton, okAction, cancelAction, cancelable);
        if (icon != null) {
            ((ImageView) customDialog.findViewById(R.id.dIcon)).setImageBitmap(icon);
            customDialog.findViewById(R.id.dIcon).setVisibility(View.VISIBLE);
        } else {
            customDialog.findViewById(R.id.dIcon).setVisibility(View.GONE);
        }
        return customDialog;
    }

    /**
     * Shows a dialog with a multiple-choice list.
     * Default behaviour: dismisses when tapping "OK"
     * @param activity - the Activity the dialog should be associated with
     * @param title - String: the title of the dialog
     * @param message - String: the default (technically second) text of the dialog; hidden when empty
     * @param listIItems - String Array: the list of items to show
     * @param preselectedItems - boolean array: which of the items are selected; must have the same size as listIItems
     * @param hiddenIndices - the indices of the items to hide; may be null
     * @param okButton - String: the text to show when tapping "OK"
     * @param cancelButton - String: the text to show when tapping "Cancel"
     * @param okAction - receives the selection when tapping "OK"
     * @param cancelAction - Runnable: what to do when tapping "Cancel"
     * @param cancelable - boolean: whether to show this dialog cancelable or not; when set to true then not using the cancel button will also call the cancelAction, so it is more or less a global cancel action
     */
    public static Dialog showMultiItemSelectorDialog(BaseActivity activity, String title, String message, String[] listIItems, boolean[] preselectedItems, List<Integer> hiddenIndices, String okButton, String cancelButton, OnMultiItemSelectorDialogFinished okAction, Runnable cancelAction, boolean cancelable) {
        // The previous dialog is closed before the length check, so a mismatched call still closes
        // whatever was on screen and then returns null.
        if (customDialog != null) {
            if (customDialog.isShowing()) {
                customDialog.dismiss();
            }
        }

        customDialog = new Dialog(activity, R.style.MyDialogStyle);
        customDialog.setContentView(R.layout.custom_multi_list_item_selector_dialog);

        if (listIItems.length != preselectedItems.length) {
            // The caller depth 3 makes the log show the method that called this one rather than
            // this helper.
            logData("!!!Preselected list size must be the same as the labels size! (" + listIItems.length + " vs " + preselectedItems.length + ")", 3);
            return null;
        }

        ListView listView = customDialog.findViewById(R.id.list);
        List<MultipleItemSelectorItem> items = new ArrayList<>();
        int pNo = 0;
        for (String item : listIItems) {
            // Each row writes its switch state into preselectedItems at the clicked position, so
            // the caller's array changes live; after a cancel it still holds the toggles that were
            // made.
            MultipleItemSelectorItem i = new MultipleItemSelectorItem(item, preselectedItems[pNo], (adapterView, view, position, l) -> {
                preselectedItems[position] = ((LabeledSwitch) view.findViewById(R.id.enabled)).isOn();
                logData("!!!multipleItemSelectorItems now: " + Arrays.toString(preselectedItems));
            });
            // A hidden row stays in both the list and the array and keeps its index; only its
            // hidden flag is set.
            i.setHidden(hiddenIndices != null && hiddenIndices.contains(pNo));
            items.add(i);
            pNo++;
        }
        MultipleItemSelectorAdapter adapter = new MultipleItemSelectorAdapter(activity, 0, items);
        listView.setAdapter(adapter);

        ((TextView) customDialog.findViewById(R.id.title)).setText(title);
        ((TextView) customDialog.findViewById(R.id.message)).setText(message);
        // An empty message hides the message view instead of leaving a blank gap.
        customDialog.findViewById(R.id.message).setVisibility(message.length() > 0 ? View.VISIBLE : View.GONE);
        ((TextView) customDialog.findViewById(R.id.btn_ok)).setText(okButton);
        customDialog.findViewById(R.id.btn_ok).setOnClickListener(view -> {
            logData("!!!Result: " + adapter.toString());
            // okAction is called without a null check, so it must not be null. It receives the
            // array before the dialog is dismissed.
            okAction.onMultiItemsSelected(preselectedItems);
            customDialog.dismiss();
        });
        ((TextView) customDialog.findViewById(R.id.btn_cancel)).setText(cancelButton);
        customDialog.findViewById(R.id.btn_cancel).setOnClickListener(view -> {
            customDialog.dismiss();
            if (cancelAction != null) cancelAction.run();
        });

        customDialog.getWindow().setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        customDialog.setCanceledOnTouchOutside(cancelable);
        customDialog.setCancelable(cancelable);
        customDialog.setOnCancelListener(!cancelable ? null : dialogInterface -> { if (cancelAction != null) cancelAction.run();});
        singleListSelectedItem = "";
        customDialog.show();
        return customDialog;
    }

    /**
     * Returns false as soon as any known device has a proximity sensor.
     */
    public static boolean shouldHideWatchWristNotifications() {
        // Starts at true, so an empty device list also hides them; deviceAdapter must exist, which
        // needs init or setDeviceList first. Each device checked is logged.
        boolean shouldHide = true;
        for (GenericMyKiDevice d : deviceAdapter.getDeviceList().values()) {
            if (d.hasProximitySensor()) {
                logData("!!!Device " + d.getName() + " HAS PROXIMITY SENSOR!!");
                shouldHide = false;
                break;
            } else {
                logData("!!!Device " + d.getName() + " of type " + d.getClass().getName() + " (" + d.getDeviceCode() + ") has no proximity sensor");
            }
        }
        return shouldHide;
    }

    /**
     * True only when an active network exists and reports itself connected; a missing
     * ConnectivityManager or no active network gives false.
     */
    public static boolean isConnectedToAnyNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static Bitmap resizeBitmap(Bitmap originalImage, int maxWidth, int maxHeight) {
        int originalWidth = originalImage.getWidth();
        int originalHeight = originalImage.getHeight();

        // An image that already fits within both limits is returned as the same instance, without
        // a copy.
        if (originalWidth <= maxWidth && originalHeight <= maxHeight) return originalImage;

        int newWidth = maxWidth;
        int newHeight = maxHeight;
        // Only the longer side is scaled to its limit, and the other follows the aspect ratio. For
        // example, 4000x3000 with limits 1024x1024 gives width 1024 and height 3000/(4000/1024) =
        // 768. A square image matches neither branch and is scaled to maxWidth x maxHeight.
        if (originalWidth > originalHeight) {
            newWidth = maxWidth;
            newHeight = (int) ((float) originalHeight / ((float) originalWidth / (float) maxWidth));
        } else if (originalHeight > originalWidth) {
            newHeight = maxHeight;
            newWidth = (int) ((float) originalWidth / ((float) originalHeight / (float) maxHeight));
        }

        return Bitmap.createScaledBitmap(originalImage, newWidth, newHeight, true);
    }

    /**
     * URL_SAFE swaps '+' and '/' for '-' and '_' but keeps the padding, and since NO_WRAP is not
     * set, the output still contains line breaks.
     */
    public static String bitmapToBase64(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(format, quality, byteArrayOutputStream);
        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.URL_SAFE);
    }

    /**
     * Decodes, shrinks with resizeBitmap and encodes; any failure, including an undecodable stream
     * that yields a null bitmap, returns "".
     */
    public static String resizeAndBase64BitmapFile(Context context, Uri imageURI, Bitmap.CompressFormat format, int quality, int maxWidth, int maxHeight) {
        try (InputStream inputStream = context.getContentResolver().openInputStream(imageURI)) {
            Bitmap original = BitmapFactory.decodeStream(inputStream);
            return bitmapToBase64(resizeBitmap(original, maxWidth, maxHeight), format, quality);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns null for a null bitmap. The output is always ARGB_8888, so the clipped corners can
     * be transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float roundPixelSize) {
        if (bitmap == null) return null;

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);

        // A radius of zero or less becomes half the shorter side plus one, which gives a circle or
        // pill; for example, 100x60 gives a radius of 31.
        if (roundPixelSize <= 0) roundPixelSize = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f + 1f; //Set this to be sure, but don't override if set!

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // Paints an opaque rounded mask; the colour itself is never seen, since only the mask's
        // alpha matters for the next step.
        canvas.drawRoundRect(rectF, roundPixelSize, roundPixelSize, paint);

        // SRC_IN keeps the source pixels only where the mask is opaque, so everything outside the
        // rounded shape stays transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Renders a drawable resource at its intrinsic size using the stored activity's theme. It
     * needs positive intrinsic width and height, because createBitmap rejects sizes of zero or
     * less, and it returns null when the resource does not resolve.
     */
    public static Bitmap getBitmapFromXmlResource(@DrawableRes int resource) {
        Drawable drawable = ResourcesCompat.getDrawable(mActivity.getResources(), resource, mActivity.getTheme());
        if (drawable != null) {
            Canvas canvas = new Canvas();
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            canvas.setBitmap(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
            return bitmap;
        }
        return null;
    }

    /**
     * The caller depth is passed to LogDetails to get the name shown in parentheses. A "!!!"
     * prefix is stripped and the message is always written at error level; other messages are
     * written only for allowlisted callers.
     */
    public static void logWithCaller(String text, int caller) {
        String callerClassName = new LogDetails().getDetails(caller);
        if (text.startsWith("!!!")) {
            Log.e("MyKiFamily", "(" + callerClassName + ") -> " + text.substring(3));
        } else if (Arrays.stream(onlyLogThese).anyMatch(callerClassName::startsWith)) {
            Log.e("MyKiFamily", "(" + callerClassName + ") -> " + text);
        }
    }

    public static void logData(String text) {
        // A depth of 2 names the code that called logData. Helpers that are one call deeper use
        // the overload below with 3.
        logWithCaller(text, 2);
    }

    public static void logData(String text, int caller) {
        logWithCaller(text, caller);
    }

    /**
     * Logs every non-null extra, cutting values longer than 50 characters to their first 50 plus
     * "..."; the category prefix is added only when it is non-empty.
     */
    public static void logIntentExtras(Intent intent, String category) {
        if (intent != null) {
            if (intent.getExtras() != null) {
                for (String key : intent.getExtras().keySet()) {
                    Object data = intent.getExtras().get(key);
                    if (data != null) {
                        String val = data.toString();
                        if (val.length() > 50) val = val.substring(0, 50) + "...";
                        logWithCaller((category.length() > 0 ? category + " " : "") + "intentExtra[" + key + "] = " + val, 2);
                    }
                }
            }
        }
    }

    /** System Stuff */
    public static String getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(String accessToken) {
        Utils.accessToken = accessToken;
    }

    public static long getAccessTokenExpires() {
        return accessTokenExpires;
    }

    public static void setAccessTokenExpires(long accessTokenExpires) {
        Utils.accessTokenExpires = accessTokenExpires;
    }

    /**
     * Requires a non-empty token whose expiry lies in the future; for example, after logOut the
     * expiry is 0, so this returns false.
     */
    public static boolean hasAccessToken() {
        return getAccessToken() != null
                && getAccessToken().length() > 0
                && getAccessTokenExpires() > System.currentTimeMillis();
    }

    /**
     * Uses form encoding, so a space becomes "+"; if encoding throws, the input is returned
     * unchanged.
     */
    public static String urlEncode (String raw) {
        try {
            raw = URLEncoder.encode(raw, "UTF-8");
        } catch (Exception ignored) {}
        return raw;
    }

    /**
     * Malformed percent sequences make URLDecoder throw; in that case the input is returned as it
     * was.
     */
    public static String urlDecode (String in) {
        try {
            in = URLDecoder.decode(in, "UTF-8");
        } catch (Exception ignored) {}
        return in;
    }

    /**
     * Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 40
     * characters; "%02x" on a negative byte gives its unsigned form, so -1 becomes "ff". If
     * hashing fails, the input is returned unhashed.
     */
    public static String sha1(String input) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-1").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder formatted = new StringBuilder();
            for (byte b : bytes) {
                formatted.append(String.format("%02x", b));
            }

            input = formatted.toString();
        } catch (Exception ignored) {}

        return input;
    }

    public static String getUserName() {
        return userName;
    }
    public static String getSanitisedUsername() {
        // Every character outside ASCII letters and digits becomes "_"; for example, "a.b@c"
        // becomes "a_b_c".
        return userName.replaceAll("\\P{Alnum}", "_");
    }

    public static void setUserName(String userName) {
        Utils.userName = userName;
    }

    public static boolean checkValidEmail(String mail) {
        String emailRegex = ".+@.+\\.[a-z]+";
        Pattern pattern = Pattern.compile(emailRegex);
        Matcher matcher = pattern.matcher(mail);
        return matcher.matches();
    }

    /**
     * Requires at least four characters, each of which must occur somewhere in pwBann; the first
     * character that does not returns false.
     */
    public static boolean checkValidPass(String password) {
        if (password.length() < 4) return false;

        String pwBann = "0123456789qwertzuiopasdfghjklyxcvbnm_ABCDEFGHIJKLMNOPQRSTUVWXYZ-+#$@%*/$." + "\u0410\u0430\u0411\u0431\u0412\u0432\u0413\u0433\u0414\u0434\u0415\u0435\u0401\u0451\u0416\u0436\u0417\u0437\u0418\u0438\u0419\u0439\u041a\u043a\u041b\u043b" + "\u041c" + "\u043c\u041d\u043d\u041e\u043e\u041f\u043f\u0420\u0440\u0421\u0441\u0422\u0442\u0423\u0443\u0424\u0444\u0425\u0445\u0426\u0446\u0427\u0447\u0428\u0448\u0429\u0449\u042a\u044a\u042b\u044b\u042c\u044c\u042d\u044d\u042e\u044e\u042f\u044f\u0451\u0401";
        for (int i=0; i < password.length(); i++) {
            String currentChar = String.valueOf(password.charAt(i));
            if (!(pwBann.contains(currentChar))) {
                return false;
            }
        }

        return true;
    }

    /**
     *
     * @param pwd - Password (UTF-8)
     * @return 0..2 int where 0=non acceptable, 1=weak, 2=strong
     */
    public static int checkPasswordStrength(String pwd) {
        // Fewer than six characters scores 0. A digit, a lowercase letter, an uppercase letter,
        // one symbol from the listed set and no whitespace score 2; the same without the symbol
        // scores 1. For example, "Abcde1#" gives 2, "Abcdef1" gives 1 and "abcdef1" gives 0.
        if (pwd.length() < 6) return 0;

        if (pwd.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=.*[@#$%^&+=_\\-*])(?=\\S+$).{6,}$")) return 2;
        if (pwd.matches("^(?=.*[0-9])(?=.*[a-z])(?=.*[A-Z])(?=\\S+$).{6,}$")) return 1;

        return 0;
    }

    public static String getApiURL() {
        return apiURL;
    }
    /**
     * A non-empty per-device preference "apiUrl_device_" plus the ID overrides the global URL for
     * that device; otherwise the global URL is used. logOut deletes these keys.
     */
    public static String getApiURL(String deviceID) {
        String aPIURL = Preferences.getString(mActivity, "apiUrl_device_" + deviceID, "");
        return aPIURL.length() > 0 ? aPIURL : apiURL;
    }

    public static void setApiURL(String apiURL) {
        Utils.apiURL = apiURL;
    }

    /**
     * Rebuilds the list from scratch: every value that is a JSON object is added under its key as
     * the device ID, other values are skipped, and the list is sorted by name at the end.
     */
    public static void setDeviceList(Context context, JSONObject jDevices) {
        if (deviceAdapter == null) deviceAdapter = new MyKiGenericDeviceAdapter(context, 0);

        deviceAdapter.clear();
        Iterator<String> keys = jDevices.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject jDevice = jDevices.optJSONObject(key);
            if (jDevice != null) {
                deviceAdapter.addDevice(key, jDevice);
            }
        }
        deviceAdapter.sortDevicesByName();
    }

    /**
     * Loads the device list from the preferences if it is still empty.
     * @return whether any device is known afterwards
     */
    public static boolean checkDeviceList(Context context) {
        if (getDeviceCount() == 0) {
            try {
                setDeviceList(context, new JSONObject(Preferences.getString(context, "deviceList", "{}")));
            } catch (Exception ignored) {}
        }
        return getDeviceCount() > 0;
    }

    public static void setDeviceList(JSONObject jDevices) {
        // Does nothing when init has not run, since the context comes from mActivity.
        if (mActivity != null) setDeviceList(mActivity.getApplicationContext(), jDevices);
    }

    /**
     * addDevice, removeDeviceFromList, getAllDeviceIDs, getFirstDeviceID, getDevicesAsArray and
     * getAllDevicesAsJSON all need deviceAdapter to exist; getDeviceCount and getDevice check for
     * null instead.
     */
    public static void addDevice(GenericMyKiDevice device) {
        deviceAdapter.addDevice(device);
    }
    public static void removeDeviceFromList(String deviceID) {
        deviceAdapter.removeDevice(deviceID);
    }

    public static int getDeviceCount() {
        return deviceAdapter != null ? deviceAdapter.getCount() : 0;
    }
    public static Set<String> getAllDeviceIDs() {
        return deviceAdapter.getAllDeviceIDs();
    }
    public static String getFirstDeviceID() {
        return deviceAdapter.getFirstDeviceID();
    }

    public static GenericMyKiDevice getDevice(String deviceID) {
        // Without an adapter this returns a freshly built GenericMyKiDevice rather than null.
        return deviceAdapter != null ? deviceAdapter.getDeviceById(deviceID) : new GenericMyKiDevice();
    }

    public static String getCurrentDeviceID() {
        return currentDeviceID;
    }
    public static void setCurrentDeviceID(String deviceID) {
        currentDeviceID = deviceID;
    }

    public static ArrayList<GenericMyKiDevice> getDevicesAsArray() {
        return deviceAdapter.getDeviceListSimple();
    }

    public static JSONObject getAllDevicesAsJSON() {
        return deviceAdapter.toJSONObject();
    }

    public static JSONArray getAllDeviceIDsAsJSONArray() {
        // Returns null, not an empty array, when there are no devices, so callers must check for
        // null.
        if (deviceAdapter.getAllDeviceIDs().size() == 0) return null;

        JSONArray deviceIDs = new JSONArray();
        for (String id : deviceAdapter.getAllDeviceIDs()) {
            deviceIDs.put(id);
        }

        return deviceIDs;
    }

    public static void roundThisView(View view) {
        roundThisView(view, 0f);
    }

    /**
     * The radius is computed inside getOutline, so it follows the view's current size every time
     * the outline is rebuilt; a value of 0 gives half the shorter side, a circle or pill.
     * setClipToOutline makes the outline clip the content.
     */
    public static void roundThisView(View view, float roundPixelSize) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                float curveRadius = roundPixelSize > 0 ? roundPixelSize : Math.min(view.getWidth(), view.getHeight())/2f;

                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), curveRadius);
            }
        });
        view.setClipToOutline(true);
    }

    /**
     * Measures and lays the view out at the cached full-screen pixel size, then draws it into a
     * bitmap of the measured size; the view must not need a parent to measure.
     */
    public static Bitmap createDrawableFromView(Activity context, View view) {
        DisplayMetrics displayMetrics = getDisplayMetrics();
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Compares day of month, month and year against the current time in the default time zone.
     */
    public static boolean isToday(Calendar cal) {
        Calendar today = Calendar.getInstance();
        return cal.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
                && cal.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                && cal.get(Calendar.YEAR) == today.get(Calendar.YEAR);
    }

    /**
     * Parses with the shared UTC format and returns epoch milliseconds; null or non-matching text
     * returns 0, since parse failures are swallowed.
     */
    public static long fromUtcString(String utcString) {
        simpleDateFormatForUTCConversion.setTimeZone(TimeZone.getTimeZone("UTC"));
        long unixTime = 0;
        try {
            Date date = simpleDateFormatForUTCConversion.parse(utcString);
            if (date != null) unixTime = date.getTime();
        } catch (Exception ignored) {}
        return unixTime;
    }

    public static String formatDate(long date) {
        // formatDate and formatTime build a new SimpleDateFormat on every call, using the device's
        // default time zone and English names, with 24-hour clock fields for times.
        return formatDate(date, "yyyy-MM-dd");
    }

    public static String formatTime(long date) {
        return formatDate(date, "HH:mm:ss");
    }

    public static String formatTime(Date date) {
        return formatDate(date, "HH:mm:ss");
    }

    public static String formatDate(long date, String formatAsThis) {
        return formatDate(new Date(date), formatAsThis);
    }

    public static String formatDate(Date date, String formatAsThis) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatAsThis, Locale.ENGLISH);
        return simpleDateFormat.format(date);
    }

    public static long stringToUnixTimestamp(String string) {
        // Goes through stringToDate, so text that cannot be parsed yields the current time rather
        // than an error.
        return stringToDate(string).getTime();
    }

    /**
     * Formats in UTC as "yyyy-MM-dd HH:mm:ss", with a space separator, no 'T' or 'Z' and no
     * milliseconds, unlike the format fromUtcString parses.
     */
    public static String getUTC(Calendar calendar)
    {
        Date date = calendar.getTime();
        SimpleDateFormat dateFormat  = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }

    /**
     * Local time 00:00:00.000 of the current day, as epoch milliseconds.
     */
    public static long getThisMorningUnixTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Local 23:59:59 of today; the milliseconds are not reset and keep the current value, so the
     * result falls within the last second of the day.
     */
    public static long getThisMidnightUnixTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        return calendar.getTimeInMillis();
    }

    /**
     * getDateInstance uses the default style of the device locale, so the accepted text changes
     * with the locale; a parse failure is logged and the current time is returned.
     */
    public static Date stringToDate(String string) {
        DateFormat dateFormat = DateFormat.getDateInstance();
        try {
            return dateFormat.parse(string);
        } catch (Exception e) {
            logData("Failed to parse string '" + string + "' to a Date object: " + e.getMessage());
            e.printStackTrace();
        }
        return new Date();
    }

    public static GenericMyKiDevice getCurrentDevice() {
        return deviceAdapter != null ? deviceAdapter.getDeviceById(getCurrentDeviceID()) : new GenericMyKiDevice();
    }

    public static void animateElement(View element, int animation) {
        // A Z adjustment of 1 (ZORDER_TOP) draws the animated view above its siblings while the
        // animation runs.
        Animation anim = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), animation);
        anim.setZAdjustment(1);
        element.startAnimation(anim);
    }

    public static void animateElementWithCallback(View element, int animation, Runnable onFinished) {
        animateElementWithCallback(element, animation, onFinished, false);
    }

    public static void animateElementWithCallback(View element, int animation, Runnable onFinished, boolean immediate) {
        Animation anim = AnimationUtils.loadAnimation(mActivity.getApplicationContext(), animation);
        anim.setZAdjustment(1);
        // The listener is what drives the onFinished callback for non-immediate animations.
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // An element that is not visible when the animation starts has its animation
                // cancelled, so the view must be made visible first, as showElementWithAnimation
                // does.
                if (element.getVisibility() != View.VISIBLE) {
                    animation.cancel();
                } else {
                    element.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (onFinished != null) {
                    // In immediate mode the callback has already run just after startAnimation, so
                    // it is not run again at the end.
                    if (!immediate) onFinished.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        element.startAnimation(anim);
        if (immediate && onFinished != null) onFinished.run();
    }

    public static void showElementWithAnimation(View element, int animation, boolean checkVisibilityFirst) {
        showElementWithAnimation(element, animation, checkVisibilityFirst, null);
    }

    public static void showElementWithAnimation(View element, int animation, boolean checkVisibilityFirst, Runnable onFinished) {
        // With checkVisibilityFirst, a view that is already visible is neither made visible again
        // nor animated.
        if (checkVisibilityFirst && element.getVisibility() == View.VISIBLE) return;

        element.setVisibility(View.VISIBLE);
        animateElementWithCallback(element, animation, onFinished);
    }

    public static void hideElementWithAnimation(View element, int animation) {
        // Only a visible view is animated, and it is set to GONE when the animation ends; an
        // invisible view is left alone.
        if (element.getVisibility() == View.VISIBLE) animateElementWithCallback(element, animation, () -> element.setVisibility(View.GONE));
    }

    public static void hideElementWithAnimation(View element, int animation, Runnable finished) {
        // Same as above, but finished runs after the view is set to GONE; when the view is not
        // visible, finished is never called.
        if (element.getVisibility() == View.VISIBLE) animateElementWithCallback(element, animation, () -> { element.setVisibility(View.GONE); if (finished != null) finished.run(); });
    }

    public static void logOut() {
        logData("!!!Logging out");
        MyVolley.unRegisterFCM();
        // The per-device keys are deleted while the device list is still loaded, because the list
        // is emptied just after and the IDs would be lost.
        for (String deviceID : getAllDeviceIDs()) {
            Preferences.deleteKey(mActivity, "apiUrl_device_" + deviceID);
            Preferences.deleteKey(mActivity, "unread_" + deviceID);
        }
        setDeviceList(new JSONObject());
        Preferences.deleteKey(mActivity, "apiUrl");
        Preferences.deleteKey(mActivity, "apiUrl_device_" + getUserName());
        Preferences.deleteKey(mActivity, "birthDayNoticeShown");
        Preferences.deleteKey(mActivity, "deviceList");
        Preferences.deleteKey(mActivity, "historyMagnetised");
        Preferences.deleteKey(mActivity, "lastLocationLat");
        Preferences.deleteKey(mActivity, "lastLocationLon");
        Preferences.deleteKey(mActivity, "lastSelectedDevice");
        Preferences.deleteKey(mActivity, "mapSatellite");
        Preferences.deleteKey(mActivity, "noOverlayAsking");
        Preferences.deleteKey(mActivity, "password");
        Preferences.deleteKey(mActivity, "refreshToken");
        Preferences.deleteKey(mActivity, "skipNewDeviceTutorial");
        Preferences.deleteKey(mActivity, "storageDir");
        Preferences.deleteKey(mActivity, "authToken");
        Preferences.deleteKey(mActivity, "tokenExpires");
        Preferences.deleteKey(mActivity, "userSettings");

        // Delete any remaining per-device API URL keys
        for (String deviceCourtesyKey : Preferences.getAllKeys(mActivity)) {
            if (deviceCourtesyKey.startsWith("apiUrl_device_")) {
                logData("!!!Deleting pref " + deviceCourtesyKey);
                Preferences.deleteKey(mActivity, deviceCourtesyKey);
            }
        }

        // Restores the same default base URL that init falls back to, and clears the in-memory
        // session and device list to match the deleted preferences.
        setApiURL("https://api.vendor.example:8020/japi");
        setAccessToken("");
        setAccessTokenExpires(0);
        setCurrentDeviceID("");
        setDeviceList(new JSONObject());

        // Removes the cached data folders under the app's files directory, one category at a time,
        // through deleteFilesIn.
        deleteFilesIn("contacts");
        deleteFilesIn("devices");
        deleteFilesIn("eventHistory");
        deleteFilesIn("locationHistory");
        deleteFilesIn("chat");
        deleteFilesIn("settings");
        deleteFilesIn("whitelist");
    }

    /**
     * The category is a path relative to the app's files directory. Subdirectories are emptied
     * first by recursion, because File.delete removes only empty directories; the category
     * directory itself is deleted last. A missing path is only logged.
     */
    public static void deleteFilesIn(String category) {
        File file = new File(mActivity.getFilesDir(), category);
        if (file.exists()) {
            String[] files = file.list();
            if (files != null) {
                for (String filename : files) {
                    file = new File(mActivity.getFilesDir(), category + "/" + filename);
                    if (file.isDirectory()) {
                        deleteFilesIn(category + "/" + filename);
                    }
                    if (file.delete()) {
                        logData("!!!" + file.getAbsolutePath() + " deleted!!");
                    }
                }
            }

            file = new File(mActivity.getFilesDir(), category);
            if (file.delete()) {
                logData("!!!" + file.getAbsolutePath() + " deleted!!");
            }
        } else {
            logData("!!!" + file.getAbsolutePath() + " does not exist for deletion...");
        }
    }

    /**
     *
     * @param fromMillis - in milliseconds (java default!!)
     * @param toMillis - in milliseconds (java default!!)
     */
    public static String timeBetween(long fromMillis, long toMillis, boolean alwaysShowHours) {
        // Converts the millisecond difference to whole seconds, dropping any fraction, then
        // formats it with the overload below.
        return timeBetween((int) ((toMillis - fromMillis) / 1000), alwaysShowHours);
    }

    /**
     *
     * @param diffSeconds - already in seconds
     */
    public static String timeBetween(int diffSeconds, boolean alwaysShowHours) {
        StringBuilder time = new StringBuilder();
        // Hours appear only from 3600 seconds up, or as "00:" when alwaysShowHours is set; minutes
        // and seconds always appear, padded to two digits. For example, 3725 gives "01:02:05", and
        // 65 without hours gives "01:05".
        if (diffSeconds >= 3600) {
            int hours = diffSeconds / 3600;
            if (hours < 10) time.append("0");
            time.append(hours);
            time.append(":");
            diffSeconds = diffSeconds - hours * 3600;
        } else {
            if (alwaysShowHours) time.append("00:");
        }

        if (diffSeconds >= 60) {
            int minutes = diffSeconds / 60;
            if (minutes < 10) time.append("0");
            time.append(minutes);
            time.append(":");
            diffSeconds = diffSeconds - minutes * 60;
        } else {
            time.append("00:");
        }

        if (diffSeconds < 10) time.append("0");
        time.append(diffSeconds);

        return time.toString();
    }

    /**
     *
     * @param diffSeconds - already in seconds
     */
    public static String timeBetweenFormatted(int diffSeconds) {
        StringBuilder time = new StringBuilder();
        int days = 0, hours = 0, minutes = 0;
        // Days are added as "Nd, " once the value reaches 86400 seconds; for example, 90061 gives
        // "1d, 01:01:01".
        if (diffSeconds >= 86400) {
            days = diffSeconds / 86400;
            time.append(days).append("d, ");
            diffSeconds = diffSeconds - days * 86400;
        }

        if (diffSeconds >= 3600) {
            hours = diffSeconds / 3600;
            time.append(hours < 10 ? "0" : "").append(hours).append(":");
            diffSeconds = diffSeconds - hours * 3600;
        } else {
            if (days > 0) time.append("00:");
        }

        if (diffSeconds >= 60) {
            minutes = diffSeconds / 60;
            time.append(minutes < 10 ? "0" : "").append(minutes).append(":");
            diffSeconds = diffSeconds - minutes * 60;
        } else {
            // Below one minute the minutes become "00", with a colon only when there are no hours;
            // for example, 45 gives "00:45".
            time.append("00"); if (hours == 0) time.append(":");
        }

        // Seconds are written when they are non-zero or there are no hours, so a whole hour such
        // as 3600 gives "01:00".
        if (diffSeconds > 0 || hours == 0) time.append(diffSeconds >= 10 ? "" : "0").append(diffSeconds);

        String result = time.toString();
        // Drops a trailing colon left when seconds are omitted; for example, 3660 builds "01:01:"
        // and returns "01:01".
        if (result.endsWith(":")) result = result.substring(0, result.length()-1);
        return result;
    }

    /**
     * Always returns hours and minutes as "HH:MM" and drops the seconds; for example, 3725 gives
     * "01:02", and 59 gives "00:00".
     */
    public static String secondsToHoursMinutes(int diffSeconds) {
        StringBuilder time = new StringBuilder();
        if (diffSeconds >= 3600) {
            int hours = diffSeconds / 3600;
            time.append(hours < 10 ? "0" : "").append(hours).append(":");
            diffSeconds = diffSeconds - hours * 3600;
        } else {
            time.append("00:");
        }

        if (diffSeconds >= 60) {
            int minutes = diffSeconds / 60;
            time.append(minutes >= 10 ? "" : "0").append(minutes);
        } else {
            time.append("00");
        }

        return time.toString();
    }

    public static String getSingleListSelectedItem() {
        return singleListSelectedItem;
    }

    public static void setSingleListSelectedItem(String singleListSelectedItem) {
        Utils.singleListSelectedItem = singleListSelectedItem;
    }

    /**
     * Sends an implicit broadcast whose action is the given string, with the payload in the "what"
     * extra; caller depth 3 names the code that called this helper in the log.
     */
    public static void sendBroadcastCommand(Context context, String INCOMING_COMMAND, String what) {
        logData("Broadcasting " + INCOMING_COMMAND + ", what: " + what, 3);
        Intent doTrack = new Intent(INCOMING_COMMAND);
        doTrack.putExtra("what", what);
        context.sendBroadcast(doTrack);
    }

    public static void sendBroadcastCommand(Context context, Intent intent) {
        context.sendBroadcast(intent);
    }

    public static int getSingleListSelectedItemIndex() {
        return singleListSelectedItemIndex;
    }

    public static void setSingleListSelectedItemIndex(int singleListSelectedItemIndex) {
        Utils.singleListSelectedItemIndex = singleListSelectedItemIndex;
    }

    public static void callCurrentDevice(Context context) {
        // With a phone number this starts a direct call, which relies on the call-phone
        // permission; without one it opens the owner information screen focused on the phone
        // field, with a prompt asking the user to enter it.
        if (getCurrentDevice().getPhone().length() > 0) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + getCurrentDevice().getPhone()));
            context.startActivity(intent);
        } else {
            Intent editProfileIntent = new Intent(context, OwnerInformationActivity.class);
            editProfileIntent.setAction("actionShowOwnerInformation");
            editProfileIntent.putExtra("focus", "phone");
            editProfileIntent.putExtra("nag", context.getString(R.string.label_Please_enter_device_phone));
            context.startActivity(editProfileIntent);
        }
    }

    public static int getLastPermissionRequest() {
        return lastPermissionRequest;
    }

    public static void setLastPermissionRequest(int lastPermissionRequest) {
        Utils.lastPermissionRequest = lastPermissionRequest;
    }

    /**
     * Looks up the platform's navigation bar height dimension for the given orientation by name;
     * it returns 0 when the resource does not exist.
     */
    public static int getNavigationBarHeight(Context context, int orientation) {
        Resources resources = context.getResources();

        int id = resources.getIdentifier(
                orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape",
                "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }

    public static String getUUID() {
        return UUID;
    }

    public static void setUUID(String UUID) {
        Utils.UUID = UUID;
    }

    public static boolean isLanguageChanged() {
        return languageChanged;
    }

    public static void setLanguageChanged(boolean languageChanged) {
        Utils.languageChanged = languageChanged;
    }

    /**
     * Resolves the string through a copied configuration and a configuration context, so the app's
     * own locale and resources stay unchanged.
     */
    public static String getLocalisedString(Context context, int id, String language) {
        Configuration configuration = context.getResources().getConfiguration();
        Configuration newConfiguration = new Configuration(configuration);
        newConfiguration.setLocale(new Locale(language));
        return context.createConfigurationContext(newConfiguration).getResources().getString(id);
    }

    /**
     * Decodes the file, rotates it according to EXIF, and on success overwrites the same file as
     * JPEG at quality 100 whatever its extension. An undecodable file gives null and is left
     * untouched.
     */
    public static Bitmap rotateBitmap(File file) {
        Bitmap bitmap = rotateBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()), file.getAbsolutePath());
        if (bitmap != null) {
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, String photoPath) {
        if (bitmap == null) {
            logData("Could not rotate a null image"); return null;
        }
        logData("rotateBitmap photoPath " + photoPath);
        try {
            ExifInterface ei = new ExifInterface(photoPath);

            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            logData("rotateBitmap orientation=" + orientation);

            // Only the 90, 180 and 270 degree tags and UNDEFINED lead to a new bitmap, with
            // UNDEFINED rotating by 0; NORMAL and the flip tags return the input unchanged. If
            // reading EXIF throws, the input is also returned unchanged.
            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_UNDEFINED:
                    bitmap = rotateImage(bitmap, 0);
                    break;
            }
        } catch (Exception e) {
            logData("exception in rotation: " + e.getMessage());
            e.printStackTrace();
        }
        return bitmap;
    }

    private static Bitmap rotateImage(Bitmap source, float angle) {
        logData("Rotate image with angle " + angle);
        int width = source.getWidth();
        int height = source.getHeight();

        Matrix matrix = new Matrix();

        matrix.postRotate(angle);

        // With filtering on, createBitmap applies the matrix and sizes the result to the rotated
        // bounds, so 90 and 270 degrees swap width and height.
        return Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);
    }

    public static Bitmap doResizeBitmap(Bitmap image, int maxWidth, int maxHeight) {
        logData("Resizing bitmap to " + maxWidth + "x" + maxHeight);
        int width = image.getWidth();
        int height = image.getHeight();

        Bitmap resizedImage = null;

        Matrix matrix = new Matrix();

        // The two axes are scaled independently to reach exactly maxWidth x maxHeight, so the
        // caller must pass sizes that keep the aspect ratio, as resizeBitMapIfNecessary does.
        float scaleWidth = ((float) maxWidth) / width;
        float scaleHeight = ((float) maxHeight) / height;
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        // recreate the new Bitmap
        resizedImage = Bitmap.createBitmap(image, 0, 0,
                width, height, matrix, false);
        // The input bitmap is recycled, so callers must stop using it and keep only the returned
        // one.
        image.recycle();

        return resizedImage;
    }

    public static Bitmap resizeBitMapIfNecessary(File file) {
        // The file must decode to an image, since a null bitmap would throw at getWidth.
        Bitmap out = BitmapFactory.decodeFile(file.getAbsolutePath());
        int maxWidth = 512;
        int maxHeight = 512;
        // Shrinks only when a side exceeds 512, scaling the longer side to 512; for example,
        // 2048x1024 becomes 512x256 and is written back over the file, as PNG for a ".png" name
        // and as JPEG otherwise. Smaller images are returned as decoded and the file is not
        // touched.
        if (out.getWidth() > maxWidth || out.getHeight() > maxHeight) {
            logData("Image size is " + out.getWidth() + "x" + out.getHeight());
            int width;
            int height;
            if (out.getWidth() > out.getHeight()) {
                width = maxWidth;
                height = Math.round(((float) out.getHeight() / (float) out.getWidth()) * (float) maxWidth);
            } else {
                height = maxHeight;
                width = Math.round(((float) out.getWidth() / (float) out.getHeight()) * (float) maxHeight);
            }

            out = doResizeBitmap(out, width, height);
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                out.compress(file.getName().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                // PNG is a lossless format, the compression factor (100) is ignored
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
                logData("Failed to save bitmap to "
                        + file.getAbsolutePath() + ": "
                        + e.getMessage());
                e.printStackTrace();
            }
        }
        return out;
    }

    /**
     * Streams the file in 10 KiB chunks through a DEFAULT Base64 encoder, which uses the standard
     * alphabet, line breaks and padding. Closing the encoder before reading the output flushes the
     * final partial group; any failure returns "".
     */
    public static String fileToBase64(File file) {
        String result = "";
        try (InputStream inputStream = new FileInputStream(file.getAbsolutePath())) {
            byte[] buffer = new byte[10240];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Base64OutputStream output64 = new Base64OutputStream(output, Base64.DEFAULT);

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output64.write(buffer, 0, bytesRead);
            }
            output64.close();
            result = output.toString();
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Creates the file if needed and overwrites it with the compressed bitmap; every error is
     * swallowed without a log.
     */
    public static void saveBitmapAsFile(File destination, Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
        try {
            logData("Saving a bitmap as " + destination.getAbsolutePath());
            if (!destination.exists()) destination.createNewFile();
            OutputStream fOut = new FileOutputStream(destination);
            bitmap.compress(format, quality, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
        }
    }

    /**
     * Keys each object by the string value of its indexBy field. An object without the field is
     * stored under "", a later duplicate key replaces the earlier object, and entries that are not
     * objects are skipped.
     */
    public static JSONObject indexThisJsonArrayOfJsonObjects(JSONArray array, String indexBy) {
        JSONObject result = new JSONObject();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                try {
                    result.put(item.optString(indexBy), item);
                } catch (Exception ignored) {}
            }
        }
        return result;
    }

    /**
     * The suffix check is case-sensitive, so ".JPG" does not count; getFileOrDownloadIt uses this
     * check to pick the image downloader.
     */
    public static boolean isImage(String path) {
        return path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".jpeg");
    }

    public static boolean isAudio(String path) {
        // ".mp4" is counted as audio here.
        return path.endsWith(".aac") || path.endsWith(".mp3") || path.endsWith(".wav") || path.endsWith(".mp4");
    }

    public interface FileDownloadResult {
        void fileDownloadStarted();
        void fileDownloadFinished(String localPathName);
        void fileDownloadFailed();
    }

    public static void getFileOrDownloadIt(BaseActivity activity, String filePath, String downloadFrom, FileDownloadResult fileDownloadResult) {
        // The path is resolved against the activity's image storage directory; an existing file of
        // non-zero length counts as cached, while an empty one is downloaded again.
        File f = new File(activity.determineImageStorageDirectory(), filePath);
        if (f.exists() && f.length() > 0) {
            if (f.isDirectory()) {
                logData("!!!" + f.getAbsolutePath() + " IS A DIRECTORY!!! WTF???");
                // fileDownloadFailed is reached here for a directory at the target path, and further
                // down when a download fails.
                fileDownloadResult.fileDownloadFailed();
                new Throwable().printStackTrace();
            } else {
                fileDownloadResult.fileDownloadFinished(f.getAbsolutePath());
            }
        } else {
            logData("!!!Attempting to download " + downloadFrom + " to " + f.getAbsolutePath());
            fileDownloadResult.fileDownloadStarted();
            if (Utils.isImage(f.getAbsolutePath())) {
                MyVolley.downloadImage(downloadFrom, f.getAbsolutePath(), imageFile -> {
                    logData("!!!Image " + f + " downloaded!!");
                    fileDownloadResult.fileDownloadFinished(f.getAbsolutePath());
                }, volleyError -> {
                    logData("!!!Failed to download " + downloadFrom + ": " + volleyError.networkResponse);
                    fileDownloadResult.fileDownloadFailed();
                });
            } else {
                MyVolley.downloadFile(downloadFrom, f, () -> {
                    logData("!!!File " + f + " downloaded!!");
                    // The file downloader's success callback is moved to the UI thread before
                    // fileDownloadFinished is called; the image path calls fileDownloadFinished
                    // directly from its callback.
                    activity.runOnUiThread(() -> {
                        fileDownloadResult.fileDownloadFinished(f.getAbsolutePath());
                    });
                }, () -> {
                    logData("!!!File " + f + " download failed!!");
                    activity.runOnUiThread(fileDownloadResult::fileDownloadFailed);
                });
            }
        }
    }

    public static byte[] fileToBytes(File file){
        // Sizes the array from the file length cast to int and fills it with one read call; errors
        // are printed and the array is returned anyway.
        int size = (int) file.length();
        byte[] bytes = new byte[size];
        try {
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * Haversine distance on a sphere with the equatorial radius 6378.137 km, returned in metres
     * and truncated; for example, 0,0 to 0,1 gives about 111319.
     */
    public static int distanceBetween(double StartP_lat, double StartP_lon, double EndP_lat, double EndP_lon) {
        double Radius = 6378.137;
        double lat1 = StartP_lat * Math.PI / 180;
        double lat2 = EndP_lat * Math.PI / 180;
        double lon1 = StartP_lon * Math.PI / 180;
        double lon2 = EndP_lon * Math.PI / 180;
        double deltaLat = (lat2 - lat1) / 2;
        double deltaLon = (lon2 - lon1) / 2;
        double a = Math.sin(deltaLat) * Math.sin(deltaLat) + Math.cos(lat1) * Math.cos(lat2) * Math.sin(deltaLon) * Math.sin(deltaLon);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double d = Radius * c * 1000;
        return (int)d;
    }

    public static DisplayMetrics getDisplayMetrics() {
        // Computed once from the stored activity's default display and reused on every later call.
        if (displayMetrics == null) {
            displayMetrics = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }

        return displayMetrics;
    }

    public static String getInitialsFromString(String name) {
        // Splits on runs of characters outside [A-Za-z0-9_] and takes the uppercased first letter
        // of at most three pieces; for example, "red green blue white" gives "RGB". Empty pieces
        // from a leading separator are skipped.
        String[] splits = name.split("\\W+");
        StringBuilder modifiedName = new StringBuilder();
        for (String s : splits) {
            if (s.length() > 0) modifiedName.append(s.substring(0, 1).toUpperCase());
            if (modifiedName.length() >= 3) break;
        }
        return modifiedName.toString();
    }

    public static void showSupportDialog(Context context, String language) {
        String url;
        GenericMyKiDevice currentDevice = getCurrentDevice();
        JSONObject userSettings = Preferences.getJSONObject(context, "userSettings");
        String UUID = Preferences.getString(context, "fcmUUID", "");
        JSONObject watch = new JSONObject();
        JSONObject user = new JSONObject();
        JSONObject app = new JSONObject();
        try {
            // With a real current device the watch block carries its ID and name; for a dummy
            // device the stored push UUID and "No device" are used instead. Each JSON block is
            // URL-encoded into its own query parameter.
            watch.put("ID", !currentDevice.isDummy() ? currentDevice.getId() : UUID)
                    .put("nickname", currentDevice.isDummy() ? "No device" : currentDevice.getName())
                    .put("api", "junior");
            user.put("username", userSettings.optString("name"))
                    .put("phone", userSettings.optString("phone"))
                    .put("email", getUserName());
            app.put("ID", "MyKi Family")
                    .put("mo", "GENERAL")
                    .put("os", "Android");
        } catch (Exception ignored) {}
        url = "https://support-chat.vendor.example/livechat_1.php?UUID=" + urlEncode(UUID) +
                "&watch=" + urlEncode(watch.toString()) +
                "&user=" + urlEncode(user.toString()) +
                "&language=" + urlEncode(language) +
                "&app=" + urlEncode(app.toString());

        Dialog dialog = new Dialog(context, R.style.MyDialogStyle);
        dialog.setContentView(R.layout.custom_dialog_support);

        // The window resizes for the soft keyboard, so the chat's input field stays visible.
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ImageView close = dialog.findViewById(R.id.iv_close);
        WebView webview = dialog.findViewById(R.id.wv_support);
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // File access and file-URL access are turned off and caching is disabled, with the cache
        // also cleared below; JavaScript and DOM storage are on for the chat page.
        webview.getSettings().setAllowFileAccessFromFileURLs(false);
        webview.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webview.getSettings().setAllowContentAccess(true);
        webview.getSettings().setAllowFileAccess(false);
        webview.getSettings().setAppCacheEnabled(false);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                logData("!!!" + url + " finished loading");
                // The progress view stays until the first page finishes loading.
                dialog.findViewById(R.id.pb).setVisibility(View.GONE);
            }
        });
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                logData("!!!Console message [" + consoleMessage.messageLevel() + "]: " + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });
        webview.clearCache(true);

        close.setOnClickListener(view -> dialog.dismiss());
        // The key listener returns true for every key, consuming all of them; the back key
        // dismisses, and together with setCancelable(false) the close icon and back are the only
        // ways out.
        dialog.setOnKeyListener((dialog1, keyCode, event) -> {if (keyCode == KeyEvent.KEYCODE_BACK) dialog.dismiss(); return true;});
        dialog.setCancelable(false);
        // The page is loaded only once the dialog is showing.
        dialog.setOnShowListener(dialog12 -> webview.loadUrl(url));
        dialog.show();
    }

    public static String calculateLuhnCheckDigit(String number, boolean append) {
        int sum = 0;
        boolean alternate = false;
        // Walks from the rightmost digit and doubles every other digit, starting with that
        // rightmost one, folding values above 9 by subtracting 9. The check digit is (sum*9) mod
        // 10; for example, "7992739871" sums to 67, and 603 mod 10 gives 3.
        for (int i = number.length() - 1; i >= 0; --i) {
            int n = Character.getNumericValue(number.charAt(i));
            // The rightmost digit is doubled, since the check digit is appended after it
            alternate = !alternate;
            if (alternate) {
                n *= 2;
            }
            if (n > 9) {
                n -= 9;
            }
            sum += n;
        }
        return (!append ? "" : number) + ((sum * 9) % 10);
    }

    public static JSONObject determineImeiFromDeviceID(String deviceID) {
        GenericMyKiDevice d = new GenericMyKiDevice();
        String imei = "", tac = "", deviceCode = "";
        boolean imeiOK = false;
        // deviceID must have at least four characters. A TAC key matches when its part after index
        // 4 equals these four, which makes matching keys exactly eight characters long.
        String deviceModel = deviceID.substring(0, 4);
        for (Iterator<String> iterator = d.getTacList().keys(); iterator.hasNext() && !imeiOK; ) {
            String tacID = iterator.next();
            if (tacID.substring(4).equals(deviceModel)) {
                tac = tacID;
                imeiOK = true;
            }
        }

        if (imeiOK) {
            // Since the TAC's tail equals the start of deviceID, prefixing its first four
            // characters rebuilds the full TAC followed by the rest of the ID, and the Luhn digit
            // is appended to that.
            imei = Utils.calculateLuhnCheckDigit(tac.substring(0, 4) + deviceID, true);
            deviceCode = d.getDeviceCodeByTAC(tac);
        }

        JSONObject result = new JSONObject();
        try {
            // When no TAC matched, imei stays empty and substring(4, 10) throws inside the try, so
            // the result holds only isok false and an empty imei.
            result
                    .put("isok", imeiOK)
                    .put("imei", imei)
                    .put("id", imei.substring(4, 10))
                    .put("code", deviceCode)
                    .put("tac", tac);
        } catch (Exception ignored) {}
        return result;
    }

    /**
     * Tries three lookups in turn, each only if the earlier ones found nothing: a scan of the
     * installed package list, a query for the given launcher activity, and getPackageInfo, which
     * throws when the package is unknown.
     */
    public static boolean isPackageInstalled(Context context, String packageName, String mainActivity) {
        boolean foundIt = false;

        PackageManager packageManager = context.getPackageManager();

        List<PackageInfo> list = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES); //get a list of installed apps.
        if (list.size() > 0) {
            for (PackageInfo packageInfo : list) {
                if (packageInfo.packageName.equals(packageName)) {
                    foundIt = true; break;
                }
            }
        }

        if (!foundIt) {
            if (context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN, null).setPackage(packageName).setComponent(new ComponentName(packageName, mainActivity)).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
                foundIt = true;
            }
        }

        if (!foundIt) {
            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                foundIt = true;
            } catch (Exception ignored) {
                foundIt = false;
            }
        }

        return foundIt;
    }

    public static float convertDpToPixel(Context context, float dp){
        // Scales by densityDpi / 160; for example, 10 dp at 480 dpi gives 30 px. convertPixelsToDp
        // is the inverse.
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static float convertPixelsToDp(Context context, float px){
        return px / ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static String randomString(int desiredLength) {
        StringBuilder myString = new StringBuilder();
        String allowed = "ABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
        Random r = new Random();
        while (myString.length() < desiredLength) myString.append(allowed.charAt((int) (r.nextFloat() * allowed.length())));
        return myString.toString();
    }

    public static boolean isGoogleTesting() {
        // True only when the stored user name equals this fixed account string.
        return "test@google.com".equals(Utils.getUserName());
    }

    /**
     * Always returns false, so code guarded by this check never runs.
     */
    public static boolean isHuawei() { return false;}
}
