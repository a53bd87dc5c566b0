/*
 * Lists objects with a photo, a title, a category name and icon, a damage level, and a label
 * holding the first stage's recovery status and date; the list can be filtered by text. Category
 * and damage level names are looked up by id through DAOs from the shared DatabaseHelper while
 * each row is bound. Filtering matches the text against title and address in a copy of the
 * starting list. publishResults then points nodeList at the result, so getCount, getItem and
 * getView follow the filtered list rather than ArrayAdapter's own storage.
 */
package adapters;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvatra.R;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import library.CommonUtils;
import library.DatabaseHelper;

import model.NodeItem;

public class ObjectListAdapter extends ArrayAdapter<NodeItem> {
    private final static String TAG = "ObjectListAdapter";
    private Filter filter;

    ImageLoader imageLoader = ImageLoader.getInstance();
    Context context;
    /**
     * Holds the rows currently shown; it starts as the very list passed to the constructor and is
     * swapped for filter results.
     */
    ArrayList<NodeItem> nodeList;
    /**
     * Original is the source every filter pass copies from. Gefiltert receives each filter's
     * result, which nodeList then shows. Rows are drawn from nodeList.
     */
    ArrayList<NodeItem> ergebnisListeOriginal = null;
    ArrayList<NodeItem> ergebnisListeGefiltert = null;

    DatabaseHelper db;

    public ObjectListAdapter(Context context, int resource, List<NodeItem> objects) {

        super(context, resource, objects);
        this.context = context;
        // The cast requires an ArrayList. The two ergebnis lists are copies, so filtering never
        // changes the caller's list.
        nodeList = (ArrayList<NodeItem>) objects;
        ergebnisListeOriginal = new ArrayList<>(objects);
        ergebnisListeGefiltert = new ArrayList<>(objects);
        // The DAO lookups in getView go through this shared helper.
        db = DatabaseHelper.getDatabaseHelper();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        // getItem reads nodeList, so after filtering a position refers to the filtered rows.
        NodeItem object = getItem(position);

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.object_list_item, null);
            holder = new ViewHolder();

            holder.object_image = (ImageView) v.findViewById(R.id.object_image);
            holder.object_name = (TextView) v.findViewById(R.id.object_name);
            holder.textview_object_category = (TextView) v.findViewById(R.id.textview_object_category);
            holder.textview_object_status = (TextView) v.findViewById(R.id.textview_object_status);
            holder.object_stage_label = (TextView) v.findViewById(R.id.object_stage_label);

            v.setTag(holder);
        } else {

            holder = (ViewHolder) v.getTag();

        }

        holder.object_name.setText(object.getTitle());
        try {
            // The category is found by parsing the field type as an integer id and querying the
            // category DAO; this log line only prints what the query returns.
            Log.i(TAG, db.getCategoryItemDAO().queryForId(Integer.valueOf(object.getFieldType().getType())).toString());
            holder.textview_object_category.setText(db.getCategoryItemDAO().queryForId(Integer.parseInt(object.getFieldType().toString())).getName());

            // The category icon is loaded synchronously before the row is returned and is drawn
            // left of the category text at its own size.
            Drawable d = new BitmapDrawable(context.getResources(), imageLoader.loadImageSync(CommonUtils.parsePublicUri(db.getCategoryItemDAO().queryForId(Integer.parseInt(object.getFieldType().toString())).getIcon().getUri())));
            holder.textview_object_category.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);

            // The damage level value is a numeric string that is parsed into the DAO id.
            if (object.getFieldDamageLevel() != null) {
                holder.textview_object_status.setText(db.getDamageLevelDAO().queryForId(Integer.parseInt(object.getFieldDamageLevel().getFieldDamageLevelValue())).getName());
            }

            String[] stages_statuses_array = context.getResources().getStringArray(R.array.field_recoverystatus);
            // Only the first stage is used: its status minus one indexes the status names, and its
            // date in seconds is scaled to milliseconds. For example, status 2 gives
            // field_recoverystatus[1], a line break, then the date as dd.MM.yyyy.
            String stage_label = stages_statuses_array[object.getFieldMultistages().get(0).getMultiStagesRecoveryStatus().get("und").get(0).getFieldMultistageRecStatus() - 1] + System.getProperty("line.separator") + new SimpleDateFormat("dd.MM.yyyy").format(new Date(object.getFieldMultistages().get(0).getMultiStagesDates().get("und").get(0).getValue() * 1000L));


            // Statuses 1 to 3 pick a label background, and other values leave the current one.
            switch (object.getFieldMultistages().get(0).getMultiStagesRecoveryStatus().get("und").get(0).getFieldMultistageRecStatus()) {
                case 1: {
                    holder.object_stage_label.setBackgroundResource(R.drawable.stage_label_layout_1);

                }
                break;
                case 2: {
                    holder.object_stage_label.setBackgroundResource(R.drawable.stage_label_layout_2);
                }
                break;
                case 3: {
                    holder.object_stage_label.setBackgroundResource(R.drawable.stage_label_layout_3);
                }
                break;
            }
            holder.object_stage_label.setText(stage_label);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The row photo is the first photo of the first stage, loaded asynchronously into the
        // image view.
        String uri = CommonUtils.parsePublicUri(object.getFieldMultistages().get(0).getMultiStagesPhotoes().get("und").get(0).getUri());
        imageLoader.displayImage(uri, holder.object_image);

        if (object.getFieldDamageLevel() != null) {
            // A damage value of 1, 2 or 3 picks the status background. From Jelly Bean on,
            // setBackground is used; earlier versions need the older setBackgroundDrawable.
            switch (Integer.parseInt(object.getFieldDamageLevel().getFieldDamageLevelValue())) {
                case 1: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.textview_object_status.setBackground(context.getResources().getDrawable(R.drawable.damagelevel_label_layout_1));
                    } else {
                        holder.textview_object_status.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.damagelevel_label_layout_1));
                    }
                }
                break;
                case 2: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.textview_object_status.setBackground(context.getResources().getDrawable(R.drawable.damagelevel_label_layout_2));
                    } else {
                        holder.textview_object_status.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.damagelevel_label_layout_2));
                    }
                }
                break;

                case 3: {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.textview_object_status.setBackground(context.getResources().getDrawable(R.drawable.damagelevel_label_layout_3));
                    } else {
                        holder.textview_object_status.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.damagelevel_label_layout_3));
                    }
                }
                break;
            }
        }


        return v;
    }

    @Override
    public int getCount() {
        // This counts nodeList, not ArrayAdapter's internal list, so the count follows the latest
        // filter result.
        return nodeList.size();
    }

    @Override
    public NodeItem getItem(int position) {
        return nodeList.get(position);
    }

    static class ViewHolder {
        public ImageView object_image;
        public TextView object_name;
        public TextView textview_object_category;
        public TextView textview_object_status;
        public TextView object_stage_label;

    }

    private int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    @Override
    public Filter getFilter() {
        // One ResultFilter is made on first use and returned on every later call.
        if (filter == null) {
            filter = new ResultFilter();
        }
        return filter;
    }

    private class ResultFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Matching ignores case by lowering both the constraint and each title and address.
            String filterText = constraint.toString().toLowerCase();

            if (filterText != null && filterText.length() != 0) {
                ArrayList<NodeItem> gefilterteListe = new ArrayList<NodeItem>();
                ArrayList<NodeItem> ungefilterteListe = new ArrayList<NodeItem>();

                // The copy is made while holding the filter's own lock, so the loop below works on
                // a snapshot.
                synchronized (this) {
                    ungefilterteListe.addAll(ergebnisListeOriginal);
                }

                for (int i = 0, l = ungefilterteListe.size(); i < l; i++) {

                    NodeItem m = ungefilterteListe.get(i);
                    // The non-short-circuit | evaluates both the title and the address, and either
                    // one containing the text keeps the item; for example, "bridge" matches the
                    // title "Old Bridge".
                    if (m.getTitle().toLowerCase().contains(filterText)
                            | m.getFieldAddressString().toLowerCase().contains(filterText)
                            ) {
                        gefilterteListe.add(m);
                    }
                }

                results.values = gefilterteListe;
                results.count = gefilterteListe.size();

            } else {
                // An empty constraint returns the original list itself, not a copy, so nodeList
                // then refers to ergebnisListeOriginal.
                synchronized (this) {
                    results.values = ergebnisListeOriginal;
                    results.count = ergebnisListeOriginal.size();
                }
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // Stores the result in ergebnisListeGefiltert and shows it. An empty result invalidates
            // the view; otherwise observers are told the data changed.
            ergebnisListeGefiltert = (ArrayList<NodeItem>) results.values;
            nodeList = ergebnisListeGefiltert;
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }

        }
    }
}
