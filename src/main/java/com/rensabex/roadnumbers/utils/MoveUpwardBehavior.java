package com.rensabex.roadnumbers.utils;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

/**
 * Update snackbar y translation so that it appears in front of the bottom navigation bar. In the way, it is always
 * visible.
 */
@Keep
public class MoveUpwardBehavior extends CoordinatorLayout.Behavior<View> {

    public MoveUpwardBehavior(Context context, AttributeSet attrs) {

    }


    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }


    /**
     * - Here we get the right most value of translationY that we should support
     * - (Since if snackbar moves out of the screen we can think of it as going downward again)
     * - In  this case we choose to move our view upward by the height of dependency or total 0 if its
     * gone completely above the view.
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        // Example: a 48 px snackbar at translationY 0 gives -48, lifting the child by its height.
        // As the snackbar slides down to 48, this reaches 0.
        float translation = Math.min(0f, dependency.getTranslationY() - dependency.getHeight());
        child.setTranslationY(translation);
        return true;
    }
}
