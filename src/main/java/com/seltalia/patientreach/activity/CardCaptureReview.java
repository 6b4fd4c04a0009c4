/*
 * Lets the user review each captured side of an insurance card, then rescan it or keep it. The
 * screen opens on the front image whose path came in the intent. Keeping the front launches a back
 * scan. The result of a rescan or back scan is saved as a PNG and stored against whichever side
 * the front flag currently names. Keeping the back builds an InsuranceCard from both file URIs and
 * the user's subscribers and opens InsuranceCardDetails. A back press or an empty capture deletes
 * the saved files and returns according to the origin extra. The side flag and both paths are kept
 * across re-creation through onSaveInstanceState.
 */
package com.seltalia.patientreach.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.joooonho.SelectableRoundedImageView;
import com.seltalia.cardcapture.CardCaptureActivity;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.Utils.UserInformation;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.model.InsuranceCard;
import com.seltalia.patientreach.model.Subscriber;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CardCaptureReview extends BaseActivity {
    /**
     * Both request codes are handled identically in onActivityResult; the front flag, not the
     * code, decides which side a result fills.
     */
    public static int RESCAN_REQUEST_CODE = 100;
    public static int BACK_SCAN_REQUEST_CODE = 200;
    /**
     * Extra keys and origin values are shared with CardCaptureInstructions, which sends the first
     * image path, the front flag and the origin.
     */
    public static String CARD_IMAGE_EXTRA = "cardImage";
    public static String CAPTURE_FRONT_EXTRA = "captureFront";
    public static String CAPTURE_ORIGIN_EXTRA = "captureOrigin";
    public static String CAPTURE_ORIGIN_NEW = "newCapture";
    public static String CAPTURE_ORIGIN_EDIT = "editCapture";

    private ViewGroup imageContainer;
    private SelectableRoundedImageView imageView;
    private TextView cardPrompt;
    private Bitmap frontCardImage;
    /**
     * The paths are what get saved across re-creation and put into the card; the bitmaps are kept
     * only in memory.
     */
    private String frontCardImagePath;
    private Bitmap backCardImage;
    private String backCardImagePath;

    /**
     * True while the front is under review. keepImage clears it before the back scan so that the
     * next result is stored as the back.
     */
    boolean front;

    /*  Delete any files saved, then depending on where we came from, either go to
        the new card screen, or the edit card screen.
     */
    public void cancelCaptureWorkflow() {
        // Either path is null until that side has been captured; the result of delete is ignored.
        if (frontCardImagePath != null) {
            File frontImageFile = new File(frontCardImagePath);
            frontImageFile.delete();
        }
        if (backCardImagePath != null) {
            File backImageFile = new File(backCardImagePath);
            backImageFile.delete();
        }
        Intent intent;
        String origin = getIntent().getStringExtra(CAPTURE_ORIGIN_EXTRA);
        // The origin extra must be present; if it is null, this line throws. If it matches neither
        // constant, nothing is started and this activity just closes.
        if (origin.equals(CAPTURE_ORIGIN_NEW)) {
            intent = new Intent(this, InsuranceCardList.class);
            startActivity(intent);
        } else if (origin.equals(CAPTURE_ORIGIN_EDIT)) {
            intent = new Intent(this, InsuranceCardDetails.class);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Deletes the file for the side under review before rescanning, so that side's path must be
     * set. The path is replaced only once a new capture has been saved. If the rescan returns no
     * image, the whole workflow is cancelled.
     */
    public void changeImage(View view) {
        String selectedCardPath = front ? frontCardImagePath : backCardImagePath;
        File file = new File(selectedCardPath);
        file.delete();

        Intent intent = new Intent(this, CardCaptureActivity.class);
        if (front) {
            intent.putExtra("com.seltalia.cardcapture.scanInstructions", getString(R.string.front_instructions));
        } else {
            intent.putExtra("com.seltalia.cardcapture.scanInstructions", getString(R.string.back_instructions));
        }
        startActivityForResult(intent, RESCAN_REQUEST_CODE);
    }

    /**
     * On the front, moves on to the back scan. On the back, both paths must be set, since each is
     * turned into a file URI for the card.
     */
    public void keepImage(View view) {
        if (front) {
            Intent intent = new Intent(this, CardCaptureActivity.class);
            intent.putExtra("com.seltalia.cardcapture.scanInstructions", getString(R.string.back_instructions));
            front = false;
            startActivityForResult(intent, BACK_SCAN_REQUEST_CODE);
        } else {
            Intent intent = new Intent(this, InsuranceCardDetails.class);
            InsuranceCard card = new InsuranceCard();
            // The new card is shared with every subscriber of the current user, using each
            // subscriber's index.
            for (Subscriber subscriber : UserInformation.userInfo().getSubscribers()) {
                card.addSharedSubscriberIdx(subscriber.getSubscriberIdx());
            }
            card.setFrontImageUrl(Uri.fromFile(new File(frontCardImagePath)).toString());
            card.setBackImageUrl(Uri.fromFile(new File(backCardImagePath)).toString());
            intent.putExtra(InsuranceCardDetails.INSURANCE_CARD_EXTRA, card);
            startActivity(intent);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rescans and back scans share one path. A null image cancels the workflow and deletes
        // both saved files.
        if (requestCode == RESCAN_REQUEST_CODE || requestCode == BACK_SCAN_REQUEST_CODE) {
            Bitmap capturedImage = CardCaptureActivity.getCapturedCardImage(data);
            if (capturedImage != null) {
                File tmpFile = null;
                FileOutputStream fos = null;
                try {
                    // Written to the cache directory with the same name pattern used for the first
                    // capture.
                    tmpFile = File.createTempFile("card_capture", ".png", this.getCacheDir());
                    fos = new FileOutputStream(tmpFile);
                    capturedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } catch (IOException e) {
                    CommonHelpers.showErrorMessage(CardCaptureReview.this, getString(R.string.image_error));
                    finish();
                    return;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                            // The side is chosen by the flag. After keepImage on the front, the
                            // flag is false, so the back scan's image fills the back path.
                            if (front) {
                                frontCardImagePath = tmpFile.getAbsolutePath();
                                frontCardImage = capturedImage;
                                cardPrompt.setText(R.string.front_card_prompt);
                            } else {
                                backCardImagePath = tmpFile.getAbsolutePath();
                                backCardImage = capturedImage;
                                cardPrompt.setText(R.string.back_card_prompt);
                            }
                        } catch (IOException e) {
                            CommonHelpers.showErrorMessage(CardCaptureReview.this, getString(R.string.image_error));
                            finish();
                            return;
                        }
                    }
                }

                // Shown only after the image was saved, because both failure branches return
                // first.
                imageView.setImageBitmap(capturedImage);
            } else {
                cancelCaptureWorkflow();
            }
        }
    }

    @Override
    public void onBackPressed() {
        cancelCaptureWorkflow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_card_capture_review);
        Intent intent = getIntent();
        // Defaults to the front when the extra is missing.
        front = intent.getBooleanExtra(CAPTURE_FRONT_EXTRA, true);
        cardPrompt = (TextView) findViewById(R.id.review_prompt);
        Bitmap captureImage;
        if (front) {
            cardPrompt.setText(R.string.front_card_prompt);
            // BitmapFactory.decodeFile returns null for a missing or unreadable file, which leaves
            // the image view empty.
            frontCardImagePath = getIntent().getStringExtra(CARD_IMAGE_EXTRA);
            frontCardImage = BitmapFactory.decodeFile(frontCardImagePath);
            captureImage = frontCardImage;
        } else {
            cardPrompt.setText(R.string.back_card_prompt);
            backCardImagePath = getIntent().getStringExtra(CARD_IMAGE_EXTRA);
            backCardImage = BitmapFactory.decodeFile(backCardImagePath);
            captureImage = backCardImage;
        }

        imageContainer = (ViewGroup) findViewById(R.id.card_container);
        imageView = (SelectableRoundedImageView) findViewById(R.id.card_image);
        imageView.setImageBitmap(captureImage);
        // A re-created screen goes on with the side and files it had, not those of its launch, so
        // a capture open during the re-creation is still stored on its own side.
        if (savedInstanceState != null) {
            front = savedInstanceState.getBoolean(CAPTURE_FRONT_EXTRA);
            frontCardImagePath = savedInstanceState.getString("frontCardImagePath");
            backCardImagePath = savedInstanceState.getString("backCardImagePath");
            cardPrompt.setText(front ? R.string.front_card_prompt : R.string.back_card_prompt);
            imageView.setImageBitmap(BitmapFactory.decodeFile(front ? frontCardImagePath : backCardImagePath));
        }

        // Sizes the image view exactly as the instructions screen sizes its guide. This listener
        // has no guard, so it runs on every layout pass. The corner radius comes from the height
        // in pixels divided by the card's height-to-corner ratio, then converted to dp. For
        // example, a 90 px radius at density 3.0 becomes 30 dp.
        imageContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams imageViewLayout = imageView.getLayoutParams();

                final DisplayMetrics metrics = new DisplayMetrics ();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                int screenWidth = metrics.widthPixels;
                int containerHeight = imageContainer.getHeight();

                int marginSize = (int) (screenWidth * 0.1);
                int width = screenWidth - (marginSize * 2);
                int height = (int) Math.floor(width * (1.0 / InsuranceCard.aspectRatio));

                if (width > screenWidth) {
                    width = screenWidth;
                    height = (int) Math.floor(width * (1.0 / InsuranceCard.aspectRatio));
                } else if (height > containerHeight) {
                    height = containerHeight;
                    width = (int) Math.floor(height * ((InsuranceCard.aspectRatio)));
                }

                imageViewLayout.width = width;
                imageViewLayout.height = height;

                int cornerRadius = (int) (Math.floor(height / InsuranceCard.heightToCornerRatio));
                cornerRadius = (int) (cornerRadius / metrics.density); // Pixels to density-independent units.
                imageView.setCornerRadiiDP(cornerRadius, cornerRadius, cornerRadius, cornerRadius);
            }
        });
    }

    /**
     * The fullscreen flag is applied again on every resume.
     */
    protected void onResume() {
        super.onResume();

        // Hide the status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    /**
     * Only the side flag and paths are saved; onCreate decodes the current side's file again from
     * its path.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(CAPTURE_FRONT_EXTRA, front);
        outState.putString("frontCardImagePath", frontCardImagePath);
        outState.putString("backCardImagePath", backCardImagePath);
    }
}
