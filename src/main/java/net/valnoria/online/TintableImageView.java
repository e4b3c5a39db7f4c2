/*
 * Image view that tints its drawable from a ColorStateList according to its drawable state, and
 * forwards touch-move indexes from its parent group to a listener. The tint comes from the tint
 * layout attribute or from setColorTintList. It is applied as a color filter whenever the drawable
 * state changes.
 */
package net.valnoria.online;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TintableImageView extends AppCompatImageView {

    private ColorStateList mTint;
    private OnTouchMoveListener mOnTouchMoveListener;

    public interface OnTouchMoveListener {
        void onTouchMove(int idx);
    }

    /**
     * This constructor skips init, so no tint is set until setColorTintList is called.
     */
    public TintableImageView(Context context) {
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        final TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.TintableImageView, defStyle, 0);

        mTint = attributeArray.getColorStateList(R.styleable.TintableImageView_tint);
        attributeArray.recycle();
    }

    public void setColorTintList(ColorStateList color) {
        // The new list takes effect at the next drawable state change, not at once.
        mTint = color;
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // A list that is not stateful is never applied. A state that matches no entry in the list
        // maps to color 0.
        if (mTint != null && mTint.isStateful())
            updateTintColor();
    }

    private void updateTintColor() {
        setColorFilter(mTint.getColorForState(getDrawableState(), 0));
    }

    public void setOnTouchMoveListener(OnTouchMoveListener l) {
        mOnTouchMoveListener = l;
    }


    /**
     * TintableImageViewGroup calls this with the child's index in the group.
     */
    public void onTouchMove(int idx) {
        if (null != mOnTouchMoveListener)
            mOnTouchMoveListener.onTouchMove(idx);
    }
}
