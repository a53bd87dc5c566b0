/*
 * Host callbacks that a fragment reaches by casting its activity to this type.
 */
package interfaces;

import android.os.Bundle;

/** What a fragment asks of its host activity: handle an event, or take a bundle of values. */
public interface IClickListener {
    void checkEvent(int id);

    Bundle getExtraBundle(Bundle bundle);
}
