/*
 * Robolectric tests that walk the insurance card photo flow from the instructions screen, through
 * the review of each side, to the card details screen. They check where each path ends up and how
 * many capture files are left in the app cache. The paths covered are keeping, retaking,
 * cancelling, going back and rotating. Helpers imported from InsuranceCardListTest open and drive
 * the screens. The local helpers build the instructions screen with a capture-origin extra and
 * bring it to the front-side review. captured() counts cache files whose names start with
 * "card_capture" and serves as the measure of cleanup in every test.
 */
package com.seltalia.patientreach.activity;

import static com.seltalia.patientreach.activity.InsuranceCardListTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.seltalia.cardcapture.CardCaptureActivity;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.model.InsuranceCard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Fixes the screen at 360dp wide and 760dp high for every test here, so all layouts are inflated
 * at one phone size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class CardCaptureReviewTest {
    /**
     * Adds a new card from the signed-in list, retakes the front once, photographs the back,
     * shares the card and saves it.
     */
    @Test
    public void addACardRescanningTheFrontAndSharingItWithOnePractice() throws Exception {
        ActivityController<InsuranceCardList> list = signedInCardList();
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.add_card));
        CardCaptureReview review = frontReviewed(open(CardCaptureInstructions.class).get());
        // Choosing to change the front removes its capture file, so the count drops from 1 to 0
        // before the retake.
        review.changeImage(null);
        assertEquals(0, captured().length);
        // The retake is kept and then the back is photographed, so two capture files exist, one
        // per side.
        photograph(review, Activity.RESULT_OK);
        review.keepImage(null);
        photograph(review, Activity.RESULT_OK);
        assertEquals(2, captured().length);
        review.keepImage(null);

        InsuranceCardDetails details = open(InsuranceCardDetails.class).get();
        ListView practices = details.findViewById(R.id.subscriber_list);
        // The practice rows are filled in asynchronously, so the test waits for both rows before
        // clicking a switch.
        StandIn.await(() -> practices.getChildCount() == 2);
        ((CompoundButton) practices.getChildAt(0).findViewById(R.id.share_switch)).performClick();
        details.onOptionsItemSelected(new RoboMenuItem(R.id.save_insurance));
        // Reopening the list reloads the saved cards, and the new card is read from the first row.
        InsuranceCard card = (InsuranceCard) firstCardShown(reopen(list)).getItemAtPosition(0);
        // After the first row's switch is clicked, the saved card is shared only with subscriber
        // 2.
        assertEquals(Arrays.asList(2), card.getSubscriberIdxs());
        // The back image now points at an https URL and not at a local capture file, so the photo
        // went through the upload.
        assertTrue(card.getBackImageUrl().startsWith("https://"));
    }

    /**
     * Each exit from the flow must delete every capture file taken so far. The exits covered are a
     * cancelled camera, a cancelled back photo, Back from the review, and Back from the details of
     * an unsaved card.
     */
    @Test
    public void aCancelledPhotoOrBackDeletesTheCapturedFiles() throws Exception {
        // Clears any signed-in user and leaves an empty practice list, so the flow runs without
        // server data.
        UserInformation.userInfo().clearApiUserInfo();
        UserInformation.userInfo().setSubscribers(new ArrayList<>());
        CardCaptureInstructions instructions = instructions(CardCaptureReview.CAPTURE_ORIGIN_NEW);
        turnToLandscape();
        // Cancelling the first photo finishes the instructions screen with nothing captured.
        photograph(instructions, Activity.RESULT_CANCELED);
        assertTrue(instructions.isFinishing());

        CardCaptureReview review = frontReviewed(instructions(CardCaptureReview.CAPTURE_ORIGIN_NEW));
        review.keepImage(null);
        // Cancelling the back photo deletes the kept front as well and returns to the card list,
        // because the origin is a new card.
        photograph(review, Activity.RESULT_CANCELED);
        assertTrue(review.isFinishing());
        assertEquals(0, captured().length);
        started(InsuranceCardList.class.getName());

        review = frontReviewed(instructions(CardCaptureReview.CAPTURE_ORIGIN_EDIT));
        // With the edit origin, Back from the front review returns to the details screen and not
        // to the list.
        review.onBackPressed();
        assertTrue(review.isFinishing());
        assertEquals(0, captured().length);
        started(InsuranceCardDetails.class.getName());

        review = frontReviewed(instructions(CardCaptureReview.CAPTURE_ORIGIN_NEW));
        review.keepImage(null);
        photograph(review, Activity.RESULT_OK);
        review.keepImage(null);
        // Both sides are captured and kept, then Back leaves the unsaved details screen; both
        // files are deleted.
        open(InsuranceCardDetails.class).get().onBackPressed();
        assertEquals(0, captured().length);
        started(InsuranceCardList.class.getName());
    }

    /**
     * After Back from the review, the instructions screen must see a fresh turn to landscape
     * before it restarts the camera.
     */
    @Test
    public void backFromTheReviewThenLandscapeCapturesTheFrontAgain() throws Exception {
        UserInformation.userInfo().clearApiUserInfo();
        ActivityController<CardCaptureInstructions> instructions = instructionsScreen(CardCaptureReview.CAPTURE_ORIGIN_NEW);
        frontReviewed(instructions.get()).onBackPressed();
        backTo(instructions);
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Activity.SENSOR_SERVICE);
        // The accelerometer event puts gravity along the device's y axis, which means an upright
        // portrait phone. The later turn to landscape is then a real change of orientation.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[]{0, 9.8f, 0}).build());
        turnToLandscape();
        started(CardCaptureActivity.class.getName());
    }

    /**
     * Recreating the review activity, as a rotation does, while the back is photographed must not
     * lose the kept front.
     */
    @Test
    public void aRotationWhileTheBackIsPhotographedKeepsTheFront() throws Exception {
        UserInformation.userInfo().clearApiUserInfo();
        UserInformation.userInfo().setSubscribers(new ArrayList<>());
        ActivityController<CardCaptureReview> review = frontReviewScreen(instructions(CardCaptureReview.CAPTURE_ORIGIN_NEW));
        review.get().keepImage(null);
        // recreate() rebuilds the review, and the camera result is delivered to the new instance.
        photograph(review.recreate().get(), Activity.RESULT_OK);
        review.get().keepImage(null);
        // The card passed to the details screen carries two different image URLs, one for each
        // capture file.
        InsuranceCard card = started(InsuranceCardDetails.class.getName()).getParcelableExtra(InsuranceCardDetails.INSURANCE_CARD_EXTRA);
        assertEquals(2, captured().length);
        assertNotEquals(card.getFrontImageUrl(), card.getBackImageUrl());
    }

    /**
     * Shortcut that returns the built instructions activity for the given capture origin.
     */
    private static CardCaptureInstructions instructions(String origin) {
        return instructionsScreen(origin).get();
    }

    /**
     * The origin extra (new or edit) decides where the flow returns after a cancel or Back, as the
     * cancel test shows.
     */
    private static ActivityController<CardCaptureInstructions> instructionsScreen(String origin) {
        return build(CardCaptureInstructions.class, new Intent(RuntimeEnvironment.getApplication(), CardCaptureInstructions.class)
                .putExtra(CardCaptureReview.CAPTURE_ORIGIN_EXTRA, origin));
    }

    /** The phone turned to landscape, the front photographed: its review. */
    private static CardCaptureReview frontReviewed(CardCaptureInstructions instructions) throws Exception {
        // Returns only the activity; use frontReviewScreen when the controller is needed to
        // recreate the review.
        return frontReviewScreen(instructions).get();
    }

    private static ActivityController<CardCaptureReview> frontReviewScreen(CardCaptureInstructions instructions) throws Exception {
        // The turn to landscape comes before the photo result. The assertion then requires exactly
        // one capture file, so a test that starts with leftover files fails here.
        turnToLandscape();
        photograph(instructions, Activity.RESULT_OK);
        assertEquals(1, captured().length);
        return open(CardCaptureReview.class);
    }

    private static File[] captured() {
        // Lists only files named with the "card_capture" prefix in the app cache directory; other
        // cache files are ignored.
        return RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.startsWith("card_capture"));
    }
}
