/*
 * Runs a repair-request form with a title, a type chosen from a server-supplied list, a
 * description, an address, an optional time and a phone number, plus up to three photos. On
 * creation it fetches the type list, and the commit button stays disabled until that fetch
 * succeeds. Each photo slot goes through a chain: camera or gallery, then a crop written into a
 * fixed file for that slot, then an immediate multipart upload whose returned URL is kept for the
 * slot. Commit validates the required fields, asks for confirmation and posts every field with the
 * stored URLs. mCurrentImageIndex carries the slot across the chain of activity results.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.request.MultiPartStringRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.view.ActionSheetDialog;
import com.welvoro.hicampus.view.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the back, list, type and commit buttons, and as the focus
 * listener for every text field.
 */
public class MaintenanceInputActivity extends Activity implements View.OnClickListener, View.OnFocusChangeListener {

    //	照相
    private static final int PHOTO_REQUEST_CAMERA = 2;
    //	从相册中选择图片
    private static final int PHOTO_REQUEST_PICK = 1;
    //	裁剪图片
    private static final int PHOTO_REQUEST_CUT = 3;
    private static final int PHOTO_REQUEST_EDIT = 4;
    private Button mBackButton;
    private Button mMineButton;
    private EditText mTitleEdit;
    private View mTypeButton;
    private TextView mTypeTextView;
    private EditText mDescriptionEdit;
    private EditText mAddressEdit;
    private EditText mTimeEdit;
    private EditText mTelEdit;

    //    add image
    private String mDeployImage1 = "upload_image1.png";
    private String mDeployImage2 = "upload_image2.png";
    private String mDeployImage3 = "upload_image3.png";
    /**
     * Indexed by slot 0 to 2, in the same order as the image views, the delete buttons and
     * mPicUrl1 to mPicUrl3.
     */
    private File[] mFiles;
    private ImageView mPicImageView1;
    private ImageView mPicImageView2;
    private ImageView mPicImageView3;
    private Button mPicDeleteButton1;
    private Button mPicDeleteButton2;
    private Button mPicDeleteButton3;

    /**
     * Server URL of the uploaded image for each slot. It is null until an upload succeeds and is
     * reset to null when the slot's delete button is pressed; commit sends an empty string for
     * null.
     */
    private String mPicUrl1;
    private String mPicUrl2;
    private String mPicUrl3;

    private Button mCommitButton;

    /**
     * Marks per slot file whether it currently holds a shown image: showImage sets true and the
     * delete buttons set false.
     */
    private Map<File, Boolean> mFileSet = new HashMap<>();
    /**
     * Slot whose image flow is in progress. It is set before addImage and read again when each
     * activity result arrives, so the whole camera or pick, then crop, then show sequence works on
     * one slot.
     */
    private int mCurrentImageIndex = 0;
    private MaintenanceTypePopup mMaintenanceTypePopup;
    /**
     * Null until loadMaintenanceTypes succeeds. While it is null, showMaintenanceTypePopup does
     * nothing and the adapter reports zero items.
     */
    private List<MaintenanceType> maintenanceTypeList;
    /**
     * Id of the chosen type; -1 means nothing is chosen yet, and tryToCommit rejects any value
     * below 0.
     */
    private int mSelectedType = -1;

    /**
     * Maps the tapped image view to its slot index before starting addImage. A view that matches
     * none of the three leaves the previous index in place.
     */
    private class AddImageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (v == mPicImageView1) {
                mCurrentImageIndex = 0;
            } else if (v == mPicImageView2) {
                mCurrentImageIndex = 1;
            } else if (v == mPicImageView3) {
                mCurrentImageIndex = 2;
            }
            addImage();
        }
    }

    /**
     * Built by Gson from each element of the server's type list; the JSON keys "id" and "type"
     * fill the fields of the same names, and the no-argument constructor lets Gson create
     * instances.
     */
    private static class MaintenanceType {
        int id;
        String type;

        public MaintenanceType() {

        }

        public MaintenanceType(int id, String type) {
            this.id = id;
            this.type = type;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * Drop-down listing the loaded types. Picking one copies its text into the type label, stores
     * its id in mSelectedType and closes the popup.
     */
    private class MaintenanceTypePopup extends PopupWindow {
        public MaintenanceTypePopup() {
            super(MaintenanceInputActivity.this);
            setAnimationStyle(android.R.style.Animation_Dialog);
            init();
        }

        private void init() {
            LayoutInflater inflater = LayoutInflater.from(MaintenanceInputActivity.this);

            View layout = inflater.inflate(R.layout.popup_maintenance_type, null);
            setContentView(layout);

            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            // Focusable plus outside-touchable, together with the non-null background set below,
            // lets a tap outside the popup dismiss it.
            setFocusable(true);
            setOutsideTouchable(true);
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            final MaintenanceTypeAdapter adapter = new MaintenanceTypeAdapter();
            ListView listView = (ListView) layout.findViewById(R.id.list_view);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The adapter's positions index straight into maintenanceTypeList, so the item
                    // here is the one whose text was shown in that row.
                    MaintenanceType maintenanceType = (MaintenanceType) adapter.getItem(position);
                    mTypeTextView.setText(maintenanceType.type);
                    mSelectedType = maintenanceType.id;
                    dismiss();
                }
            });
        }
    }

    private static class MaintenanceTypeViewHolder {
        TextView titleTextView;
    }

    /**
     * Reads the activity's maintenanceTypeList on every call rather than holding a copy; item ids
     * are simply the row positions.
     */
    private class MaintenanceTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return maintenanceTypeList == null ? 0 : maintenanceTypeList.size();
        }

        @Override
        public Object getItem(int position) {
            return maintenanceTypeList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MaintenanceTypeViewHolder holder;
            // A row layout is inflated only when there is no recycled view; the title TextView is
            // cached in the view's tag so recycled rows skip the lookup.
            if (convertView == null) {
                convertView = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.item_maintenance_type, null);
                holder = new MaintenanceTypeViewHolder();
                holder.titleTextView = (TextView) convertView.findViewById(R.id.title_text);
                convertView.setTag(holder);
            } else {
                holder = (MaintenanceTypeViewHolder) convertView.getTag();
            }

            MaintenanceType maintenanceType = maintenanceTypeList.get(position);
            holder.titleTextView.setText(maintenanceType.type);

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maintenance_input);
        initComponents();
    }

    private void initComponents() {
        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(this);
        mMineButton = (Button) findViewById(R.id.mine_btn);
        mMineButton.setOnClickListener(this);
        mTitleEdit = (EditText) findViewById(R.id.title_edit);
        mTitleEdit.setOnFocusChangeListener(this);
        mTypeButton = findViewById(R.id.type_btn);
        mTypeButton.setOnClickListener(this);
        mTypeTextView = (TextView) findViewById(R.id.type_text);
        mDescriptionEdit = (EditText) findViewById(R.id.description_edit);
        mDescriptionEdit.setOnFocusChangeListener(this);
        mAddressEdit = (EditText) findViewById(R.id.address_edit);
        mAddressEdit.setOnFocusChangeListener(this);
        mTimeEdit = (EditText) findViewById(R.id.time_edit);
        mTimeEdit.setOnFocusChangeListener(this);
        mTelEdit = (EditText) findViewById(R.id.tel_edit);
        mTelEdit.setOnFocusChangeListener(this);

        final AddImageClickListener addListener = new AddImageClickListener();
        mPicImageView1 = (ImageView) findViewById(R.id.pic1_image);
        mPicImageView2 = (ImageView) findViewById(R.id.pic2_image);
        mPicImageView3 = (ImageView) findViewById(R.id.pic3_image);
        mPicImageView1.setOnClickListener(addListener);
        mPicImageView2.setOnClickListener(addListener);
        mPicImageView3.setOnClickListener(addListener);

        mPicDeleteButton1 = (Button) findViewById(R.id.pic1_delete_btn);
        mPicDeleteButton2 = (Button) findViewById(R.id.pic2_delete_btn);
        mPicDeleteButton3 = (Button) findViewById(R.id.pic3_delete_btn);

        mCommitButton = (Button) findViewById(R.id.commit_btn);
        mCommitButton.setOnClickListener(this);

        // Disabled before the type request starts; only onLoadMaintenanceTypesSuccess enables it,
        // so a report cannot be sent without a type list.
        setCommitButtonEnabled(false);

        // The three slot files share one directory under external storage, e.g.
        // hicampus/maintenance/upload_image1.png for slot 0; addImage creates the directory when
        // it is missing.
        File file1 = new File(Environment.getExternalStorageDirectory() + File.separator + "hicampus/maintenance/", mDeployImage1);
        File file2 = new File(Environment.getExternalStorageDirectory() + File.separator + "hicampus/maintenance/", mDeployImage2);
        File file3 = new File(Environment.getExternalStorageDirectory() + File.separator + "hicampus/maintenance/", mDeployImage3);
        mFileSet.put(file1, false);
        mFileSet.put(file2, false);
        mFileSet.put(file3, false);
        mFiles = new File[3];
        mFiles[0] = file1;
        mFiles[1] = file2;
        mFiles[2] = file3;

        // Started last, because its callbacks touch views such as the commit button that are
        // looked up above.
        loadMaintenanceTypes();
    }

    @Override
    public void onClick(View v) {
        if (v == mBackButton) {
            finish();
        } else if (v == mMineButton) {
            jumpToMaintenanceListPage();
        } else if (v == mTypeButton) {
            showMaintenanceTypePopup();
        } else if (v == mCommitButton) {
            tryToCommit();
        }
    }

    /**
     * When a field gains focus, the caret moves to the index equal to the trimmed text's length;
     * once an earlier blur has trimmed the field, that is the end of the text. On blur the text is
     * replaced by its trimmed form, e.g. "  abc " becomes "abc".
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v instanceof EditText) {
            EditText editText = (EditText) v;
            String text = editText.getText().toString().trim();
            if (hasFocus) {
                editText.setSelection(text.length());
            } else {
                editText.setText(text);
            }
        }
    }

    /**
     * Opens the web view activity built with the code 60 so the user can see their submitted
     * requests.
     */
    private void jumpToMaintenanceListPage() {
        Intent intent = InteractiveWebViewActivity.createIntent(this, 60);
        startActivity(intent);
    }

    /**
     * A new popup is built only when none is showing; a second tap while it is open does nothing.
     * The dismiss listener clears the reference so the next tap builds a fresh popup.
     */
    private void showMaintenanceTypePopup() {
        if (mMaintenanceTypePopup == null || !mMaintenanceTypePopup.isShowing()) {
            // Types not loaded yet, or the load failed: the tap is ignored without any message.
            if (maintenanceTypeList == null) {
                return;
            }

            mMaintenanceTypePopup = new MaintenanceTypePopup();
            mMaintenanceTypePopup.setAnimationStyle(android.R.style.Animation_Dialog);
            mMaintenanceTypePopup.showAsDropDown(mTypeButton);
            mMaintenanceTypePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mMaintenanceTypePopup = null;
                }
            });
        }
    }

    /**
     * Makes sure the slot directory exists, then offers taking a photo or picking one from the
     * album. The action sheet is not cancelable, so the user must pick one of its items.
     */
    public void addImage() {
        String dirPath = Environment.getExternalStorageDirectory() + File.separator + "hicampus/maintenance/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        new ActionSheetDialog(MaintenanceInputActivity.this)
                .builder()
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Red
                        , new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // The camera writes the full image straight into the current slot's file
                        // through EXTRA_OUTPUT, so its result carries no data and onActivityResult
                        // reads the file instead.
                        Intent cameraintent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        cameraintent
                                .putExtra(
                                        MediaStore.EXTRA_OUTPUT,
                                        Uri.fromFile(mFiles[mCurrentImageIndex]));
                        startActivityForResult(cameraintent, PHOTO_REQUEST_CAMERA);
                    }
                }).addSheetItem("从相册中选取", ActionSheetDialog.SheetItemColor.Blue,
                new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        // The gallery result returns the chosen image's content Uri in the result
                        // intent's data.
                        Intent pickIntent = new Intent(Intent.ACTION_PICK);
                        pickIntent.setDataAndType(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                "image/*");
                        startActivityForResult(pickIntent, PHOTO_REQUEST_PICK);
                    }
                }).show();
    }


    /**
     * Moves the photo flow forward: a picked image or a camera capture goes to the crop step, and
     * a finished crop goes to showImage. Any result other than RESULT_OK, such as a cancel, does
     * nothing, so the slot keeps its previous state.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == RESULT_OK) {
            Uri uri = null;
            switch (requestCode) {
                case PHOTO_REQUEST_PICK:
                    // Picked images come back as a Uri in the intent; the crop step then writes
                    // its output into the slot file.
                    uri = intent.getData();
                    startPhotoZoom(uri);
                    break;
                case PHOTO_REQUEST_CAMERA:
                    // Camera images were written to the slot file, so the crop reads from and
                    // writes to that same file.
                    uri = Uri.fromFile(mFiles[mCurrentImageIndex]);
                    startPhotoZoom(uri);
                    break;
                case PHOTO_REQUEST_CUT:
                    showImage();
                    break;
                default:
                    break;
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Acts only if the crop output file exists. It marks the slot as filled, shows the decoded
     * image and reveals the delete button. It disables the image view so another tap cannot
     * restart the flow on a filled slot. The delete listener undoes all of that and clears the
     * slot's URL.
     */
    private void showImage() {
        if (mFiles[mCurrentImageIndex].exists()) {
            mFileSet.remove(mFiles[mCurrentImageIndex]);
            mFileSet.put(mFiles[mCurrentImageIndex], true);
            switch (mCurrentImageIndex) {
                case 0:
                    mPicImageView1.setImageBitmap(BitmapFactory.decodeFile(mFiles[mCurrentImageIndex].getAbsolutePath()));
                    mPicDeleteButton1.setVisibility(View.VISIBLE);
                    mPicImageView1.setEnabled(false);
                    mPicDeleteButton1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPicImageView1.setImageResource(R.drawable.icon_add_image);
                            mPicImageView1.setEnabled(true);
                            mPicDeleteButton1.setVisibility(View.INVISIBLE);
                            mFileSet.remove(mFiles[0]);
                            mFileSet.put(mFiles[0], false);
                            mPicUrl1 = null;
                        }
                    });
                    break;
                case 1:
                    mPicImageView2.setImageBitmap(BitmapFactory.decodeFile(mFiles[mCurrentImageIndex].getAbsolutePath()));
                    mPicDeleteButton2.setVisibility(View.VISIBLE);
                    mPicImageView2.setEnabled(false);
                    mPicDeleteButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPicImageView2.setImageResource(R.drawable.icon_add_image);
                            mPicImageView2.setEnabled(true);
                            mPicDeleteButton2.setVisibility(View.INVISIBLE);
                            mFileSet.remove(mFiles[1]);
                            mFileSet.put(mFiles[1], false);
                            mPicUrl2 = null;
                        }
                    });
                    break;
                case 2:
                    mPicImageView3.setImageBitmap(BitmapFactory.decodeFile(mFiles[mCurrentImageIndex].getAbsolutePath()));
                    mPicDeleteButton3.setVisibility(View.VISIBLE);
                    mPicImageView3.setEnabled(false);
                    mPicDeleteButton3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mPicImageView3.setImageResource(R.drawable.icon_add_image);
                            mPicImageView3.setEnabled(true);
                            mPicDeleteButton3.setVisibility(View.INVISIBLE);
                            mFileSet.remove(mFiles[2]);
                            mFileSet.put(mFiles[2], false);
                            mPicUrl3 = null;
                        }
                    });
                    break;
            }

            // 上传裁剪后的图片
            uploadImage(mCurrentImageIndex, mFiles[mCurrentImageIndex]);
        }
    }

    /**
     * Asks a crop activity, started through the action string, to crop to a 4:3 ratio and output
     * 200 by 150 pixels (200/150 = 4/3). The output goes to the current slot's file, which is
     * where showImage reads it back.
     */
    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 4);
        intent.putExtra("aspectY", 3);
        intent.putExtra("output", Uri.fromFile(mFiles[mCurrentImageIndex]));
        // outputX outputY 是裁剪图片宽高
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 150);
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    /**
     * Posts the file in a multipart request under the field "pic" with no text fields. A result of
     * "ok" means "data" holds the image URL, which is stored for imagePosition. Another result
     * shows the server's errmsg as a toast, and any parse failure or network error shows a generic
     * failure toast. The progress dialog is dismissed on every path. imagePosition is captured as
     * final, so a later change to mCurrentImageIndex cannot send the URL to a different slot.
     */
    private void uploadImage(final int imagePosition, File file) {
        AppUtils.showProgressDialog(this, false);

        String url = "http://203.0.113.10/hicampus/mobile/user/image/upload";
        final Map<String, File> files = new HashMap<String, File>();
        files.put("pic", file);
        final Map<String, String> params = new HashMap<String, String>();

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("response: " + response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("result");
                    if ("ok".equals(result)) {
                        String url = jsonObject.getString("data");
                        onUploadImageSuccess(imagePosition, url);
                        AppUtils.dismissProgressDialog();
                    } else {
                        String errorMessage = jsonObject.getString("errmsg");
                        onUploadImageFailure(errorMessage);
                        AppUtils.dismissProgressDialog();
                    }
                } catch (Exception e) {
                    onUploadImageFailure();
                    AppUtils.dismissProgressDialog();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onUploadImageFailure();
                AppUtils.dismissProgressDialog();
            }
        };

        MultiPartStringRequest multiPartRequest = new MultiPartStringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public Map<String, File> getFileUploads() {
                return files;
            }

            @Override
            public Map<String, String> getStringUploads() {
                return params;
            }
        };

        multiPartRequest.useCommonErrorHandling(this);
        AppUtils.getMultiPartRequestQueue().add(multiPartRequest);
    }

    /**
     * Positions other than 0, 1 or 2 are ignored, leaving all three URLs unchanged.
     */
    private void onUploadImageSuccess(int imagePosition, String url) {
        if (imagePosition == 0) {
            mPicUrl1 = url;
        } else if (imagePosition == 1) {
            mPicUrl2 = url;
        } else if (imagePosition == 2) {
            mPicUrl3 = url;
        }
    }

    private void onUploadImageFailure() {
        onUploadImageFailure("图片上传失败");
    }

    private void onUploadImageFailure(String message) {
        showToast(message);
    }

    private void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks title, type, description, address and phone in that order and stops at the first one
     * missing, with a toast and focus on that field. Text is trimmed first, so a title of "  "
     * counts as empty. The time field is not checked.
     */
    private void tryToCommit() {
        String title = mTitleEdit.getText().toString().trim();

        if (title.length() == 0) {
            showToast("请输入标题");
            mTitleEdit.requestFocus();
            return;
        }

        if (mSelectedType < 0) {
            showToast("请输入维修类型");
            mTypeTextView.requestFocus();
            return;
        }

        String description = mDescriptionEdit.getText().toString().trim();
        if (description.length() == 0) {
            showToast("请输入详细描述");
            mDescriptionEdit.requestFocus();
            return;
        }

        String address = mAddressEdit.getText().toString().trim();
        if (address.length() == 0) {
            showToast("请输入地点");
            mAddressEdit.requestFocus();
            return;
        }

        String tel = mTelEdit.getText().toString().trim();
        if (tel.length() == 0) {
            showToast("请输入联系电话");
            mTelEdit.requestFocus();
            return;
        }

        showCommitConfirm();
    }

    /**
     * Only the positive button calls commit, so nothing is sent unless the user confirms.
     */
    private void showCommitConfirm() {
        String message = "是否确定要提交报修申请?";
        new AlertDialog(this).builder()
                .setMsg(message)
                .setPositiveButton("确认", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commit();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Posts every form field, read again and trimmed, along with the user id from shared
     * preferences. The type id goes as a decimal string, e.g. 3 becomes "3", and a null picture
     * URL goes as "". A result of "ok" counts as success; any other result shows the server's
     * errmsg. A JSON error or network error shows a generic failure dialog.
     */
    private void commit() {
        AppUtils.showProgressDialog(this, false);

        String url = "http://203.0.113.10/hicampus/rest/biz/maintenance/add";

        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", AppUtils.getSharedPreferencesManager().getUserId());
        params.put("title", mTitleEdit.getText().toString().trim());
        params.put("type", String.valueOf(mSelectedType));
        params.put("description", mDescriptionEdit.getText().toString().trim());
        params.put("address", mAddressEdit.getText().toString().trim());
        params.put("timeDescription", mTimeEdit.getText().toString().trim());
        params.put("tel", mTelEdit.getText().toString().trim());
        params.put("picUrl1", mPicUrl1 == null ? "" : mPicUrl1);
        params.put("picUrl2", mPicUrl2 == null ? "" : mPicUrl2);
        params.put("picUrl3", mPicUrl3 == null ? "" : mPicUrl3);

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    if ("ok".equals(result)) {
                        onCommitSuccess();
                        AppUtils.dismissProgressDialog();
                    } else {
                        String message = response.getString("errmsg");
                        onCommitFailure(message);
                        AppUtils.dismissProgressDialog();
                    }
                } catch (JSONException e) {
                    onCommitFailure();
                    AppUtils.dismissProgressDialog();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onCommitFailure();
                AppUtils.dismissProgressDialog();
            }
        };

        CustomJsonRequest request = new CustomJsonRequest(Request.Method.POST, url, params, listener, errorListener);
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    /**
     * Not cancelable: the user must press the button, which closes this screen.
     */
    private void onCommitSuccess() {
        new AlertDialog(MaintenanceInputActivity.this).builder()
                .setMsg("报修申请提交成功")
                .setCancelable(false)
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                })
                .show();
    }

    private void onCommitFailure() {
        onCommitFailure("报修申请提交失败");
    }

    /**
     * The button only closes the dialog, leaving the form as filled so the user can try again.
     */
    private void onCommitFailure(String message) {
        new AlertDialog(MaintenanceInputActivity.this).builder()
                .setMsg(message)
                .setCancelable(false)
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        return;
                    }
                })
                .show();
    }

    /**
     * A GET with no parameters. Success requires a result of "1" and a non-empty "list". Any other
     * result, an empty list or a JSONException falls through to the failure dialog, and the commit
     * button then stays disabled.
     */
    private void loadMaintenanceTypes() {
        AppUtils.showProgressDialog(this, false);

        String url = "http://203.0.113.10/hicampus/rest/biz/maintenance/getMaintenanceTypeList";

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    if ("1".equals(result)) {
                        JSONArray jsonArray = response.getJSONArray("list");

                        List<MaintenanceType> typeList = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // For an object element, getString returns that object's JSON text,
                            // which Gson then parses into a MaintenanceType.
                            String json = jsonArray.getString(i);

                            Gson gson = new GsonBuilder().create();
                            MaintenanceType type = gson.fromJson(json, MaintenanceType.class);
                            typeList.add(type);
                        }

                        // An empty list is treated as a failure, so the commit button is enabled
                        // only when at least one type can be chosen.
                        if (typeList.size() > 0) {
                            onLoadMaintenanceTypesSuccess(typeList);
                            AppUtils.dismissProgressDialog();
                            return;
                        }
                    }
                } catch (JSONException e) {

                }

                onLoadMaintenanceTypesFailure();
                AppUtils.dismissProgressDialog();
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadMaintenanceTypesFailure();
                AppUtils.dismissProgressDialog();
            }
        };

        CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, null, listener, errorListener);
        request.useCommonErrorHandling(this);
        AppUtils.getRequestQueue().add(request);
    }

    /**
     * Storing the list is what lets the type popup open, and enabling commit is what allows a
     * submission.
     */
    private void onLoadMaintenanceTypesSuccess(List<MaintenanceType> typeList) {
        this.maintenanceTypeList = typeList;
        setCommitButtonEnabled(true);
    }

    private void onLoadMaintenanceTypesFailure() {
        onLoadMaintenanceTypesFailure("报修类型获取失败，请稍后重试");
    }

    private void onLoadMaintenanceTypesFailure(String message) {
        new AlertDialog(MaintenanceInputActivity.this).builder()
                .setMsg(message)
                .setCancelable(false)
                .setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        return;
                    }
                })
                .show();
    }

    /**
     * Keeps the enabled state and text color in step: white text when enabled, light gray when
     * disabled.
     */
    private void setCommitButtonEnabled(boolean enabled) {
        if (enabled) {
            mCommitButton.setEnabled(true);
            mCommitButton.setTextColor(Color.parseColor("#ffffff"));
        } else {
            mCommitButton.setEnabled(false);
            mCommitButton.setTextColor(Color.parseColor("#dddddd"));
        }
    }
}
