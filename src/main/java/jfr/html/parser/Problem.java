/*
 * Parser exception that requires a message; it has no no-argument constructor.
 */
package jfr.html.parser;

public class Problem extends Exception {
  public Problem(String message) {
    super(message);
  }
}
