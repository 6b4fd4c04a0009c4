/*
 * Tests for the insurance card details screen. They cover flipping between sides, share switches
 * per practice, replacing both photos and saving, removal after confirmation, and image cropping
 * and scaling. Some tests start from the signed-in card list with helpers from
 * InsuranceCardListTest. Others build the screen directly through detailsScreen(), which sets up
 * numbered practices and a new card shared with practice 2. png() writes test images into the
 * cache with the "card_capture" prefix.
 */
package com.seltalia.patientreach.activity;

import static com.seltalia.patientreach.activity.InsuranceCardListTest.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.seltalia.cardcapture.CardCaptureActivity;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.StandIn;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.model.InsuranceCard;
import com.seltalia.patientreach.model.Subscriber;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class InsuranceCardDetailsTest {
    @Test
    public void flipTheCardShareItWithOnePracticeAndReplaceItsPhotos() throws Exception {
        ActivityController<InsuranceCardList> list = signedInCardList();
        ActivityController<InsuranceCardDetails> details = openSavedCard(list);
        // The card as saved before any change, used later to prove that the URLs changed.
        InsuranceCard saved = (InsuranceCard) firstCardShown(list.get()).getItemAtPosition(0);
        Button flip = details.get().findViewById(R.id.flip_button);
        ViewGroup image = details.get().findViewById(R.id.insurance_image_container);
        // Waits for the front image to load; flipping before that would have nothing to show.
        StandIn.await(() -> ((ImageView) image.getChildAt(0)).getDrawable() != null);
        details.get().flipCard(flip);
        // After a flip the button offers the front again, and it is re-enabled only once the flip
        // is done.
        StandIn.await(() -> flip.isEnabled() && flip.getText().equals(details.get().getString(R.string.show_front)));

        ListView practices = details.get().findViewById(R.id.subscriber_list);
        StandIn.await(() -> practices.getChildCount() == 2);
        CompoundButton second = practices.getChildAt(1).findViewById(R.id.share_switch);
        // The second practice starts shared; clicking its switch stops sharing with it.
        assertTrue(second.isChecked());
        second.performClick();

        details.get().updateImages(null);
        // updateImages starts a new capture and both sides are photographed again. After
        // reopening, the screen shows the new front, so the button offers the back.
        captureBothSides();
        reopen(details);
        StandIn.await(() -> flip.isEnabled() && flip.getText().equals(details.get().getString(R.string.show_back)));
        details.get().onOptionsItemSelected(new RoboMenuItem(R.id.save_insurance));
        StandIn.await(details.get()::isFinishing);

        ListView cards = firstCardShown(backTo(list));
        // The list reloads asynchronously, so the test waits until the first card's front URL
        // differs from the saved one.
        StandIn.await(() -> !saved.getFrontImageUrl().equals(((InsuranceCard) cards.getItemAtPosition(0)).getFrontImageUrl()));
        InsuranceCard changed = (InsuranceCard) cards.getItemAtPosition(0);
        // Only subscriber 1 remains shared after the second switch was turned off.
        assertEquals(Arrays.asList(1), changed.getSubscriberIdxs());
        assertNotEquals(saved.getBackImageUrl(), changed.getBackImageUrl());
    }

    /**
     * New photos taken before the activity is recreated must still be uploaded on save.
     */
    @Test
    public void photosRetakenBeforeARotationAreStillSaved() throws Exception {
        ActivityController<InsuranceCardList> list = signedInCardList();
        ActivityController<InsuranceCardDetails> details = openSavedCard(list);
        String front = ((InsuranceCard) firstCardShown(list.get()).getItemAtPosition(0)).getFrontImageUrl();
        details.get().updateImages(null);
        captureBothSides();
        reopen(details);
        // Recreates the details activity and saves from the new instance.
        details.recreate().get().onOptionsItemSelected(new RoboMenuItem(R.id.save_insurance));
        StandIn.await(details.get()::isFinishing);
        ListView cards = firstCardShown(backTo(list));
        // The server's new photo, not the old one nor the capture file shown before the upload.
        StandIn.await(() -> ((InsuranceCard) cards.getItemAtPosition(0)).getFrontImageUrl().startsWith("https")
                && !front.equals(((InsuranceCard) cards.getItemAtPosition(0)).getFrontImageUrl()));
        // Saving after recreation still leaves one card, so the edit did not add a duplicate.
        assertEquals(1, cards.getCount());
    }

    @Test
    public void removeTheCardAfterYes() throws Exception {
        ActivityController<InsuranceCardList> list = signedInCardList();
        InsuranceCardDetails details = openSavedCard(list).get();
        details.removeCard(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        details.removeCard(null);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.await(details::isFinishing);
        assertEquals(details.getString(R.string.card_removed), ShadowToast.getTextOfLatestToast());
        InsuranceCardList shown = backTo(list);
        // After the only card is removed, the list shows its empty view.
        StandIn.await(() -> shown.findViewById(R.id.no_cards).getVisibility() == View.VISIBLE);
    }

    @Test
    public void photosAreCroppedToTheCardAndLargeOnesSubsampledForUpload() throws Exception {
        Intent capture = new Intent(RuntimeEnvironment.getApplication(), CardCaptureActivity.class);
        // A 1500 by 2000 camera result is cropped to 750 by 473, a width-to-height ratio of about
        // 1.586.
        Bitmap captured = CardCaptureActivity.getCapturedCardImage(shadowOf(takePhoto(capture, 1500, 2000, Activity.RESULT_OK)).getResultIntent());
        assertEquals(750, captured.getWidth());
        assertEquals(473, captured.getHeight());

        File large = png(1000, 631), small = png(642, 405);
        // details() gets no practice names here, so the user has no practices.
        InsuranceCardDetails details = details(large, small, new String[0]);
        BitmapFactory.Options scaled = new BitmapFactory.Options();
        scaled.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(details.getScaledImage(true).file().getPath(), scaled);
        // The 1000 by 631 front is scaled to 500 by 315, half each side after integer rounding
        // (631/2 = 315).
        assertEquals(500, scaled.outWidth);
        assertEquals(315, scaled.outHeight);
        // Once scaled, the original large file is deleted.
        assertFalse(large.exists());
        // The 642 by 405 back is small enough to be used as it is, so the same file comes back.
        assertEquals(small, details.getScaledImage(false).file());
        // With 3264 and 2448 against 428 and 270 the factor is 4; 3264/4 = 816 and 2448/4 = 612,
        // both still above the targets.
        assertEquals(4, InsuranceCardDetails.calculateInSampleSize(3264, 2448, 428, 270));
    }

    @Test
    public void oneSwitchPerPracticeOnWhereTheCardIsShared() throws Exception {
        // With one practice the row reads "Share with Riverside". The shared-with header and the
        // remove button are hidden for this unsaved card.
        InsuranceCardDetails details = details(null, null, "Riverside");
        assertEquals("Share with Riverside", row(details, 0).getText());
        assertEquals(View.GONE, details.findViewById(R.id.share_header).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.remove_button).getVisibility());

        details = details(null, null, "Riverside", "Lakeview");
        assertEquals(View.VISIBLE, details.findViewById(R.id.share_header).getVisibility());
        assertEquals("Lakeview", row(details, 1).getText());
        // The card is shared only with idx 2, so the Riverside row (idx 1) is off and the Lakeview
        // row is on.
        assertFalse(((CompoundButton) ((View) row(details, 0).getParent()).findViewById(R.id.share_switch)).isChecked());
        assertTrue(((CompoundButton) ((View) row(details, 1).getParent()).findViewById(R.id.share_switch)).isChecked());
    }

    @Test
    public void afterARotationWithTheBackShownTheFlipButtonShowsTheFront() throws Exception {
        ActivityController<InsuranceCardDetails> details = detailsScreen(png(642, 405), png(642, 405), "Riverside");
        Button flip = details.get().findViewById(R.id.flip_button);
        details.get().flipCard(flip);
        StandIn.await(() -> flip.isEnabled() && flip.getText().equals(details.get().getString(R.string.show_front)));
        Button rotated = details.recreate().get().findViewById(R.id.flip_button);
        // After recreation the button still offers the front, so the side shown survives rotation.
        StandIn.await(() -> rotated.getText().equals(details.get().getString(R.string.show_front)));
    }

    private static InsuranceCardDetails details(File front, File back, String... practices) {
        return detailsScreen(front, back, practices).get();
    }

    /** The user's practices are named ones with idx 1, 2, ...; the details of a new card shared with practice 2. */
    private static ActivityController<InsuranceCardDetails> detailsScreen(File front, File back, String... practices) {
        List<Subscriber> subscribers = new ArrayList<>();
        for (int i = 0; i < practices.length; i++)
            subscribers.add(new Gson().fromJson("{'subscriberIdx':" + (i + 1) + ",'practiceName':'" + practices[i] + "'}", Subscriber.class));
        UserInformation.userInfo().clearApiUserInfo();
        UserInformation.userInfo().setSubscribers(subscribers);
        InsuranceCard card = new InsuranceCard();
        // Every card built here is shared with idx 2, the second practice given.
        card.addSharedSubscriberIdx(2);
        // Images are passed as file URIs, or null for no image.
        card.setFrontImageUrl(front == null ? null : Uri.fromFile(front).toString());
        card.setBackImageUrl(back == null ? null : Uri.fromFile(back).toString());
        return build(InsuranceCardDetails.class, new Intent(RuntimeEnvironment.getApplication(), InsuranceCardDetails.class)
                .putExtra(InsuranceCardDetails.INSURANCE_CARD_EXTRA, card));
    }

    private static TextView row(InsuranceCardDetails details, int position) throws Exception {
        ListView rows = details.findViewById(R.id.subscriber_list);
        // Waits until every row has a child view; rows.getChildAt would otherwise return null.
        StandIn.await(() -> rows.getChildCount() == rows.getCount());
        return rows.getChildAt(position).findViewById(R.id.subscriber_name);
    }

    private static File png(int width, int height) throws Exception {
        // The "card_capture" prefix matches the capture files that CardCaptureReviewTest counts,
        // and createTempFile makes each name unique.
        File file = File.createTempFile("card_capture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes an empty ARGB_8888 bitmap of the given size as a PNG, so only its dimensions
            // matter to the tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
