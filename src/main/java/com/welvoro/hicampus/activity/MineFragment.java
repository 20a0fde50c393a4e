/*
 * Shows the logged-in user's profile and lets them replace their head photo, or sends them to the
 * login screen and back to the main tab when no one is logged in. Profile text arrives from a user
 * detail request and is handed through a Handler to fill the views, while the photo is downloaded
 * at 100 dp scaled by screen density and cached as head_photo.png in the app's external files
 * directory. A new photo flows from the action sheet through camera or gallery, then a crop step,
 * then onActivityResult into setHeadPhoto, which previews the file and uploads it as a multipart
 * request. mHeadPhotoFile is set in obtainUserInfo and shared by every step of that flow. The host
 * activity must implement OnMineListener, since onAttach casts it and the fragment relies on it
 * for tab switching, the more button and logout.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.UserInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.request.MultiPartStringRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.JSONTool;
import com.welvoro.hicampus.view.ActionSheetDialog;
import com.welvoro.hicampus.view.AlertDialog;
import com.welvoro.hicampus.view.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MineFragment extends Fragment {
    /**
     * Kept apart from the photo request codes 1 to 3 so onActivityResult can tell the phone
     * editor's result from the photo steps.
     */
    private static final int REQUEST_EDIT_PHONE = 4;
    /**
     * Set in onAttach by casting the host activity, so a host that does not implement the
     * interface fails there with a ClassCastException.
     */
    private OnMineListener mMineListener;

    protected static final int PHOTO_REQUEST_PICK = 1;
    protected static final int PHOTO_REQUEST_CAMERA = 2;
    private static final int PHOTO_REQUEST_CUT = 3;
    /**
     * A Handler message code, not an activity request code, so sharing the value 1 with
     * PHOTO_REQUEST_PICK does not clash.
     */
    private static final int UPDATE_USER_INFO = 1;

    /**
     * Assigned only on the logged-in path of onCreateView and used to turn 100 dp into pixels; for
     * example, a density of 2.0 gives 200 px.
     */
    private float mDensity;
    /**
     * Assigned in obtainUserInfo; the camera output, the crop output, the downloaded copy and the
     * upload all use this one file.
     */
    private File mHeadPhotoFile;//头像图片缓存路径
    /**
     * Server-relative path of the current photo, empty until known; the upload error dialog uses
     * it to reload the server copy.
     */
    private String mHeadPhotoUrl = "";

    private CircleImageView mHeadPhotoView;

    private TextView mNameTv;
    private TextView mAcademyTv;
    private TextView mStudentIdTv;
    private TextView mClassTv;
    private TextView mProfessionalTv;
    private TextView mPhoneTv;
    private ImageButton mLoginImageButton;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, and the
     * text views are updated in handleMessage.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_USER_INFO:
                    UserInfo info = (UserInfo) msg.obj;
                    mNameTv.setText(info.getName());
                    mAcademyTv.setText(info.getAcademy());
                    mStudentIdTv.setText(info.getStudentId());
                    mClassTv.setText(info.getClazz());
                    mProfessionalTv.setText(info.getProfessional());
                    mPhoneTv.setText(info.getMobile());
                    // A non-empty photo path is saved to preferences, so the next obtainUserInfo
                    // can show it before the detail request returns.
                    if (!TextUtils.isEmpty(info.getHeadPhoto())) {
                        mHeadPhotoUrl = info.getHeadPhoto();
                        AppUtils.getSharedPreferencesManager().saveProfileImage(mHeadPhotoUrl);
                        obtainHeadPhoto(mHeadPhotoUrl);
                    } else {
                        AppUtils.dismissProgressDialog();
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Login state is read once here; if it changes later, only updateLoginIcon in onResume
        // reacts.
        final boolean hasLogined = AppUtils.getSharedPreferencesManager().hasLogined();
        View rootView = inflater.inflate(R.layout.fragment_mine, null);
        // On this path no view fields are assigned, so mLoginImageButton stays null and
        // updateLoginIcon does nothing.
        if (!hasLogined) {
            // 未登陆跳转到登陆界面
            Intent intent = new Intent();
            intent.setClass(getActivity(), LoginActivity.class);
            startActivity(intent);
            mMineListener.onSetMainTab();
        } else {
            // function_bar is looked up in the host activity's layout, not in this fragment, and
            // is hidden while this view is shown.
            View view = getActivity().findViewById(R.id.function_bar);
            mDensity = this.getActivity().getResources().getDisplayMetrics().density;
            if (view == null) {
                Log.e("", "null");
            } else {
                view.setVisibility(View.GONE);
            }

            View more = rootView.findViewById(R.id.right_button);
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mMineListener.onMoreButtonClick();
                }
            });

            mHeadPhotoView = (CircleImageView) rootView.findViewById(R.id.head_photo);
            // The request is only queued here, and its response arrives asynchronously after
            // onCreateView has returned, by which time the text view fields below are assigned.
            obtainUserInfo();

            mHeadPhotoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addImage();
                }
            });
            View editPhone = rootView.findViewById(R.id.edit);
            editPhone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), EditPhoneActivity.class);
                    // A RESULT_OK from the phone editor makes onActivityResult fetch the detail
                    // again, so the new number appears.
                    startActivityForResult(intent, REQUEST_EDIT_PHONE);
                }
            });

            mNameTv = (TextView) rootView.findViewById(R.id.name);
            mAcademyTv = (TextView) rootView.findViewById(R.id.academy);
            mStudentIdTv = (TextView) rootView.findViewById(R.id.student_id);
            mClassTv = (TextView) rootView.findViewById(R.id.clazz);
            mProfessionalTv = (TextView) rootView.findViewById(R.id.professional);
            mPhoneTv = (TextView) rootView.findViewById(R.id.phone);
            mLoginImageButton = (ImageButton) rootView.findViewById(R.id.left_button);
            TextView userTypeText = (TextView) rootView.findViewById(R.id.id_text);
            String userType = AppUtils.getSharedPreferencesManager().getUserType();
            // Only the exact value "student" selects the first label; any other value, including
            // null, selects the second.
            if ("student".equals(userType)) {
                userTypeText.setText("学号");
            } else {
                userTypeText.setText("教工号");
            }
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops a pending profile update so handleMessage does not write into views that belong to
        // a destroyed layout.
        mHandler.removeMessages(UPDATE_USER_INFO);
    }

    protected void obtainHeadPhoto(String url) {
        // The same pixel size bounds both width and height; RGB_565 uses two bytes per pixel. For
        // example, at density 3.0 the image is at most 300 by 300 px.
        final int maxWidth = (int) (100 * mDensity);
        // The server returns a relative path, which is appended to the fixed base address.
        final String imageUrl = "http://203.0.113.10/hicampus/" + url;
        ImageRequest request = new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                mHeadPhotoView.setImageBitmap(response);
                // Each successful download overwrites the cached file. The empty error listener
                // leaves whatever image is already shown.
                saveHeadPhotoToFile(response);
            }
        }, maxWidth, maxWidth, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        AppUtils.getRequestQueue().add(request);
    }

    /**
     * PNG is lossless, so the quality value of 100 has no effect. A file that cannot be opened
     * makes this return without writing, and a failed close is ignored.
     */
    protected void saveHeadPhotoToFile(Bitmap bmp) {
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        int quality = 100;
        OutputStream stream;
        try {
            stream = new FileOutputStream(mHeadPhotoFile);
        } catch (FileNotFoundException e) {
            return;
        }
        bmp.compress(format, quality, stream);
        try {
            stream.close();
        } catch (IOException e) {
        }
    }

    private void obtainUserInfo() {
        File file = getActivity().getExternalFilesDir(null);
        // The file name is fixed, so each call rebuilds the same path that the logout handler
        // later deletes.
        mHeadPhotoFile = new File(file.getAbsolutePath(), "head_photo.png");

        // A cached photo path loads the image immediately; the detail response may load it again
        // if the server returns a path.
        String headPhotoUrl = AppUtils.getSharedPreferencesManager().getProfileImage();
        if (null != headPhotoUrl) {
            obtainHeadPhoto(headPhotoUrl);
        }

        AppUtils.showProgressDialog(getActivity(), false);
        // The user id from preferences goes into the query string of a GET, so no body parameters
        // are passed.
        String url = "http://203.0.113.10/hicampus/mobile/user/detail?userId=" + AppUtils.getSharedPreferencesManager().getUserId();
        CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    String result = response.getString("result");
                    if ("ok".equals(result)) {
                        UserInfo userInfo = JSONTool.parseUserInfo(response);
                        Message message = new Message();
                        message.what = UPDATE_USER_INFO;
                        message.obj = userInfo;
                        // The parsed UserInfo travels as the message object, and handleMessage
                        // casts it back.
                        mHandler.sendMessage(message);
                        AppUtils.dismissProgressDialog();
                    } else {
                        AppUtils.dismissProgressDialog();
                        showToast(response.getString("errmsg"));
                    }
                } catch (JSONException e) {
                    showToast("用户信息获取失败");
                    AppUtils.dismissProgressDialog();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppUtils.dismissProgressDialog();
                // A missing network connection gets its own message; every other Volley error
                // shows the generic failure text.
                if (error instanceof NoConnectionError) {
                    showToast("网络连接错误");
                } else {
                    showToast("用户信息获取失败");
                }
            }
        });
        request.useCommonErrorHandling(getActivity());
        AppUtils.getRequestQueue().add(request);
    }

    /**
     * Both choices write to mHeadPhotoFile: the camera saves a full image that is cropped
     * afterwards, while the gallery pick asks the picker to crop to a square of 100 dp in pixels.
     */
    public void addImage() {
        new ActionSheetDialog(getActivity())
                .builder()
                .setCancelable(false)
                .setCanceledOnTouchOutside(false)
                .addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // EXTRA_OUTPUT makes the camera store its image in the file instead of
                        // returning only a small thumbnail.
                        cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mHeadPhotoFile));
                        startActivityForResult(cameraintent, PHOTO_REQUEST_CAMERA);
                    }
                })
                .addSheetItem("从相册中选取", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                    @Override
                    public void onClick(int which) {
                        Intent intent = new Intent("android.intent.action.PICK");
                        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");// 相片类型
                        // These crop extras ask the gallery to write a square crop straight into
                        // the file; onActivityResult checks whether it did.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mHeadPhotoFile));
                        intent.putExtra("crop", "true");
                        intent.putExtra("aspectX", 1);// 裁剪框比例
                        intent.putExtra("aspectY", 1);
                        intent.putExtra("outputX", (int) (mDensity * 100));// 输出图片大小
                        intent.putExtra("outputY", (int) (mDensity * 100));
                        startActivityForResult(intent, PHOTO_REQUEST_PICK);
                    }
                }).show();
    }

    @Override
    public void onAttach(Activity activity) {
        // Done before super.onAttach; the cast fails at once if the host lacks the interface.
        mMineListener = (OnMineListener) activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results skip everything, including the super call.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PHOTO_REQUEST_PICK:
                    // 相册未按要求裁剪写入文件而是返回所选图片时，再交给裁剪
                    if (data != null && data.getData() != null) {
                        startPhotoZoom(data.getData());
                    } else {
                        setHeadPhoto();
                    }
                    break;
                case PHOTO_REQUEST_CAMERA:
                    // The camera filled mHeadPhotoFile, so that same file is handed to the crop
                    // step, which writes its result back over it.
                    startPhotoZoom(Uri.fromFile(mHeadPhotoFile));
                    break;
                case PHOTO_REQUEST_CUT:
                    // The crop wrote into mHeadPhotoFile via EXTRA_OUTPUT, so only the file is
                    // read and the returned data is ignored.
                    setHeadPhoto();
                    break;
                case REQUEST_EDIT_PHONE:
                    obtainUserInfo();
                    break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * A missing file is not previewed but is still passed to the upload. Keying Glide on
     * lastModified gives each new crop a new cache key, so the old image at the same path is not
     * served from cache.
     */
    private void setHeadPhoto() {
        if (mHeadPhotoFile.exists()) {
            Glide.with(this).load(mHeadPhotoFile).signature(new StringSignature(String.valueOf(mHeadPhotoFile.lastModified()))).into(mHeadPhotoView);
        }
        Map<String, File> files = new HashMap<>();
        files.put("upload_image", mHeadPhotoFile);
        Map<String, String> params = new HashMap<>();
        params.put("userId", AppUtils.getSharedPreferencesManager().getUserId());
        String url = "http://203.0.113.10/hicampus/mobile/user/userpic";
        addPutUploadFileRequest(url, files, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String result = obj.getString("result");
                    if ("ok".equals(result)) {
                        // The "url" field is optional; when present it is saved and downloaded
                        // again, which replaces the local preview and overwrites the cached file
                        // with the server copy.
                        if (obj.has("url")) {
                            mHeadPhotoUrl = obj.getString("url");
                            AppUtils.getSharedPreferencesManager().saveProfileImage(mHeadPhotoUrl);
                            obtainHeadPhoto(mHeadPhotoUrl);
                        }
                        new AlertDialog(getActivity()).builder().setMsg("头像更新成功").setPositiveButton("确定", null).show();
                    } else {
                        new AlertDialog(getActivity()).builder().setTitle(obj.getString("errmsg")).setPositiveButton("确定", null).show();
                    }
                } catch (JSONException e) {
                    // On an unreadable reply, confirming reloads the whole profile; on a network
                    // error, confirming reloads the last known server photo over the unsent local
                    // preview.
                    new AlertDialog(getActivity()).builder().setTitle("头像更新失败").setPositiveButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            obtainUserInfo();
                        }
                    }).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                new AlertDialog(getActivity()).builder().setTitle("头像更新失败").setPositiveButton("确定", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        obtainHeadPhoto(mHeadPhotoUrl);
                    }
                }).show();
            }
        },null);
    }

    private void startPhotoZoom(Uri uri) {
        // Both the camera and gallery paths reach this crop with a 1:1 aspect and a size of 100 dp
        // in pixels; the result is read from mHeadPhotoFile, not from the returned data.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mHeadPhotoFile));
        intent.putExtra("outputX", (int) (mDensity * 100)); // 图片的宽;
        intent.putExtra("outputY", (int) (mDensity * 100)); // 图片的高;
        intent.putExtra("return-data", true);
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, PHOTO_REQUEST_CUT);
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so returning from LoginActivity switches the icon and its click
        // action to match the new login state.
        updateLoginIcon();
        super.onResume();
    }

    private void updateLoginIcon() {
        // Null when the view was built without a login, so the icon is only managed on the profile
        // layout.
        if (mLoginImageButton != null) {
            boolean hasLogined = AppUtils.getSharedPreferencesManager().hasLogined();
            if (hasLogined) {
                mLoginImageButton.setBackgroundResource(R.drawable.title_icon_logout);
                mLoginImageButton.setOnClickListener(new View.OnClickListener() {
                    //设置登出响应
                    @Override
                    public void onClick(View v) {
                        // Confirming notifies the host, clears the saved login, deletes the cached
                        // photo, redraws this icon as a login button and asks the host to switch
                        // to the main tab, in that order.
                        new AlertDialog(getActivity()).builder().setTitle("警告").setMsg("确定要退出登陆吗？").setPositiveButton("确定", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mMineListener.onLogoutExpected();
                                AppUtils.getSharedPreferencesManager().logout();
                                //删除本地头像文件
                                File headPhoto = new File(getActivity().getExternalFilesDir(null), "head_photo.png");
                                if(headPhoto.exists())
                                {
                                    headPhoto.delete();
                                }
                                updateLoginIcon();
                                mMineListener.onSetMainTab();
                            }
                        }).setNegativeButton("取消", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        }).show();
                    }
                });
            } else {
                mLoginImageButton.setBackgroundResource(R.drawable.title_icon_login);
                mLoginImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), LoginActivity.class);
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Without a URL or a success listener the upload is dropped silently. The file and parameter
     * maps are captured by the anonymous subclass, and the request goes to the separate multipart
     * queue, not the JSON queue.
     */
    private void addPutUploadFileRequest(String url, final Map<String, File> files, final Map<String, String> params, Response.Listener<String> responseListener, Response.ErrorListener errorListener, Object tag) {
        if (url == null || responseListener == null) {
            return;
        }
        MultiPartStringRequest multiPartRequest = new MultiPartStringRequest(Request.Method.POST, url, responseListener, errorListener) {
            @Override
            public Map<String, File> getFileUploads() {
                return files;
            }

            @Override
            public Map<String, String> getStringUploads() {
                return params;
            }
        };
        multiPartRequest.useCommonErrorHandling(getActivity());
        AppUtils.getMultiPartRequestQueue().add(multiPartRequest);
    }

    public interface SetCurrentTag {
    }

    /**
     * The host activity supplies these callbacks: onLogoutExpected runs before preferences are
     * cleared, onSetMainTab leaves this tab, and onMoreButtonClick handles the title bar's right
     * button.
     */
    public interface OnMineListener {
        void onLogoutExpected();

        void onMoreButtonClick();

        void onSetMainTab();
    }
}
