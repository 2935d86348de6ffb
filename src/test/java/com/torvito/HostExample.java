/*
 * Starts PopUpAdService with the TEST extra and then the tracking service under Robolectric. It
 * prints each window the shadow WindowManager holds, with its x and y, and then the saved
 * TORVITO_INSTALLED flag.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A host app's part: starts both services, as Android would, and prints what came of it. */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ServiceController<PopUpAdService> popup = Robolectric.buildService(PopUpAdService.class,
                new Intent(app, PopUpAdService.class).putExtra(PopUpAdService.TEST, true))
                .create().startCommand(0, 1);
        // Blocks, idling the main looper, until the tracking service stops itself or 15 s pass.
        TorvitoAdTrackingServiceTest.startTracking();

        WindowManager windowManager = (WindowManager) popup.get().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            // Prints the superclass's simple name. A subclass of PopUpAdView therefore shows as
            // PopUpAdView, while a plain FrameLayout shows as ViewGroup.
            System.out.println("window: " + view.getClass().getSuperclass().getSimpleName()
                    + " at x=" + params.x + ", y=" + params.y);
        }
        System.out.println("TORVITO_INSTALLED: " + app.getSharedPreferences("TorvitoAdFile",
                Context.MODE_PRIVATE).getBoolean("TORVITO_INSTALLED", false));
        // Destroying the service removes its windows, as PopUpAdServiceTest checks.
        popup.destroy();
    }
}
