/*
 * Robolectric test of how AspectRatioImageView measures in aspect mode 1. The spec width is capped
 * at a fraction of the width of an ancestor found by id, and the height follows the drawable's
 * intrinsic ratio. The same view is measured twice: first under an ancestor with that id, then
 * after the id is cleared and the ancestor becomes an activity's content.
 */
package com.evlalor.thebestofalanwalker;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * Width kept, capped at half the named ancestor's width, height from the drawable's ratio; no
     * cap when no ancestor has the id.
     */
    @Test
    public void heightFollowsDrawableRatioOfCappedWidth() {
        // The attribute set is built in code, so no layout XML is needed; widthRatio 0.5 puts the
        // cap at half the ancestor's width.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectMode, "1")
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5")
                .build();
        FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        // This 1000 is what the expected 500 cap is half of; the ancestor is never laid out before
        // the view is measured.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(1000, 1000));
        AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
        ShapeDrawable image = new ShapeDrawable();
        // A 600 by 400 drawable, a 3:2 ratio.
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(400);
        view.setImageDrawable(image);
        ancestor.addView(view);

        // EXACTLY 800 is the width to be capped; height AT_MOST 1000 leaves room for the derived
        // height.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

        // 800 capped to 1000 * 0.5 = 500, and 500 * 400 / 600 = 333.
        assertEquals(333, view.getMeasuredHeight());

        // In a window where no ancestor has the id, the search ends at the window's root: no cap.
        ancestor.setId(View.NO_ID);
        // setup() creates, starts and resumes the activity, so the ancestor chain has a window
        // root to end at.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(ancestor);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Uncapped: 800 * 400 / 600 = 533.33, truncated to 533, just as 333.33 became 333.
        assertEquals(533, view.getMeasuredHeight());
    }
}
