/*
 * Lets the user post a lost-item or found-item notice with up to three photos and upload it as one
 * multipart POST. Each of the three photo slots owns a fixed file under the hicampus folder on
 * external storage. Tapping a slot records its index in mCurrentImageIndex, and the camera,
 * gallery and crop results that follow all read or write the file at that index before showImage
 * displays it and flags it in mFileSet. On commit, doDeplay checks the required fields, gathers
 * only the flagged files and the text fields, and hands them to addPutUploadFileRequest. A reply
 * whose result is "ok" finishes the screen with RESULT_OK, and anything else shows an error
 * dialog.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.request.MultiPartStringRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.view.ActionSheetDialog;
import com.welvoro.hicampus.view.AlertDialog;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FoundLostDeployActivity extends Activity {
	private ImageView mImage1, mImage2, mImage3;
	private ImageView mDeleteImage1, mDeleteImage2, mDeleteImage3;
	private EditText mSubjectEt, mPhoneEt, mEventPositionEt, mDescriptionEt;
	private TextView mEventTimeEt;

	// 当前选中要上传的图片
	private int mCurrentImageIndex = 0;

	// 各个上传图片的存储路径
	private String mDeployImage1 = "upload_image1.png", mDeployImage2 = "upload_image2.png", mDeployImage3 = "upload_image3.png";

	/**
	 * Records whether each slot file currently holds a picture to upload. showImage sets an entry
	 * to true and the slot's delete button sets it back to false, while the file itself stays on
	 * disk.
	 */
	private Map<File, Boolean> mFileSet = new HashMap<File, Boolean>();
	/**
	 * The same three File objects used as keys in mFileSet, indexed by slot so mCurrentImageIndex
	 * and the upload loop can address them; index 0 maps to the form field image1.
	 */
	private File[] mFiles;

	private TextView mTitle;
	private TextView mEventPositionLable, mEventDateLable;

	// 发布的类型
	private String mType;

	private float mDensity;

	/**
	 * Request codes for onActivityResult; the camera result is sent on to the crop screen, while
	 * the gallery pick already asked for cropping (a picked image returned uncropped is sent on too).
	 */
	private static final int PHOTO_REQUEST_PICK = 1;
	private static final int PHOTO_REQUEST_CAMERA = 2;
	private static final int PHOTO_REQUEST_CUT = 3;
	private static final int REQUEST_EDIT_PHONE = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_foundlost_deploy);

		mDensity = getResources().getDisplayMetrics().density;
		// A TYPE of "lost" selects the lost-item wording below, and any other value, including a
		// missing extra, selects the found-item wording; the same string is sent as categoryId.
		mType = getIntent().getStringExtra("TYPE");
		mTitle = (TextView) findViewById(R.id.title);

		// Slot files live at fixed paths, so picking a new picture for a slot overwrites the
		// previous one; addImage creates the folder before any camera or gallery intent writes
		// there.
		File image_1 = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "hicampus/", mDeployImage1);
		File image_2 = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "hicampus/", mDeployImage2);
		File image_3 = new File(Environment.getExternalStorageDirectory()
				+ File.separator + "hicampus/", mDeployImage3);

		mFileSet.put(image_1, false);
		mFileSet.put(image_2, false);
		mFileSet.put(image_3, false);

		mFiles = new File[3];
		mFiles[0] = image_1;
		mFiles[1] = image_2;
		mFiles[2] = image_3;

		mImage1 = (ImageView) findViewById(R.id.image_1);
		mImage2 = (ImageView) findViewById(R.id.image_2);
		mImage3 = (ImageView) findViewById(R.id.image_3);

		// One listener serves all three slots and tells them apart by view id.
		AddImageClickListener addListener = new AddImageClickListener();

		mImage1.setOnClickListener(addListener);
		mImage2.setOnClickListener(addListener);
		mImage3.setOnClickListener(addListener);

		mDeleteImage1 = (ImageView) findViewById(R.id.image_1_delete);
		mDeleteImage2 = (ImageView) findViewById(R.id.image_2_delete);
		mDeleteImage3 = (ImageView) findViewById(R.id.image_3_delete);

		View back = findViewById(R.id.back);
		back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FoundLostDeployActivity.this.finish();
			}
		});

		View curCommit = findViewById(R.id.commit);
		curCommit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doDeplay();
			}
		});

		mSubjectEt = (EditText) findViewById(R.id.subject);
		mPhoneEt = (EditText) findViewById(R.id.phone);
		mEventPositionEt = (EditText) findViewById(R.id.event_position);

		mEventTimeEt = (TextView) findViewById(R.id.date);
		mEventTimeEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on today's date. The chosen date is written back as text, and
				// that text is what doDeplay sends as eventDate, so an untouched field sends an
				// empty string.
				Calendar cal = Calendar.getInstance();

				new DatePickerDialog(FoundLostDeployActivity.this,
						new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker dp, int year,
									int month, int dayOfMonth) {
								// DatePicker delivers a zero-based month, which is what
								// Calendar.set expects.
								cal.set(year, month, dayOfMonth);
								mEventTimeEt.setText(AppUtils
										.getSimpleDateFormat().format(
												cal.getTimeInMillis()));
							}
						}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
						cal.get(Calendar.DATE)).show();
			}
		});

		mDescriptionEt = (EditText) findViewById(R.id.description);

		mEventPositionLable = (TextView) findViewById(R.id.lable_event_position);
		mEventDateLable = (TextView) findViewById(R.id.lable_date);

		if ("lost".equals(mType)) {
			mEventPositionLable.setText("丢失地点");
			mEventDateLable.setText("丢失时间");
			mEventTimeEt.setHint("请选择丢失时间");
			mEventPositionEt.setHint("请输入丢失地点");
			mTitle.setText("寻物启事");
		} else {
			mEventPositionLable.setText("拾取地点");
			mEventDateLable.setText("拾取时间");
			mEventTimeEt.setHint("请选择拾取时间");
			mEventPositionEt.setHint("请输入拾取地点");
			mTitle.setText("失物招领");
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Only subject and phone are required; position, date and description may be empty. Example:
	 * with slots 1 and 3 filled and slot 2 deleted, the loop adds image1 and image3 and skips
	 * image2.
	 */
	protected void doDeplay() {

		String subject = mSubjectEt.getText().toString();
		String phone = mPhoneEt.getText().toString();
		String position = mEventPositionEt.getText().toString();
		String date = mEventTimeEt.getText().toString();
		String des = mDescriptionEt.getText().toString();

		if (TextUtils.isEmpty(subject)) {
			showAlertDialog("主题不能为空");
			return;
		} else if (TextUtils.isEmpty(phone)) {
			showAlertDialog("联系方式不能为空");
			return;
		}

		Map<String, File> files = new HashMap<String, File>();
		for (int i = 0; i < 3; i++) {
			if (mFileSet.get(mFiles[i])) {
				files.put("image" + (i + 1), mFiles[i]);
			}
		}

		Map<String, String> params = new HashMap<String, String>();
		params.put("categoryId", mType);
		params.put("userId", AppUtils.getSharedPreferencesManager().getUserId());
		params.put("title", subject);
		params.put("telephone", phone);
		params.put("eventPosition", position);
		params.put("description", des);
		params.put("eventDate", date);

		String url = "http://203.0.113.36/hicampus/lostfound";
		// Both the response callback and the error callback dismiss this progress dialog.
		AppUtils.showProgressDialog(this, false);

		addPutUploadFileRequest(url, files, params,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						AppUtils.dismissProgressDialog();
						try {
							JSONObject rs = new JSONObject(response);
							// A reply that is not JSON or has no result key throws JSONException
							// and ends in the same error dialog as a result other than "ok".
							String result = rs.getString("result");
							if ("ok".equals(result)) {
								Toast.makeText(FoundLostDeployActivity.this,
										"发布成功", Toast.LENGTH_SHORT).show();
								// RESULT_OK is returned to the activity that started this one for
								// a result.
								setResult(RESULT_OK);
								FoundLostDeployActivity.this.finish();
							} else {
								showErrorDialog();
							}

						} catch (JSONException e) {
							showErrorDialog();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showErrorDialog();
						AppUtils.dismissProgressDialog();
					}
				}, null);
	}

	private void showErrorDialog() {
		new AlertDialog(FoundLostDeployActivity.this).builder()
				.setTitle("错误").setMsg("发布失败，请重试！")
				.setPositiveButton("确定", null).show();
	}

	/**
	 * Expects mCurrentImageIndex to be set already. Both sheet items give the outside app the
	 * slot's file as the output target, so the picture arrives in that file rather than in memory.
	 */
	public void addImage() {
		String dirPath = Environment.getExternalStorageDirectory()
				+ File.separator + "hicampus/";

		File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		new ActionSheetDialog(FoundLostDeployActivity.this).builder()
				.setCancelable(false).setCanceledOnTouchOutside(false)
				.addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// The camera writes the full photo to the slot file; onActivityResult then
						// sends that file on to the crop screen.
						Intent cameraintent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);

						// 首先保存图片
						cameraintent.putExtra(MediaStore.EXTRA_OUTPUT,
								Uri.fromFile(mFiles[mCurrentImageIndex]));
						startActivityForResult(cameraintent,
								PHOTO_REQUEST_CAMERA);

					}
				}).addSheetItem("从相册中选取", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
					@Override
					public void onClick(int which) {
						// Asks the gallery for a 4:3 crop scaled to 200 x 150 (200 / 150 = 4 / 3),
						// written straight to the slot file. Whether the gallery honours these
						// extras depends on the device, which onActivityResult checks for.
						Intent intent = new Intent(Intent.ACTION_PICK);
						intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								"image/*");

						intent.putExtra("output",
								Uri.fromFile(mFiles[mCurrentImageIndex]));
						intent.putExtra("crop", "true");
						intent.putExtra("aspectX", 4);
						intent.putExtra("aspectY", 3);
						intent.putExtra("outputX", 200);
						intent.putExtra("outputY", 150);

						startActivityForResult(intent, PHOTO_REQUEST_PICK);
					}
				}).show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Cancelled or failed results return before any slot state changes, so the slot keeps its
		// previous picture and flag.
		if (resultCode != RESULT_OK) {
			return;
		}

		switch (requestCode) {
		case PHOTO_REQUEST_PICK:
			// 相册未按要求裁剪写入文件而是返回所选图片时，再交给裁剪
			if (intent != null && intent.getData() != null) {
				startPhotoZoom(intent.getData());
			} else {
				showImage();
			}
			break;
		case PHOTO_REQUEST_CAMERA:
			// 对图片进行裁剪
			startPhotoZoom(Uri.fromFile(mFiles[mCurrentImageIndex]));
			break;
		case PHOTO_REQUEST_CUT:
			showImage();
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Acts only if the slot file exists, so a crop that wrote nothing leaves the slot unchanged.
	 * Otherwise it flags the slot for upload and shows the decoded file. It also disables the slot
	 * so it cannot be picked again until deleted, and arms the delete button, which restores the
	 * add icon and clears the flag.
	 */
	private void showImage() {
		if (mFiles[mCurrentImageIndex].exists()) {
			mFileSet.remove(mFiles[mCurrentImageIndex]);
			mFileSet.put(mFiles[mCurrentImageIndex], true);

			switch (mCurrentImageIndex) {
			case 0:
				mImage1.setImageBitmap(BitmapFactory
						.decodeFile(mFiles[mCurrentImageIndex]
								.getAbsolutePath()));
				mDeleteImage1.setVisibility(View.VISIBLE);
				mImage1.setEnabled(false);
				mDeleteImage1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mImage1.setImageResource(R.drawable.icon_add_image);
						mImage1.setEnabled(true);
						mDeleteImage1.setVisibility(View.INVISIBLE);

						mFileSet.remove(mFiles[0]);
						mFileSet.put(mFiles[0], false);
					}
				});
				break;
			case 1:
				mImage2.setImageBitmap(BitmapFactory
						.decodeFile(mFiles[mCurrentImageIndex]
								.getAbsolutePath()));
				mDeleteImage2.setVisibility(View.VISIBLE);
				mImage2.setEnabled(false);
				mDeleteImage2.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mImage2.setImageResource(R.drawable.icon_add_image);
						mImage2.setEnabled(true);
						mDeleteImage2.setVisibility(View.INVISIBLE);

						mFileSet.remove(mFiles[1]);
						mFileSet.put(mFiles[1], false);
					}
				});
				break;
			case 2:
				mImage3.setImageBitmap(BitmapFactory
						.decodeFile(mFiles[mCurrentImageIndex]
								.getAbsolutePath()));
				mDeleteImage3.setVisibility(View.VISIBLE);
				mImage3.setEnabled(false);
				mDeleteImage3.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mImage3.setImageResource(R.drawable.icon_add_image);
						mImage3.setEnabled(true);
						mDeleteImage3.setVisibility(View.INVISIBLE);

						mFileSet.remove(mFiles[2]);
						mFileSet.put(mFiles[2], false);
					}
				});
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Crops the given image to the same 4:3, 200 x 150 output as the gallery pick and writes it to
	 * the current slot file; the result returns as PHOTO_REQUEST_CUT, which leads to showImage.
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 4);
		intent.putExtra("aspectY", 3);
		intent.putExtra("output", Uri.fromFile(mFiles[mCurrentImageIndex]));
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 150);
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true);
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * Used for validation messages; its button only closes the dialog.
	 */
	private void showAlertDialog(String msg) {
		new AlertDialog(this).builder().setTitle("\u8b66\u544a\ufe0f").setMsg(msg)
				.setPositiveButton("确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				}).show();
	}

	/**
	 * Add a multipart POST upload request to the RequestQueue.
	 * 
	 * @param url
	 *            url of the request.
	 * @param files
	 *            a files map, key is the form field name, value is the file
	 * @param params
	 *            string parameters
	 * @param responseListener
	 *            response listener
	 * @param errorListener
	 *            error listener
	 * @param tag
	 *            tag (unused)
	 */
	private void addPutUploadFileRequest(String url, final Map<String, File> files,
			final Map<String, String> params,
			Response.Listener<String> responseListener,
			Response.ErrorListener errorListener, Object tag) {
		// Without a URL or a response listener, nothing is queued.
		if (url == null || responseListener == null) {
			return;
		}

		// The anonymous subclass supplies files as file parts and params as string parts. Both
		// getters return the maps as passed, not copies.
		MultiPartStringRequest multiPartRequest = new MultiPartStringRequest(
				Request.Method.POST, url, responseListener, errorListener) {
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
	 * Records which slot was tapped, then opens the photo source sheet; a view with any other id
	 * leaves the previous index in place.
	 */
	private class AddImageClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.image_1:
				mCurrentImageIndex = 0;
				break;
			case R.id.image_2:
				mCurrentImageIndex = 1;
				break;
			case R.id.image_3:
				mCurrentImageIndex = 2;
				break;
			default:
				break;
			}
			addImage();
		}
	}
}
