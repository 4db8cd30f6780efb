package app.adapters;

/**
 * Exposes a result limit; the search adapters return -1 from their convenience constructors.
 */
public interface LimitProvider {
    int getLimit();
}
