/*
 * Builds AspectRatioImageView from an attribute set, the way inflation passes R.attr.adjust,
 * parentViewId and widthRatio, and checks the measured size for given MeasureSpecs. attrs, view
 * and image build the pieces, and assertMeasured measures once and compares both sides. The cases
 * cover each ratio direction alone, both together under two limits, and an ancestor found by ID
 * that narrows the space. The last case is an image with no intrinsic size, which must measure
 * like a plain ImageView.
 */
package com.miritix.phillcollins;

import static android.view.View.MeasureSpec.AT_MOST;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView's sizing rules, with views built from its XML attributes. The image is 600x200.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    /**
     * adjust is a flag attribute; its value is flag names joined by |, as in XML.
     */
    private static AttributeSetBuilder attrs(String adjust) {
        return Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
    }

    /**
     * Built on the application context, so the view is in no window until it is added to a parent
     * or an activity.
     */
    private static AspectRatioImageView view(AttributeSetBuilder attrs, Drawable image) {
        final AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs.build());
        view.setImageDrawable(image);
        return view;
    }

    /**
     * ShapeDrawable lets the intrinsic size be set, giving an exact 3:1 ratio; each call makes a
     * new drawable, so no two views share one.
     */
    private static Drawable image() {
        final ShapeDrawable image = new ShapeDrawable();
        image.setIntrinsicWidth(600);
        image.setIntrinsicHeight(200);
        return image;
    }

    /**
     * Expected values come first, as in assertEquals, and the labels tell which side failed.
     */
    private static void assertMeasured(int width, int height, AspectRatioImageView view, int widthSpec, int heightSpec) {
        view.measure(widthSpec, heightSpec);
        assertEquals("width", width, view.getMeasuredWidth());
        assertEquals("height", height, view.getMeasuredHeight());
    }

    @Test
    public void heightFollowsWidthInsidePadding() {
        final AspectRatioImageView view = view(attrs("heightFromWidth"), image());
        view.setPadding(10, 10, 10, 10);
        // 300 px for the image gives it 100 px of height; the padding is added back.
        assertMeasured(320, 120, view, makeMeasureSpec(320, EXACTLY), makeMeasureSpec(1000, AT_MOST));
    }

    @Test
    public void widthFollowsHeight() {
        final AspectRatioImageView view = view(attrs("widthFromHeight"), image());
        // An exact height of 100 gives 100 * 600 / 200 = 300 wide, well inside the 1000 AT_MOST
        // width.
        assertMeasured(300, 100, view, makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(100, EXACTLY));
    }

    @Test
    public void bothFitInsideBothLimits() {
        final AspectRatioImageView view = view(attrs("heightFromWidth|widthFromHeight"), image());
        // The width limits: 300/600 < 200/200.
        assertMeasured(300, 100, view, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(200, AT_MOST));
        // The height limits: 50/200 < 300/600.
        assertMeasured(150, 50, view, makeMeasureSpec(300, AT_MOST), makeMeasureSpec(50, AT_MOST));
    }

    @Test
    public void ancestorLimitsTheSpaceWhenARatioIsSet() {
        // The ancestor carries R.id.recycler so that parentViewId resolves to it; its fixed
        // 400x1000 layout size is what the view reads in the first case.
        final FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        final AspectRatioImageView limited = view(attrs("heightFromWidth")
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5"), image());
        ancestor.addView(limited);
        // 400 * 0.5 = 200 px wide, so 66.7 px high, rounded.
        limited.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST));
        assertEquals(67, limited.getMeasuredHeight());

        // A layout size that is not fixed: the ancestor's measured size is used.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1000));
        // Measured with 600 EXACTLY, the ancestor's measured width is 600; with ratio 0.5 that
        // leaves 300 px wide, so 300 / 3 = 100 px high.
        ancestor.measure(makeMeasureSpec(600, EXACTLY), makeMeasureSpec(1000, EXACTLY));
        limited.measure(makeMeasureSpec(1000, AT_MOST), makeMeasureSpec(1000, AT_MOST));
        assertEquals(100, limited.getMeasuredHeight());

        // With both ratios at 1 the ancestor is not looked at: the whole 900 px give 300.
        ancestor.removeView(limited);
        final AspectRatioImageView unlimited = view(attrs("heightFromWidth")
                .addAttribute(R.attr.parentViewId, "@id/recycler"), image());
        ancestor.addView(unlimited);
        unlimited.measure(makeMeasureSpec(900, AT_MOST), makeMeasureSpec(1000, AT_MOST));
        assertEquals(300, unlimited.getMeasuredHeight());

        // In a window no ancestor has the ID: the walk ends at the window's root, and nothing limits.
        final AspectRatioImageView shown = view(attrs("heightFromWidth")
                .addAttribute(R.attr.parentViewId, "@id/recycler")
                .addAttribute(R.attr.widthRatio, "0.5"), image());
        // widthRatio 0.5 is still set, yet the result equals the unlimited view's 300, so a lookup
        // that finds no ancestor leaves the full 900 px.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(shown);
        shown.measure(makeMeasureSpec(900, AT_MOST), makeMeasureSpec(1000, AT_MOST));
        assertEquals(300, shown.getMeasuredHeight());
    }

    @Test
    public void withoutAnImageSizeTheDefaultMeasureApplies() {
        // A width fixed at 300 and a loose height leave the height to ImageView's own rules, and
        // that height becomes the expected value.
        final int widthSpec = makeMeasureSpec(300, EXACTLY);
        final int heightSpec = makeMeasureSpec(1000, AT_MOST);
        // No drawable, then a drawable without an intrinsic size: measured as a plain ImageView.
        for (Drawable image : new Drawable[] {null, new ColorDrawable()}) {
            // A new plain ImageView with the same drawable gives the reference height for this
            // case.
            final ImageView plain = new ImageView(RuntimeEnvironment.getApplication());
            plain.setImageDrawable(image);
            plain.measure(widthSpec, heightSpec);
            // Both the two-flag view and the one-flag view must match it: width 300 and the plain
            // view's height.
            assertMeasured(300, plain.getMeasuredHeight(), view(attrs("heightFromWidth|widthFromHeight"), image),
                    widthSpec, heightSpec);
            assertMeasured(300, plain.getMeasuredHeight(), view(attrs("heightFromWidth"), image), widthSpec, heightSpec);
        }
    }
}
