/*
 * Builds one ViewPager page per recovery stage of an object. Each page shows the stage's photo, a
 * status label coloured by its status, the stage date, and arrow buttons that report a direction
 * through ImageViewPagerCallback. Stages appear in the reverse of the list order given to the
 * public constructor. instantiateItem adds each page to the container and returns it as its own
 * key, which isViewFromObject and destroyItem rely on. Tapping a photo opens it enlarged in a
 * dialog.
 */
package adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvatra.R;

import customviews.AspectRatioImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import library.CommonUtils;

import model.NodeItemSingle;

public class ImagePagerAdapter extends PagerAdapter {
    private final static String TAG = "ImagePagerAdapter";
    Context context;
    private List<NodeItemSingle.FieldMultistage> multiStages;
    private TextView multistageStatusLabel;
    ImageViewPagerCallback imageViewPagerCallback;

    ImageLoader imageLoader = ImageLoader.getInstance();

    ImagePagerAdapter(Context context) {
        this.context = context;

    }

    /**
     * Collections.reverse works in place, so the caller's list is reordered too; with stages [A,
     * B, C], page 0 shows C and page 2 shows A.
     */
    public ImagePagerAdapter(Context context, ArrayList<NodeItemSingle.FieldMultistage> multiStages) {

        this.context = context;
        Collections.reverse(multiStages);
        this.multiStages = multiStages;

    }

    /**
     * This must be set before any arrow is tapped, since the arrow handlers call it without
     * checking for null.
     */
    public void setOnImageViewPagerCallback(ImageViewPagerCallback callback) {
        imageViewPagerCallback = callback;
    }


    @Override
    public int getCount() {
        return multiStages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated layout itself as the page key, so identity is
        // enough to match a view to its page.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.single_item_viewpager_image, null);

        final ImageView imageView = (ImageView) layout.findViewById(R.id.single_object_image);
        ImageView btn_arrow_left = (ImageView) layout.findViewById(R.id.btn_arrow_left);
        ImageView btn_arrow_right = (ImageView) layout.findViewById(R.id.btn_arrow_right);
        TextView object_stage_label_single = (TextView) layout.findViewById(R.id.object_stage_label_single);
        // The left arrow reports direction 1 and the right arrow direction 2; the receiver decides
        // what each means.
        btn_arrow_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageViewPagerCallback.onViewsSwitchCallback(1);
            }
        });

        btn_arrow_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageViewPagerCallback.onViewsSwitchCallback(2);
            }
        });

        // These are the recovery status names, indexed from 0 while stored statuses start at 1.
        String[] recoveryStatus = context.getResources().getStringArray(R.array.field_recoverystatus);

        NodeItemSingle.FieldMultistage multistage =  multiStages.get(position);
        // The stage must have at least one photo under "und", because get(0) on an empty list
        // throws.
        String uri = CommonUtils.parsePublicUri(multistage.getMultiStagesPhotoes().get("und").get(0).getUri());
        imageLoader.displayImage(uri, imageView);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Tapping the photo opens a borderless dialog with a transparent background, the
                // photo the page shows (it is not loaded again) and a back button that dismisses it.
                final Dialog dialog = new Dialog(context);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

                dialog.setContentView(R.layout.single_image_object);

                AspectRatioImageView scaledImage = (AspectRatioImageView) dialog.findViewById(R.id.single_object_image);
                scaledImage.setImageDrawable(imageView.getDrawable());

                Button dialogButton = (Button) dialog.findViewById(R.id.btn_dialog_back);

                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });


        // Status 1 maps to recoveryStatus[0], 2 to [1], and so on; this text is replaced a few
        // lines down by the combined label.
        object_stage_label_single.setText(recoveryStatus[multistage.getMultiStagesRecoveryStatus().get("und").get(0).getFieldMultistageRecStatus()-1]);

        // Dates are stored in seconds and multiplied by 1000L to give the milliseconds Date
        // expects, so a value of 86400 becomes 86400000 ms, one day after the epoch; the long
        // literal makes the product a long.
        String stage_label = recoveryStatus[multistage.getMultiStagesRecoveryStatus().get("und").get(0).getFieldMultistageRecStatus()-1] + System.getProperty ("line.separator") + new SimpleDateFormat("dd.MM.yyyy").format(new Date(multistage.getMultiStagesDates().get("und").get(0).getValue() * 1000L));

        // Each status from 1 to 3 picks its own label background, and any other value leaves the
        // layout's default.
        switch (multistage.getMultiStagesRecoveryStatus().get("und").get(0).getFieldMultistageRecStatus()){
            case 1:{
                object_stage_label_single.setBackgroundResource(R.drawable.stage_label_layout_1);

            } break;
            case 2:{
                object_stage_label_single.setBackgroundResource(R.drawable.stage_label_layout_2);
            } break;
            case 3:{
                object_stage_label_single.setBackgroundResource(R.drawable.stage_label_layout_3);
            } break;
        }

        object_stage_label_single.setText(stage_label);

        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of the page layout to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }


    public interface ImageViewPagerCallback {
        void onViewsSwitchCallback(int direction);
    }
}
