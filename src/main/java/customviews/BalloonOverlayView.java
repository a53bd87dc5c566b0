package customviews;

import android.content.Context;
import android.widget.FrameLayout;

//This class just creates a container for the actual content of the balloon:

	public class BalloonOverlayView extends FrameLayout {

		/**
		 * Create a new BalloonOverlayView.
		 * 
		 * @param context
		 *            - The activity context.
		 */
		public BalloonOverlayView(Context context) {
			// Adds nothing beyond FrameLayout; the balloon content is added as its children.
			super(context);
		}
	}
