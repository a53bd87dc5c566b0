/*
 * Builds one settings list out of three groups of model items (categories, damage levels and
 * statuses) and ends it with a row of two buttons. Each group is drawn under a label row whose
 * text comes from labels. getView turns a flat position into a group and an index, inflates a
 * fresh row, and hands item rows to one of the setResource methods, which fill the shared holder
 * and bind the checkbox. Checkbox changes write straight into the model items, so the lists passed
 * in end up holding the chosen filters; statuses act as a single choice. The button row reports
 * clicks through ISettingsClickListener, which must be set before either button is pressed.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvatra.R;

import java.util.ArrayList;

import library.CommonUtils;

import model.CategoryItem;
import model.DamageLevelItem;
import model.StatusItem;

public class SettingsCustomAdapter extends ArrayAdapter<CategoryItem> {


    /**
     * Used to fetch the LayoutInflater for every row.
     */
    private final Context context;
    /**
     * One label row sits ahead of each group; the position arithmetic in getView adds it once for
     * each group already passed.
     */
    private final int CATEGORY_OFFSET =1;
    /**
     * Group titles read by index: 0 for categories, 1 for damage levels, 2 for statuses. getCount
     * and the status index also add labels.length, so the layout in getView assumes exactly three
     * entries.
     */
    String[] labels;



    private static final String TAG = "SettingsCustomAdapter";

    private static final int BUTTON_ROW = 1;

    /**
     * Set only when the button row is built; each build replaces them.
     */
    private Button btn_settings_filter;
    private Button btn_settings_cancel;

    /**
     * view, inflater and holder are working state for the getView call in progress; the
     * setResource methods read holder, so they only work right after getView has filled it.
     */
    private View view;
    private LayoutInflater inflater;
    private ViewHolder holder;

    private ArrayList<CategoryItem> itemCategoryList;
    private ArrayList<DamageLevelItem> itemDamageLevelArray;
    private ArrayList<StatusItem> itemStatusArray;

    ImageLoader imageLoader = ImageLoader.getInstance();

    //listener notified when a filter button is clicked
    ISettingsClickListener iSettingsClickListener;

    /**
     * Callback for the button row: cancel reports 33 and filter reports 34.
     */
    public interface ISettingsClickListener {
        public void onButtonClicked(int buttonId);

    }

    /**
     * The button handlers call this listener without a null check, so it must be set before the
     * button row can be clicked.
     */
    public void setSettingsClickListener(ISettingsClickListener eventListener){
        iSettingsClickListener = eventListener;
    }



    /**
     * The three lists are kept by reference and edited in place by the checkbox handlers. Only the
     * category list is given to ArrayAdapter; getCount is overridden so the row count covers all
     * three.
     */
    public SettingsCustomAdapter(Context context, ArrayList<CategoryItem> itemCategoryList, ArrayList<DamageLevelItem> itemDamageLevelArray,ArrayList<StatusItem>itemStatusArray,String[] labels) {
        super(context, R.layout.settings_activity, itemCategoryList);


        this.context=context;
        this.itemCategoryList = itemCategoryList;
        this.itemDamageLevelArray=itemDamageLevelArray;
        this.itemStatusArray=itemStatusArray;
        this.labels=labels;
    }


    @Override
    public int getCount() {
        // Item rows plus one row per label plus the button row. Example: 4 categories, 3 damage
        // levels, 2 statuses and 3 labels give 4+3+2+1+3 = 13 rows, positions 0 to 12.
        return itemCategoryList.size()+itemDamageLevelArray.size()+itemStatusArray.size()+CATEGORY_OFFSET+labels.length ;
      }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
         // convertView is ignored, so every call inflates a new row with a new checkbox that has
         // no listener yet.
         inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.setting_item, parent, false);

        //holder pattern implementation
         holder = new ViewHolder();
        holder.setting_title = (TextView) view.findViewById(R.id.setting_title);
        holder.setting_desc = (TextView) view.findViewById(R.id.setting_desc);

        holder.setting_icon = (ImageView) view.findViewById(R.id.setting_icon);
        holder.setting_checkbox = (CheckBox) view.findViewById(R.id.setting_checkbox);


        //if getView() is calling on a category row

        if(position<=itemCategoryList.size()){
            //set the groupe label in  the the first row of category items
            if (position==0) {
                //show groupe label
                view = inflater.inflate(R.layout.row_label_category, parent, false);
                // Label rows swap in the row_label_category layout and discard the setting_item
                // view inflated above. With 4 categories, positions 0 to 4 land in this group: 0
                // is the label and 1 to 4 map to indices 0 to 3.
                TextView textLabel = (TextView) view.findViewById(R.id.textViewGroupe);
                textLabel.setText(labels[0]);
            }else{
                // Position 1 is the first category, so index = position - CATEGORY_OFFSET.
                setResourceCategoryItem(position-CATEGORY_OFFSET);

            }

            //if getView() is calling on a damage level row
        }else if (position>=itemCategoryList.size()+CATEGORY_OFFSET && position<(itemCategoryList.size()+CATEGORY_OFFSET+itemDamageLevelArray.size()+CATEGORY_OFFSET)){
            // The damage label sits right after the last category row; in the example it is
            // position 5, and the group covers positions 5 to 8.
            if (position==itemCategoryList.size()+CATEGORY_OFFSET) {
                view = inflater.inflate(R.layout.row_label_category, parent, false);
                TextView textLabel = (TextView) view.findViewById(R.id.textViewGroupe);
                textLabel.setText(labels[1]);
            }else {
                // Subtracts the category rows, their label and this group's label: position 6
                // gives 6-(4+1+1) = index 0, position 8 gives index 2.
                setResourceDamageItem(parent,position-(itemCategoryList.size()+CATEGORY_OFFSET+CATEGORY_OFFSET));

            }






            //if getView() is calling on a status row
        }else if (position>=itemCategoryList.size()+CATEGORY_OFFSET+itemDamageLevelArray.size()+CATEGORY_OFFSET && position<(itemCategoryList.size()+CATEGORY_OFFSET+itemDamageLevelArray.size()+CATEGORY_OFFSET+itemStatusArray.size()+CATEGORY_OFFSET)){
            //set the groupe label in  the the first row of status items
            if (position==itemCategoryList.size()+CATEGORY_OFFSET+itemDamageLevelArray.size()+CATEGORY_OFFSET) {
                //show groupe label
                view = inflater.inflate(R.layout.row_label_category, parent, false);
                // The status label follows the damage rows: position 9 in the example, with the
                // group covering positions 9 to 11.
                TextView textLabel = (TextView) view.findViewById(R.id.textViewGroupe);
                textLabel.setText(labels[2]);
            }else{
                // Here labels.length stands for the category, damage and status label rows:
                // position 10 gives 10-(4+3+3) = index 0, position 11 gives index 1.
                setResourceStatusItem(parent,position-(itemCategoryList.size()+itemDamageLevelArray.size()+labels.length));

            }


            //if getView() is calling on last Item position  position     start at 0
        }else if (position==itemCategoryList.size()+itemDamageLevelArray.size()+itemStatusArray.size()+labels.length){
            //show the filter buttons

            view = inflater.inflate(R.layout.filter_button_row, parent, false);
            // The last position, 12 in the example, gets the cancel and filter buttons; new click
            // handlers are attached every time this row is built.
            btn_settings_cancel=(Button) view.findViewById(R.id.btn_settings_cancel) ;
            btn_settings_filter= (Button)view.findViewById(R.id.btn_settings_filter) ;
            //set button click listener to interact with the context of the SettingsActivity

            btn_settings_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // calling the onButtonClicked Method  of the ISettingsClickListener Interface
                    iSettingsClickListener.onButtonClicked(33);
                }
            });
            btn_settings_filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // calling the onButtonClicked Method  of the ISettingsClickListener Interface
                    iSettingsClickListener.onButtonClicked(34);
                }
            });


        }


        // Returns whichever layout the branches above left in view.
        return view;
    }


    /**
     * Binds the status item at index position; unlike the other groups, checking a status clears
     * every other status.
     */
    private void setResourceStatusItem(ViewGroup parent,final int position){



        holder.setting_title.setText(itemStatusArray.get(position).getStatusTitle());
        holder.setting_desc.setText(itemStatusArray.get(position).getStatusDescription());


        // The checkbox has no listener yet, so setting its initial state here fires nothing.
        // Attaching the listener first would run the exclusive logic below during binding.
        holder.setting_checkbox.setChecked(itemStatusArray.get(position).getStatusItemStatus());
        holder.setting_icon.setImageResource(android.R.color.transparent);


        holder.setting_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {


                // Checking keeps this status and unchecks all items with a different id.
                if(isChecked){
                    itemStatusArray.get(position).setStatusItemStatus(true);



                    for (StatusItem item: itemStatusArray) {

                        // Compares by id, so other items that share this id stay checked.
                        if (item.getId() != itemStatusArray.get(position).getId()){
                            item.setStatusItemStatus(false);
                        }
                    }

                    // Needed because the other status rows still show their old checkbox state
                    // until they are rebuilt.
                    notifyDataSetChanged();

                }else{
                    // Unchecking leaves no status selected; no redraw is needed because no other
                    // row changed.
                    itemStatusArray.get(position).setStatusItemStatus(false);

                }
            }
        });

    }

    /**
     * Binds the damage level at index position; each level toggles on its own.
     */
    private void setResourceDamageItem(ViewGroup parent,final int position){
        holder.setting_title.setText(itemDamageLevelArray.get(position).getName());
        holder.setting_desc.setText(itemDamageLevelArray.get(position).getSubtitle());
        // Set before the listener exists, so binding does not write back into the model.
        holder.setting_checkbox.setChecked(itemDamageLevelArray.get(position).getDamagelevelStatus());
        holder.setting_icon.setImageResource(android.R.color.transparent);

        holder.setting_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    itemDamageLevelArray.get(position).setDamagelevelStatus(true);
                }else{
                    itemDamageLevelArray.get(position).setDamagelevelStatus(false);
                }
            }
        });

    }
    /**
     * Binds the category at index position and loads its icon when one is set.
     */
    private void setResourceCategoryItem(final int position){

        holder.setting_title.setText(itemCategoryList.get(position).getName());
        holder.setting_desc.setText(itemCategoryList.get(position).getDescription());

        if(itemCategoryList.get(position).getIcon()!=null) {

            // The icon uri is converted by CommonUtils.parsePublicUri, then the image loader puts
            // the image into the row's icon view.
            String imgUriParsed= CommonUtils.parsePublicUri(itemCategoryList.get(position).getIcon().getUri());

            imageLoader.displayImage(imgUriParsed,
                    holder.setting_icon);

        }else{
            // Without an icon, the view is cleared to transparent.
            holder.setting_icon.setImageResource(android.R.color.transparent);

        }
        holder.setting_checkbox.setChecked(itemCategoryList.get(position).getCategoryStatus());
        // Writes each toggle back into the category item; categories toggle independently, like
        // damage levels.
        holder.setting_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    itemCategoryList.get(position).setCategoryStatus(true);
                }else{
                    itemCategoryList.get(position).setCategoryStatus(false);
                }
            }
        });
    }

    /**
     * References into one setting_item row, rebuilt on each getView call rather than stored on the
     * view.
     */
    static class ViewHolder{
         public TextView setting_title;
         public TextView setting_desc;
         public ImageView setting_icon;
          public CheckBox setting_checkbox;
          public TextView textLabel;


    }




}
