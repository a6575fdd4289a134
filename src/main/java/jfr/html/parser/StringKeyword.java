/*
 * Keyword of kind KW_STRING whose descriptor is the literal text, printed inside double quotes.
 */
package jfr.html.parser;

public class StringKeyword extends Keyword {
  public StringKeyword(String s) {
    super(KW_STRING,s);
  } // constructor

  public String toString() {
    return new StringBuffer().append('"').append(m_descriptor).append('"').toString();
  }
} // class StringKeyword
