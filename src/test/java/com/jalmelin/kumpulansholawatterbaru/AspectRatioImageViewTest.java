/*
 * Checks under Robolectric that AspectRatioImageView sizes its free side from its drawable's 2:1
 * ratio, following the side named by the adjust attribute.
 */
package com.jalmelin.kumpulansholawatterbaru;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * Builds a view with the given adjust value and a 200 by 100 bitmap; matching the bitmap
     * density to the display keeps the drawable's intrinsic size at 200 by 100.
     */
    private static AspectRatioImageView view(Activity activity, String adjust) {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust).build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        // 200 x 100 pixels at the bitmap's own density
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(activity.getResources().getDisplayMetrics().densityDpi);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), bitmap));
        return view;
    }

    @Test
    public void widthSetsHeightAndHeightSetsWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        AspectRatioImageView byWidth = view(activity, "width");
        // Width is fixed at 400 and height may go up to 1000, so the 2:1 ratio gives 400 / 2 =
        // 200.
        byWidth.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(400, byWidth.getMeasuredWidth());
        assertEquals(200, byWidth.getMeasuredHeight());

        AspectRatioImageView byHeight = view(activity, "height");
        // Height is fixed at 300, so the width becomes 300 * 2 = 600, which is within the 1000
        // limit.
        byHeight.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        assertEquals(600, byHeight.getMeasuredWidth());
        assertEquals(300, byHeight.getMeasuredHeight());
    }
}
