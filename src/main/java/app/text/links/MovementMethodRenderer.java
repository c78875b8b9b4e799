package app.text.links;

import android.text.Spanned;
import android.text.method.MovementMethod;
import android.widget.TextView;

import config.LinkConfig;
import render.EventBusModule;
import render.RenderScope;

/**
 * Applies a fixed movement method to the TextView.
 */
public class MovementMethodRenderer extends EventBusModule {

  private final MovementMethod movementMethod;

  MovementMethodRenderer(MovementMethod movementMethod) {
    this.movementMethod = movementMethod;
  }

  /**
   * Passing null makes applyMovementMethod clear any movement method on the view.
   */
  public static MovementMethodRenderer createWithoutMovement() {
    return new MovementMethodRenderer(null);
  }

  @Override
  public void configure(RenderScope.ScopeRegistry registry) {
    // Link movement is flagged enabled in the config, even when this renderer was built without a
    // movement method.
    registry.get(LinkConfig.class).setMovementEnabled(true);
  }

  @Override
  public void applyMovementMethod(TextView tv, Spanned text) {
    MovementMethod currentMovementMethod = tv.getMovementMethod();
    // If the movement method has not changed, we don't need to do anything.
    if (currentMovementMethod != movementMethod) {
      tv.setMovementMethod(movementMethod);
    }
  }
}
