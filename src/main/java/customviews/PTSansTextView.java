/*
 * A TextView that switches to a font loaded from the app's assets, applied by each of its three
 * constructors.
 */
package customviews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class PTSansTextView extends TextView {

    public PTSansTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setType(context);
        
    }

    public PTSansTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setType(context);
    }

    public PTSansTextView(Context context) {
        super(context);
        setType(context);
    }                            

    /**
     * Creates a new Typeface from the asset on every call, so each instance loads the font file
     * itself.
     */
    private void setType(Context context) {
        Typeface myTypeface = Typeface.createFromAsset(context.getAssets(), "PT_Sans-Web-Regular.ttf");
        setTypeface(myTypeface);
    }
}
