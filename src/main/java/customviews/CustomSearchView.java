/*
 * A SearchView created from code only: it lacks the (Context, AttributeSet) constructor that
 * layout inflation needs.
 */
package customviews;

import android.content.Context;
import android.widget.SearchView;

/** The action bar's search view. */
public class CustomSearchView extends SearchView {

    public CustomSearchView(Context context) {
        super(context);
    }
}
