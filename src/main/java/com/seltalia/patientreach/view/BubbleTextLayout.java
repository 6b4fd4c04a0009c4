/*
 * Stacks a filled bubble shape (child 0, a BubbleView) under a TextView (child 1) and sizes itself
 * to fit the text plus padding and arrow. onMeasure must run before onLayout: it caches both
 * children, measures the text, and pushes text size, line height, padding, color, tail and
 * handedness into the bubble. onLayout then places the bubble at its full size and the text inside
 * the bubble's content bounds.
 */
package com.seltalia.patientreach.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

public class BubbleTextLayout extends ViewGroup {
    private BubbleView bubble;
    private TextView textView;
    private int color = Color.BLACK;
    private boolean leftHanded = true;
    private boolean tail = true;
    
    public BubbleTextLayout(Context ctx) {
        super(ctx);
    }

    public BubbleTextLayout(Context attrCtx, AttributeSet attrSet) {
        super(attrCtx, attrSet);
    }

    public BubbleTextLayout(Context attrCtx, AttributeSet attrSet, int style) {
        super(attrCtx, attrSet, style);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Layout our bubble view first.
        bubble.layout(0, 0, bubble.getFullWidth(), bubble.getFullHeight());

        // Overlay our text view on top of it within the contents bounds.
        RectF contents = bubble.getContentBounds();
        // Content bounds are already shifted for the arrow and mirrored for right-handed bubbles;
        // casting truncates their float edges.
        textView.layout((int) contents.left, (int) contents.top, (int) contents.right, (int) contents.bottom);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measure children.

        textView = (TextView) getChildAt(1);
        bubble = (BubbleView) getChildAt(0);
        measureChild(textView, widthMeasureSpec, heightMeasureSpec);
        Paint.FontMetrics fontMetrics = textView.getPaint().getFontMetrics();
        float lineHeight = -(fontMetrics.top - fontMetrics.bottom);
        bubble.setLineHeight((int) Math.ceil(lineHeight));
        // Fixed 7dp vertical and 12dp horizontal padding in pixels: at density 2 that is 14 and
        // 24. With 200x38 text and a 38px line height, the radius is 14 + 19 = 33 and the bubble
        // needs 264x71 including the arrow.
        float verticalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
        float horizontalPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        bubble.setVerticalPadding((int) verticalPadding);
        bubble.setHorizontalPadding((int) horizontalPadding);
        bubble.setContentWidth(textView.getMeasuredWidth());
        bubble.setContentHeight(textView.getMeasuredHeight());
        bubble.setColor(color);
        bubble.setLeftHanded(leftHanded);
        bubble.setTail(tail);


        // Determine our preferred size based on the size of our children with some sanity checking and integrate with parent layout specs to get final measured dimensions.
        int neededWidth = bubble.getFullWidth();
        int neededHeight = bubble.getFullHeight();
        int childMeasuredState = textView.getMeasuredState();
        neededHeight = Math.max(neededHeight, getSuggestedMinimumHeight());
        // The child's height state sits in the low bits of getMeasuredState, so it is shifted back
        // up before resolving the height.
        setMeasuredDimension(resolveSizeAndState(Math.max(neededWidth, getSuggestedMinimumWidth()), widthMeasureSpec, childMeasuredState), resolveSizeAndState(Math.max(neededHeight, getSuggestedMinimumHeight()), heightMeasureSpec, childMeasuredState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    /**
     * These setters only store values and request no layout; they reach the bubble at the next
     * onMeasure.
     */
    public void setColor(int color) {
        this.color = color;
    }

    public void setLeftHanded(boolean leftHanded) {
        this.leftHanded = leftHanded;
    }

    public void setTail(boolean showTail) {
        this.tail = showTail;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }
}
