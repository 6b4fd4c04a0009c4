package com.seltalia.patientreach.view;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * Bubble outline with an optional tail; after construction the tail tip sits at x = 0 for
 * left-handed bubbles, and contentBounds is moved by the same transform.
 */
public class BubblePath extends Path {
    private RectF contentBounds;
    private int fullWidth;
    private int fullHeight;

    /**
     * @param width
     *         the width of the desired content rectangle.
     * @param height
     *         the height of the desired content rectangle.
     * @param horizontalPadding
     *         the horizontal space from one side of the contents to the corresponding
     *         edge of the bubble.
     * @param verticalPadding
     *         the vertical space from one side of the contents to the corresponding
     *         edge of the bubble.
     * @param radius
     *         the corner radius.
     * @param tail
     *         true means draw the arrow, false means no arrow.
     * @param leftHanded
     *         true means arrow points to the left.
     */
    public BubblePath(int width, int height, int horizontalPadding, int verticalPadding, int radius, boolean tail, boolean leftHanded) {
        float curveControlPointXOffset = radius/2f;
        float arrowHeight = radius*1.15f;
        // Integer division before negation: radius 35 gives -17, not -17.5.
        float arrowHeadXOffset = -radius/2;                  /* Arrow tip sits radius/2 left of the bubble body. */
        // y = radius - 1.15*radius, so the tip sits slightly above the body top; radius 35 gives y
        // of about -5.25.
        PointF arrowHead = new PointF(arrowHeadXOffset, radius-arrowHeight);

        float fullRight, fullBottom;
        // Zero padding on both axes means the caller's size is the whole bubble, tail included, so
        // the body is narrowed by the tail offset.
        if (horizontalPadding == 0 && verticalPadding == 0) {
            // Use actual width and height.
            fullRight = arrowHead.x + width;
            fullBottom = height + arrowHead.y;
            fullWidth = width;
            fullHeight = height;
            contentBounds = new RectF(0, 0, fullWidth, fullHeight);
        }
        else {
            // The body is never smaller than one full corner circle in either direction.
            fullRight = (int) Math.ceil(Math.max(horizontalPadding*2 + width, radius * 2));
            fullBottom = (int) Math.ceil(Math.max(verticalPadding*2 + height, radius * 2));
            // The full size adds the tail's extent beyond the body, since the tip lies at negative
            // x and y.
            fullWidth = (int) Math.ceil(fullRight - arrowHead.x);
            fullHeight = (int) Math.ceil(fullBottom - arrowHead.y);
            float contentLeft = (fullRight - width)/2f;
            float contentTop = (fullBottom - height)/2f;
            contentBounds = new RectF(contentLeft, contentTop, width + contentLeft, height + contentTop);
        }

        // With EVEN_ODD, overlapping loops of this single contour would leave holes.
        setFillType(FillType.EVEN_ODD);
        if (tail) {
            // The tail is an arc from the tip, then a curve that joins the top edge at x = radius.
            arcTo(new RectF(arrowHead.x*2, arrowHead.y, 0, arrowHeight*2 + arrowHead.y), 0, -75);
            cubicTo(curveControlPointXOffset/2 + arrowHead.x, arrowHead.y, curveControlPointXOffset, 0, radius, 0);
        } else {
            arcTo(new RectF(0, 0, radius * 2, radius * 2), -180, 90);
        }
        lineTo(fullRight - radius, 0);
        arcTo(new RectF(fullRight - radius * 2, 0, fullRight, radius * 2), -90, 90);
        lineTo(fullRight, fullBottom - radius);
        arcTo(new RectF(fullRight - radius * 2, fullBottom - radius * 2, fullRight, fullBottom), 0, 90);
        lineTo(radius, fullBottom);
        arcTo(new RectF(0, fullBottom - radius * 2, radius * 2, fullBottom), 90, 90);

        close();

        // Move the arrow head to the origin and mirror the bubble if right handed.
        Matrix flip = new Matrix();
        // Shifts the path so the tip is at the origin and nothing has negative coordinates.
        flip.preTranslate(-arrowHead.x, -arrowHead.y);
        if (!leftHanded) {
            flip.postScale(-1, 1);
            // After mirroring, x runs from -fullWidth to 0, so this brings it back to
            // 0..fullWidth.
            flip.postTranslate(fullWidth, 0);
        }
        transform(flip);
        flip.mapRect(contentBounds);
    }

    public RectF getContentBounds() {
        return contentBounds;
    }

    public int getFullHeight() {
        return fullHeight;
    }

    public int getFullWidth() {
        return fullWidth;
    }
}
