/*
 * Robolectric tests of the first screen the app opens. Without a login, MainActivity starts
 * LogInOrRegisterActivity with the actionShowInitialStartupScreen action. Once logged in with two
 * watches, it selects the watch saved under lastSelectedDevice.
 */
package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.account.LogInOrRegisterActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import com.weldalia.mykifamily.utils.Utils;

public class StartTest extends AppTestBase {
    @Test
    public void notLoggedInShowsTheIntroScreen() {
        MainActivity main = launch();
        waitFor("the intro screen", () -> startedBy(main) != null);
        Intent intro = startedBy(main);
        assertEquals(LogInOrRegisterActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("actionShowInitialStartupScreen", intro.getAction());
    }

    @Test
    public void loggedInShowsTheHomeScreenOfTheLastSelectedWatch() {
        String user = newAccount();
        newWatch(user);
        String second = newWatch(user);
        loggedIn(user);
        // The second watch is saved, not the first one created, so the check tells the stored
        // choice apart from the account's first watch.
        Preferences.put(RuntimeEnvironment.getApplication(), "lastSelectedDevice", second);
        MainActivity main = startApp("Ana");
        assertEquals(second, Utils.getCurrentDeviceID());
    }
}
