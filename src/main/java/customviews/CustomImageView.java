/*
 * Sizes a view to the width its parent offers and derives the height from the given drawable's
 * aspect ratio, with the same drawable drawn as the background.
 */
package customviews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Displays a drawable as background, scaled to the view's width while keeping its aspect ratio.
 */
public class CustomImageView extends View {

    /**
     * Kept so onMeasure can read the drawable's intrinsic size.
     */
    private final Drawable logo;

    public CustomImageView(Context context, final Drawable logo) {
        super(context);
        this.logo = logo;
        setBackgroundDrawable(this.logo);
    }

    public CustomImageView(Context context, AttributeSet attrs, final Drawable logo) {
        super(context, attrs);
        this.logo = logo;
        setBackgroundDrawable(this.logo);
    }

    public CustomImageView(Context context, AttributeSet attrs, int defStyle, final Drawable logo) {
        super(context, attrs, defStyle);
        this.logo = logo;
        setBackgroundDrawable(this.logo);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        // Multiplying before dividing keeps integer precision: a 200x100 drawable in a 400px-wide
        // spec gives 100*400/200 = 200px. The height spec is never consulted.
        final int height = logo.getIntrinsicHeight() * width / logo.getIntrinsicWidth();
        setMeasuredDimension(width, height);
    }
}
