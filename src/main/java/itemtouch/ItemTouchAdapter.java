package itemtouch;

/**
 * An adapter whose rows can be moved and swiped away through {@link AffirmationTouchCallback}.
 */
public interface ItemTouchAdapter {
    boolean onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
