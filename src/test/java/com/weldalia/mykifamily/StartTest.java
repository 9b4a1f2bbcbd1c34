package com.weldalia.mykifamily;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.weldalia.mykifamily.activities.MainActivity;
import com.weldalia.mykifamily.activities.account.LogInOrRegisterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {
    @Test
    public void notLoggedInShowsTheIntroScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the intro screen", () -> startedBy(main) != null);
        Intent intro = startedBy(main);
        assertEquals(LogInOrRegisterActivity.class.getName(), intro.getComponent().getClassName());
        assertEquals("actionShowInitialStartupScreen", intro.getAction());
    }
}
