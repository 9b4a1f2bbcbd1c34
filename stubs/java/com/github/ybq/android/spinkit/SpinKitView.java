// Stand-in for Android-SpinKit's SpinKitView (com.github.ybq.android.spinkit), not served by any registry: an indeterminate spinner.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * A plain indeterminate ProgressBar; the layout's style attributes are ignored.
 */
public class SpinKitView extends ProgressBar {
    public SpinKitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIndeterminate(true);
    }
}
