/*
 * Lets an activity attach a photo from the camera or gallery as a JPEG file plus a size-limited
 * bitmap. startCameraIntent or startGalleryIntent first resets a temp file, and the host activity
 * then passes its result to onActivityResult. That method fills the temp file from the gallery URI
 * when needed, converts or copies it into a new cache file, decodes a sampled bitmap and hands
 * both to the delegate. A camera result that left no temp file falls back to the intent's
 * thumbnail. Errors show a message and delete the partial file, and each handled result ends by
 * deleting and clearing the temp file.
 */
package com.seltalia.patientreach.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.seltalia.patientreach.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
	/**
	 * The request code the host sees in onRequestPermissionsResult, whether the call comes from
	 * the system or from requestCameraPermission.
	 */
	public static final int PERMISSION_REQUEST_CAMERA = 101;

	public interface ImagePickerDelegate {
		public void onImagePicked(Bitmap bitmap, File localFile);
		public int getRequestedHeight();
		public int getRequestedWidth();
	}

	final static int SELECT_PICTURE = 3;
	final static int TAKE_PICTURE = 4;

	protected ImagePickerDelegate delegate;

	protected Activity activity;
	/**
	 * Fixed-name file in the external cache directory that the camera writes to or the gallery
	 * stream is copied into. It is null before a start method runs and after each handled result.
	 */
	protected File tempFile;

	public ImagePicker(Activity parentActivity, ImagePickerDelegate parentDelegate) {
		this.activity = parentActivity;
		this.delegate = parentDelegate;
	}

	/**
	 * Picks the largest power of two that keeps both halved dimensions above the request. Example:
	 * for a 4000x3000 image and a 500x500 request, the halves are 2000 and 1500. Sample 2 gives
	 * 1000 and 750, and sample 4 gives 500, which is not above 500. So 4 is returned and the image
	 * decodes at 1000x750.
	 */
	protected int calculateSampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
		final int outHeight = options.outHeight;
		final int outWidth = options.outWidth;
		int inSampleSize = 1;

		if (outHeight > reqHeight || outWidth > reqWidth) {
			final int halfHeight = outHeight / 2;
			final int halfWidth = outWidth / 2;

			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	}

	/**
	 * Decodes the whole file at full size and re-encodes it at quality 100. Returns false if
	 * decoding fails or any write throws, deleting any partial destination.
	 */
	protected boolean convertBitmapToJPEG(File srcFile, File destFile) {
		Bitmap bitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath());
		if (bitmap != null) {
			try {
				FileOutputStream fos = new FileOutputStream(destFile);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
				fos.flush();
				fos.close();
				copyEXIFData(srcFile, destFile);
				return true;
			}
			catch (Exception e) { 
				if (destFile.exists()) {
					destFile.delete();
				}
			}
		}
		return false;
	}

	protected void copy(File src, File dst) throws IOException {
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);

		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		}
		in.close();
		out.close();
		copyEXIFData(src, dst);
	}

	/**
	 * Carries over only the orientation tag, so re-encoded photos keep their rotation. An
	 * IOException is swallowed, which leaves the copy without the tag.
	 */
	protected void copyEXIFData(File src, File dst) {
		try {
			android.media.ExifInterface srcInterface = new android.media.ExifInterface(src.getAbsolutePath());
			android.media.ExifInterface destInterface = new android.media.ExifInterface(dst.getAbsolutePath());

			String orientationString = srcInterface.getAttribute(android.media.ExifInterface.TAG_ORIENTATION);
			if (orientationString != null) {
				destInterface.setAttribute(android.media.ExifInterface.TAG_ORIENTATION, orientationString);
			}
			
			destInterface.saveAttributes();
		}
		catch (IOException e) { }
	}

	/**
	 * Any failure deletes the partial temp file, so onActivityResult then skips the JPEG branch.
	 */
	protected void copyGalleryFileToTempFile(Uri uri) {
		try {
			InputStream in = this.activity.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(tempFile);

			byte[] buf = new byte[1024];
			int len;
			while((len=in.read(buf))>0){
				out.write(buf,0,len);
			}
			in.close();
			out.close();
		}
		catch (Exception e) {
			if (tempFile != null && tempFile.exists()) {
				tempFile.delete();
			}
		}
	}

	/**
	 * mkdirs returns false when the directory already exists, hence the isDirectory check. A null
	 * result means no usable directory, and onActivityResult reports an error.
	 */
	protected File getLocalFile() {
		File cacheDirectory = this.activity.getCacheDir();

		File messagesDirectory = new File(cacheDirectory, "secure_messages");
		if (messagesDirectory.mkdirs() || messagesDirectory.isDirectory()) {
			return new File(messagesDirectory, String.format("attachment_%d.jpg", System.currentTimeMillis()));
		}

		return null;
	}

	/**
	 * Deleting a leftover file matters, because onActivityResult uses the file's existence to tell
	 * whether this pick produced data.
	 */
	protected void initTempFile() {
		File tempFileDir = this.activity.getExternalCacheDir();
		this.tempFile = new File(tempFileDir, "Attachment");

		if (this.tempFile.exists()) {
			this.tempFile.delete();
		}
	}

	/**
	 * Reads only the header, so no pixels are allocated. An unreadable file gives no MIME type and
	 * is treated as not JPEG.
	 */
	protected boolean isFileJPEG(File fileToCheck) {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileToCheck.getAbsolutePath(), bitmapOptions);
		return "image/jpeg".equals(bitmapOptions.outMimeType);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String error = null;
		File localFile = null;
		
		// A cancelled or failed pick, or another screen's result, does nothing, and the temp file is
		// left until the next pick starts.
		if (resultCode == Activity.RESULT_OK && (requestCode == SELECT_PICTURE || requestCode == TAKE_PICTURE)) {
			try {
				int requestedWidth = this.delegate.getRequestedWidth();
				int requestedHeight = this.delegate.getRequestedHeight();
				
				Bitmap selectedImage = null;
				localFile = getLocalFile();

				if (localFile == null) {
					throw new Exception();
				}

				/* Determine if we pulled in an image from gallery */
				if (requestCode == SELECT_PICTURE && data != null) {
					copyGalleryFileToTempFile(data.getData());
				}

				/* Convert the tempFile to a JPEG, and then copy to the localFile location */
				if (tempFile != null && tempFile.exists()) {
					if (!isFileJPEG(this.tempFile)) {
						/* If it's too large, we need to throw an exception, if not, convert to JPEG */
						if (this.tempFile.length() > 10000000L) {
							error = this.activity.getString(R.string.attachment_too_large);
							throw new Exception();
						}
						if (!convertBitmapToJPEG(this.tempFile, localFile)) {
							throw new Exception();
						}
					}
					else {
						/* If it's already a JPEG, copy it to the location */
						copy(this.tempFile, localFile);
					}
					// Decodes the saved JPEG rather than the temp file, so the bitmap matches the
					// file handed to the delegate.
					selectedImage = sampledBitmapFromFile(localFile, requestedHeight, requestedWidth);
				}
				/* This is a newly-taken photo */
				else if (data != null) {
					// Camera apps that ignore EXTRA_OUTPUT leave no temp file. This path then
					// scales the small bitmap under the "data" extra and saves that as the JPEG.
					selectedImage = scaledBitmap((Bitmap)data.getExtras().get("data"), requestedHeight, requestedWidth);
					FileOutputStream fos = new FileOutputStream(localFile);
					selectedImage.compress(Bitmap.CompressFormat.JPEG, 100, fos);
					fos.flush();
					fos.close();
				}

				if (selectedImage == null) {
					throw new Exception();
				}

				this.delegate.onImagePicked(selectedImage, localFile);
			}
			catch (Exception e) {
				if (error == null) {
					error = this.activity.getString(R.string.attachment_could_not_be_added);
				}
				CommonHelpers.showErrorMessage(this.activity, error);

				if (localFile != null && localFile.exists()) {
					localFile.delete();
				}
			}
			finally {
				if (tempFile != null && tempFile.exists()) {
					tempFile.delete();
				}
				tempFile = null;
			}
		}
	}

	/**
	 * When permission is already granted, the activity's own callback is called with a granted
	 * result, so the host handles both cases in one place. An activity that does not implement the
	 * callback gets nothing.
	 */
	public void requestCameraPermission() {
		if (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this.activity, new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
		}
		else {
			if (this.activity instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
				((ActivityCompat.OnRequestPermissionsResultCallback)this.activity).onRequestPermissionsResult(PERMISSION_REQUEST_CAMERA, new String [] { Manifest.permission.CAMERA }, new int [] {PackageManager.PERMISSION_GRANTED});
			}
		}
	}

	protected Bitmap sampledBitmapFromFile(File file, int requestedHeight, int requestedWidth) {
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
		
		bitmapOptions.inJustDecodeBounds = false;
		bitmapOptions.inSampleSize = calculateSampleSize(bitmapOptions, requestedHeight, requestedWidth);
		return BitmapFactory.decodeFile(file.getAbsolutePath(), bitmapOptions);
	}
	
	/**
	 * Scales only when both sides exceed the request, fitting the shorter side. Example: 1600 wide
	 * by 1200 high, with 600 high and 800 wide requested, gives factor 0.5 and an 800x600 bitmap.
	 * If just one side exceeds, the size is unchanged.
	 */
	protected Bitmap scaledBitmap(Bitmap bitmap, int requestedHeight, int requestedWidth) {
		float scaleFactor = 1.0f;
		if (bitmap.getHeight() > requestedHeight && bitmap.getWidth() > requestedWidth) {
			if (bitmap.getHeight() < bitmap.getWidth()) {
				scaleFactor = (float)requestedHeight / (float)bitmap.getHeight();
			}
			else {
				scaleFactor = (float)requestedWidth / (float)bitmap.getWidth();
			}
		}
		return Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * scaleFactor), (int)(bitmap.getHeight() * scaleFactor), false);
	}
	
	public void startCameraIntent() {
		initTempFile();
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full photo into the temp file, which onActivityResult then uses in
		// preference to the thumbnail.
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tempFile));
		this.activity.startActivityForResult(takePictureIntent, ImagePicker.TAKE_PICTURE);
	}
	
	public void startGalleryIntent() {
		initTempFile();
		Intent pickPhotoIntent = new Intent();
		pickPhotoIntent.setType("image/*");
		pickPhotoIntent.setAction(Intent.ACTION_GET_CONTENT);
		pickPhotoIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		pickPhotoIntent.addCategory(Intent.CATEGORY_OPENABLE);
		this.activity.startActivityForResult(Intent.createChooser(pickPhotoIntent, this.activity.getString(R.string.select_attachment)), ImagePicker.SELECT_PICTURE);
	}
	
}
