package prirotor;

/**
 * Context a cursor may carry from the query that produced it; cursors made by the readers here
 * carry none (null).
 */
final class DataContext {
}
