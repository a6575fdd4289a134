/*
 * Parser exception carrying a URL string, extending this package's Exception.
 */
package jfr.html.parser;

public class AuthorizationErr extends Exception {

  public AuthorizationErr() {
    super();
  }

	public AuthorizationErr(String url_string) {
		super(url_string);
	}
}
