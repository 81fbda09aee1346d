/*
 * Finds the launcher through the manifest's launch intent instead of naming an activity, so it
 * follows whatever the manifest declares; battery values come from system properties, 100 and
 * Li-ion by default, and the looper is drained before the screen is read and printed.
 */
package app.battery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import com.adimov.bateryrepair.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, the Android host here (see README): launches the manifest's
 * launcher activity, hands it a sticky battery broadcast as a phone would (-Dlevel, -Dtech) and
 * prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws ClassNotFoundException {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName loads the resolved activity class for buildActivity; the cast is
        // unchecked, hence the suppression.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, Integer.parseInt(System.getProperty("level", "100")))
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, System.getProperty("tech", "Li-ion")));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("activity: " + launcher.getName());
        // isShown needs the view and every ancestor visible, so any other state prints
        // counter_layout.
        System.out.println("layout up: " + (activity.findViewById(R.id.first_layout).isShown() ? "first_layout" : "counter_layout"));
        System.out.println("button: " + ((TextView) activity.findViewById(R.id.buttonCalibrate)).getText());
        System.out.println("technology line: " + ((TextView) activity.findViewById(R.id.technology)).getText());
    }
}
