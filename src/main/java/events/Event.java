/*
 * Abstract event exposing code, payload and priority. ofPayload builds an EventValue with no code
 * and Priority.DEFAULT.
 */
package events;

import com.google.android.datatransport.Priority;

public abstract class Event {
  public abstract Integer getCode();
  public abstract Object getPayload();
  public abstract Priority getPriority();

  public static Event ofPayload(Object payload) {
    return new EventValue(null, payload, Priority.DEFAULT);
  }
}
