/*
 * Callback that takes one Event per handle call; since it has a single method, a lambda can
 * implement it.
 */
package events;

public interface EventHandler {
  void handle(Event event);
}
