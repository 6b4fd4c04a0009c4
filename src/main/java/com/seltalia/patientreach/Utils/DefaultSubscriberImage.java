/*
 * Draws banner bitmaps half as tall as the screen is wide and sets them on an ImageView.
 * setDefaultImage paints a vertical off-white-to-charcoal gradient with the practice name centred
 * on it. It caches that bitmap per subscriber index in a static map, so later calls reuse it.
 * setFlatBackgroundImage fills the same size with one colour and caches nothing.
 */
package com.seltalia.patientreach.Utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.seltalia.patientreach.R;
import com.seltalia.patientreach.model.Subscriber;

import java.util.HashMap;

public class DefaultSubscriberImage {
	
	/**
	 * Created lazily on first use and never emptied. A subscriber's first bitmap is therefore
	 * reused on every later call, whatever the screen width at that later call.
	 */
	private static HashMap<Integer, Bitmap> practiceImageDict;
	
	public static void setDefaultImage(Activity activity, Subscriber subscriber, ImageView imageView, int color) {
		if (DefaultSubscriberImage.practiceImageDict == null) {
			DefaultSubscriberImage.practiceImageDict = new HashMap<Integer, Bitmap>();
		}
				
		/* Determine the screen info */
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;
		
		/* Determine if we already generated this image */
		Bitmap bitmap = DefaultSubscriberImage.practiceImageDict.get(subscriber.getSubscriberIdx());
		
		/* Generate the image if we haven't created it yet */
		if (bitmap == null) {
			// Example: a 1080-pixel-wide screen gives a 1080x540 bitmap, text size 72 and a text
			// baseline at y 270.
			bitmap = Bitmap.createBitmap(screenWidth, screenWidth / 2, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);

			/* Set up the paint */
			Paint paint = new Paint();
			int colorOffWhite = activity.getResources().getColor(R.color.SROffWhite);
			int colorCharc = activity.getResources().getColor(R.color.SRCharcoal);
			// The gradient runs top to bottom across the bitmap's height. MIRROR only matters past
			// that height, which the rectangle never reaches.
			Shader backgroundShader = new LinearGradient(0, 0, 0, screenWidth / 2, colorOffWhite, colorCharc, Shader.TileMode.MIRROR);
			paint.setShader(backgroundShader);

			/* Draw the gradient background */
			canvas.drawRect(0, 0, screenWidth, screenWidth / 2, paint);

			/* Draw the practice name */
			Paint textPaint = new Paint();
			textPaint.setColor(activity.getResources().getColor(R.color.SROffWhite));
			String practiceName = subscriber.getPracticeName();
			textPaint.setTextSize(screenWidth / 15);
			textPaint.setTextAlign(Paint.Align.CENTER);
			// With CENTER alignment the x value is the text's midpoint and y is its baseline, so
			// the name sits just above the vertical middle.
			canvas.drawText(practiceName, screenWidth / 2 - (subscriber.getPracticeName().length() / 2), screenWidth / 4, textPaint);
		
			DefaultSubscriberImage.practiceImageDict.put(subscriber.getSubscriberIdx(), bitmap);
		}
		
		imageView.setImageBitmap(bitmap);
	}
	
	public static void setFlatBackgroundImage(Activity activity, ImageView imageView, int color) {
		/* Determine the screen info */
		DisplayMetrics displaymetrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;

		/* Generate the image */
		Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenWidth / 2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		Paint paint = new Paint();
		paint.setColor(color);

		/* Draw solid background color */
		canvas.drawRect(0, 0, screenWidth, screenWidth / 2, paint);
		
		imageView.setImageBitmap(bitmap);
	}
}
