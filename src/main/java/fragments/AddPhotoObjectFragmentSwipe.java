/*
 * Minimal variant of the photo fragment: it inflates the same layout, looks up the add button and
 * list, and fills a string list with three fixed values.
 */
package fragments;

import adapters.StageAdapter;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.talvatra.R;

import java.util.ArrayList;

import library.CommonUtils;

public class AddPhotoObjectFragmentSwipe extends Fragment {
    private Button btnAddImage;
    private EditText btnAddDate;
    private ListView listStages;

    StageAdapter stageAdapter;
    ArrayList<String> stageList=new ArrayList<String>();
    CommonUtils commonUtils;
    Bitmap photo;
    private final static  String TAG="AddPhotoObjectFragment";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_photo_object_fragment, container, false);
        Log.i(TAG, " onCreateView " + Integer.toString(stageList.size()));
        btnAddImage = (Button) view.findViewById(R.id.btnAddImage);
        listStages = (ListView) view.findViewById(R.id.listStages);
      // The three values are appended on every view creation, so a second onCreateView leaves six
      // entries; the log above shows the size before adding.
      stageList.add("1");
      stageList.add("12");
      stageList.add("131");

        return view;
    }

}
