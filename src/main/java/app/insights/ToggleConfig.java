package app.insights;

import app.location.LocationItem;

/**
 * A LocationItem whose selected state is held here instead of in the copied item.
 */
public class ToggleConfig extends LocationItem {
    private boolean enabled;

    public ToggleConfig(LocationItem configItem, boolean enabled) {
        super(configItem);
        this.enabled = enabled;
    }

    @Override
    public boolean isSelected() {
        return enabled;
    }

    @Override
    public void setSelected(boolean enabled) {
        this.enabled = enabled;
    }
}
