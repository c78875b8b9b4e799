// Stand-in for MaterialShowcaseView's Shape: the outline of the lit area around a tour step's target.
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Path;
import android.graphics.Rect;

public interface Shape {
    /** Adds the lit area around target (window coordinates of the overlay) to path. */
    void addTo(Path path, Rect target, float padding);
}
