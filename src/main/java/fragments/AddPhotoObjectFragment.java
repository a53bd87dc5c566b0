/*
 * Lets the user build a list of photo stages, each photo taken with the camera or picked from the
 * gallery, and uploads every photo to the server as it is added. onActivityResult decodes the
 * image, starts sendBitmapToServer and appends a StageItem to stageList; updateStagesList then
 * rebuilds the adapter and wires per-row date, status and delete buttons. Date and status dialogs
 * find their row through choosedButton, which must be set before the dialog opens. The server
 * reply later fills in the item's fid. The Next button passes stageList to the host
 * AddNewObjectActivity only when checkConditionsForNextStep reports no errors.
 */
package fragments;

import adapters.StageAdapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import background.tasks.LoginAsync;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.talvatra.AddNewObjectActivity;
import com.talvatra.R;

import dialogs.DatePickerFragmentDialog;

import interfaces.IClickListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import library.CommonUtils;
import library.DataParsing;
import library.ServerUtils;

import model.FileObject;
import model.StageItem;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONException;
import org.json.JSONObject;

import singletons.SharedPrefsSingleton;

/**
 * Custom Fragment attached to an activity implementing IClickListener
 * User adds photoes and sends them to the server, every one is represented as StageItem
 *
 */
public class AddPhotoObjectFragment extends Fragment {
    private Button btnAddImage;
    private Button btnNext;
    private ListView listStages;
    /**
     * Used for receiving photo from camera
     */
    private Uri mImageUri;
    /**
     * Replaced with a new instance on every updateStagesList call, so listeners set on an older
     * adapter no longer apply.
     */
    StageAdapter stageAdapter;
    /**
     * Identify the clicked button
     */
    View choosedButton;
    /**
     * Single store of the stages; it outlives the view, so onCreateView can rebuild the list after
     * the view is recreated, and it is what the Next button hands to the host activity.
     */
    ArrayList<StageItem> stageList=new ArrayList<StageItem>();
    /**
     * Kept separately from stageList: +1 per added photo, -1 per deleted row, reset by clearList;
     * drives the count label.
     */
    int photo_counter = 0;
    TextView textview_photoes_count;
    CommonUtils commonUtils;
    /**
     * Last decoded bitmap; reset through bitmapRecycle before each new decode.
     */
    Bitmap photo;
    private final static String TAG = "AddPhotoObjectFragment";
    private IClickListener listener;

    public View getChoosedButton() {
        return choosedButton;
    }

    /**
     * Must run before a date or status dialog opens, because the dialog callbacks later find the
     * row through getParent() of this view.
     */
    public void setChoosedButton(View choosedButton) {
        this.choosedButton = choosedButton;
    }

    /**
     * Initilaize the main layout and set the listeners
     * @param inflater inflater
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.add_photo_object_fragment, container, false);
        Log.i(TAG, " onCreateView " + Integer.toString(stageList.size()));
        btnAddImage = (Button) view.findViewById(R.id.btnAddImage);
        listStages = (ListView) view.findViewById(R.id.listStages);
        btnNext = (Button) view.findViewById(R.id.btnNext);
        textview_photoes_count = (TextView) view.findViewById(R.id.textview_photoes_count);
        // On view recreation the old adapter points at the destroyed ListView, so the list is
        // rebound from the retained stageList.
        if (stageAdapter != null)
            updateStagesList();
        commonUtils=new CommonUtils();


        btnAddImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.add_photoes_dialogfragment);
                dialog.setTitle(getActivity().getResources().getString(R.string.textview_add_photo_dialog_title));
                Button btnAddPhoto_capture = (Button) dialog.findViewById(R.id.btnAddPhoto_capture);
                Button btnAddPhoto_disk = (Button) dialog.findViewById(R.id.btnAddPhoto_disk);
                btnAddPhoto_capture.setText(getActivity().getResources().getString(R.string.btn_add_photo_camera));
                btnAddPhoto_disk.setText(getActivity().getResources().getString(R.string.btn_add_photo_disk));

                btnAddPhoto_capture.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inserts an empty media row and keeps its URI through setImageUri; the
                        // capture intent below does not receive it, so the result arrives as a
                        // thumbnail in the intent extras.
                        setImageUri(getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues()));
                        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                            // Request code 13 selects the camera branch in onActivityResult; if no
                            // camera app resolves, nothing starts but the dialog still closes.
                            startActivityForResult(takePictureIntent, 13);
                        }
                        dialog.dismiss();
                    }
                });
                btnAddPhoto_disk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        // Request code 12 selects the gallery branch in onActivityResult.
                        startActivityForResult(i, 12);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }

        });

//Set the next tab to be active
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check for errors
                boolean errorFlag = checkConditionsForNextStep();
                // checkConditionsForNextStep returns true on error, so false means every stage has
                // a status and the list is not empty; only then is the list stored under
                // "stages_list" and tab 1 opened.
                if (errorFlag == false) {
                    ((AddNewObjectActivity) getActivity()).getBundleCommunicate().putParcelableArrayList("stages_list", stageList);
                    ((AddNewObjectActivity) getActivity()).mTabHost.setCurrentTab(1);
                }
            }
        });


        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement IClickListener, otherwise attaching fails with a
        // ClassCastException.
        try {
            listener = (IClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }


    DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {


        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            Calendar actualDate = Calendar.getInstance();
            actualDate.set(Calendar.YEAR, year);
            actualDate.set(Calendar.MONTH, monthOfYear);
            actualDate.set(Calendar.DATE, dayOfMonth);
            //update the text on clicked field
            Log.i(TAG, " date" + Integer.toString(actualDate.get(Calendar.MONTH)) + " " + Integer.toString(actualDate.get(Calendar.DATE)));
            // Calendar months start at 0, hence the +1: day 5 with monthOfYear 2 gives "5.3."
            // followed by the year.
            String date = String.valueOf(actualDate.get(Calendar.DATE)) + "." + String.valueOf(actualDate.get(Calendar.MONTH) + 1) + "." + String.valueOf(actualDate.get(Calendar.YEAR));
            ((Button) getChoosedButton()).setText(date);
            // The chosen button sits directly in the row view, so its parent gives the adapter
            // position of the stage to update.
            int position = listStages.getPositionForView((View) getChoosedButton().getParent());
            StageItem stageItem = stageAdapter.getItem(position);
            stageItem.setDate(date);
            stageAdapter.notifyDataSetChanged();
            Log.i(TAG + " sett the fid", stageAdapter.getItem(position).toString());
        }
    };

    /**
     * Opens the date picker preset to today; the selected date is applied by ondate to the row of
     * v.
     */
    private void showDatePicker(View v){
        DatePickerFragmentDialog date = new DatePickerFragmentDialog();
    /**
     * Set Up Current Date Into dialog
     */
    Calendar calendar = Calendar.getInstance();
    Bundle args = new Bundle();
    args.putInt("year", calendar.get(Calendar.YEAR));
    args.putInt("month", calendar.get(Calendar.MONTH));
    args.putInt("day", calendar.get(Calendar.DAY_OF_MONTH));
    date.setArguments(args);
    /**
     * Set Call back to capture selected date
     */
    date.setCallBack(ondate);
    // Recorded before showing so ondate can locate the row when the user confirms.
    setChoosedButton(v);
    date.show(getFragmentManager(), "Date Picker");
}

    private void showStatusesList(final View v){
        final CharSequence[] items=getActivity().getResources().getStringArray(R.array.field_recoverystage);
             AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.dialog_statuses_title));
        setChoosedButton(v);
        // -1 means no item is preselected.
        builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Button) v).setText(items[which]);
                int position = listStages.getPositionForView((View) getChoosedButton().getParent());
                StageItem stageItem = stageAdapter.getItem(position);
                // Status is stored 1-based as text: the first array entry (which = 0) is saved as
                // "1".
                stageItem.setStatus(Integer.toString(which+1));
                stageAdapter.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
      AlertDialog dialog= builder.create();
             dialog.show();
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        if (requestCode == 13 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    bitmapRecycle();
                    // Without an output URI the camera returns only a small thumbnail under the
                    // "data" extra.
                    photo = (Bitmap) data.getExtras().get("data");
                    String photoName =" photo" + Long.toString(System.currentTimeMillis());
                    // Always null here because the upload is asynchronous; the real fid is set on
                    // the item in the success callback.
                    String fid=addPhotoToServer(photo);
                    stageList.add(new StageItem(photo, photoName, fid,null,CommonUtils.getCurrentDateString()));
                    photo_counter += 1;
                    updateStagesList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                            filePathColumn, null, null, null);
                    // Assumes the picked URI yields one row with a file path; any failure is
                    // caught below and the photo is not added.
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    bitmapRecycle();
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes at one eighth of width and height, so a 4000x3000 image becomes
                    // 500x375, 1/64 of the pixels.
                    options.inSampleSize = 8;
                    photo = BitmapFactory.decodeFile(picturePath, options);
                    String fid=addPhotoToServer(photo);
                    stageList.add(new StageItem(photo, picturePath, fid,null,CommonUtils.getCurrentDateString()));
                    photo_counter += 1;
                    updateStagesList();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Send photo to server, work on ASYNC
     *
     * @param photo
     * @return
     */
    private String addPhotoToServer(Bitmap photo) {
        // Nothing assigns fid in this method, so callers always get null back.
        String fid=null;
        if (photo != null) {
            try {

                sendBitmapToServer(getActivity(), photo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return fid;
    }

    /**
     * Update the adapter of the listview
     */
    private void updateStagesList() {
        // The new adapter wraps stageList itself, so later changes to the list show after
        // notifyDataSetChanged.
        stageAdapter = new StageAdapter(getActivity(), R.layout.stage_item, stageList);
        listStages.setAdapter(stageAdapter);
        // The label stays in its previous state when the counter is 0; only the delete handler and
        // clearList hide it.
        if (photo_counter > 0) {
            textview_photoes_count.setVisibility(View.VISIBLE);
            textview_photoes_count.setText(getActivity().getResources().getString(R.string.textview_photo_add1) + " " + Integer.toString(photo_counter));
        }
        stageAdapter.setOnDateClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(v);
            }
        });
        stageAdapter.setOnStatusClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStatusesList(v);
            }
        });
        stageAdapter.setOnPhotoDeleteClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delete button's parent is the row, giving the position of the stage to drop.
                int position = listStages.getPositionForView((View) v.getParent());
                stageAdapter.remove(stageAdapter.getItem(position));
                stageAdapter.notifyDataSetChanged();
                // Counter follows deletions so the label matches the remaining photos; reaching 0
                // hides it.
                photo_counter -= 1;
                if (photo_counter == 0) {
                    textview_photoes_count.setVisibility(View.GONE);

                } else {
                    textview_photoes_count.setVisibility(View.VISIBLE);
                    textview_photoes_count.setText(getActivity().getResources().getString(R.string.textview_photo_add1) + " " + Integer.toString(photo_counter));
                }
            }
        });
    }

    /**
     * Preapre data for sending to the server
     *
     * @param context Context
     * @param bitmap  The bitmap to be sent
     */

    public void sendBitmapToServer(Context context, Bitmap bitmap) {

        try {
            StringEntity entity = null;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            JSONObject jsonParams = new JSONObject();

            // Temporary file from the bitmap, used only for its size and name in the JSON body.
            File file = ServerUtils.getFileFromBitmap(context, bitmap);
            // PNG is lossless, so the quality value 100 has no effect on the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byte_arr = stream.toByteArray();

            // The whole image travels Base64-encoded inside the JSON "file" field rather than as a
            // multipart part.
            String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);
            try {
                ContentBody fbody = new FileBody(file, "application/octet-stream", "UTF-8");

                jsonParams.put("filesize", file.length());
                jsonParams.put("filename", file.getName());
                jsonParams.put("file", image_str);
                // Uploader id comes from the logged-in user held by LoginAsync, so a login must
                // have completed first.
                jsonParams.put("uid", LoginAsync.user.getUId());
                Log.i(TAG + " params", Long.toString(file.length()) + " " + file.getName() + " " + fbody.toString());
                entity = new StringEntity(jsonParams.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            AsyncHttpClient client = new AsyncHttpClient();

            // Session cookie and CSRF token saved in shared preferences authenticate the request;
            // a missing key sends a null header value.
            client.addHeader("Cookie", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("cookie",
                    null));
            client.addHeader("X-CSRF-Token", SharedPrefsSingleton.getInstance().getSharedPrefs().getString("token",
                    null));
            client.addHeader("Content-Type", "application/json");

            client.post(context, "https://server.example/backend/manage/file.json", entity, "application/json", new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    // obtainMessage leaves what at 0, which is the case myHandler logs.
                    Message messageToSend = myHandler.obtainMessage();
                    messageToSend.obj = response;
                    myHandler.sendMessage(messageToSend);
                    FileObject fileObject = DataParsing.wrapFileObject(response);
                    // The returned fid goes to the item of the photo that was sent. This callback
                    // runs after onActivityResult has added that item, unless it was deleted since.
                    for (StageItem item : stageList) {
                        if (item.getPhoto() == bitmap) {
                            item.setFid(fileObject.getFid());
                        }
                    }
                    stageAdapter.notifyDataSetChanged();

                }

            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs the file object of a server response
     */
    public static Handler myHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only what = 0 is handled; messages from sendBitmapToServer always carry 0, so each
            // server response is logged.
            switch (msg.what) {
                case 0:
                    JSONObject response = (JSONObject) msg.obj;
                    Log.i(TAG, DataParsing.wrapFileObject(response).toString());
                    break;
                default:
                    break;
            }
        }
    };

    public Uri getImageUri() {
        return mImageUri;
    }

    public void setImageUri(Uri mImageUri) {
        this.mImageUri = mImageUri;
    }

    /**
     * Drops the reference to the previous bitmap so the next decode replaces it; it does not call
     * recycle, so rows still using that bitmap keep it.
     */
    private void bitmapRecycle() {
        if (photo != null && !photo.isRecycled()) {
            photo = null;
        }
    }

    /**
     * @return True if we have errors
     */
    public boolean checkConditionsForNextStep() {
        boolean errorFlag = false;
        // An empty list is itself an error and shows a toast.
        if (!stageList.isEmpty()) {
            for (StageItem item : stageList) {
                // Every stage without a status adds its own toast naming the photo, and the loop
                // keeps checking the rest.
                if (item.getStatus() == null) {
                    errorFlag = true;
                    Toast.makeText(getActivity(), getResources().getString(R.string.toast_empty_status) + item.getPhotoName(), Toast.LENGTH_SHORT).show();

                }
                // Rows still showing the placeholder date text get today's date; this runs even
                // when a status is missing.
                if (item.getDate().equalsIgnoreCase(getActivity().getResources().getString(R.string.textview_stage_add_date)))
                    item.setDate(CommonUtils.getCurrentDateString());
            }
            // Returns early with false when all stages passed; otherwise the true flag is returned
            // at the end.
            if (!errorFlag)
                return false;
        } else {
            errorFlag = true;
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.toast_empty_list_stages), Toast.LENGTH_SHORT).show();
        }
        return errorFlag;
    }

    /**
     * Needs the view and adapter to exist; it resets the counter and label and empties both the
     * adapter and stageList before refreshing.
     */
    public void clearList() {
        Log.i(TAG, " cleatList");
        textview_photoes_count.setVisibility(View.GONE);
        photo_counter = 0;
        stageAdapter.clear();
        stageList.clear();
        stageAdapter.notifyDataSetChanged();

    }


}
