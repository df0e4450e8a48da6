/*
 * Drives a cold start from the splash screen until the main screen appears, printing each screen
 * on the way. It then checks that the main screen's visible texts contain all five tab titles.
 */
package com.veldato.xiuwen;

import android.app.Activity;

import com.veldato.xiuwen.activity.MainActivity;
import com.veldato.xiuwen.activity.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * The start command: the app starts as Android starts it (application class, then the launcher
 * activity, then each activity it opens) and each screen it reaches is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private AppDriver driver;

    @Before
    public void setUp() throws Exception {
        driver = new AppDriver();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void startReachesMainWithConfiguredTabs() {
        Activity screen = driver.open(SplashActivity.class);
        System.out.println(AppDriver.screen(screen));
        // Each round moves the app clock one second and opens at most one newly started activity;
        // after 30 rounds without reaching MainActivity the assertion below fails.
        for (int second = 0; second < 30 && !(screen instanceof MainActivity); second++) {
            driver.advance(1000);
            Activity next = driver.follow();
            if (next != null) {
                screen = next;
                System.out.println(AppDriver.screen(screen));
            }
        }
        assertTrue(screen instanceof MainActivity);
        String texts = AppDriver.screen(screen);
        // Matching uses the joined visible texts of the screen, so a hidden tab label would not
        // count.
        for (String tab : new String[]{"要闻", "直播", "视频", "便民", "我的"}) {
            assertTrue(tab + " in " + texts, texts.contains(tab));
        }
    }
}
