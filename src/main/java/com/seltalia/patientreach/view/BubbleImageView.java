/*
 * Renders the ImageView's normal content into an off-screen bitmap and cuts it to a speech-bubble
 * outline from BubblePath, so the image shows as a chat bubble. onDraw draws the cached composite
 * from getBubbleBitmap, which builds it once from the cached mask; reset() drops both caches when
 * the bitmap, tail or handedness changes. The corner radius comes from the default TextView line
 * height read in each constructor.
 */
package com.seltalia.patientreach.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

public class BubbleImageView extends ImageView {
    private Bitmap bubbleMask;
    private Bitmap bubbleBitmap;
    private Paint bubblePaint = new Paint();
    private Paint maskPaint;

    private boolean leftHanded = true;
    private boolean tail = true;

    private int lineHeight;

    public BubbleImageView(Context context) {
        super(context);
        this.setScaleType(ScaleType.CENTER_CROP);
        initializeDefaultLineHeight(context);
    }

    public BubbleImageView(Context context, AttributeSet attr) {
        super(context, attr);
        this.setScaleType(ScaleType.CENTER_CROP);
        initializeDefaultLineHeight(context);
    }

    public BubbleImageView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        this.setScaleType(ScaleType.CENTER_CROP);
        initializeDefaultLineHeight(context);
    }

    /**
     * Lint flags direct calls to onDraw; here super.onDraw is called on purpose to render the
     * ImageView's drawable into the off-screen bitmap instead of the screen.
     */
    @SuppressLint("WrongCall")
    private Bitmap getBubbleBitmap() {
        if (bubbleBitmap == null) {
            // createBitmap throws on a zero width or height, so this expects the view to have been
            // sized before its first draw.
            bubbleBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bubbleBitmap);

            // Draw the image, then keep only the part inside the bubble mask.
            super.onDraw(c);
            // With DST_IN each image pixel keeps only the mask's alpha at that spot: opaque black
            // inside the path leaves it, transparent outside erases it.
            c.drawBitmap(getBubbleMask(), 0, 0, getMaskPaint());
        }
        return bubbleBitmap;
    }

    private Bitmap getBubbleMask() {
        if (bubbleMask == null) {
            bubbleMask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

            Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setColor(Color.BLACK);
            maskPaint.setStyle(Paint.Style.FILL);

            Canvas c = new Canvas(bubbleMask);
            c.drawColor(Color.TRANSPARENT);
            c.drawPath(new BubblePath(getWidth(), getHeight(), 0, 0, (int) getRadius(), tail, leftHanded), maskPaint);
        }
        return bubbleMask;
    }

    private Paint getMaskPaint() {
        if (maskPaint == null) {
            maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            maskPaint.setFilterBitmap(false);
            maskPaint.setStyle(Paint.Style.FILL);
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }
        return maskPaint;
    }

    private float getRadius() {
        // Integer division halves the line height before the fixed 15 is added: a line height of
        // 19 gives 15 + 9 = 24.
        return 15 + lineHeight/2;
    }

    private void initializeDefaultLineHeight(Context context) {
        TextView textView = new TextView(context);
        Paint.FontMetrics metrics = textView.getPaint().getFontMetrics();
        // Bottom minus top of the default TextView font, rounded up; top is negative, so top -17.6
        // and bottom 4.6 give 22.2, which rounds up to 23.
        lineHeight = (int) Math.ceil(-(metrics.top - metrics.bottom));
    }

    private void reset() {
        bubbleBitmap = null;
        bubbleMask = null;
        maskPaint = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(getBubbleBitmap(), 0, 0, bubblePaint);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        reset();
        super.setImageBitmap(bitmap);
    }

    public void setLeftHanded(boolean leftHanded) {
        if (this.leftHanded != leftHanded) {
            this.leftHanded = leftHanded;
            reset();
        }
    }

    public void setTail(boolean tail) {
        if (this.tail != tail) {
            this.tail = tail;
            reset();
        }
    }
}
