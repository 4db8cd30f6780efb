package app.actions;

import java.util.List;
import java.util.Map;

/**
 * A screen that offers actions: the activity lists the items it adds and reports the chosen index.
 */
public interface ActionMenuCallbacks {
    /**
     * Called to collect the rows; the screen appends its own to items.
     */
    void addActionItems(List<Map<String, ActionItems.ActionItem>> items);

    void onActionItemSelected(int index);
}
