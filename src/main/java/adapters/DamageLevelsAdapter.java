/*
 * Shows damage level items in the same setting_item row layout the category list uses, with the
 * level's name as title and its subtitle as description. Views are inflated only when no recycled
 * row is given. Their children are looked up once and kept in a ViewHolder stored in the tag, then
 * refilled for each position.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvatra.R;

import java.util.ArrayList;

import model.DamageLevelItem;

public class DamageLevelsAdapter extends ArrayAdapter<model.DamageLevelItem> {
    private Context context;
    private static final String TAG = "SettingsAdapter";
    /**
     * This is the caller's list, also passed to the superclass; the count and the items are read
     * from this reference.
     */
    private ArrayList<model.DamageLevelItem> settingItems;

    public DamageLevelsAdapter(Context context, int resource, ArrayList<model.DamageLevelItem> objects) {
        super(context, resource, objects);
        this.context = context;
        this.settingItems = objects;
    }

    @Override
    public int getCount() {
        return settingItems.size();
    }

    @Override
    public model.DamageLevelItem getItem(int position) {
        return settingItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as its id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        model.DamageLevelItem setting = settingItems.get(position);

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.setting_item, null);
            holder = new ViewHolder();

            holder.setting_icon = (ImageView) v.findViewById(R.id.setting_icon);
            holder.setting_title = (TextView) v.findViewById(R.id.setting_title);
            holder.setting_desc = (TextView) v.findViewById(R.id.setting_desc);
            holder.setting_checkbox = (CheckBox) v.findViewById(R.id.setting_checkbox);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        // Damage levels carry no icon here, so the icon slot is set to transparent on every bind,
        // including reused rows.
        holder.setting_icon.setImageResource(android.R.color.transparent);
        holder.setting_title.setText(setting.getName());
        holder.setting_desc.setText(setting.getSubtitle());
        return v;
    }


    static class ViewHolder {
        ImageView setting_icon;
        TextView setting_title;
        TextView setting_desc;
        CheckBox setting_checkbox;
    }
}
