/*
 * Linear layout that, on each touch event it sees, finds the child under the touch point and tells
 * that child its index. It then lets LinearLayout decide interception as usual.
 */
package net.valnoria.online;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class TintableImageViewGroup extends LinearLayout {

    public TintableImageViewGroup(Context context) {
        super(context);
    }

    public TintableImageViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableImageViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        float x = ev.getX(), y = ev.getY();
        int count = getChildCount();

        for (int i = 0; i < count; ++i) {
            // Every child must be a TintableImageView, or this cast throws ClassCastException.
            TintableImageView imageView = (TintableImageView)getChildAt(i);
            float viewX = imageView.getX(), viewY = imageView.getY(), viewW = imageView.getWidth(), viewH = imageView.getHeight();

            // Edges are inclusive and the first matching child wins, so a point on a shared border
            // goes to the lower index.
            if (viewX <= x && viewX + viewW >= x &&
                viewY <= y && viewY + viewH >= y) {

                imageView.onTouchMove(i);
                break;
            }
        }

        return super.onInterceptTouchEvent(ev);
    }

}
