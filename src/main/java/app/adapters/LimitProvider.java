package app.adapters;

/**
 * Exposes the height in pixels of one suggestion row; the search adapters return -1 from their
 * convenience constructors.
 */
public interface LimitProvider {
    int getRowHeight();
}
