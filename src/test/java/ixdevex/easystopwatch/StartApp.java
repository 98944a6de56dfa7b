package ixdevex.easystopwatch;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start, not a test (kept out of the plain test run by its name): Robolectric creates the
 * manifest's Application, then this starts the launcher activity as a launcher does and prints what
 * the screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        Class<? extends Activity> activityClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        try (ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, launcher).setup()) {
            Activity activity = controller.get();
            System.out.println(app.getClass().getSimpleName() + " started " + activityClass.getSimpleName());
            System.out.println(((TextView) activity.findViewById(R.id.chronometer)).getText());
            System.out.println(((TextView) activity.findViewById(R.id.help_textView)).getText());
        }
    }
}
