package geometry;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class WindowViewGeometry implements ViewGeometry {

    private final View view;

    public WindowViewGeometry(View view) {
        this.view = view;
    }

    /**
     * @return the view's bounds in window coordinates, sized by its measured dimensions.
     */
    @Override
    public Rect getBounds() {

        int[] location = new int[2];
        // Fills location with the x and y of the view's top-left corner in its window.
        view.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        // Uses measured sizes, whereas getPoint uses the laid-out width and height.
        return new Rect(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    /**
     * @return the center point of the view in window coordinates.
     */
    @Override
    public Point getPoint() {

        int[] location = new int[2];
        view.getLocationInWindow(location);
        // Integer halves: a width of 101 puts x 50 pixels right of the left edge.
        int x = location[0] + (view.getWidth() / 2);
        int y = location[1] + (view.getHeight() / 2);
        return new Point(x, y);

    }
}
