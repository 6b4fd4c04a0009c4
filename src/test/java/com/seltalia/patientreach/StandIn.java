package com.seltalia.patientreach;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.api.PatientReachAPI;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standin.server.StandInServer;

/** The stand-in server for tests: started once per test JVM, with the app's server setting pointed at it. */
public final class StandIn {
    private static StandInServer server;

    public static StandInServer start() throws Exception {
        // Crouton's queue outlives a test, while Robolectric drops the looper messages that would empty it.
        Crouton.cancelAllCroutons();
        if (server == null)
            server = StandInServer.start(0);
        // As ServerPicker does with a typed host.
        PatientReachAPI.getInstance().setBaseURL("127.0.0.1:" + server.port());
        CommonHelpers.setBaseURL(PatientReachAPI.getInstance().getBaseURL());
        return server;
    }

    /** Saves the seed user's credentials as a finished login does, so that the next start logs in by itself. */
    public static void saveSeedUser() {
        CommonHelpers.setUsername(StandInServer.USER);
        CommonHelpers.setPassword(StandInServer.PASSWORD);
    }

    /** Waits until the app starts a screen of that class, then creates and shows it from its intent as Android would. */
    public static <T extends Activity> T awaitStarted(Class<T> screen) throws Exception {
        final Intent[] started = new Intent[1];
        await(() -> {
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
                    started[0] = i;
            return started[0] != null;
        });
        return Robolectric.buildActivity(screen, started[0]).setup().get();
    }

    /** Runs the main looper until the condition holds; answers arrive from network threads. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
