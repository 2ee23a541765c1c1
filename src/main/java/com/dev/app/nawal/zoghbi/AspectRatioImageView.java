/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, with the aspectMode,
 * referenceView, widthRatio and heightRatio XML attributes choosing how. The constructor reads
 * these attributes once into final fields. onMeasure takes the offered size minus padding and may
 * shrink it to a fraction of a matching ancestor's size. It then derives one or both sides from
 * the drawable and passes EXACTLY specs to ImageView. With no drawable, no aspect mode, or no
 * usable intrinsic size, it falls back to ImageView's own measuring.
 */
package com.dev.app.nawal.zoghbi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthBased;
    private final boolean heightBased;
    private final int referenceViewId;
    /**
     * Both ratios default to 1, and when both stay 1 the ancestor cap in onMeasure is skipped even
     * if a reference view is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The TypedArray is read here and must be recycled only after the last read.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // aspectMode is a bit set: bit 1 selects width-based and bit 2 height-based sizing. A
        // value of 3 sets both, and 0 keeps default ImageView measuring.
        widthBased = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        heightBased = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // NO_ID means no reference view, and onMeasure then skips the ancestor cap.
        referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);

        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        double newW;
        double newH;
        double calculatedW;
        double calculatedH;
        double scale;
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // The spec's size is used whatever its mode (EXACTLY, AT_MOST or UNSPECIFIED), so this is
        // an upper bound only by convention.
        newW = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        newH = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        // Limit the available size to a fraction of the referenced ancestor's size
        if (referenceViewId != NO_ID && (widthRatio != 1f || heightRatio != 1f)) {
            ViewParent p = getParent();

            // Walks up the parents until a View with the reference id is found; reaching a
            // non-View parent ends the loop with no cap applied.
            while (p instanceof View) {
                View parent = (View) p;
                if (parent.getId() == referenceViewId) {
                    ViewGroup.LayoutParams lp = parent.getLayoutParams();

                    if (lp != null) {
                        // A fixed pixel width in the layout params wins; MATCH_PARENT and
                        // WRAP_CONTENT are negative and fall back to the last measured width,
                        // which can be 0 before the ancestor is measured, making calcW negative
                        // and the cap skipped. Example: ancestor 1000 px, widthRatio 0.5, padding
                        // 20 gives calcW 480.
                        double calcW = (lp.width > 0 ? lp.width : parent.getMeasuredWidth()) * widthRatio - horizontalPadding;
                        double calcH = (lp.height > 0 ? lp.height : parent.getMeasuredHeight()) * heightRatio - verticalPadding;

                        // The cap can only shrink the available size, never enlarge it.
                        if (calcW > 0 && newW > calcW) {
                            newW = calcW;
                        }

                        if (calcH > 0 && newH > calcH) {
                            newH = calcH;
                        }
                    }

                    break;
                }

                p = parent.getParent();
            }
        }

        Drawable drawable = getDrawable();

        if (drawable != null) {
            // Fits the drawable inside the box without distortion. With a 300x300 box and a
            // 400x200 drawable, scaleW is 0.75 and scaleH is 1.5, so scale 0.75 gives 300x150 plus
            // padding.
            if (widthBased && heightBased) {
                calculatedW = drawable.getIntrinsicWidth();
                calculatedH = drawable.getIntrinsicHeight();

                if (calculatedW > 0 && calculatedH > 0) {
                    // Math.abs keeps the scale non-negative when padding exceeds the offered size
                    // and newW or newH is negative.
                    double scaleW = Math.abs(newW / calculatedW);
                    double scaleH = Math.abs(newH / calculatedH);
                    scale = Math.min(scaleW, scaleH);

                    //set the proper size in one shot to prevent distorting the image
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (calculatedW * scale + 0.5d), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(verticalPadding + (int) (calculatedH * scale + 0.5d), MeasureSpec.EXACTLY));
                } else {
                    // Drawables without an intrinsic size report a non-positive value here, so
                    // default measuring is used.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (widthBased) {
                // Calculate the image ratio
                calculatedW = drawable.getIntrinsicWidth();

                if (calculatedW > 0) {
                    // Width is the available (possibly capped) width, and height is derived from it.
                    // With 300 px available and a 400x200 drawable, height is 300*200/400 = 150
                    // plus padding.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(horizontalPadding + (int) (newW + 0.5d),
                            MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(
                            verticalPadding + (int) (newW * drawable.getIntrinsicHeight() / calculatedW + 0.5d),
                            MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightBased) {
                calculatedH = drawable.getIntrinsicHeight();

                if (calculatedH > 0) {
                    // Mirror of the width-based case: with 200 px of height and a 400x200
                    // drawable, width is 200*400/200 = 400 plus padding, and adding 0.5 before the
                    // int cast rounds to nearest.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            horizontalPadding + (int) (newH * drawable.getIntrinsicWidth() / calculatedH + 0.5d),
                            MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(verticalPadding + (int) (newH + 0.5d), MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                //use default measurement behavior
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
