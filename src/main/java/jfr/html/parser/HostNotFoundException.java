package jfr.html.parser;

/** Exception for a host that cannot be found. 
*/
public class HostNotFoundException extends Exception {
  
	/**
	 * The message, if given, is the URL string.
	 */
	public HostNotFoundException() {
    super();
  }
  
  public HostNotFoundException(String url_string) {
		super(url_string);
  }
}
