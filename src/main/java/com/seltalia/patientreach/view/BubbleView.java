/*
 * Fills a speech-bubble outline with a single colour, building the BubblePath lazily from its
 * content size, padding, line height, tail and handedness. Each setter drops the cached path only
 * when its value changes, and the next size getter or draw rebuilds it, so repeated measure passes
 * with unchanged values keep the same path. Setters don't invalidate or request layout themselves.
 */
package com.seltalia.patientreach.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class BubbleView extends View {
    private int verticalPadding = 0;
    private int horizontalPadding = 0;
    private int contentWidth = 0;
    private int contentHeight = 0;
    private int lineHeight = 0;
    private int color = Color.BLACK;

    private boolean leftHanded = true;
    private boolean tail = true;

    private BubblePath path;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BubbleView(Context ctx) {
        super(ctx);
        paint.setStyle(Paint.Style.FILL);
    }

    public BubbleView(Context attrCtx, AttributeSet attrSet) {
        super(attrCtx, attrSet);
        paint.setStyle(Paint.Style.FILL);
    }

    public BubbleView(Context attrCtx, AttributeSet attrSet, int style) {
        super(attrCtx, attrSet, style);
        paint.setStyle(Paint.Style.FILL);
    }

    private BubblePath getPath() {
        if (path == null) {
            this.path = new BubblePath(contentWidth, contentHeight, horizontalPadding, verticalPadding, (int) getRadius(), tail, leftHanded);
            // Colour is applied only when the path is rebuilt, which is why setColor also resets
            // the path.
            paint.setColor(color);
        }
        return path;
    }

    private void reset() {
        path = null;
    }

    /**
     * Size and bounds getters build the path, so they reflect every setter called so far;
     * BubbleTextLayout reads them after configuring.
     */
    public RectF getContentBounds() {
        return getPath().getContentBounds();
    }

    public int getFullHeight() {
        return getPath().getFullHeight();
    }

    public int getFullWidth() {
        return getPath().getFullWidth();
    }
    
    public float getRadius() {
        // The integer line height is halved before adding: padding 14 and line height 37 give 14 +
        // 18 = 32.
        return verticalPadding + lineHeight/2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // After its arrow-tip translation the path spans 0 to getFullWidth() and 0 to
        // getFullHeight(), so a view laid out at that size shows it whole.
        canvas.drawPath(getPath(), paint);
    }

    public void setColor(int color) {
        if (this.color != color) {
            this.color = color;
            reset();
        }
    }

    public void setContentHeight(int height) {
        if (this.contentHeight != height) {
            this.contentHeight = height;
            reset();
        }
    }

    public void setContentWidth(int width) {
        if (this.contentWidth != width) {
            this.contentWidth = width;
            reset();
        }
    }

    public void setHorizontalPadding(int padding) {
        if (this.horizontalPadding != padding) {
            this.horizontalPadding = padding;
            reset();
        }
    }

    public void setLeftHanded(boolean leftHanded) {
        if (this.leftHanded != leftHanded) {
            this.leftHanded = leftHanded;
            reset();
        }
    }

    public void setLineHeight(int lineHeight) {
        if (this.lineHeight != lineHeight) {
            this.lineHeight = lineHeight;
            reset();
        }
    }

    public void setTail(boolean showTail) {
        if (this.tail != showTail) {
            this.tail = showTail;
            reset();
        }
    }

    public void setVerticalPadding(int padding) {
        if (this.verticalPadding != padding) {
            this.verticalPadding = padding;
            reset();
        }
    }
}
