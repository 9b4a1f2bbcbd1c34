/*
 * Turns a horizontal swipe on a RecyclerView row into an undoable delete through
 * GenericListAdapter, and paints a red strip with a delete icon on the side the row is sliding
 * away from. ItemTouchHelper calls onChildDraw on every frame of the gesture and onSwiped once the
 * row is released past the threshold. Items the adapter reports as delete-forbidden are neither
 * drawn nor moved. The icon and background drawables are created once and given new bounds on each
 * frame.
 */
package com.weldalia.mykifamily.helpers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.weldalia.mykifamily.R;
import com.weldalia.mykifamily.adapters.GenericListAdapter;

public class GenericListItemTouchHelper extends ItemTouchHelper.SimpleCallback {

    private final GenericListAdapter mAdapter;
    private final Drawable icon;
    private final ColorDrawable background;

    public GenericListItemTouchHelper(GenericListAdapter adapter) {
        // Zero drag flags with LEFT|RIGHT swipe flags: rows can be swiped either way but never
        // dragged, so onMove is never asked to reorder.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        mAdapter = adapter;
        icon = ContextCompat.getDrawable(mAdapter.getContext(), R.drawable.swipe_delete);
        background = new ColorDrawable(Color.RED);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // The direction argument is ignored, so either direction deletes the item at the row's
        // current adapter position.
        int position = viewHolder.getAdapterPosition();
        mAdapter.deleteItemUndoable(position);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;
        int backgroundCornerOffset = 0;
        // Returning before super.onChildDraw also skips translating the row, so a forbidden item
        // stays in place while the finger moves.
        if (mAdapter.getItem(viewHolder.getAdapterPosition()) != null && mAdapter.getItem(viewHolder.getAdapterPosition()).isDeleteForbidden()){
            // items that cannot be deleted get no swipe feedback
            return;
        }

        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        // Centres the icon vertically and reuses the same gap as the horizontal inset; e.g. a 120
        // px row with a 48 px icon gives a margin of 36, so the icon spans top+36 to top+84.
        int iconMargin = (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconTop = itemView.getTop() + (itemView.getHeight() - icon.getIntrinsicHeight()) / 2;
        int iconBottom = iconTop + icon.getIntrinsicHeight();

        if (dX > 0) { // Swiping to the right
            int iconLeft = itemView.getLeft() + iconMargin;
            int iconRight = itemView.getLeft() + iconMargin + icon.getIntrinsicWidth();
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // The strip grows from the left edge by dX, the width already uncovered by the sliding
            // row.
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX) + backgroundCornerOffset,
                    itemView.getBottom());
        } else if (dX < 0) { // Swiping to the left
            int iconLeft = itemView.getRight() - iconMargin - icon.getIntrinsicWidth();
            int iconRight = itemView.getRight() - iconMargin;
            icon.setBounds(iconLeft, iconTop, iconRight, iconBottom);

            // dX is negative here, so right + dX is where the row's right edge now sits, and the
            // strip fills the gap back to the original right edge.
            background.setBounds(itemView.getRight() + ((int) dX) - backgroundCornerOffset,
                    itemView.getTop(), itemView.getRight(), itemView.getBottom());
        } else { // view is unSwiped
            // Collapsing both bounds makes the two draw calls below paint nothing while the row
            // rests at zero offset.
            background.setBounds(0, 0, 0, 0);
            icon.setBounds(0,0,0,0);
        }

        background.draw(c);
        icon.draw(c);
    }

}
