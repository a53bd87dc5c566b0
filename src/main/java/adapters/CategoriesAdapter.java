/*
 * Binds a list of category items to rows of the setting_item layout, showing each one's icon, name
 * and description. getView inflates a row only when no recycled view is given. It keeps the row's
 * child views in a ViewHolder stored as the view's tag and refills them for the position on every
 * call. Icons are fetched through the shared image loader from the URI that
 * CommonUtils.parsePublicUri builds from the icon's stored URI.
 */
package adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvatra.R;

import java.util.ArrayList;

import library.CommonUtils;

import model.CategoryItem;

public class CategoriesAdapter extends ArrayAdapter<model.CategoryItem> {
    private Context context;
    private static final String TAG = "SettingsAdapter";
    /**
     * This is the same list handed to the superclass, and getCount and getItem read it directly,
     * so rows follow the caller's list once the adapter is notified of changes.
     */
    private ArrayList<model.CategoryItem> settingItems;
    ImageLoader imageLoader = ImageLoader.getInstance();

    public CategoriesAdapter(Context context, int resource, ArrayList<model.CategoryItem> objects) {
        super(context, resource, objects);
        this.context = context;
        this.settingItems = objects;
    }

    @Override
    public int getCount() {
        return settingItems.size();
    }

    @Override
    public model.CategoryItem getItem(int position) {
        return settingItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position is used as the id, so an id names a position, not a category.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        model.CategoryItem setting = settingItems.get(position);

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
        // A category without an icon is logged and given a transparent image, which also clears
        // any icon left in a recycled row.
        if (setting.getIcon() != null) {
            String uri = CommonUtils.parsePublicUri(setting.getIcon().getUri());
            imageLoader.displayImage(uri, holder.setting_icon);
        } else {
            Log.i(TAG, setting.toString());
            holder.setting_icon.setImageResource(android.R.color.transparent);
        }
        holder.setting_title.setText(setting.getName());
        holder.setting_desc.setText(setting.getDescription());
        return v;
    }


    static class ViewHolder {
        ImageView setting_icon;
        TextView setting_title;
        TextView setting_desc;
        CheckBox setting_checkbox;
    }
}
