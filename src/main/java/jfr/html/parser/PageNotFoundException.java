package jfr.html.parser;

/** Exception for a page that cannot be found. 
*/
public class PageNotFoundException extends Exception {
  
  /**
   * The message, if given, is the URL string.
   */
  public PageNotFoundException() {
    super();
  }

	public PageNotFoundException(String url_string) {
		super(url_string);
  }
}
