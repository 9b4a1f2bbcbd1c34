// Stand-in for the maker's terms-and-privacy library (com.weldalia.tcpp), available nowhere: shows the terms or the policy and records the user's agreement.
package com.weldalia.tcpp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Opens TCAndPPActivity for a result (66612 for the terms, 66611 for the policy, 66610 for both
 * at login) and keeps each user's agreement per document and version in SharedPreferences. The new
 * user of a registration in progress is recorded under an empty name until onConfirmRegistration.
 */
public class TCAndPP {
    static final String TERMS = "tc";
    static final String POLICY = "pp";
    /** The documents' current version; an agreement counts only for the version agreed to. */
    static final int VERSION = 1;
    private static final String NEW_USER = "";
    private static boolean debuggable;

    private Context context;

    public static void setSlug(Context context, String slug) {
        prefs(context).edit().putString("slug", slug).apply();
    }

    public static void setDebuggable(boolean debuggable) {
        TCAndPP.debuggable = debuggable;
    }

    static void log(String message) {
        if (debuggable) {
            Log.d("TCAndPP", message);
        }
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("tcpp", Context.MODE_PRIVATE);
    }

    static String slug(Context context) {
        return prefs(context).getString("slug", "");
    }

    private static String key(Context context, String user, String document) {
        return slug(context) + "/" + document + "/" + user;
    }

    static boolean hasAgreed(Context context, String user, String document) {
        return prefs(context).getInt(key(context, user, document), 0) == VERSION;
    }

    static void recordAgreement(Context context, String user, String document) {
        log("Agreement of '" + user + "' to " + document + " v" + VERSION);
        prefs(context).edit().putInt(key(context, user, document), VERSION).apply();
    }

    /** Starts a registration: the new user has agreed to nothing yet. */
    public void initialiseVersions(Activity activity, String language) {
        context = activity.getApplicationContext();
        prefs(context).edit()
                .remove(key(context, NEW_USER, TERMS))
                .remove(key(context, NEW_USER, POLICY))
                .apply();
    }

    public void readTC(Activity activity, String user, String language) {
        show(activity, 66612, user, language, TERMS);
    }

    public void readPP(Activity activity, String user, String language) {
        show(activity, 66611, user, language, POLICY);
    }

    public void readTCOnStartRegister(Activity activity, String language) {
        show(activity, 66612, NEW_USER, language, TERMS);
    }

    public void readPPOnStartRegister(Activity activity, String language) {
        show(activity, 66611, NEW_USER, language, POLICY);
    }

    public boolean hasNewUserAgreedToTC() {
        return hasAgreed(context, NEW_USER, TERMS);
    }

    public boolean hasNewUserAgreedToPP() {
        return hasAgreed(context, NEW_USER, POLICY);
    }

    /** Records the agreement given while registering for the new account's email. */
    public void onConfirmRegistration(Activity activity, String email, boolean agreed) {
        if (agreed) {
            recordAgreement(activity, email, TERMS);
            recordAgreement(activity, email, POLICY);
        }
    }

    /** Shows both documents if the user has not agreed to their current versions. */
    public void startOnLogin(Activity activity, String user, String language) {
        if (!hasAgreed(activity, user, TERMS) || !hasAgreed(activity, user, POLICY)) {
            show(activity, 66610, user, language, TERMS, POLICY);
        }
    }

    private void show(Activity activity, int requestCode, String user, String language, String... documents) {
        context = activity.getApplicationContext();
        log("Showing " + String.join(", ", documents) + " to '" + user + "' (" + language + ")");
        activity.startActivityForResult(new Intent(activity, TCAndPPActivity.class)
                .putExtra("documents", documents)
                .putExtra("user", user)
                .putExtra("language", language), requestCode);
    }
}
