package merge;

import java.util.ArrayList;

/**
 * Persons chosen for a merge: the sort key of the person they are merged into, and the ids of
 * all selected persons.
 */
public class PersonSelection {
    private final int targetKey;
    private final ArrayList selectedIds;

    public PersonSelection(int targetKey, ArrayList selectedIds) {
        this.targetKey = targetKey;
        this.selectedIds = selectedIds;
    }

    public int getTargetKey() {
        return targetKey;
    }

    public ArrayList getSelectedIds() {
        return selectedIds;
    }
}
