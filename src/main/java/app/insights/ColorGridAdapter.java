/*
 * Shows a square matrix of numbers as an n-by-n grid of colored buttons in a RecyclerView, one
 * cell per item, and reports taps to a TileListener. Item position i maps to row i / n and column
 * i % n, where n is the grid's row count. Because of this mapping, the grid must be square. The
 * adapter keeps one selected position. Tapping an enabled cell or calling advance moves it,
 * redraws every cell so only that cell is highlighted, and then notifies the listener. Cells whose
 * value is about 1 are grey and report a plain tap instead of selecting.
 */
package app.insights;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.chart.ColorUtils2;
import info.cyvatix.cyvatix.R;

public class ColorGridAdapter extends RecyclerView.Adapter {
    /**
     * Index of the highlighted cell in row-major order. The start value 1 means row 0, column 1
     * when the grid has at least two columns.
     */
    int selectedPosition = 1;
    /**
     * Values from -1 to 1 give blend fractions from 0 to 1 in bindCell.
     */
    private double grid[][];

    private int unselectedColor;
    /**
     * Per-index flags. A cell can be selected only when both its row's flag and its column's flag
     * are true.
     */
    private boolean enabledCells[];
    private TileListener listener;
    private final Context context;

    public ColorGridAdapter(Context context, TileListener listener, double grid[][],
                            int unselectedColor, boolean enabledCells[]) {
        this.context = context;
        this.listener = listener;
        this.grid = grid;
        this.unselectedColor = unselectedColor;
        this.enabledCells = enabledCells;
    }

    /**
     * Sets the cell's highlight, color and click handler. It runs on every bind, so a recycled
     * holder always gets the handler for its current position.
     */
    public void bindCell(final TileHolder holder, final int i) {
        // Example with a 3-by-3 grid: i = 5 gives row 1, column 2.
        int row = i / grid.length;
        int col = i % grid.length;
        final double value = grid[row][col];
        if (selectedPosition == i) {
            holder.layout.setBackgroundColor(
                    ContextCompat.getColor(context, R.color.colorPrimary));
        } else {
            holder.layout.setBackgroundColor(unselectedColor);
        }
        // Values above 0.99999999 count as 1 and get a neutral grey instead of a blended color.
        if (value > 0.99999999) {
            holder.button.setBackgroundTintList(
                    ColorStateList.valueOf(
                            ContextCompat.getColor(context, R.color.grey_400)));
            holder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onTileTapped(row, col);
                }
            });
        } else {
            // The blend fraction is (value + 1) / 2. So -1 gives the low color, 0 the midpoint,
            // and 0.5 gives 0.75 of the way toward the high color.
            holder.button.setBackgroundTintList(
                    ColorStateList.valueOf(
                            ColorUtils2.interpolateColor(ContextCompat.getColor(context,
                                            R.color.const_color_low),
                                    ContextCompat.getColor(context,
                                            R.color.const_color_high),
                                    (float) (value + 1.0) / 2)));
            // Example: with flags [true, false], cell (0, 1) is locked because the flag for column
            // 1 is false.
            if (enabledCells[row] && enabledCells[col]) {
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectedPosition = i;
                        // The full redraw removes the highlight from the previously selected cell
                        // as well as drawing it on the new one.
                        notifyDataSetChanged();
                        listener.onTileSelected(row, col);
                    }
                });
            } else {
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onLockedTap();
                    }
                });
            }
        }
    }

    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_scale_cor, parent,
                        false);
        return new TileHolder(view);
    }

    /**
     * Moves the selection to the cell mirrored across the main diagonal. With n = 4, position 6
     * (row 1, column 2) becomes 1 + 2 * 4 = 9 (row 2, column 1). The listener receives the new row
     * and column, which are the old column and row.
     */
    public void advance() {
        int row = selectedPosition / grid.length;
        int col = selectedPosition % grid.length;
        selectedPosition = row + col * grid.length;
        notifyDataSetChanged();
        listener.onTileSelected(col, row);
    }

    @Override
    public int getItemCount() {
        // Returns n squared items, one per cell of the square grid.
        return grid.length * grid.length;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {
        // The cast holds because onCreateViewHolder only creates TileHolder instances.
        bindCell((TileHolder) holder, i);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Clears the listener once the adapter leaves its RecyclerView, so the adapter no longer
        // holds a reference to it.
        listener = null;
    }

    /**
     * Caches the cell's button and its background layout, so binding does not search the view each
     * time.
     */
    public class TileHolder extends RecyclerView.ViewHolder {
        public Button button;
        public ConstraintLayout layout;

        public TileHolder(View view) {
            super(view);
            button = view.findViewById(R.id.tv_scale_item);
            layout = view.findViewById(R.id.cl_cor);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + button.getText() + "'";
        }
    }

    public interface TileListener {
        void onTileTapped(int row, int col);

        void onTileSelected(int row, int col);

        void onLockedTap();
    }
}
