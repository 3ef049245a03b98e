/*
 * An ImageView that sizes itself to keep its drawable's proportions. The constructor reads a mode,
 * two ratios and an ancestor id from XML. onMeasure first takes off the padding. It may then
 * shrink the free space to a fraction of a named ancestor's size. Next it fits the whole image in
 * both directions, or derives the height from the width (flag widthFromHeight), or derives the
 * width from the height (flag heightFromWidth), and passes exact specs to ImageView. With no
 * drawable, no mode, or an intrinsic size that is not positive, ImageView's own measuring is used.
 */
package com.evlalor.thebestofalanwalker;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean widthFromHeight;
    private final boolean heightFromWidth;
    private final int parentViewId;
    /**
     * The two ratios scale the ancestor's size before it caps this view; when both are 1.0 the cap
     * is skipped even if an ancestor id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // aspectMode is a bit set: bit 1 sets widthFromHeight and bit 2 sets heightFromWidth.
        // Both bits together fit the image inside the box. The ratios default to 1 and the
        // ancestor id defaults to -1, which turns the cap off.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        widthFromHeight = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        heightFromWidth = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        widthRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        heightRatio = (double) a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        final int specificWidthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int specificHeightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();
        // These are the sizes of the area inside the padding; the padding is added back onto every
        // size computed below.
        double actualViewWidth = (double) (View.MeasureSpec.getSize(widthMeasureSpec) - paddingWidth);
        double actualViewHeight = (double) (View.MeasureSpec.getSize(heightMeasureSpec) - paddingHeight);

        // If the parent container of this control has requested a smaller control proportional to its size, use that
        if (parentViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {

            // Look among from parent to the root of the hierachy
            View v = (View) getParent();
            while (v != null) {
                if (v.getId() == parentViewId) {

                    // Get the layout parameters, if any
                    final ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        // lp.width > 0 is a fixed pixel width. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's measured width is used instead; this can be
                        // 0 before the ancestor is measured, and the cap that results is not
                        // positive, so the > 0.0 checks ignore it. Example: lp.width 400,
                        // widthRatio 0.5 and padding 20 give 180, so an inner width of 280 is cut
                        // to 180. The cap can only shrink the size.
                        final double parentWidth =
                                (lp.width > 0 ? (double) lp.width : (double) v.getMeasuredWidth()) * widthRatio - paddingWidth;
                        final double parentHeight =
                                (lp.height > 0 ? (double) lp.height : (double) v.getMeasuredHeight()) * heightRatio - paddingHeight;
                        if (parentWidth > 0.0 && actualViewWidth > parentWidth) {
                            actualViewWidth = parentWidth;
                        }
                        if (parentHeight > 0.0 && actualViewHeight > parentHeight) {
                            actualViewHeight = parentHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used, even when it has no layout
                    // params.
                    break;
                }
                // The root view's parent is not a View, which ends the walk.
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            double newWidth;
            double newHeight;
            int iNewWidth;
            int iNewHeight;
            if (widthFromHeight && heightFromWidth) {
                final double imgW = (double) drawable.getIntrinsicWidth();
                final double imgH = (double) drawable.getIntrinsicHeight();
                if (imgW > 0.0 && imgH > 0.0) {
                    // Fit example: an inner box of 300 by 200 and an image of 100 by 50 give
                    // scales 3 and 4. The smaller one, 3, yields 300 by 150, so the whole image
                    // fits. Adding 0.5 before the int cast rounds to the nearest pixel.
                    final double ratio = Math.min(Math.abs(actualViewWidth / imgW), Math.abs(actualViewHeight / imgH));
                    newWidth = imgW * ratio;
                    newHeight = imgH * ratio;
                    iNewWidth = (int) (newWidth + 0.5) + paddingWidth;
                    iNewHeight = (int) (newHeight + 0.5) + paddingHeight;
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                if (widthFromHeight) {

                    // Keep the width spec, derive the height
                    final double imgW = (double) drawable.getIntrinsicWidth();
                    if (imgW > 0.0) {
                        // Example: an inner width of 280 and a 100 by 50 image give a height of
                        // 140, and then the padding is added on.
                        newHeight = actualViewWidth * (double) drawable.getIntrinsicHeight() / imgW;
                        iNewHeight = (int) (newHeight + 0.5) + paddingHeight;
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        return;
                    }
                    super.onMeasure(widthMeasureSpec,
                            View.MeasureSpec.makeMeasureSpec(iNewHeight, View.MeasureSpec.EXACTLY));
                    return;
                } else {
                    if (heightFromWidth) {

                        // Keep the height spec, derive the width
                        final double imgH = (double) drawable.getIntrinsicHeight();
                        if (imgH > 0.0) {
                            // Example: an inner height of 200 and a 100 by 50 image give a width
                            // of 400, plus padding; the height spec is passed on unchanged.
                            newWidth = actualViewHeight * (double) drawable.getIntrinsicWidth() / imgH;
                            iNewWidth = (int) (newWidth + 0.5) + paddingWidth;
                        } else {
                            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                            return;
                        }
                        super.onMeasure(View.MeasureSpec.makeMeasureSpec(iNewWidth, View.MeasureSpec.EXACTLY),
                                heightMeasureSpec);
                        return;
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                        return;
                    }
                }
            }
            // Only the fit branch reaches this line. Both specs are EXACTLY, so ImageView takes
            // these sizes as given.
            super.onMeasure(View.MeasureSpec.makeMeasureSpec(iNewWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(iNewHeight, View.MeasureSpec.EXACTLY));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
