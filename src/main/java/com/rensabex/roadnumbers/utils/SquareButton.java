/*
 * A button that always measures as a square, whose side is the smaller of the width and height it
 * is offered.
 */
package com.rensabex.roadnumbers.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

@SuppressLint("AppCompatCustomView")
public class SquareButton extends Button {
    public SquareButton(Context context) {
        super(context);
    }

    public SquareButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both dimensions so the parent also measures a square;
        // setMeasuredDimension below sets the final size.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // When the parent sets no height limit, as in a scroll view, the width is used, so the
        // button comes out width by width.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? width : MeasureSpec.getSize(heightMeasureSpec);
        // The side is the smaller dimension; 300 wide and 200 high gives a 200 by 200 button. An
        // unspecified height does not limit it.
        int size = (width > height) ? height : width;
        setMeasuredDimension(size, size);
    }
}
