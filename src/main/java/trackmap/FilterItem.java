package trackmap;

/**
 * A direction filter choice: shown by its label, equal to another with the same direction.
 */
public class FilterItem {
    private final String label;
    private final String direction;

    public FilterItem(String label, String direction) {
        this.label = label;
        this.direction = direction;
    }

    public String getDirection() {
        return direction;
    }

    @Override
    public boolean equals(Object o) {
        // Equality and hash use only the direction, so two items with different labels count as
        // equal; the direction must be non-null or these throw.
        return o instanceof FilterItem && direction.equals(((FilterItem) o).direction);
    }

    @Override
    public int hashCode() {
        return direction.hashCode();
    }

    @Override
    public String toString() {
        return label;
    }
}
