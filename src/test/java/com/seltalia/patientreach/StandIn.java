package com.seltalia.patientreach;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.activity.AutoLoginActivity;
import com.seltalia.patientreach.activity.Login;
import com.seltalia.patientreach.activity.PracticeSelection;
import com.seltalia.patientreach.api.PatientReachAPI;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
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

    /** Calls the stand-in, with the saved user's credentials when signedIn; returns the connection once it answered. */
    public static HttpURLConnection send(String method, String path, String body, boolean signedIn) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + start().port() + path).openConnection();
        c.setRequestMethod(method);
        if (signedIn)
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                    (CommonHelpers.getSavedUsername() + ":" + CommonHelpers.getSavedPassword()).getBytes(UTF_8)));
        c.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(UTF_8));
        }
        c.getResponseCode();
        return c;
    }

    /** Calls the stand-in without credentials; checks it answers 200 and returns the answer's body. */
    public static String text(String method, String path, String body) throws Exception {
        HttpURLConnection c = send(method, path, body, false);
        assertEquals(200, c.getResponseCode());
        return new String(c.getInputStream().readAllBytes(), UTF_8);
    }

    /** The text of the screen's TextView with this id. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Calls the stand-in as the saved user; returns the answer's body as JSON, or null when empty. */
    public static JsonObject call(String method, String path, String body) throws Exception {
        return new Gson().fromJson(new String(send(method, path, body, true).getInputStream().readAllBytes(), UTF_8), JsonObject.class);
    }

    /** Saves a new verified user (Pat Lee) linked by these codes as the signed-in user; returns its apiUserIdx. */
    public static int newUser(String... linkCodes) throws Exception {
        String name = "p" + System.nanoTime() + "@example.com";
        CommonHelpers.setUsername(name);
        CommonHelpers.setPassword(StandInServer.PASSWORD);
        call("POST", "/prm/rest/users", "{'userName':'" + name + "','password':'" + StandInServer.PASSWORD
                + "','firstName':'Pat','lastName':'Lee','phoneNumbers':['5555550199']}");
        call("POST", "/standin/verify?user=" + name, null);
        int idx = call("GET", "/prm/rest/users/" + name, null).get("apiUserIdx").getAsInt();
        for (String code : linkCodes)
            call("POST", "/prm/rest/users/link/" + idx, "{'linkCode':'" + code + "'}");
        return idx;
    }

    /** The launcher with the saved user, through auto-login to the practice list. */
    public static PracticeSelection signIn() throws Exception {
        start();
        Robolectric.buildActivity(Login.class).setup();
        awaitStarted(AutoLoginActivity.class);
        return awaitStarted(PracticeSelection.class);
    }

    /** The view in this tree that shows this text, or null. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        View found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            found = find(((ViewGroup) view).getChildAt(i), text);
        return found;
    }

    /** True when the screen shows that text (a view or a Crouton message). */
    public static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** Waits until the screen shows this message, then clears it so the next one can show. */
    public static void assertShown(Activity activity, String message) throws Exception {
        await(() -> shows(activity, message));
        Crouton.cancelAllCroutons();
    }
}
