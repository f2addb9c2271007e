package app.util;

/**
 * Supplies a value of type T on request.
 */
public interface Provider<T> {
    T get();
}
