package com.seltalia.patientreach.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.seltalia.cardcapture.CardCaptureActivity;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class InsuranceCardListTest {
    @Test
    public void listShowsNoCardsThenReloadsWithTheSavedCardAndItsFrontImage() throws Exception {
        ActivityController<InsuranceCardList> list = signedInCardList();
        StandIn.await(() -> list.get().findViewById(R.id.no_cards).getVisibility() == View.VISIBLE);
        addCard(list.get()).get().onOptionsItemSelected(new RoboMenuItem(R.id.save_insurance));
        ListView cards = firstCardShown(reopen(list));
        assertEquals(View.VISIBLE, cards.getVisibility());
        assertEquals(View.INVISIBLE, list.get().findViewById(R.id.no_cards).getVisibility());
    }

    /** Waits until the list shows a card with its front image (loaded from the server). */
    static ListView firstCardShown(InsuranceCardList list) throws Exception {
        ListView cards = list.findViewById(R.id.insurance_card_list);
        StandIn.await(() -> cards.getChildCount() > 0
                && ((ImageView) cards.getChildAt(0).findViewById(R.id.insurance_card_image)).getDrawable() != null);
        return cards;
    }

    /** A card added and saved, opened from the list. */
    static ActivityController<InsuranceCardDetails> openSavedCard(ActivityController<InsuranceCardList> list) throws Exception {
        addCard(list.get()).get().onOptionsItemSelected(new RoboMenuItem(R.id.save_insurance));
        ListView cards = firstCardShown(reopen(list));
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        return open(InsuranceCardDetails.class);
    }

    /** A new user, verified, with the patients of both practices; signed in as Login does with saved credentials, then Account's insurance cards entry. */
    static ActivityController<InsuranceCardList> signedInCardList() throws Exception {
        StandIn.start();
        UserInformation.userInfo().clearApiUserInfo();
        long n = System.nanoTime();
        String name = "cards" + n + "@example.com";
        call("POST", "/prm/rest/users", null, "{'userName':'" + name + "','password':'" + StandInServer.PASSWORD
                + "','firstName':'Card" + n + "','lastName':'Holder','birthdate':'1990-01-01'}");
        call("POST", "/standin/verify?user=" + name, null, "");
        String idx = new Scanner(call("GET", "/prm/rest/users/" + name, name, null)).useDelimiter("\\A").next().replaceAll("(?s).*\"apiUserIdx\":(\\d+).*", "$1");
        call("POST", "/prm/rest/users/link/" + idx, name, "{'linkCode':'STANDIN1'}");
        call("POST", "/prm/rest/users/link/" + idx, name, "{'linkCode':'STANDIN2'}");
        CommonHelpers.setUsername(name);
        CommonHelpers.setPassword(StandInServer.PASSWORD);
        Robolectric.buildActivity(Login.class).setup();
        StandIn.awaitStarted(AutoLoginActivity.class);
        StandIn.awaitStarted(PracticeSelection.class).onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
        StandIn.awaitStarted(Account.class).showInsuranceCardList(null);
        return open(InsuranceCardList.class);
    }

    private static InputStream call(String method, String path, String user, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:" + StandIn.start().port() + path).openConnection();
        c.setRequestMethod(method);
        if (user != null)
            c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + StandInServer.PASSWORD).getBytes()));
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes());
        }
        assertTrue(path, c.getResponseCode() < 300);
        return c.getInputStream();
    }

    /** Add, then both sides photographed and kept: the details screen of the new card. */
    static ActivityController<InsuranceCardDetails> addCard(InsuranceCardList list) throws Exception {
        list.onOptionsItemSelected(new RoboMenuItem(R.id.add_card));
        captureBothSides();
        return open(InsuranceCardDetails.class);
    }

    /** The instructions screen the app started, turned to landscape: front photo, keep, back photo, keep. */
    static void captureBothSides() throws Exception {
        CardCaptureInstructions instructions = open(CardCaptureInstructions.class).get();
        turnToLandscape();
        photograph(instructions, Activity.RESULT_OK);
        CardCaptureReview review = open(CardCaptureReview.class).get();
        review.keepImage(null);
        photograph(review, Activity.RESULT_OK);
        review.keepImage(null);
    }

    /** Gravity along the phone's x axis, as the accelerometer reads it with the phone on its side. */
    static void turnToLandscape() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{9.8f, 0, 0}).build());
    }

    /** The capture screen the app started takes a 2000x1500 photo (the camera app answering cameraResult) and answers the screen that started it. */
    static void photograph(Activity screen, int cameraResult) throws Exception {
        Intent capture = started(CardCaptureActivity.class.getName());
        CardCaptureActivity activity = takePhoto(capture, 2000, 1500, cameraResult);
        shadowOf(screen).receiveResult(capture, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    /** The capture screen asks the camera app, which writes a JPEG photo to EXTRA_OUTPUT and answers with the result code. */
    static CardCaptureActivity takePhoto(Intent capture, int width, int height, int cameraResult) throws Exception {
        CardCaptureActivity activity = build(CardCaptureActivity.class, capture).get();
        Intent camera = started(MediaStore.ACTION_IMAGE_CAPTURE);
        try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, cameraResult, new Intent());
        assertTrue(activity.isFinishing());
        return activity;
    }

    /** Waits for the app to start that screen (class name) or app (action). */
    static Intent started(String what) throws Exception {
        Intent[] found = new Intent[1];
        StandIn.await(() -> {
            Intent i;
            while (found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
                if (what.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction()))
                    found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    static <T extends Activity> ActivityController<T> open(Class<T> screen) throws Exception {
        return build(screen, started(screen.getName()));
    }

    /** Creates the screen from the intent as Android would, on a phone with an accelerometer whose user allowed the camera. */
    static <T extends Activity> ActivityController<T> build(Class<T> screen, Intent intent) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
        if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null)
            shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The app starts a singleTask screen that is open already: Android hands the intent to it (onNewIntent, then onRestart to onResume). */
    static <T extends Activity> T reopen(ActivityController<T> screen) throws Exception {
        Intent intent = started(screen.get().getClass().getName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, screen.get().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode);
        return screen.pause().stop().newIntent(intent).restart().resume().get();
    }

    /** The screen on top finished: Android brings back the one below (onRestart to onResume). */
    static <T extends Activity> T backTo(ActivityController<T> screen) {
        return screen.pause().stop().restart().resume().get();
    }
}
