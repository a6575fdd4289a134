/*
 * Base checked exception for HTML parsing; same-package classes naming Exception resolve here.
 */
package jfr.html.parser;

/** HTML Parsing Exception. */
public class Exception extends java.lang.Exception {
  
  public Exception() {
    super();
  }
  
  public Exception(String msg) {
    super(msg);
  }
}
