/*
 * Supplies a view's bounding rectangle and a single reference point.
 */
package geometry;

import android.graphics.Point;
import android.graphics.Rect;

public interface ViewGeometry {

    Rect getBounds();

    Point getPoint();

}
