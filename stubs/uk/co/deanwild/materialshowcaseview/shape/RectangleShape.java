// Stand-in for MaterialShowcaseView's RectangleShape: lights a rectangle around the target's bounds.
package uk.co.deanwild.materialshowcaseview.shape;

import android.graphics.Path;
import android.graphics.Rect;

public class RectangleShape implements Shape {
    @Override
    public void addTo(Path path, Rect target, float padding) {
        path.addRect(target.left - padding, target.top - padding, target.right + padding,
                target.bottom + padding, Path.Direction.CW);
    }
}
