/*
 * Holds string keys that activities pass to each other as intent extras.
 */
package library;

public class Constants {
    /** Extra of MainActivityProper's intent: open the add-object screen once the main screen is up. */
    public static final String FLAG_ADD_OBJECT = "flag_add_object";
}
