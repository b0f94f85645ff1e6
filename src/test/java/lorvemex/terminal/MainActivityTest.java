/*
 * Checks that the launcher entry resolves to MainActivity and that the screen it opens has the
 * terminal view, the command field and a visible AdFragment banner.
 */
package lorvemex.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensTerminalScreenWithBanner() {
        Context context = RuntimeEnvironment.getApplication();
        // Resolved from the manifest, so this fails if the launcher entry points at another
        // activity.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(activity.findViewById(R.id.textView_terminal));
        assertNotNull(activity.findViewById(R.id.editText_command));
        // The banner is looked up by its fragment id in the support fragment manager.
        Fragment banner = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_ad);
        assertTrue(banner instanceof AdFragment);
        assertEquals(View.VISIBLE, banner.getView().getVisibility());
    }
}
