package com.seltalia.patientreach.activity;

import static com.seltalia.patientreach.activity.InsuranceCardListTest.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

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

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class CardCaptureReviewTest {
    @Test
    public void addACardRescanningTheFrontAndSharingItWithOnePractice() throws Exception {
        ActivityController<InsuranceCardList> list = signedInCardList();
        list.get().onOptionsItemSelected(new RoboMenuItem(R.id.add_card));
        CardCaptureReview review = frontReviewed(open(CardCaptureInstructions.class).get());
        review.changeImage(null);
        assertEquals(0, captured().length);
        photograph(review, Activity.RESULT_OK);
        review.keepImage(null);
        photograph(review, Activity.RESULT_OK);
        assertEquals(2, captured().length);
        review.keepImage(null);

        InsuranceCardDetails details = open(InsuranceCardDetails.class).get();
        ListView practices = details.findViewById(R.id.subscriber_list);
        StandIn.await(() -> practices.getChildCount() == 2);
        ((CompoundButton) practices.getChildAt(0).findViewById(R.id.share_switch)).performClick();
        details.onOptionsItemSelected(new RoboMenuItem(R.id.save_insurance));
        InsuranceCard card = (InsuranceCard) firstCardShown(reopen(list)).getItemAtPosition(0);
        assertEquals(Arrays.asList(2), card.getSubscriberIdxs());
        assertTrue(card.getBackImageUrl().startsWith("https://"));
    }

    @Test
    public void aCancelledPhotoOrBackDeletesTheCapturedFiles() throws Exception {
        UserInformation.userInfo().clearApiUserInfo();
        UserInformation.userInfo().setSubscribers(new ArrayList<>());
        CardCaptureInstructions instructions = instructions(CardCaptureReview.CAPTURE_ORIGIN_NEW);
        turnToLandscape();
        photograph(instructions, Activity.RESULT_CANCELED);
        assertTrue(instructions.isFinishing());

        CardCaptureReview review = frontReviewed(instructions(CardCaptureReview.CAPTURE_ORIGIN_NEW));
        review.keepImage(null);
        photograph(review, Activity.RESULT_CANCELED);
        assertEquals(0, captured().length);
        started(InsuranceCardList.class.getName());

        frontReviewed(instructions(CardCaptureReview.CAPTURE_ORIGIN_EDIT)).onBackPressed();
        assertEquals(0, captured().length);
        started(InsuranceCardDetails.class.getName());

        review = frontReviewed(instructions(CardCaptureReview.CAPTURE_ORIGIN_NEW));
        review.keepImage(null);
        photograph(review, Activity.RESULT_OK);
        review.keepImage(null);
        open(InsuranceCardDetails.class).get().onBackPressed();
        assertEquals(0, captured().length);
        started(InsuranceCardList.class.getName());
    }

    private static CardCaptureInstructions instructions(String origin) {
        return build(CardCaptureInstructions.class, new Intent(RuntimeEnvironment.getApplication(), CardCaptureInstructions.class)
                .putExtra(CardCaptureReview.CAPTURE_ORIGIN_EXTRA, origin)).get();
    }

    /** The phone turned to landscape, the front photographed: its review. */
    private static CardCaptureReview frontReviewed(CardCaptureInstructions instructions) throws Exception {
        turnToLandscape();
        photograph(instructions, Activity.RESULT_OK);
        assertEquals(1, captured().length);
        return open(CardCaptureReview.class).get();
    }

    private static File[] captured() {
        return RuntimeEnvironment.getApplication().getCacheDir().listFiles((dir, name) -> name.startsWith("card_capture"));
    }
}
