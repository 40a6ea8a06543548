/*
 * Declares an empty public class in this package; it has no members.
 */
package app.errors.details;

public class ErrorDetails {
}
