package com.jalmelin.kumpulansholawatterbaru;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sets one or both measured sides from the drawable's aspect ratio. It can cap the
 * size at a fraction of a chosen ancestor.
 */
public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Index 0 is a flag set: bit 1 sets adjustWidth, bit 2 sets adjustHeight, and 3 sets both.
        // The indices must match the order of the styleable array.
        adjustWidth = (a.getInt(0, 0) & 1) == 1;
        adjustHeight = (a.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor cap. Both ratios default to 1.
        parentId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1f);
        heightRatio = a.getFloat(1, 1f);
        a.recycle();
    }

    private final boolean adjustWidth, adjustHeight;
    private final int parentId;
    private final double widthRatio, heightRatio;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int hPadding = getPaddingLeft() + getPaddingRight();
        // Target sizes are content-only, with padding removed. Padding is added back when the
        // final spec is built.
        final int targetWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;

        final int vPadding = getPaddingTop() + getPaddingBottom();
        final int targetHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

        double maxWidth = targetWidth;
        double maxHeight = targetHeight;
        // The ancestor is searched only when an id is set and a ratio differs from 1. With both
        // ratios at 1 no cap applies.
        if (parentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            // Find parent
            ViewParent p = getParent();
            View parent = null;
            // Walks up the ancestors until one has the id parentId.
            while (p != null) {
                View candidate = (View) p;
                if (candidate.getId() == parentId) {
                    parent = candidate;
                    break;
                } else {
                    p = candidate.getParent();
                }
            }
            if (parent != null) {
                // We found a parent
                final ViewGroup.LayoutParams params = parent.getLayoutParams();
                if (params != null) {

                    // Limit the size to the given fraction of the parent's explicit or measured size.
                    final double parentMaxWidth = (params.width > 0 ? params.width : parent.getMeasuredWidth()) * widthRatio - hPadding;
                    final double parentMaxHeight = (params.height > 0 ? params.height : parent.getMeasuredHeight()) * heightRatio - vPadding;

                    // The cap applies only when it is positive and smaller than the target.
                    if (parentMaxWidth > 0 && targetWidth > parentMaxWidth) {
                        maxWidth = parentMaxWidth;
                    }
                    if (parentMaxHeight > 0 && targetHeight > parentMaxHeight) {
                        maxHeight = parentMaxHeight;
                    }
                }
            }
            else {
                maxWidth = targetWidth;
                maxHeight = targetHeight;
            }
        }

        final Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                // Set the image drawable's width and height
                final double width = d.getIntrinsicWidth();
                final double height = d.getIntrinsicHeight();

                // Drawables without an intrinsic size report -1, so they fall back to the default
                // measure.
                if (width > 0 && height > 0) {

                    final double wf = maxWidth / width;
                    final double hf = maxHeight / height;
                    // Use the smaller scale factor so the image fits in both dimensions.
                    final double f = Math.min(Math.abs(wf), Math.abs(hf));

                    // Scale the input image size by the chosen factor.
                    final double desiredW = width * f + 0.5;
                    final double desiredH = height * f + 0.5;

                    // Force the reported measurement to the exact pixel size preferred by this view.
                    final int measureWidth = MeasureSpec.makeMeasureSpec((int) desiredW + hPadding, MeasureSpec.EXACTLY);
                    final int measureHeight = MeasureSpec.makeMeasureSpec((int) desiredH + vPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(measureWidth, measureHeight);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustWidth) {
                // Set height according to width

                final double width = d.getIntrinsicWidth();

                if (width > 0) {

                    // Scale the image height by the same factor as the width.
                    final double outputHeight = 0.5 + maxWidth * d.getIntrinsicHeight() / width;

                    // Force the reported measurement to the exact pixel size preferred by this view.
                    final int measureHeight = MeasureSpec.makeMeasureSpec((int) outputHeight + vPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(widthMeasureSpec, measureHeight);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (adjustHeight) {
                // Set width according to height
                final double height = d.getIntrinsicHeight();

                if (height > 0) {

                    // Scale the image width by the same factor as the height.
                    final double outputWidth = 0.5 + maxHeight * d.getIntrinsicWidth() / height;

                    // Force the reported measurement to the exact pixel size preferred by this view.
                    final int measureWidth = MeasureSpec.makeMeasureSpec((int) outputWidth + hPadding, MeasureSpec.EXACTLY);
                    super.onMeasure(measureWidth, heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
