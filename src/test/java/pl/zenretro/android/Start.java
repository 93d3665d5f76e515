package pl.zenretro.android;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Servers;

/**
 * The README's start: starts the stand-ins for the app's servers, runs MainActivity under
 * Robolectric, its host here, loads the web app and prints what the app's native side tells the page. Not a test: `mvn -B test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void run() throws Exception {
        Servers.start();
        Page page = new Page();
        System.out.println("MainActivity started; page " + shadowOf(page.web).getLastLoadedUrl());
        long end = System.currentTimeMillis() + 5_000;
        Page.until(() -> System.currentTimeMillis() > end);
        for (String message : page.port.getReceivedMessages()) System.out.println("to the page: " + message);
        // Follows the Android lifecycle order, pause before stop before destroy.
        page.controller.pause().stop().destroy();
    }
}
