/*
 * Adapts category items to a spinner, drawing each as a single text row from the spinner_item
 * layout. The row's label is the item's toString. Rows are inflated once and reused through a
 * ViewHolder kept in the view's tag. Only getView is overridden, so the open dropdown list is
 * drawn by ArrayAdapter itself from the resource given to the constructor.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvatra.R;

import java.util.ArrayList;

import model.CategoryItem;

public class CategoriesSpinnerAdapter extends ArrayAdapter<model.CategoryItem> {
    private Context context;
    private static final String TAG = "SettingsAdapter";
    private ArrayList<model.CategoryItem> settingItems;
    ImageLoader imageLoader = ImageLoader.getInstance();

    public CategoriesSpinnerAdapter(Context context, int resource, ArrayList<model.CategoryItem> objects) {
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
        // The position is returned as the id; nothing here maps it to a category id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder;
        model.CategoryItem setting = settingItems.get(position);

        if (v == null) {
            LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.spinner_item, null);
            holder = new ViewHolder();

            holder.category_title = (TextView) v.findViewById(R.id.text1);

            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // The label is whatever CategoryItem.toString returns, not getName.
        holder.category_title.setText(setting.toString());
        return v;
    }


    static class ViewHolder {
        TextView category_title;
    }
}
