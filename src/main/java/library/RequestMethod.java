/*
 * The HTTP verbs; name() is passed straight to setRequestMethod.
 */
package library;

public enum RequestMethod {
    GET, POST
}
