package com.dranonia.tongpro;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app the way Android starts it, with Robolectric as the host, against the replacement
 * server: the launcher activity, then each screen the app opens. For each screen it prints the
 * activity, its texts, the URL its WebView was given, any dialog or toast, and writes
 * target/screens/*.png. Run: mvn -B -ntp test -Dtest=AppStart [-Dtong.signin=ID:PASSWORD]
 * With tong.signin it also plays the sign-in page's part, then starts the app a second time with the
 * stored auto-login.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        System.out.println("server: " + Host.pointAtServer());
        Host.prepareDevice();
        String signin = System.getProperty("tong.signin");
        // Follows up to 8 screens, waiting 6000 ms for each next one; the last screen reached is
        // where the sign-in runs.
        Activity last = run("1", Host.launcherIntent());
        if (signin != null && !signin.isEmpty()) {
            // The limit of 2 keeps any ':' inside the password.
            String[] idPw = signin.split(":", 2);
            System.out.println("sign-in page: " + idPw[0] + " signs in");
            Host.signIn(last, idPw[0], idPw[1]);
            // The screen the sign-in opens within 10 s; a null intent makes run show nothing.
            run("2", Host.nextStarted(10000));
            System.out.println("second start, with the stored auto-login");
            run("3", Host.launcherIntent());
        }
    }

    private Activity run(String prefix, Intent first) {
        // An array so the lambda can count; screenshots are named like "1-2-AtvWebHome".
        final int[] n = {0};
        return Host.follow(first, 8, 6000, (Activity activity, Intent next) -> {
            n[0]++;
            System.out.println(Host.describe(activity));
            String name = prefix + "-" + n[0] + "-" + activity.getClass().getSimpleName();
            System.out.println("  png: " + Host.screenshot(activity, name));
        });
    }
}
