/*
 * Stand-in for the device's home screen: starts the store stand-in and then the app the way its
 * launcher icon does, under Robolectric, and prints the screen that shows once the splash has
 * handed over. It asserts nothing; the README's start command runs it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tornelia.androidstore.R;

import java.net.URL;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        StoreServer.start(new URL(context.getString(R.string.server_url)).getPort(), Paths.get("stubs/store"));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity screen = open(intent);
        // Unlike a device, Robolectric only records the splash's next startActivity, so this polls
        // for it and opens that screen itself.
        while ((intent = shadowOf(screen).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        screen = open(intent);
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The named class is built directly, skipping the system's resolution of intent flags and
        // filters.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.getId() != View.NO_ID && view.getContext().getPackageName().equals(
                view.getResources().getResourcePackageName(view.getId()))) {
            TextView text = (TextView) view;
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": "
                    + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
