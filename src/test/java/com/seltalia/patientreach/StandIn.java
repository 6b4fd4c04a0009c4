package com.seltalia.patientreach;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.api.PatientReachAPI;

import java.util.concurrent.Callable;

import standin.server.StandInServer;

/** The stand-in server for tests: started once per test JVM, with the app's server setting pointed at it. */
public final class StandIn {
    private static StandInServer server;

    public static StandInServer start() throws Exception {
        if (server == null)
            server = StandInServer.start(0);
        // As ServerPicker does with a typed host.
        PatientReachAPI.getInstance().setBaseURL("127.0.0.1:" + server.port());
        CommonHelpers.setBaseURL(PatientReachAPI.getInstance().getBaseURL());
        return server;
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
