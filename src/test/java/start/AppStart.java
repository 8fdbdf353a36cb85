package start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.Backend;

/**
 * The program's start (README): starts the backend stand-in on a free port of this machine, points the app at it
 * (system property stubs.backend), then boots the app under Robolectric as Android does: the manifest's Application
 * class, then the activity of its MAIN/LAUNCHER intent, following the activities it starts. Prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) throws Exception {
        Backend backend = Backend.start(0);
        System.setProperty("stubs.backend", backend.restUrl());
        System.out.println("backend stand-in: " + backend.restUrl());
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Host host = new Host();
        Activity shown = host.launch();
        System.out.println(Host.screen(shown));
        Activity last = shown;
        for (int i = 0; i < 10; i++) {
            Activity now = host.run(1000);
            if (now != last) {
                System.out.println(Host.screen(now));
                last = now;
            }
        }
    }
}
