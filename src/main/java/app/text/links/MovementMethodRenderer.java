package app.text.links;

import android.text.Spanned;
import android.text.method.MovementMethod;
import android.widget.TextView;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.core.CorePlugin;

/**
 * Applies a fixed movement method to the TextView.
 */
public class MovementMethodRenderer extends AbstractMarkwonPlugin {

  private final MovementMethod movementMethod;

  MovementMethodRenderer(MovementMethod movementMethod) {
    this.movementMethod = movementMethod;
  }

  /**
   * Passing null makes beforeSetText clear any movement method on the view.
   */
  public static MovementMethodRenderer createWithoutMovement() {
    return new MovementMethodRenderer(null);
  }

  @Override
  public void configure(MarkwonPlugin.Registry registry) {
    // Link movement is flagged enabled in the config, even when this renderer was built without a
    // movement method.
    registry.require(CorePlugin.class).hasExplicitMovementMethod(true);
  }

  @Override
  public void beforeSetText(TextView tv, Spanned text) {
    MovementMethod currentMovementMethod = tv.getMovementMethod();
    // If the movement method has not changed, we don't need to do anything.
    if (currentMovementMethod != movementMethod) {
      tv.setMovementMethod(movementMethod);
    }
  }
}
