package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.google.firebase.FirebaseApp;

import com.weldalia.mykifamily.activities.BaseActivity;
import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.account.AppSettingsActivity;
import com.weldalia.mykifamily.fragments.ChatFragment;
import com.weldalia.mykifamily.fragments.FitnessFragment;
import com.weldalia.mykifamily.fragments.MapFragment;
import com.weldalia.mykifamily.utils.Utils;
import com.weldalia.mykifamily.volley.MyVolley;
import com.weldalia.tcpp.TCAndPP;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/**
 * What every test of the app needs: the host's part (FirebaseApp from the google-services strings) and
 * a main looper pumped while Volley's thread answers.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    public static final String PASSWORD = "Secret123";
    /** The known 4G watch that new watches are copied from (stubs/server/watches.json). */
    public static final String WATCH_4G = "868033050011223";
    private static final AtomicInteger accounts = new AtomicInteger();
    private static final java.util.List<ActivityController<MainActivity>> apps = new java.util.ArrayList<>();

    @Before
    public void playTheHost() throws Exception {
        StandInServer.start();
        // a new process: the app's static fields as a fresh start has them (the test JVM keeps them between tests)
        Utils.setCurrentDeviceID("");
        MapFragment.newInstance(null);
        FitnessFragment.initialised = FitnessFragment.isRunning = FitnessFragment.refreshOnResume = false;
        ChatFragment.initialised = ChatFragment.isRunning = ChatFragment.refreshOnResume = ChatFragment.chatLoaded = false;
        MainActivity.isPaused = MainActivity.isRunning = BaseActivity.isRunning = BaseActivity.recreateOnResume = false;
        MainActivity.goToSafeZonesOnResume = MainActivity.reloadUserSettingsOnResume = MainActivity.activityGoalsChanged = false;
        MainActivity.nightModeChanged = MainActivity.deviceListChanged = MainActivity.deviceImageChanged = false;
        MainActivity.bottomNavigationSelectedItemPosition = 1;
        MainActivity.locationPermissionGranted = MainActivity.locationPermissionDenied = false;
        AppSettingsActivity.isRunning = AppSettingsActivity.recreateOnResume = false;
        // each test has its own files folder, but FileProvider keeps the roots it found first
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Like waitFor, but lets the main looper's clock run 10 ms a pass, so delayed steps (a replay's, a grace step) run as on a phone. */
    public static void waitForAsTimePasses(String what, BooleanSupplier condition) {
        waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            return condition.getAsBoolean();
        });
    }

    /** Idles the main looper until the app has had the answer to every request it sent and still waits for (10 s at most). */
    @SuppressWarnings("unchecked")
    public static void answered() {
        waitFor("the app's answers", () -> {
            try {
                if (queue() == null) return true;
                java.lang.reflect.Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
                current.setAccessible(true);
                java.util.Set<com.android.volley.Request<?>> requests = (java.util.Set<com.android.volley.Request<?>>) current.get(queue());
                // a request dropped as an earlier test closed may never finish: the host cleared its delivery with the looper
                synchronized (requests) { return requests.stream().allMatch(com.android.volley.Request::isCanceled); }
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
        });
    }

    /** MyVolley's queue, which outlives each test (null before the app first starts). */
    private static RequestQueue queue() throws ReflectiveOperationException {
        java.lang.reflect.Field queue = MyVolley.class.getDeclaredField("mRequestQueue");
        queue.setAccessible(true);
        return (RequestQueue) queue.get(null);
    }

    /** A new account on the stand-in (password PASSWORD, with name and phone); returns its user name. */
    public static String newAccount() {
        String user = "parent" + System.nanoTime() + "x" + accounts.incrementAndGet() + "@example.com";
        StandInServer.state().addAccount(user, PASSWORD, "Test Parent", "38641000" + accounts.get());
        return user;
    }

    /** A new 4G watch owned by the user; returns its id. */
    public static String newWatch(String user) {
        return StandInServer.state().newWatch(WATCH_4G, user).optString("id");
    }

    /** What a log-in with "remember me" leaves behind: the app starts logged in as the user. */
    public static void loggedIn(String user) {
        JSONObject token = StandInServer.state().token(user);
        android.content.Context c = RuntimeEnvironment.getApplication();
        Preferences.put(c, "username", user);
        Preferences.put(c, "authToken", token.optString("sToken"));
        Preferences.put(c, "tokenExpires", token.optLong("exp") * 1000);
        Preferences.put(c, "rememberMe", true);
        // the user agreed to the terms and the policy when the account was made on this phone
        TCAndPP.setSlug(c, "myki");
        new TCAndPP().onConfirmRegistration(Robolectric.buildActivity(Activity.class).get(), user, true);
    }

    /** Starts the app as the launcher does; closeApp closes it after the test. */
    public static MainActivity launch() {
        apps.add(Robolectric.buildActivity(MainActivity.class).setup());
        return apps.get(apps.size() - 1).get();
    }

    /** Starts the app as the launcher does and waits until the home screen shows the selected watch's name. */
    public static MainActivity startApp(String watchName) {
        MainActivity main = launch();
        android.widget.TextView name = main.findViewById(R.id.mainHeader).findViewById(R.id.deviceName);
        waitFor("the home screen of " + watchName, () -> watchName.contentEquals(name.getText()));
        return main;
    }

    /**
     * Closes the apps that launch started, as the system would, so their fragments (MapFragment keeps one) and dialogs don't outlive
     * the test; the answers still on their way are dropped, as MyVolley's queue outlives the test and would hand them to the next one.
     */
    @After
    public void closeApp() throws Exception {
        Utils.dismissCustomDialog();
        for (ActivityController<MainActivity> app : apps) app.pause().stop().destroy();
        apps.clear();
        if (queue() != null) queue().cancelAll(request -> true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the photo chooser with a picture and the crop screen with its square, as the system and android-crop would. */
    public static void pickPhoto(BaseActivity screen, android.view.View photo) throws java.io.IOException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        photo.performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        java.io.File picture = new java.io.File(screen.getCacheDir(), "picked.png");
        try (java.io.OutputStream out = new java.io.FileOutputStream(picture)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (java.io.OutputStream out = new java.io.FileOutputStream(new java.io.File(screen.determineImageStorageDirectory(), cropped.getLastPathSegment()))) {
            Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(screen).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, cropped));
    }

    /** Starts the activity of the given class that the other one started last (started intents before it are passed over), once the app has its answers. */
    public static <T extends Activity> T open(Activity from, Class<T> cls) {
        answered();
        Intent[] hit = new Intent[1];
        waitFor(cls.getSimpleName(), () -> {
            for (Intent i; hit[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) hit[0] = i;
            }
            return hit[0] != null;
        });
        return Robolectric.buildActivity(cls, hit[0]).setup().get();
    }

    /** The activity the given one started last, or null. */
    public static Intent startedBy(Activity activity) {
        return shadowOf(activity).peekNextStartedActivity();
    }
}
