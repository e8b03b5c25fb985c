/*
 * Checks how AspectRatioImageView sizes itself. Each view holds a 200×100 drawable, so every
 * expected size keeps a 2:1 width-to-height ratio, first under the fit attribute alone and then
 * with a referenceView ancestor and a widthRatio.
 */
package com.selvario.kou.exo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * widthRatio and referenceView are added only together, when widthRatio is non-null.
     */
    private AspectRatioImageView view(String fit, String widthRatio, String referenceView) {
        Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
        if (widthRatio != null) {
            attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.referenceView, referenceView);
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * Both specs are EXACTLY, so any size other than the one given must come from the view's own
     * measuring.
     */
    private static void measure(AspectRatioImageView view, int width, int height) {
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Test
    public void sizesItselfFromTheDrawableAspectRatio() {
        // With width|height in 300×300, a width of 300 gives a height of 150, which fits, so the
        // result is 300×150.
        AspectRatioImageView both = view("width|height", null, null);
        measure(both, 300, 300);
        assertEquals(300, both.getMeasuredWidth());
        assertEquals(150, both.getMeasuredHeight());

        // With width only, 400 wide gives 200 high even though the spec says 50.
        AspectRatioImageView width = view("width", null, null);
        measure(width, 400, 50);
        assertEquals(400, width.getMeasuredWidth());
        assertEquals(200, width.getMeasuredHeight());

        // With height only, 120 high gives 240 wide even though the spec says 50.
        AspectRatioImageView height = view("height", null, null);
        measure(height, 50, 120);
        assertEquals(240, height.getMeasuredWidth());
        assertEquals(120, height.getMeasuredHeight());
    }

    @Test
    public void aScaledReferenceAncestorCapsTheAvailableSize() {
        FrameLayout reference = new FrameLayout(activity);
        reference.setId(R.id.recycler);
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 1000));
        // The reference is 400 wide and widthRatio is 0.5, so the width is capped at 200 and the
        // 2:1 drawable gives 100 high, below the 300×300 spec.
        AspectRatioImageView capped = view("width|height", "0.5", "@id/recycler");
        reference.addView(capped);

        measure(capped, 300, 300);
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());
    }
}
