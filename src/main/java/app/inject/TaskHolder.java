package app.inject;

/**
 * Hands out an instance of T when it is needed (it may become available only later);
 * holders keep it instead of the instance itself.
 */
public interface TaskHolder<T> {
}
