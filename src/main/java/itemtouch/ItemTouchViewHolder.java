package itemtouch;

/**
 * A row told by {@link AffirmationTouchCallback} when it is picked up and when it is let go.
 * A row may implement either pair; each of onItemSelected/onItemClear falls back to
 * onDragStart/onDragEnd.
 */
public interface ItemTouchViewHolder {
    default void onItemSelected() { onDragStart(); }

    default void onItemClear() { onDragEnd(); }

    default void onDragStart() { }

    default void onDragEnd() { }
}
