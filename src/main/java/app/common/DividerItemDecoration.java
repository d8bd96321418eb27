package app.common;

import android.content.Context;

/**
 * Draws the theme's list divider between the rows of a RecyclerView; orientation 1 is vertical.
 */
public class DividerItemDecoration extends androidx.recyclerview.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
