/*
 * Runs one insurance-card capture. On first creation only, onCreate shows the instruction text and
 * then either asks for camera permission or launches the camera. The camera app writes a full-size
 * photo to a fixed file in the external cache. onActivityResult decodes that file downsampled,
 * turns it upright, crops its centre to the card shape, deletes the file and returns the result as
 * JPEG bytes. A refused permission, a cancelled capture or an undecodable photo all finish with
 * RESULT_CANCELED.
 */
package com.seltalia.cardcapture;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.widget.TextView;

import com.seltalia.patientreach.model.InsuranceCard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Takes a photo of an insurance card with the camera app and returns its centre, cropped to the
 * card's aspect ratio, as JPEG bytes. Shows the "scanInstructions" extra while waiting.
 */
public class CardCaptureActivity extends Activity {

    private static final String EXTRA_INSTRUCTIONS = "com.seltalia.cardcapture.scanInstructions";
    private static final String EXTRA_IMAGE = "com.seltalia.cardcapture.capturedCardImage";
    /**
     * Serves as the request code both for the permission request and for the camera activity.
     */
    private static final int CAPTURE_REQUEST = 1;
    /**
     * This bounds the longer side after power-of-two downsampling; it is not an exact target size.
     */
    private static final int MAX_SIDE = 1600;

    /**
     * The captured card, or null when data is null or holds no image.
     */
    public static Bitmap getCapturedCardImage(Intent data) {
        byte[] jpeg = data == null ? null : data.getByteArrayExtra(EXTRA_IMAGE);
        return jpeg == null ? null : BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView instructions = new TextView(this);
        instructions.setGravity(Gravity.CENTER);
        instructions.setPadding(32, 32, 32, 32);
        instructions.setText(getIntent().getStringExtra(EXTRA_INSTRUCTIONS));
        setContentView(instructions);

        // Null only on first creation. After a recreation the dialog or camera is already pending,
        // and asking again would open a second one.
        if (savedInstanceState == null) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                startCamera();
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAPTURE_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults means the request was interrupted, and it counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * In the external cache dir: the internal one is closed to the camera app.
     */
    private File photoFile() {
        // Every capture writes over this one file, which onActivityResult deletes afterwards.
        return new File(getExternalCacheDir(), "card_capture.jpg");
    }

    private void startCamera() {
        Uri output = Uri.fromFile(photoFile());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // Own ClipData keeps the platform from rewriting the file Uri through MediaStore.
        intent.setClipData(ClipData.newRawUri(null, output));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, CAPTURE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap card = resultCode == RESULT_OK ? croppedCard(photoFile()) : null;
        // Deleted on every path, so no photo stays in the cache after a cancel or failure.
        photoFile().delete();
        if (card == null) {
            setResult(RESULT_CANCELED);
        } else {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            card.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGE, jpeg.toByteArray()));
        }
        finish();
    }

    /**
     * Decodes the photo at most MAX_SIDE pixels across, turns it upright (EXIF) and keeps the
     * centred part with the card's aspect ratio.
     */
    private static Bitmap croppedCard(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first pass reads only the dimensions. If the file is missing or unreadable they are
        // -1, the loop does not run and the full decode returns null.
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = 1;
        // The sample size doubles until the longer side fits. For a 4000×3000 photo the side is
        // 4000, 2000, then 1000 at sizes 1, 2, 4, so the decode is about 1000×750.
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap photo = BitmapFactory.decodeFile(file.getPath(), options);
        if (photo == null)
            return null;

        Matrix rotation = new Matrix();
        try {
            // Only 90, 180 and 270 are handled; mirrored or absent orientations keep the identity
            // matrix.
            switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90: rotation.postRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: rotation.postRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: rotation.postRotate(270); break;
            }
        } catch (IOException e) {
            // No readable EXIF: keep the photo as decoded.
        }
        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), rotation, true);

        // Read after rotating, since a 90 or 270 turn swaps width and height.
        int width = photo.getWidth();
        int height = photo.getHeight();
        // A photo wider than the card shape loses columns; any other photo loses rows. Only one
        // side is ever trimmed.
        if (width > height * InsuranceCard.aspectRatio)
            width = (int) Math.round(height * InsuranceCard.aspectRatio);
        else
            height = (int) Math.round(width / InsuranceCard.aspectRatio);
        // Half the trimmed amount is dropped from each edge, so a width of 1000 cut to 900 starts
        // at x 50.
        return Bitmap.createBitmap(photo, (photo.getWidth() - width) / 2, (photo.getHeight() - height) / 2, width, height);
    }
}
