/*
 * A horizontal scroll view with only the one-argument constructor, passing the context to
 * HorizontalScrollView.
 */
package by.selmeria.customviews;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * Only the type of a field of HomeActivity; nothing creates or shows it yet.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public SlidingTabLayout(Context context) {
        super(context);
    }
}
