/*
 * Declares an empty class with no fields or methods.
 */
package customviews;

public class MyMapMarker {
}
