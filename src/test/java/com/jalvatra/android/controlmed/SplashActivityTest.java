/*
 * Starts the app as the launcher would and checks the splash screen: it must be the manifest's
 * launcher activity, store the push token at once and open MainActivity only after its delay,
 * finishing itself.
 */
package com.jalvatra.android.controlmed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;
import com.jalvatra.android.controlmed.data.UserPreferences;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest extends AppTest {

    @Test
    public void launcherWithNoUserStoresTokenAndOpensMainAfterItsDelay() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> launchers = context.getPackageManager().queryIntentActivities(launch, 0);
        assertEquals(SplashActivity.class.getName(), launchers.get(0).activityInfo.name);

        SplashActivity splash = start(SplashActivity.class, launch);
        // The token is saved during start, before any delay has run.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), new UserPreferences(context).getToken());
        assertEquals(null, next(splash));

        // Robolectric's main looper is moved 1.5 s ahead, which covers the splash's delay; before
        // that no activity was started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
