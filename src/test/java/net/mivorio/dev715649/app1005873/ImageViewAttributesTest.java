/*
 * Checks AspectRatioImageView's measuring and TintableImageView's color filter against attribute
 * sets built by Robolectric, in a fresh activity for each test. Each aspect view holds a 200x100
 * ShapeDrawable, a 2:1 ratio. The tests pass it measure specs, or lay it out in a window, and
 * compare the resulting size with what the adjust, sameSizeView and widthRatio attributes should
 * give. The tint test reads the filter the view applies in its default and pressed states, then
 * clears the tint.
 */
package net.mivorio.dev715649.app1005873;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageViewAttributesTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A 200x100 drawable in the view, sized through the styleable attributes. */
    private AspectRatioImageView aspectView(AttributeSet attrs) {
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    /**
     * An EXACTLY spec forces this size on the measured dimension, whatever the drawable asks for.
     */
    private static int exactly(int size) {
        return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    @Test
    public void aspectRatioImageViewFollowsItsAttributes() {
        AspectRatioImageView width = aspectView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build());
        // The width is fixed at 300 and the height is unconstrained, so with adjust="width" the
        // height follows the 2:1 drawable: 300 / 2 = 150.
        width.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(300, width.getMeasuredWidth());
        assertEquals(150, width.getMeasuredHeight());

        AspectRatioImageView both = aspectView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").build());
        // Both dimensions may be adjusted within 300x100 AT_MOST bounds. Keeping 2:1, a width of
        // 300 would need a height of 150, which is over the limit, so the view settles at 200x100.
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());
    }

    @Test
    public void sameSizeAncestorCapsTheSize() {
        FrameLayout ancestor = new FrameLayout(activity);
        // The ancestor gets the id that sameSizeView names below, plus fixed 400x400 layout params
        // for the cap to be taken from.
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = aspectView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.sameSizeView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        ancestor.addView(view);
        view.measure(exactly(300), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The cap is 400 * 0.5 = 200 wide, so the height is 100, not 150.
        assertEquals(100, view.getMeasuredHeight());

        // An id that no ancestor has, up to the window's root: no cap, so 300 wide gives 150.
        AspectRatioImageView unmatched = aspectView(Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.sameSizeView, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        // This view goes through a real layout pass in the activity's window. Its size is
        // therefore read from getWidth and getHeight after the main looper has run the traversal,
        // not from a direct measure call.
        activity.setContentView(unmatched, new ViewGroup.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, unmatched.getWidth());
        assertEquals(150, unmatched.getHeight());
    }

    @Test
    public void tintableImageViewTintsByStateAndClears() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "@color/row_icon_tint").build());
        // The color state list's default color is applied with SRC_IN, so the drawable's own
        // colors are replaced and only its alpha is kept.
        assertEquals(new PorterDuffColorFilter(0xFF3F51B5, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setPressed(true);
        // Pressing changes the drawable state, and the filter is expected to switch to the pressed
        // color at once, without any layout or draw pass.
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A null tint list removes the filter, whatever mode is passed with it.
        view.setImageTintList(null, PorterDuff.Mode.MULTIPLY);
        assertNull(view.getColorFilter());
    }
}
