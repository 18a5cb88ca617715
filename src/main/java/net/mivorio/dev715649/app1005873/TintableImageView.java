/*
 * Turns a tint color list from XML attributes into a color filter on the image, chosen by the
 * view's current drawable state. Both constructors call loadAttributes, which reads the list and
 * applies it at once. drawableStateChanged then reapplies the tint on each state change.
 * setImageTintList replaces the list and blend mode at runtime, and a null list removes the
 * filter.
 */
package net.mivorio.dev715649.app1005873;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
  /**
   * Default blend mode for tints loaded from XML; only setImageTintList replaces it.
   */
  private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;
  /**
   * Null means untinted; applyTint and drawableStateChanged then do nothing.
   */
  private ColorStateList tintList;

  /**
   * A Resources.NotFoundException from an unresolvable color is swallowed, so the view stays
   * untinted instead of failing to inflate.
   */
  private void loadAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
    try {
      if (context != null) {
        // The tint attribute is read twice. A resource id is preferred so AppCompatResources
        // resolves the color list, and a direct color value falls back to getColorStateList.
        final TintTypedArray tintTypedArray = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyleAttr, 0);
        int tintId = tintTypedArray.getResourceId(R.styleable.TintableImageView_tint, 0);
        if (tintId != 0) {
          tintList = AppCompatResources.getColorStateList(context, tintId);
        } else {
          tintList = tintTypedArray.getColorStateList(R.styleable.TintableImageView_tint);
        }
        // The typed array is recycled before applyTint because nothing after this reads it.
        tintTypedArray.recycle();
        applyTint();
      }
    } catch (Resources.NotFoundException ignored) {

    }
  }

  private void applyTint() {
    if (tintList != null) {
      final int[] colorState = getDrawableState();
      // Picks the color matching the current states; a list with no entry for them yields
      // transparent.
      int color = tintList.getColorForState(colorState, Color.TRANSPARENT);
      super.setColorFilter(color, tintMode);
    }
  }

  /**
   * A null list clears the filter but still stores the mode, and later tints use that mode.
   */
  public final void setImageTintList(ColorStateList color, PorterDuff.Mode mode) {
    tintList = color;
    tintMode = mode;
    if (tintList != null) {
      final int[] colorState = getDrawableState();
      int colorForState = tintList.getColorForState(colorState, Color.TRANSPARENT);
      super.setColorFilter(colorForState, tintMode);
      invalidate();
    } else {
      super.clearColorFilter();
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Only a stateful list can yield a different color for new states, so other lists skip the
    // recomputation.
    if (tintList != null && tintList.isStateful()) applyTint();
  }

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadAttributes(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    loadAttributes(context, attrs, defStyleAttr);
  }
}
