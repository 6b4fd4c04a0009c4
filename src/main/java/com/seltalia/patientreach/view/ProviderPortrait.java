/*
 * Draws a rounded white card with a gray outline and a blurred drop shadow, then lays the
 * ImageView's own drawable on top, clipped to a smaller rounded rectangle inside the card. All
 * geometry comes from dp values converted to pixels and from the view size. The constructors build
 * the paints, the paths and the padding once, and onSizeChanged recomputes the geometry and
 * rebuilds the paths. The clipped portrait and its mask are made lazily in onDraw and cached.
 * onSizeChanged and setImageBitmap drop those caches so the next draw rebuilds them.
 */
package com.seltalia.patientreach.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import com.seltalia.patientreach.R;

public class ProviderPortrait extends ImageView {
	/**
	 * These are lazily built caches: the clipped portrait, the rounded alpha mask, and the DST_IN
	 * paint that combines them. A null value means the next use rebuilds it.
	 */
	private Bitmap imageBitmap;
	private Bitmap imageMask;
	private Paint imagePaint;

	// Dimensions given in dp, converted to pixels
	private final float outerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
	private final float innerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
	private final float blurRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics());
	private final float shadowXOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.25f, getResources().getDisplayMetrics());
	private final float shadowYOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.25f, getResources().getDisplayMetrics());
	/**
	 * The shadow is the frame shape shifted right and down by blurRadius plus the offset, for
	 * example 3 + 0.5 = 3.5 px at density 2.
	 */
	private final float shadowXOrigin = blurRadius + shadowXOffset;
	private final float shadowYOrigin = blurRadius + shadowYOffset;
	private float frameXOrigin = .0f;
	private float frameYOrigin = .0f;
	/**
	 * Before layout, getWidth and getHeight return 0, so these start negative and only match the
	 * view once onSizeChanged recomputes them. The frame is narrowed by two blur radii plus the
	 * offset so the shifted shadow still ends one blur radius inside the view. At density 2 and
	 * 200 px wide, frameWidth is 200 - 6 - 0.5 = 193.5 and the shadow spans 3.5 to 197.
	 */
	private float frameWidth = getWidth() - blurRadius * 2 - shadowXOffset;
	private float frameHeight = getHeight() - blurRadius * 2 - shadowYOffset;
	private final float portraitPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
	
	/**
	 * The mask sits portraitPadding inside the frame on every side. Its origin does not depend on
	 * the size, so onSizeChanged only recomputes the mask's width and height.
	 */
	private float maskXOrigin = frameXOrigin + portraitPadding;
	private float maskYOrigin = frameYOrigin + portraitPadding;
	private float maskWidth = frameWidth - portraitPadding * 2;
	private float maskHeight = frameHeight - portraitPadding * 2;

	/**
	 * Each corner rect is the bounding box of a quarter circle of outerRadius, so it is 2 *
	 * outerRadius square and anchored to its own corner of the frame.
	 */
	private RectF topLeftFrameRadiusRect = new RectF(frameXOrigin, frameYOrigin, frameXOrigin + outerRadius * 2, frameYOrigin + outerRadius * 2);
	private RectF topRightFrameRadiusRect = new RectF(frameXOrigin + frameWidth - outerRadius * 2, frameYOrigin, frameXOrigin + frameWidth, frameYOrigin + outerRadius * 2);
	private RectF bottomRightFrameRadiusRect = new RectF(frameXOrigin + frameWidth - outerRadius * 2, frameYOrigin + frameHeight - outerRadius * 2, frameXOrigin + frameWidth, frameYOrigin + frameHeight);
	private RectF bottomLeftFrameRadiusRect = new RectF(frameXOrigin, frameYOrigin + frameHeight - outerRadius * 2, frameXOrigin + outerRadius * 2, frameYOrigin + frameHeight);
	
	private RectF maskRect = new RectF(maskXOrigin, maskYOrigin, maskXOrigin + maskWidth, maskYOrigin + maskHeight);

	// Bounding boxes of the shadow's rounded corners
	private RectF topLeftShadowRadiusRect = new RectF(shadowXOrigin, shadowYOrigin, shadowXOrigin + outerRadius * 2, shadowYOrigin + outerRadius * 2);
	private RectF topRightShadowRadiusRect = new RectF(shadowXOrigin + frameWidth - outerRadius * 2, shadowYOrigin, shadowXOrigin + frameWidth, shadowYOrigin + outerRadius * 2);
	private RectF bottomRightShadowRadiusRect = new RectF(shadowXOrigin + frameWidth - outerRadius * 2, shadowYOrigin + frameHeight - outerRadius * 2, shadowXOrigin + frameWidth, shadowYOrigin + frameHeight);
	private RectF bottomLeftShadowRadiusRect = new RectF(shadowXOrigin, shadowYOrigin + frameHeight - outerRadius * 2, shadowXOrigin + outerRadius * 2, shadowYOrigin + frameHeight);
		
	private Path shadowPath = new Path();
	private Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private Path framePath = new Path();
	private Path maskPath = new Path();
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * This is a plain paint with default source-over blending, used to lay the finished portrait
	 * over the frame.
	 */
	private Paint emptyPaint = new Paint();
	
    public ProviderPortrait(Context context) {
        super(context);
        
        // The fill type is set only here; setupPaths calls reset, which leaves the fill type
        // unchanged.
        shadowPath.setFillType(Path.FillType.EVEN_ODD);
        framePath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        
        // The steps run in this order: paints, then paths built from the current corner rects,
        // then padding. All three constructors repeat this sequence.
        setupPaints();
        setupPaths();
        setupPadding();
    }
    
    public ProviderPortrait(Context context, AttributeSet attrs) {
        super(context, attrs);
        shadowPath.setFillType(Path.FillType.EVEN_ODD);
        framePath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        
        setupPaints();
        setupPaths();
        setupPadding();
    }
    
    public ProviderPortrait(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        shadowPath.setFillType(Path.FillType.EVEN_ODD);
        framePath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        
        setupPaints();
        setupPaths();
        setupPadding();
    }
    
    /**
     * Renders the ImageView's own drawable once into an offscreen bitmap, then clips it to the
     * rounded mask. The result is cached until setImageBitmap or a size change clears it.
     * WrongCall is suppressed because super.onDraw is called on purpose with a canvas other than
     * the view's.
     */
    @SuppressLint("WrongCall")
	private Bitmap getImageBitmap() {
    	// createBitmap rejects a zero width or height, so this relies on being called from onDraw
    	// after layout has given the view a size.
    	if (imageBitmap == null) {
    		imageBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    		Canvas bitmapCanvas = new Canvas(imageBitmap);
    		// ImageView draws its drawable inside the padding set by setupPadding, so the image
    		// lands on roughly the mask area.
    		super.onDraw(bitmapCanvas);
    		// With DST_IN, the pixels already drawn survive only where the mask is opaque and take
    		// on its alpha. Outside the rounded rect they become transparent.
    		bitmapCanvas.drawBitmap(getImageMask(), 0, 0, getImagePaint());
    	}
    	
    	return imageBitmap;
    }
    
    private Bitmap getImageMask() {
    	if (imageMask == null) {
    		imageMask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
    		Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		maskPaint.setColor(Color.BLACK);
    		maskPaint.setStyle(Paint.Style.FILL);
    		Canvas maskCanvas = new Canvas(imageMask);
    		// The black rounded rect only supplies alpha; its color never shows in the result.
    		maskCanvas.drawColor(Color.TRANSPARENT);
    		maskCanvas.drawRoundRect(maskRect, innerRadius, innerRadius, maskPaint);
    	}
    	
    	return imageMask;
    }
    
    private Paint getImagePaint() {
    	if (imagePaint == null) {
    		imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    		// No filtering is applied because the mask is drawn unscaled at 0,0 and has the same
    		// size as the portrait bitmap.
    		imagePaint.setFilterBitmap(false);
    		imagePaint.setStyle(Paint.Style.FILL);
    		imagePaint.setXfermode(new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DST_IN));
    	}
    	
    	return imagePaint;
    }
    
    private void setupPadding() {
    	// Right and bottom padding are the view size minus the mask's far edge. Since frameWidth
    	// is width - 2 * blurRadius - offset, this comes to 2 * blurRadius + offset +
    	// portraitPadding at any width. At density 2 that is 200 - (193.5 - 12) = 18.5, truncated
    	// to 18, while left and top are 12.
    	setPadding((int)(frameXOrigin + portraitPadding),
    			(int)(frameYOrigin + portraitPadding),
    			(int)(getWidth() - (frameXOrigin + frameWidth - portraitPadding)),
    			(int)(getHeight() - (frameYOrigin + frameHeight - portraitPadding)));
    }
    
    private void setupPaints() {
    	// Software layer so the blur mask filter is applied
    	setLayerType(LAYER_TYPE_SOFTWARE, null);
    	
    	shadowPaint.setColor(getResources().getColor(R.color.SRLightGray));
    	// The shadow's blur spread is 3 dp, set separately from blurRadius, which only sizes the
    	// margins.
    	shadowPaint.setMaskFilter(new BlurMaskFilter(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics()), BlurMaskFilter.Blur.NORMAL));
    	strokePaint.setColor(Color.parseColor("#e0e0e0"));
    	strokePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
    	strokePaint.setStyle(Paint.Style.STROKE);
    	fillPaint.setColor(Color.WHITE);
    }
    
    private void setupPaths() {
    	// Setup shadow path
    	shadowPath.reset();
    	// Each contour runs clockwise. arcTo on the empty path starts at the left edge of the
    	// top-left corner, each lineTo joins one arc's end to the next arc's start, and close
    	// returns to the start.
    	shadowPath.arcTo(topLeftShadowRadiusRect, -180.0f, 90.0f);
		shadowPath.lineTo(shadowXOrigin + frameWidth - outerRadius, shadowYOrigin);
		shadowPath.arcTo(topRightShadowRadiusRect, -90.0f, 90.0f);
		shadowPath.lineTo(shadowXOrigin + frameWidth, shadowYOrigin + frameHeight - outerRadius);
		shadowPath.arcTo(bottomRightShadowRadiusRect, 0.0f, 90.0f);
		shadowPath.lineTo(shadowXOrigin + outerRadius, shadowYOrigin + frameHeight);
		shadowPath.arcTo(bottomLeftShadowRadiusRect, 90.0f, 90.0f);
		shadowPath.close();
		
		// Setup frame path
		framePath.reset();
		framePath.arcTo(topLeftFrameRadiusRect, -180.0f, 90.0f);
		framePath.lineTo(frameXOrigin + frameWidth - outerRadius, frameYOrigin);
		framePath.arcTo(topRightFrameRadiusRect, -90.0f, 90.0f);
		framePath.lineTo(frameXOrigin + frameWidth, frameYOrigin + frameHeight - outerRadius);
		framePath.arcTo(bottomRightFrameRadiusRect, 0.0f, 90.0f);
		framePath.lineTo(frameXOrigin + outerRadius, frameYOrigin + frameHeight);
		framePath.arcTo(bottomLeftFrameRadiusRect, 90.0f, 90.0f);
		framePath.close();
    }

	/**
	 * Draw order matters here. The shadow goes first, the white fill then covers all of it except
	 * the offset rim, the outline goes over the fill, and the portrait is drawn last so it sits
	 * above everything.
	 */
	@Override
    protected void onDraw(Canvas canvas) {
    	// Draw shadow
		canvas.drawPath(shadowPath, shadowPaint);
		canvas.drawPath(framePath, fillPaint);
		canvas.drawPath(framePath, strokePaint);
		
		// super.onDraw is not called on this canvas; the drawable reaches the screen only through
		// the cached, clipped bitmap.
		canvas.drawBitmap(getImageBitmap(), 0, 0, emptyPaint);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);

		// frameWidth and frameHeight are recomputed first because every rect and mask size below
		// derives from them.
		frameWidth = getWidth() - blurRadius * 2 - shadowXOffset;
		frameHeight = getHeight() - blurRadius * 2 - shadowYOffset;

		topLeftShadowRadiusRect = new RectF(shadowXOrigin, shadowYOrigin, shadowXOrigin + outerRadius * 2, shadowYOrigin + outerRadius * 2);
		topRightShadowRadiusRect = new RectF(shadowXOrigin + frameWidth - outerRadius * 2, shadowYOrigin, shadowXOrigin + frameWidth, shadowYOrigin + outerRadius * 2);
		bottomRightShadowRadiusRect = new RectF(shadowXOrigin + frameWidth - outerRadius * 2, shadowYOrigin + frameHeight - outerRadius * 2, shadowXOrigin + frameWidth, shadowYOrigin + frameHeight);
		bottomLeftShadowRadiusRect = new RectF(shadowXOrigin, shadowYOrigin + frameHeight - outerRadius * 2, shadowXOrigin + outerRadius * 2, shadowYOrigin + frameHeight);
		
		topLeftFrameRadiusRect = new RectF(frameXOrigin, frameYOrigin, frameXOrigin + outerRadius * 2, frameYOrigin + outerRadius * 2);
		topRightFrameRadiusRect = new RectF(frameXOrigin + frameWidth - outerRadius * 2, frameYOrigin, frameXOrigin + frameWidth, frameYOrigin + outerRadius * 2);
		bottomRightFrameRadiusRect = new RectF(frameXOrigin + frameWidth - outerRadius * 2, frameYOrigin + frameHeight - outerRadius * 2, frameXOrigin + frameWidth, frameYOrigin + frameHeight);
		bottomLeftFrameRadiusRect = new RectF(frameXOrigin, frameYOrigin + frameHeight - outerRadius * 2, frameXOrigin + outerRadius * 2, frameYOrigin + frameHeight);
		
		maskWidth = frameWidth - portraitPadding * 2;
		maskHeight = frameHeight - portraitPadding * 2;
		
		maskRect = new RectF(maskXOrigin, maskYOrigin, maskXOrigin + maskWidth, maskYOrigin + maskHeight);
		// The cached portrait and mask were made at the old size, so the next draw makes them anew.
		imageBitmap = null;
		imageMask = null;
		
        // The paths are rebuilt after the rects are replaced, because they were made from the old
        // ones.
        setupPaths();
        setupPadding();
        setupPadding();
    }
    
    @Override
    public void setImageBitmap(Bitmap bm) {
    	// The caches are dropped before super so the next draw renders and clips the new bitmap.
    	// The paint is recreated identically.
    	imageBitmap = null;
    	imageMask = null;
    	imagePaint = null;
    	
    	super.setImageBitmap(bm);
    }
}
