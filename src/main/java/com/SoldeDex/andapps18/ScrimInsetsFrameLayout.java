/*
 * Paints a scrim drawable over the system-window insets of a FrameLayout. readAttributes loads the
 * drawable from styled attributes and starts with drawing off. fitSystemWindows stores a copy of
 * the insets, turns drawing on only when a scrim exists and schedules a redraw. draw then paints
 * four bands along the inset edges, on top of the children.
 */
package com.SoldeDex.andapps18;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Layout which draws system bar insets as a scrim.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

    private InsetsCallback insetsCallback;
  
  private Drawable scrim;
  private Rect insets;
  /**
   * Reused for every band, so draw allocates nothing per frame.
   */
  private Rect tempRect = new Rect();

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs, 0);
  }

  public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs, defStyle);
  }

  /**
   * Takes attribute index 0 of the ScrimInsetsFrameLayout styleable as the scrim and recycles the
   * TypedArray straight away.
   */
  private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
      TypedArray a = context.obtainStyledAttributes(
              attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
      if (a == null)
          return;
      scrim = a.getDrawable(0);
      a.recycle();
    setWillNotDraw(true);
  }

    /**
     * super.draw runs first, so the bands cover the children. For a 1080x1920 view with a top
     * inset of 63 and a bottom inset of 126, the bands are 0..63 and 1794..1920, and the side
     * bands span only 63..1794, so the corners are not painted twice.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();

        if (insets != null && scrim != null) {
            int sc = canvas.save();

            // Offsetting by the scroll position keeps the bands at the visible edges when the
            // content is scrolled.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempRect.set(0, 0, width, insets.top);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Bottom
            tempRect.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Left
            tempRect.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            // Right
            tempRect.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempRect);
            scrim.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Because super is not called, the insets are not applied as padding, and returning true
        // consumes them. A copy is kept, so later changes to the passed Rect do not affect
        // drawing.
        this.insets = new Rect(insets);
        setWillNotDraw(scrim == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

  @Override
  protected void onAttachedToWindow() {
      super.onAttachedToWindow();
      if (scrim != null) {
          // Registering as the drawable's callback lets the drawable's invalidations redraw this
          // view; onDetachedFromWindow clears it.
          scrim.setCallback(this);
      }
  }

  @Override
  protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      if (scrim != null) {
          scrim.setCallback(null);
      }
  }

    public interface InsetsCallback {
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback) {
        this.insetsCallback = insetsCallback;
    }
}
