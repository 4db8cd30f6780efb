package app.actions;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows of the activity's action list: each row is a single-entry map whose value shows its label.
 */
public class ActionItems {
    /**
     * The only key in each row's map.
     */
    public static final String KEY = "item";

    /**
     * A one-entry map from KEY to the item, so a list shows the row through the item's toString.
     */
    public static Map<String, ActionItem> createItem(String text) {
        Map<String, ActionItem> item = new HashMap<>();
        item.put(KEY, new ActionItem(text));
        return item;
    }

    public static class ActionItem {
        private final String text;

        public ActionItem(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            // The label is the row's displayed text.
            return text;
        }
    }
}
