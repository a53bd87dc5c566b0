/*
 * Shows one row per StageItem with its photo, photo name and date, reusing rows through a holder
 * kept in each view's tag. A row is inflated only when no recycled view is given, and its three
 * buttons get the adapter's click listeners at that moment. The setters must therefore be called
 * before the list first draws; the same listener objects serve every row.
 */
package adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvatra.R;

import java.util.ArrayList;
import java.util.List;

import model.StageItem;

public class StageAdapter extends ArrayAdapter<StageItem> {

    private String TAG=" StageAdapter";
    ArrayList<StageItem> stageList;
    Context context;
    private View.OnClickListener onPhotoDeleteClickListener;
    private View.OnClickListener onDateClickListener;
    private View.OnClickListener onStatusClickListener;

    /**
     * objects must be an ArrayList or the cast throws ClassCastException; stageList and the
     * ArrayAdapter then refer to the same list.
     */
    public StageAdapter(Context context, int resource, List<StageItem> objects) {

        super(context, resource, objects);
        stageList = (ArrayList<StageItem>) objects;
        this.context = context;

    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view already carries its holder and listeners, so only the data binding below
        // runs for it.
        View v = convertView;
        StageItem stage = stageList.get(position);
        Log.i(TAG, " getView " + Integer.toString(stageList.size()));

        //if initializing


        ViewHolder holder = null;


        if (v == null) {



            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so nothing is attached here; the list adds the returned
            // view itself.
            v = inflater.inflate(R.layout.stage_item, null);
            holder=new ViewHolder();
            holder.imgPhoto=(ImageView) v.findViewById(R.id.imgPhoto);
            holder.textStageDate=(TextView)v.findViewById(R.id.textStageDate);
            holder.textImageName=(TextView)v.findViewById(R.id.textImageName);
            holder.textStageStatus=(TextView)v.findViewById(R.id.textStageStatus);
            holder.btnAddStatus=(Button)v.findViewById(R.id.btnAddStatus);
            holder.btnChangeDate=(Button)v.findViewById(R.id.btnChangeDate);
            holder.btnDeletePhoto=(Button)v.findViewById(R.id.btnDeletePhoto);

            // Listeners are read when the row is created; setting them later does not reach rows
            // already built.
            holder.btnChangeDate.setOnClickListener(onDateClickListener);
            holder.btnAddStatus.setOnClickListener(onStatusClickListener);
            holder.btnDeletePhoto.setOnClickListener(onPhotoDeleteClickListener);

            v.setTag(holder);

        } else {
            holder = (ViewHolder) v.getTag();
        }

        // Rebinding on every call overwrites whatever the recycled row showed before; the date is
        // shown as the change-date button's text.
        holder.imgPhoto.setImageBitmap(stage.getPhoto());
        holder.textImageName.setText(stage.getPhotoName());
        holder.btnChangeDate.setText(stage.getDate());


        return v;

    }



    /**
     * These setters only affect rows inflated after the call.
     */
    public void setOnStatusClickListener(View.OnClickListener onClickListener) {
        onStatusClickListener = onClickListener;
    }
    public void setOnDateClickListener(View.OnClickListener onClickListener) {
        onDateClickListener = onClickListener;
    }
    public void setOnPhotoDeleteClickListener(View.OnClickListener onClickListener){
        onPhotoDeleteClickListener = onClickListener;
    }


    static class ViewHolder {
        ImageView imgPhoto;
        TextView  textStageDate;
        TextView  textImageName;
        TextView  textStageStatus;
        Button    btnAddStatus;
        Button    btnChangeDate;
        Button    btnDeletePhoto;

    }

}
