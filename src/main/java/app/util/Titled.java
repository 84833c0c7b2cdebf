/*
 * Anything that can report a title as a string.
 */
package app.util;

public interface Titled {
  String getTitle();
}
