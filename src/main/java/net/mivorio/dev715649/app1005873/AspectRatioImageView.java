/*
 * Sizes an ImageView from its drawable's intrinsic width-to-height proportion. The constructor
 * reads flag bits, two ratios and an optional ancestor id from styled attributes into final
 * fields. onMeasure takes the content box from the measure specs minus padding and may shrink it
 * to a scaled size of a matching ancestor. It then hands ImageView exact specs derived from the
 * drawable's proportion.
 */
package net.mivorio.dev715649.app1005873;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Custom {@code ImageView} which can adjust its size to match the aspect ratio
 * of its {@link android.graphics.drawable.Drawable}.
 */
public class AspectRatioImageView extends ImageView {

  /**
   * Constructs an {@code AspectRatioImageView}.
   *
   * @param context
   *            the {@link Context} for this {@code View}
   * @param attrs
   *            the {@link AttributeSet} for this {@code View}
   */
  public AspectRatioImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

	/**
	 * Constructs an {@code AspectRatioImageView}.
	 *
	 * @param context
	 *          the {@link Context} for this {@code View}
	 * @param attrs
	 *          the {@link AttributeSet} for this {@code View}
	 * @param defStyle
	 *          the default style resource ID (default is {@code 0})
	 */
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

    final TypedArray attributes = context.obtainStyledAttributes(attrs,
        R.styleable.AspectRatioImageView, defStyle, 0);
    
    // adjust is a bit set: 0x01 sets adjustWidth and 0x02 sets adjustHeight. So 3 enables both,
    // and the default 0 leaves measuring to ImageView.
    int adjust = attributes.getInt(R.styleable.AspectRatioImageView_adjust, 0);
    adjustWidth = (adjust & 0x01) == 0x01;
    adjustHeight = (adjust & 0x02) == 0x02;
    // NO_ID means there is no reference ancestor, so onMeasure applies no size cap.
    sameSizeViewId = attributes.getResourceId(R.styleable.AspectRatioImageView_sameSizeView, View.NO_ID);
    // Both ratios default to 1.0, and with both at 1.0 onMeasure skips the ancestor lookup even
    // when sameSizeView is given.
    widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
    heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

    // Recycled as soon as all values are copied into fields; the TypedArray must not be used after
    // this.
    attributes.recycle();    
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

    int horizontalPadding = getPaddingLeft() + getPaddingRight();
    int verticalPadding = getPaddingTop() + getPaddingBottom();

    // Content limits are the spec size minus padding, whatever the spec mode. For example, 400 px
    // with 16 + 16 padding gives 368.
    double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
    double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
    
    if (sameSizeViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
      ViewParent parent = getParent();
      View sameSizeView = null;
      // Walks up the parent chain to the first ancestor with the id. It stops at the first parent
      // that is not a View, leaving sameSizeView null.
      while (parent instanceof View) {
        if (((View) parent).getId() == sameSizeViewId) {
          sameSizeView = (View) parent;
          break;
        }
        parent = parent.getParent();
      }
      
      if (sameSizeView != null) {        
        final ViewGroup.LayoutParams lp = sameSizeView.getLayoutParams();
        double wmax = -1;
        double hmax = -1;
        if (lp != null) {
          // A positive layout width is used as is. MATCH_PARENT (-1) and WRAP_CONTENT (-2) fall
          // back to the ancestor's measured width from its latest pass. Example: width 600,
          // widthRatio 0.5, padding 32 gives wmax 268.
          if (lp.width > 0) {
            wmax = lp.width;
          } else {
            wmax = sameSizeView.getMeasuredWidth();
          }
          wmax *= widthRatio;
          wmax -= horizontalPadding;
          if (lp.height > 0) {
            hmax = lp.height;
          } else {
            hmax = sameSizeView.getMeasuredHeight();
          }
          hmax *= heightRatio;
          hmax -= verticalPadding;
        }
        
        // The ancestor can only shrink the limits, never enlarge them. A non-positive result, such
        // as the -1 left when there are no layout params, is ignored.
        if (wmax > 0 && maxWidth > wmax) {
          maxWidth = wmax;
        }
        if (hmax > 0 && maxHeight > hmax) {
          maxHeight = hmax;
        }
      }
    }
    
    final Drawable dr = this.getDrawable();
    if (dr != null) {
      if (this.adjustWidth && this.adjustHeight) {
        final double dh = dr.getIntrinsicWidth();
        final double dv = dr.getIntrinsicHeight();
        // A drawable with no intrinsic size, which reports -1, gets default measuring.
        if (dh <= 0 || dv <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        
        // The smaller scale fits the drawable inside both limits. A 200x100 drawable in 368x300
        // gives scales 1.84 and 3.0, so 1.84 is used, for a content size of 368x184.
        final double scaleh = Math.abs(maxWidth / dh);
        final double scalev = Math.abs(maxHeight / dv);
        final double scale = Math.min(scaleh, scalev);
        
        // Adding .5 before the int cast rounds to the nearest pixel, and the padding is added back
        // so the exact spec covers the whole view.
        int w = (int) (dh * scale + .5F) + horizontalPadding;
        int h = (int) (dv * scale + .5F) + verticalPadding;
        
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
      } else if (this.adjustWidth) {
        final double dh = dr.getIntrinsicWidth();
        final double dv = dr.getIntrinsicHeight();
        if (dh <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        
        // The incoming width spec is kept, and the height is forced to maxWidth times the
        // drawable's height/width. With a 200x100 drawable, 368 gives 184 plus vertical padding.
        int h = (int) (maxWidth * dv / dh + .5F) + verticalPadding;
        
        super.onMeasure(widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
      } else if (this.adjustHeight) {
        final double dh = dr.getIntrinsicWidth();
        final double dv = dr.getIntrinsicHeight();
        if (dv <= 0) {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          return;
        }
        
        // The width is maxHeight times the drawable's width/height. With a 200x100 drawable, 300
        // gives 600 plus horizontal padding, while the height spec passes through.
        int w = (int) (maxHeight * dh / dv + .5F) + horizontalPadding;
        
        super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
            heightMeasureSpec);
      } else {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  /**
   * Assigned once in the constructor and only read in onMeasure.
   */
  private final boolean adjustWidth;
  private final boolean adjustHeight;
  
  private final double widthRatio;
  private final double heightRatio;
  
  private final int sameSizeViewId;
}
