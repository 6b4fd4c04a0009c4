/*
 * Walks the user into capturing the front of an insurance card. It shows a card-shaped guide sized
 * to the screen and listens to the device's tilt. Once the device is held in landscape, it
 * launches CardCaptureActivity. The returned bitmap is written as a PNG into the cache directory.
 * CardCaptureReview is then opened with that file's path, a front flag and the origin extra this
 * screen was given. The orientation listener runs only between onResume and onPause, and it shares
 * the captureLaunched flag with onResume so that each visit starts at most one capture.
 */
package com.seltalia.patientreach.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.seltalia.cardcapture.CardCaptureActivity;
import com.seltalia.patientreach.R;
import com.seltalia.patientreach.Utils.CommonHelpers;
import com.seltalia.patientreach.activity.util.BaseActivity;
import com.seltalia.patientreach.model.InsuranceCard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CardCaptureInstructions extends BaseActivity {

    public static final int FRONT_SCAN_REQUEST_CODE = 100;
    private static final int PERMISSION_REQUEST_ID = 99;
    private View cardGuide;
    /**
     * Read from the launching intent and passed on unchanged to the review screen, which uses it
     * to decide where a cancelled workflow returns.
     */
    private String originExtra;
    private OrientationEventListener orientationListener;
    /**
     * Half-width, in degrees, of the window around 90 and around 270 that counts as landscape.
     */
    private static final int DEGREE_DELTA = 15;
    /**
     * Global layout callbacks fire on every layout pass, so this makes only the first pass resize
     * the guide.
     */
    private boolean guideLayoutFinished = false;
    /**
     * Set once the capture screen is launched, so more landscape readings do not start a second
     * capture while this screen is still listening. Cleared in onResume, so the screen captures
     * again when the user comes back to it.
     */
    private boolean captureLaunched = false;

    /**
     * Sizes the guide to 80% of the screen width, with a 10% margin on each side, and derives the
     * height from the card aspect ratio (width over height). If that height is more than the
     * guide's laid-out height, the height is capped and the width is recomputed from it. For
     * example, a 1080 px screen gives a 108 px margin and an 864 px width, and a ratio of 1.6
     * would then give a height of 540.
     */
    public void layoutCardGuide() {
        if (!guideLayoutFinished) {
            guideLayoutFinished = true;

            ViewGroup.LayoutParams lp = cardGuide.getLayoutParams();

            final DisplayMetrics metrics = new DisplayMetrics ();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int screenWidth = metrics.widthPixels;
            // The height the layout gave the guide before resizing; it is the upper bound on the
            // card height.
            int guideHeight = cardGuide.getHeight();

            int marginSize = (int) (screenWidth * 0.1);
            int width = screenWidth - (marginSize * 2);
            int height = (int) Math.floor(width * (1.0 / InsuranceCard.aspectRatio));

            if (width > screenWidth) {
                width = screenWidth;
                height = (int) Math.floor(width * (1.0 / InsuranceCard.aspectRatio));
            }
            else if (height > guideHeight) {
                height = guideHeight;
                width = (int) Math.floor(height * ((InsuranceCard.aspectRatio)));
            }

            lp.width = width;
            lp.height = height;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result for this code is handled the same way, whatever the result code. Only a
        // null bitmap keeps the review screen from opening.
        if (requestCode == FRONT_SCAN_REQUEST_CODE) {
            Intent intent = new Intent(this, CardCaptureReview.class);
            intent.putExtra(CardCaptureReview.CAPTURE_FRONT_EXTRA, true);
            Bitmap capturedImage = CardCaptureActivity.getCapturedCardImage(data);

            if (capturedImage == null) {
                // With no image, this screen closes instead of opening the review.
                finish();
            } else {
                FileOutputStream fos = null;

                try {
                    // The review screen gets only the file path and decodes the image from it in
                    // its own onCreate.
                    File tmpFile = File.createTempFile("card_capture", ".png", this.getCacheDir());
                    fos = new FileOutputStream(tmpFile);
                    // PNG is lossless, so the quality argument has no effect on the output.
                    capturedImage.compress(Bitmap.CompressFormat.PNG, 100, fos);

                    intent.putExtra(CardCaptureReview.CARD_IMAGE_EXTRA, tmpFile.getAbsolutePath());
                    intent.putExtra(CardCaptureReview.CAPTURE_ORIGIN_EXTRA, originExtra);
                } catch (IOException e) {
                    CommonHelpers.showErrorMessage(CardCaptureInstructions.this, getString(R.string.image_error));
                    finish();
                    return;
                } finally {
                    // The stream is closed even after a failed write. A failure to close is
                    // treated like a failed write.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            CommonHelpers.showErrorMessage(CardCaptureInstructions.this, getString(R.string.image_error));
                            finish();
                            return;
                        }
                    }
                }

                // Reached only when both the write and the close succeeded.
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_capture_instructions);
        // Null when the launcher gave no origin; it is forwarded as is.
        originExtra = getIntent().getStringExtra(CardCaptureReview.CAPTURE_ORIGIN_EXTRA);

        cardGuide = findViewById(R.id.card_guide);
        // The listener stays registered and runs on every layout pass; layoutCardGuide acts only
        // on the first.
        cardGuide.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layoutCardGuide();
            }
        });

        // The listener is created here but only starts delivering readings once onResume enables
        // it.
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                // OrientationEventListener reports -1 when no angle is known, for example while
                // the device lies flat; such readings are ignored.
                if (orientation >= 0) {
                    if (orientation > 360) {
                        orientation -= 360;
                    }

                    // Accepts 76 to 104 and 256 to 284 degrees. A reading of 80 is landscape; a
                    // reading of 105 is not.
                    boolean landscape = ((orientation > 90 - DEGREE_DELTA && orientation < 90 + DEGREE_DELTA) ||
                              (orientation > 270 - DEGREE_DELTA && orientation < 270 + DEGREE_DELTA));

                    // Readings keep arriving while the device stays landscape, so the flag lets
                    // only the first one start a capture.
                    if (landscape && !captureLaunched) {
                        captureLaunched = true;
                        Intent intent = new Intent(CardCaptureInstructions.this, CardCaptureActivity.class);
                        intent.putExtra("com.seltalia.cardcapture.scanInstructions", getString(R.string.front_instructions));
                        startActivityForResult(intent, FRONT_SCAN_REQUEST_CODE);
                    }
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops readings while the screen is not in the foreground, so a capture cannot start from
        // the background.
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On API 23 and above, a denied camera permission only shows an explanatory dialog. The OK
        // button just dismisses it and no permission is requested here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
                new AlertDialog.Builder(this)
                .setMessage(R.string.permission_blurb)
                .setPositiveButton(getString(R.string.okay_text), null)
                .show();
            }
        }

        // Cleared before enabling, so a return from the capture or review screen can start a new
        // capture.
        captureLaunched = false;
        orientationListener.enable();
    }
}
