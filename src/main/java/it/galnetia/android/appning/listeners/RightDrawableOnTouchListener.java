/*
 * Splits touches on a TextView between its right-hand compound drawable and the rest of the view.
 * The constructor captures that drawable once, so one set later is not seen. onTouch tests each
 * press-down against a box at the view's right edge, widened by a fuzz margin. Subclasses decide
 * the outcome through the two abstract callbacks.
 */
package it.galnetia.android.appning.listeners;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
    private Drawable drawable;
    private int fuzz = 10;

    public RightDrawableOnTouchListener(TextView keyword) {
        super();
        final Drawable[] drawables = keyword.getCompoundDrawables();
        // Compound drawables come back as left, top, right and bottom, so index 2 is the right
        // one. If it is absent, the field stays null and onTouch returns false.
        if (drawables != null && drawables.length == 4)
            this.drawable = drawables[2];
    }

    /* (non-Javadoc)
     * @see android.view.View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
            final int x = (int) event.getX();
            final int y = (int) event.getY();
            // Example: width 300, drawable width 40, right padding 10 and fuzz 10 give an x range
            // of 250 to 300. y must lie between the top and bottom padding, each widened by 10.
            final Rect bounds = drawable.getBounds();
            // The touch x is local to the view, so it is compared with the view's own width.
            if (x >= (v.getWidth() - bounds.width() - fuzz)
                    && x <= (v.getWidth() - v.getPaddingRight() + fuzz)
                    && y >= (v.getPaddingTop() - fuzz)
                    && y <= (v.getHeight() - v.getPaddingBottom() + fuzz)) {
                return onDrawableTouch(event);
            }
            // A press-down outside the drawable box goes here, while every other action returns
            // false.
            return onTextTouch(event);
        }
        return false;
    }

    public abstract boolean onDrawableTouch(final MotionEvent event);

    public abstract boolean onTextTouch(final MotionEvent event);
}
