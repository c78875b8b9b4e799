/*
 * Reuses the parent sort dialog but overrides report, so the type confirmed with OK goes to a
 * DefaultSortListener instead of the parent's SortSelectionListener, which the super(current)
 * constructor leaves unset.
 */
package app.event;

/**
 * Like {@link SortDialogFragment}, but the confirmed type is reported as the new default order.
 */
public class DefaultSortDialogFragment extends SortDialogFragment {

    public interface DefaultSortListener {
        void onSortTypeSaved(SortType sortType);
    }

    private DefaultSortListener defaultListener;

    public DefaultSortDialogFragment() {
    }

    public DefaultSortDialogFragment(SortType current, DefaultSortListener listener) {
        super(current);
        this.defaultListener = listener;
    }

    @Override
    protected void report(SortType sortType) {
        // With no listener from the constructor, as after the no-argument constructor, the parent
        // fragment is tried before the activity, and the host found is kept for later calls; with
        // neither, the choice is dropped.
        if (defaultListener == null) {
            if (getParentFragment() instanceof DefaultSortListener) {
                defaultListener = (DefaultSortListener) getParentFragment();
            } else if (getActivity() instanceof DefaultSortListener) {
                defaultListener = (DefaultSortListener) getActivity();
            }
        }
        if (defaultListener != null) defaultListener.onSortTypeSaved(sortType);
    }
}
