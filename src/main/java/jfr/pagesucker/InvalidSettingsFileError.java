/*
 * A checked exception that holds no state of its own beyond Exception.
 */
package jfr.pagesucker;

public class InvalidSettingsFileError
extends Exception {
}
