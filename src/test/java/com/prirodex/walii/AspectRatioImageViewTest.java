/*
 * Measures AspectRatioImageView under Robolectric with a drawable that reports a chosen intrinsic
 * size, so the expected sizes follow from that size alone. Each test builds the view either from
 * the list row layout or from a hand-built AttributeSet. It then measures the view with given
 * specs and checks the width and height that result.
 */
package com.prirodex.walii;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private static Drawable image(int width, int height) {
        // ColorDrawable has no intrinsic size of its own (it reports -1), so these overrides
        // supply one. The colour itself plays no part in measuring.
        ColorDrawable drawable = new ColorDrawable(0xff336699) {
            @Override public int getIntrinsicWidth() { return width; }
            @Override public int getIntrinsicHeight() { return height; }
        };
        return drawable;
    }

    @Test
    public void rowIconFitsItsHeightAndKeepsTheRatio() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        View row = LayoutInflater.from(activity).inflate(R.layout.audio_list_row_audio609496, null);
        AspectRatioImageView view = row.findViewById(R.id.row_state);
        view.setImageDrawable(image(100, 50));
        // The height is fixed at 80 and the width may go up to 1000. The asserted width of 160 is
        // twice the height, so the row layout derives the width from the height using the image's
        // 100:50 ratio.
        view.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(80, MeasureSpec.EXACTLY));
        assertEquals(160, view.getMeasuredWidth());
        assertEquals(80, view.getMeasuredHeight());
    }

    @Test
    public void fitWidthSetsTheHeightFromTheWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(image(100, 50));
        // With fitMode width and the width fixed at 300, the height is 300 * 50 / 100 = 150, well
        // under the 1000 limit.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }

    @Test
    public void aReferenceIdThatNoAncestorCarriesLeavesTheSizeUncapped() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fitMode, "width")
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(image(100, 50));
        // The view is attached before measuring, so it has a real parent chain in which to look
        // for the reference view.
        activity.setContentView(view);
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(150, view.getMeasuredHeight());
    }
}
