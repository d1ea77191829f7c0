/*
 * Declares an empty final class with no fields or methods.
 */
package prirotor.placeholder;

public final class Placeholder {
}
