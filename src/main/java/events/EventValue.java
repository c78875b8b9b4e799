/*
 * Immutable Event implementation holding an optional integer code, a required payload and a
 * required priority. The constructor rejects a null payload or priority, so equals, hashCode and
 * toString only need to guard code against null.
 */
package events;

import com.google.android.datatransport.Priority;

final class EventValue extends Event {
  private final Integer code;
  private final Object payload;
  private final Priority priority;

  EventValue(Integer code, Object payload, Priority priority) {
    // code may be null, and Event.ofPayload always passes null here.
    this.code = code;
    if (payload == null) {
      throw new NullPointerException("Null payload");
    }
    this.payload = payload;
    if (priority == null) {
      throw new NullPointerException("Null priority");
    }
    this.priority = priority;
  }

  @Override
  public Integer getCode() {
    return code;
  }

  @Override
  public Object getPayload() {
    return payload;
  }

  @Override
  public Priority getPriority() {
    return priority;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Accepts any Event subtype and compares through its getters, so equality doesn't depend on
    // the concrete class.
    if (o instanceof Event) {
      Event that = (Event) o;
      return ((this.code == null) ? (that.getCode() == null) : this.code.equals(that.getCode()))
          && this.payload.equals(that.getPayload())
          && this.priority.equals(that.getPriority());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is mixed in by multiplying by 1000003 and xoring its hash, with a null code
    // adding 0, which matches equals treating two null codes as equal.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= (code == null) ? 0 : code.hashCode();
    h$ *= 1000003;
    h$ ^= payload.hashCode();
    h$ *= 1000003;
    h$ ^= priority.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "Event{"
        + "code=" + code + ", "
        + "payload=" + payload + ", "
        + "priority=" + priority
        + "}";
  }
}
