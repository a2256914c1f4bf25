// Stand-in for the MessageBar library (net.simonvt.messagebar): its views are built in code, without
// the library's resources.
package net.simonvt.messagebar;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Adds a hidden message bar at the bottom of the activity's content.
 */
public class MessageBar {
    private final TextView mContainer;

    public MessageBar(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        mContainer = new TextView(activity);
        mContainer.setVisibility(View.GONE);
        content.addView(mContainer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }
}
