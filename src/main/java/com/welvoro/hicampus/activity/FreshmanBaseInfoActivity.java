/*
 * Lets a freshman view and edit a base-information form and save it to the server. On creation it
 * fetches the stored record for the user id kept in shared preferences, fills the fields from it,
 * and keeps that record in mLoadedBaseInfo as the baseline for later change checks. A photo is
 * taken with the camera or picked from the gallery, cropped into one file under the app's external
 * files directory, shown scaled down, and uploaded at once; the server path that comes back is
 * held in mPhotoPath. Pressing next validates the fields in order and stops at the first error. It
 * then either posts the whole form or, when nothing differs from the baseline, goes straight to
 * the family-info screen, passing on the "from" extra set by createIntent.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FreshmanBaseInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.request.MultiPartStringRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.BitmapUtils;
import com.welvoro.hicampus.view.ActionSheetDialog;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FreshmanBaseInfoActivity extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener, View.OnFocusChangeListener {

	/**
	 * Values for the "from" intent extra. This screen only forwards the value to the next screen,
	 * using FROM_FRESHMAN_MAIN when the extra is absent.
	 */
	public static final int FROM_FRESHMAN_MAIN = 0;
	public static final int FROM_FRESHMAN_ONLINE_REGISTER = 1;
	public static final int FROM_FRESHMAN_SITE_REGISTER = 2;

	/**
	 * Used by showDatePicker when the birthday field is empty. It must match the mSdf pattern, or
	 * parsing fails and the hard-coded fallback values apply instead.
	 */
	private static final String DEFAULT_BIRTHDAY = "2000-01-01";

	/**
	 * Gender codes shared with the server. They are compared with getGender, sent as the "gender"
	 * parameter, and any loaded value other than GENDER_MALE is shown as female.
	 */
	private static final int GENDER_MALE = 1;
	private static final int GENDER_FEMALE = 2;

	/**
	 * Request codes passed to startActivityForResult so that onActivityResult can tell the
	 * gallery, camera and crop results apart.
	 */
	private static final int PHOTO_REQUEST_PICK = 1;
	private static final int PHOTO_REQUEST_CAMERA = 2;
	private static final int PHOTO_REQUEST_CUT = 3;

	private Button mBackButton;
	private Button mNextButton;

	private EditText mNameEdit;
	private TextView mNameErrorTextView;
	private EditText mNationEdit;
	private TextView mNationErrorTextView;
	private RadioButton mMaleRadioButton;
	private RadioButton mFemaleRadioButton;
	private EditText mBirthdayEdit;
	private TextView mBirthdayErrorTextView;
	private View mPhotoContainer;
	private ImageView mPhotoImage;
	private TextView mPhotoErrorTextView;
	private EditText mPoliticalStationsEdit;
	private TextView mPoliticalStationsErrorTextView;
	private EditText mIdentifyEdit;
	private TextView mIdentifyErrorTextView;
	private EditText mEmailEdit;
	private TextView mEmailErrorTextView;
	private EditText mNativePlaceEdit;
	private TextView mNativePlaceErrorTextView;
	private RadioButton mOrphanYesButton;
	private RadioButton mOrphanNoButton;
	private RadioButton mDisabilityYesButton;
	private RadioButton mDisabilityNoButton;
	private RadioButton mSingleParentYesButton;
	private RadioButton mSingleParentNoButton;
	private RadioButton mChildrenOfMartyrsYesButton;
	private RadioButton mChildrenOfMartyrsNoButton;
	private RadioButton mLowIncomeYesButton;
	private RadioButton mLowIncomeNoButton;

	/**
	 * One pattern serves both formatDate and showDatePicker, so text written by the picker, such
	 * as 2001-03-09, parses back to the same date when the picker is reopened.
	 */
	private SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");

	/**
	 * The camera, gallery and crop intents all write to this single file, and showPhoto and
	 * uploadPhoto read it back, so each new photo overwrites the previous one.
	 */
	private File mPhotoFile; // photo file

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freshman_baseinfo);

		File file = getExternalFilesDir(null);
		mPhotoFile = new File(file.getAbsolutePath(), "photo.png");

		// Views must be bound before loadBaseInfo, because its response callback fills them
		// through setData.
		initComponents();

		loadBaseInfo();
	}

	/**
	 * The text fields get the focus listener that trims their text, while the birthday field gets
	 * a click listener that opens the date picker instead. The radio buttons have no listeners;
	 * their state is read only when the form is validated, compared or submitted.
	 */
	private void initComponents() {
		mBackButton = (Button) findViewById(R.id.back_btn);
		mBackButton.setOnClickListener(this);

		mNextButton = (Button) findViewById(R.id.next_btn);
		mNextButton.setOnClickListener(this);

		mNameEdit = (EditText) findViewById(R.id.name_edit);
		mNameEdit.setOnFocusChangeListener(this);

		mNationEdit = (EditText) findViewById(R.id.nation_edit);
		mNationEdit.setOnFocusChangeListener(this);

		mBirthdayEdit = (EditText) findViewById(R.id.birthday_edit);
		mBirthdayEdit.setOnClickListener(this);

		mPoliticalStationsEdit = (EditText) findViewById(R.id.political_stations_edit);
		mPoliticalStationsEdit.setOnFocusChangeListener(this);

		mIdentifyEdit = (EditText) findViewById(R.id.identify_edit);
		mIdentifyEdit.setOnFocusChangeListener(this);

		mEmailEdit = (EditText) findViewById(R.id.email_edit);
		mEmailEdit.setOnFocusChangeListener(this);

		mNativePlaceEdit = (EditText) findViewById(R.id.native_place_edit);
		mNativePlaceEdit.setOnFocusChangeListener(this);

		mPhotoContainer = findViewById(R.id.photo_container);
		mPhotoContainer.setOnClickListener(this);

		mPhotoImage = (ImageView) findViewById(R.id.photo_image);

		mMaleRadioButton = (RadioButton) findViewById(R.id.male_btn);
		mFemaleRadioButton = (RadioButton) findViewById(R.id.female_btn);

		mOrphanYesButton = (RadioButton) findViewById(R.id.orphan_yes_btn);
		mOrphanNoButton = (RadioButton) findViewById(R.id.orphan_no_btn);

		mDisabilityYesButton = (RadioButton) findViewById(R.id.disability_yes_btn);
		mDisabilityNoButton = (RadioButton) findViewById(R.id.disability_no_btn);

		mSingleParentYesButton = (RadioButton) findViewById(R.id.single_parent_yes_btn);
		mSingleParentNoButton = (RadioButton) findViewById(R.id.single_parent_no_btn);

		mChildrenOfMartyrsYesButton = (RadioButton) findViewById(R.id.children_of_martyrs_yes_btn);
		mChildrenOfMartyrsNoButton = (RadioButton) findViewById(R.id.children_of_martyrs_no_btn);

		mLowIncomeYesButton = (RadioButton) findViewById(R.id.low_income_yes_btn);
		mLowIncomeNoButton = (RadioButton) findViewById(R.id.low_income_no_btn);

		mNameErrorTextView = (TextView) findViewById(R.id.name_error_text);
		mNationErrorTextView = (TextView) findViewById(R.id.nation_error_text);
		mBirthdayErrorTextView = (TextView) findViewById(R.id.birthday_error_text);
		mPhotoErrorTextView = (TextView) findViewById(R.id.photo_error_text);
		mPoliticalStationsErrorTextView = (TextView) findViewById(R.id.political_stations_error_text);
		mIdentifyErrorTextView = (TextView) findViewById(R.id.identify_error_text);
		mEmailErrorTextView = (TextView) findViewById(R.id.email_error_text);
		mNativePlaceErrorTextView = (TextView) findViewById(R.id.native_place_error_text);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			finish();
		} else if (v == mNextButton) {
			tryToCommit();
		} else if (v == mBirthdayEdit) {
			showDatePicker();
		} else if (v == mPhotoContainer) {
			addPhoto();
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// monthOfYear is zero-based, just like Calendar.MONTH, so it is passed on without
		// adjustment.
		String date = formatDate(year, monthOfYear, dayOfMonth);
		mBirthdayEdit.setText(date);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// When a field gains focus, the cursor is placed at the length of the trimmed text. When
		// it loses focus, the text is replaced by its trimmed form, so "  Li " becomes "Li".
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
	 * Calendar.getInstance starts at the current moment and only the year, month and day are
	 * overwritten; the time of day does not matter because the pattern prints only the date.
	 */
	private String formatDate(int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		Date date = calendar.getTime();
		String dateStr = mSdf.format(date);
		return dateStr;
	}

	/**
	 * show DatePickerDialog
	 */
	private void showDatePicker() {
		// DEFAULT_BIRTHDAY, used when the text can't be parsed
		int year = 2000;
		// Calendar months are zero-based, so these three values mean the same date as
		// DEFAULT_BIRTHDAY.
		int month = 0;
		int day = 1;

		String dateStr = mBirthdayEdit.getText().toString();
		// An empty field opens the picker at DEFAULT_BIRTHDAY rather than at today's date.
		if (dateStr.length() == 0) {
			dateStr = DEFAULT_BIRTHDAY;
		}
		// parse reads from the start of the text, so a server value like "1999-05-20 00:00:00"
		// still opens at 1999-05-20. Text that does not parse keeps the fallback values.
		try {
			Date date = mSdf.parse(dateStr);
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);
			year = calendar.get(Calendar.YEAR);
			month = calendar.get(Calendar.MONTH);
			day = calendar.get(Calendar.DAY_OF_MONTH);
		} catch (ParseException e) {
			// ignore
		}

		// The activity acts as both the context and the listener, so the chosen date comes back
		// through onDateSet.
		DatePickerDialog dialog = new DatePickerDialog(this, this, year, month, day);

		dialog.show();
	}

	/**
	 * The user id is appended to the query string as it is, without encoding.
	 */
	private void loadBaseInfo() {
		AppUtils.showProgressDialog(this, false);
		String admissionTicketId = AppUtils.getSharedPreferencesManager().getUserId();
		String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/baseInfo/get?admissionTicketId=" + admissionTicketId;
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Outcomes of the response: result "ok" with data that Gson maps to an object
				// counts as success. Any other result shows the server's errmsg. A missing key, or
				// "ok" with data that Gson turns into null, falls through to the generic failure.
				// Each path dismisses the progress dialog exactly once.
				try {
					String result = response.getString("result");
					if ("ok".equals(result)) {
						String data = response.getString("data");
						Gson gson = new GsonBuilder().create();
						FreshmanBaseInfo baseInfo = gson.fromJson(data, FreshmanBaseInfo.class);
						if (baseInfo != null) {
							onLoadBaseInfoSuccess(baseInfo);
							AppUtils.dismissProgressDialog();
							return;
						}
					} else {
						String message = response.getString("errmsg");
						onLoadBaseInfoFailure(message);
						AppUtils.dismissProgressDialog();
						return;
					}
				} catch (JSONException e) {
					// ignore
				}
				onLoadBaseInfoFailure();
				AppUtils.dismissProgressDialog();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onLoadBaseInfoFailure();
				AppUtils.dismissProgressDialog();
			}
		};

		CustomJsonRequest request = new CustomJsonRequest(CustomJsonRequest.Method.GET, url, null, listener, errorListener);
		request.useCommonErrorHandling(this);

		AppUtils.getRequestQueue().add(request);
	}

	/**
	 * The baseline record: set when a load succeeds and updated after a successful commit, and
	 * null until then. isDataChanged, validateInput and createCommitParams all read it.
	 */
	private FreshmanBaseInfo mLoadedBaseInfo;

	private void onLoadBaseInfoSuccess(FreshmanBaseInfo baseInfo) {
		mLoadedBaseInfo = baseInfo;

		setData(baseInfo);
	}

	/**
	 * On failure only a toast is shown. The fields stay as the layout left them and
	 * mLoadedBaseInfo stays null, so isDataChanged will report the form as changed.
	 */
	private void onLoadBaseInfoFailure(String message) {
		showToast(message);
	}

	private void onLoadBaseInfoFailure() {
		onLoadBaseInfoFailure("获取数据失败");
	}

	/**
	 * 
	 * @param message
	 *            message to be shown in toast
	 */
	private void showToast(String message) {
		Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();

	}

	/**
	 * set activity data
	 * 
	 * @param baseInfo
	 */
	private void setData(FreshmanBaseInfo baseInfo) {
		// A null string leaves its field untouched. The gender and each yes/no pair always get one
		// button checked after a load, and any flag value other than 1 selects No.
		String name = baseInfo.getName();
		if (name != null) {
			mNameEdit.setText(name);
		}

		if (baseInfo.getGender() == GENDER_MALE) {
			mMaleRadioButton.setChecked(true);
		} else {
			mFemaleRadioButton.setChecked(true);
		}

		String nation = baseInfo.getNationName();
		if (nation != null) {
			mNationEdit.setText(nation);
		}

		String birthday = baseInfo.getDateOfBirth();
		if (birthday != null) {
			mBirthdayEdit.setText(birthday);
		}

		String politicalStations = baseInfo.getPoliticalStations();
		if (politicalStations != null) {
			mPoliticalStationsEdit.setText(politicalStations);
		}

		String identify = baseInfo.getIdentifyId();
		if (identify != null) {
			mIdentifyEdit.setText(identify);
		}

		String email = baseInfo.getEmail();
		if (email != null) {
			mEmailEdit.setText(email);
		}

		String nativePlace = baseInfo.getNativePlace();
		if (nativePlace != null) {
			mNativePlaceEdit.setText(nativePlace);
		}

		if (baseInfo.getIsOrphan() == 1) {
			mOrphanYesButton.setChecked(true);
		} else {
			mOrphanNoButton.setChecked(true);
		}

		if (baseInfo.getDisability() == 1) {
			mDisabilityYesButton.setChecked(true);
		} else {
			mDisabilityNoButton.setChecked(true);
		}

		if (baseInfo.getIsSingleParent() == 1) {
			mSingleParentYesButton.setChecked(true);
		} else {
			mSingleParentNoButton.setChecked(true);
		}

		if (baseInfo.getIsChildrenOfMartyrs() == 1) {
			mChildrenOfMartyrsYesButton.setChecked(true);
		} else {
			mChildrenOfMartyrsNoButton.setChecked(true);
		}

		if (baseInfo.getIsLowIncome() == 1) {
			mLowIncomeYesButton.setChecked(true);
		} else {
			mLowIncomeNoButton.setChecked(true);
		}

		// The server returns a relative path. One leading slash is dropped before it is joined to
		// the fixed base address, so "/upload/a.png" becomes the base followed by "upload/a.png".
		// Glide loads the image asynchronously.
		String photo = baseInfo.getPhoto();
		if (photo != null) {
			if (photo.startsWith("/")) {
				photo = photo.substring(1);
			}
			Glide.with(this).load("http://203.0.113.10/hicampus/" + photo).into(mPhotoImage);
		}
	}

	/**
	 * add photo or capture photo
	 */
	private void addPhoto() {
		ActionSheetDialog dialog = new ActionSheetDialog(this).builder().setCancelable(false).setCanceledOnTouchOutside(false);
		dialog.addSheetItem("拍照", ActionSheetDialog.SheetItemColor.Red, new ActionSheetDialog.OnSheetItemClickListener() {

			@Override
			public void onClick(int which) {
				// The camera writes its full-size image to mPhotoFile, and onActivityResult then
				// sends that same file to the crop step.
				Intent cameraintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				cameraintent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
				startActivityForResult(cameraintent, PHOTO_REQUEST_CAMERA);

			}
		});
		dialog.addSheetItem("从相册中选取", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {

			@Override
			public void onClick(int which) {
				// Asks the gallery picker to crop to a 10:14 ratio directly into mPhotoFile. The
				// output size of 100x140 dp is converted to pixels, so a density of 2.0 gives
				// 200x280. If the picker returns the chosen image instead, onActivityResult sends
				// it to crop.
				float density = getResources().getDisplayMetrics().density;
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 10);
				intent.putExtra("aspectY", 14);
				intent.putExtra("outputX", (int) (100 * density));
				intent.putExtra("outputY", (int) (140 * density));
				startActivityForResult(intent, PHOTO_REQUEST_PICK);

			}
		});
		dialog.show();
	}

	/**
	 * Sends the image at uri to the system crop action with the same ratio and size as the gallery
	 * request, writing into mPhotoFile. The result comes back as PHOTO_REQUEST_CUT and is passed
	 * to showPhoto.
	 */
	private void startPhotoZoom(Uri uri) {
		float density = getResources().getDisplayMetrics().density;

		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 10);
		intent.putExtra("aspectY", 14);
		// 设置要保存的文件位置
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mPhotoFile));
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", (int) (100 * density));
		intent.putExtra("outputY", (int) (140 * density));
		intent.putExtra("return-data", true);
		intent.putExtra("noFaceDetection", true); // no face detection
		startActivityForResult(intent, PHOTO_REQUEST_CUT);
	}

	/**
	 * Decodes mPhotoFile in two passes: the first reads only its dimensions, the second decodes a
	 * sampled bitmap sized to the container. For a 300x420 container, minSideLength is 300 and the
	 * pixel limit is 126000, and BitmapUtils picks inSampleSize from these values. Sampling and
	 * rotation affect only what is displayed; the upload sends the file on disk.
	 */
	private void showPhoto() {
		String picturePath = mPhotoFile.getAbsolutePath();
		Bitmap bitmap = null;
		int width = mPhotoContainer.getWidth();
		int height = mPhotoContainer.getHeight();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(picturePath, options);

		int minSideLength = Math.min(width, height);
		options.inSampleSize = BitmapUtils.computeSampleSize(options, minSideLength, width * height);
		options.inJustDecodeBounds = false;

		// The bitmap is rotated only when BitmapUtils reports a non-zero degree for the file.
		int degree = BitmapUtils.getBitmapDegree(picturePath);
		if (degree == 0) {
			bitmap = BitmapFactory.decodeFile(picturePath, options);
		} else {
			bitmap = BitmapUtils.rotateBitmapByDegree(BitmapFactory.decodeFile(picturePath, options), degree);
		}
		mPhotoImage.setImageBitmap(bitmap);

		uploadPhoto();
	}

	/**
	 * Sends mPhotoFile as the multipart part "pic" with no string fields. On success, the returned
	 * "data" path is stored in mPhotoPath. On failure mPhotoPath keeps its previous value, so a
	 * commit sends that value or the loaded photo, even though the image view already shows the
	 * new picture.
	 */
	private void uploadPhoto() {
		AppUtils.showProgressDialog(this, false);
		String url = "http://203.0.113.10/hicampus/mobile/user/image/upload";

		// Both maps are final because the anonymous request subclass below returns them.
		final Map<String, File> files = new HashMap<>();
		files.put("pic", mPhotoFile);
		final Map<String, String> params = new HashMap<>();

		Response.Listener<String> listener = new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				// Catching Exception also covers a response body that is not valid JSON, which
				// ends in the generic upload failure.
				try {
					JSONObject jsonObject = new JSONObject(response);
					String result = jsonObject.getString("result");
					if ("ok".equals(result)) {
						String url = jsonObject.getString("data");
						onUploadPhotoSuccess(url);
						AppUtils.dismissProgressDialog();
						return;
					} else {
						String errorMessage = jsonObject.getString("errmsg");
						onUploadPhotoFailure(errorMessage);
						AppUtils.dismissProgressDialog();
						return;
					}
				} catch (Exception e) {
					// ignore
				}
				onUploadPhotoFailure();
				AppUtils.dismissProgressDialog();
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onUploadPhotoFailure();
				AppUtils.dismissProgressDialog();
			}
		};

		MultiPartStringRequest multiPartRequest = new MultiPartStringRequest(MultiPartStringRequest.Method.POST, url, listener, errorListener) {
			@Override
			public Map<String, String> getStringUploads() {
				return params;
			}

			@Override
			public Map<String, File> getFileUploads() {
				return files;
			}
		};
		multiPartRequest.useCommonErrorHandling(this);

		AppUtils.getMultiPartRequestQueue().add(multiPartRequest);
	}

	/**
	 * Server path from the latest successful upload on this screen. Null means no new photo, and
	 * in that case the commit falls back to the loaded record's photo.
	 */
	private String mPhotoPath;

	private void onUploadPhotoSuccess(String url) {
		mPhotoPath = url;
	}

	private void onUploadPhotoFailure() {
		onUploadPhotoFailure("照片上传失败！");
	}

	private void onUploadPhotoFailure(String message) {
		showToast(message);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled or failed result is ignored, leaving mPhotoFile and mPhotoPath as they were.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case PHOTO_REQUEST_PICK:
			// 相册未按要求裁剪写入文件而是返回所选图片时，再交给裁剪
			if (intent != null && intent.getData() != null) {
				startPhotoZoom(intent.getData());
			} else {
				// The picker already wrote the cropped image into mPhotoFile, so it can be shown
				// and uploaded directly.
				showPhoto();
			}
			break;
		case PHOTO_REQUEST_CAMERA:
			// The camera image is cropped in place, because the crop input and output are both
			// mPhotoFile.
			startPhotoZoom(Uri.fromFile(mPhotoFile));
			break;
		case PHOTO_REQUEST_CUT:
			showPhoto();
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Clears the error state left by the previous attempt: each field's selected flag and every
	 * error text. As a result, only the first failing field of the current attempt is marked.
	 */
	private void restoreFromErrors() {
		mNameEdit.setSelected(false);
		mNationEdit.setSelected(false);
		mBirthdayEdit.setSelected(false);
		mPoliticalStationsEdit.setSelected(false);
		mIdentifyEdit.setSelected(false);
		mEmailEdit.setSelected(false);
		mNativePlaceEdit.setSelected(false);
		mPhotoContainer.setSelected(false);
		mNameErrorTextView.setVisibility(View.GONE);
		mNationErrorTextView.setVisibility(View.GONE);
		mBirthdayErrorTextView.setVisibility(View.GONE);
		mPhotoErrorTextView.setVisibility(View.GONE);
		mPoliticalStationsErrorTextView.setVisibility(View.GONE);
		mIdentifyErrorTextView.setVisibility(View.GONE);
		mEmailErrorTextView.setVisibility(View.GONE);
		mNativePlaceErrorTextView.setVisibility(View.GONE);

	}

	/**
	 * Checks run in form order and stop at the first failure; that field gets its message, the
	 * selected state and focus. The yes/no pairs are not checked. A photo is required unless the
	 * loaded record already has one, and a newly uploaded path must end in .jpg, .jpeg or .png in
	 * any letter case, so "up/X.PNG" passes.
	 */
	private boolean validateInput() {
		restoreFromErrors();
		if (isEditTextEmpty(mNameEdit, mNameErrorTextView, "请输入姓名")) {
			return false;
		}
		if (isEditTextEmpty(mNationEdit, mNationErrorTextView, "请输入民族")) {
			return false;
		}
		if (isEditTextEmpty(mBirthdayEdit, mBirthdayErrorTextView, "请输入出生日期")) {
			return false;
		}
		if (isEditTextEmpty(mPoliticalStationsEdit, mPoliticalStationsErrorTextView, "请输入政治面貌")) {
			return false;
		}
		if (isEditTextEmpty(mIdentifyEdit, mIdentifyErrorTextView, "请输入身份证号")) {
			return false;
		}
		if (!isIdentify(mIdentifyEdit, mIdentifyErrorTextView, "请输入正确的身份证号")) {
			return false;
		}
		if (isEditTextEmpty(mEmailEdit, mEmailErrorTextView, "请输入email")) {
			return false;
		}
		if (!isEmail(mEmailEdit, mEmailErrorTextView, "请输入正确的email")) {
			return false;
		}
		if (isEditTextEmpty(mNativePlaceEdit, mNativePlaceErrorTextView, "请输入籍贯")) {
			return false;
		}
		// The photo counts as present if either the loaded record has one or an upload on this
		// screen returned a path that is not blank.
		if ((mLoadedBaseInfo == null || mLoadedBaseInfo.getPhoto() == null) && (mPhotoPath == null || mPhotoPath.trim().length() == 0)) {
			mPhotoErrorTextView.setText("请选择照片");
			mPhotoErrorTextView.setVisibility(View.VISIBLE);
			mPhotoContainer.setSelected(true);
			return false;
		}
		if (mPhotoPath != null) {
			if (!mPhotoPath.toLowerCase().endsWith(".jpg") && !mPhotoPath.toLowerCase().endsWith(".jpeg") && !mPhotoPath.toLowerCase().endsWith(".png")) {
				mPhotoErrorTextView.setText("请选择jpg或png格式");
				mPhotoErrorTextView.setVisibility(View.VISIBLE);
				mPhotoContainer.setSelected(true);
				return false;
			} 
		}
		return true;
	}

	/**
	 * Returns true when the text is empty after trimming, so "   " counts as empty. Marking the
	 * error is a side effect of the check.
	 */
	private boolean isEditTextEmpty(EditText editText, TextView errorMessageTextView, String errorMessage) {
		String text = editText.getText().toString().trim();
		if (text.length() == 0) {
			errorMessageTextView.setText(errorMessage);
			errorMessageTextView.setVisibility(View.VISIBLE);
			editText.setSelected(true);
			editText.requestFocus();
			return true;
		}
		return false;
	}

	private boolean isIdentify(EditText editText, TextView errorMessageTextView, String errorMessage) {
		String text = editText.getText().toString().trim();
		// The whole trimmed text must be 15 or 18 characters: 14 digits followed by one digit or
		// letter, or 17 digits followed by one digit or letter. For example, 17 digits and then
		// "X" passes.
		Pattern idNumPattern = Pattern.compile("(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])");
		Matcher idNumMatcher = idNumPattern.matcher(text);
		if (idNumMatcher.matches()) {
			return true;
		}
		errorMessageTextView.setText(errorMessage);
		errorMessageTextView.setVisibility(View.VISIBLE);
		editText.setSelected(true);
		editText.requestFocus();
		return false;
	}

	private boolean isEmail(EditText editText, TextView errorMessageTextView, String errorMessage) {
		String text = editText.getText().toString().trim();
		Pattern pattern = Pattern.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
		Matcher emailMatcher = pattern.matcher(text);
		if (emailMatcher.matches()) {
			return true;
		}
		errorMessageTextView.setText(errorMessage);
		errorMessageTextView.setVisibility(View.VISIBLE);
		editText.setSelected(true);
		editText.requestFocus();
		return false;
	}

	/**
	 * Returns true unless a baseline is loaded and every field matches it. Text fields compare
	 * trimmed, with null treated as empty. Gender compares through its code, and each Yes button
	 * compares against a flag equal to 1. The photo counts as unchanged when there is no new
	 * upload or the new path equals the loaded one. Without a baseline the result is always true.
	 */
	private boolean isDataChanged() {
		return !(mLoadedBaseInfo != null && compareValue(mNameEdit, mLoadedBaseInfo.getName())
				&& (mMaleRadioButton.isChecked() ? GENDER_MALE : GENDER_FEMALE) == mLoadedBaseInfo.getGender()
				&& compareValue(mNationEdit, mLoadedBaseInfo.getNationName()) && compareValue(mBirthdayEdit, mLoadedBaseInfo.getDateOfBirth())
				&& compareValue(mPoliticalStationsEdit, mLoadedBaseInfo.getPoliticalStations()) && compareValue(mIdentifyEdit, mLoadedBaseInfo.getIdentifyId())
				&& compareValue(mEmailEdit, mLoadedBaseInfo.getEmail()) && compareValue(mNativePlaceEdit, mLoadedBaseInfo.getNativePlace())
				&& compareValue(mOrphanYesButton, mLoadedBaseInfo.getIsOrphan() == 1) && compareValue(mDisabilityYesButton, mLoadedBaseInfo.getDisability() == 1)
				&& compareValue(mSingleParentYesButton, mLoadedBaseInfo.getIsSingleParent() == 1)
				&& compareValue(mChildrenOfMartyrsYesButton, mLoadedBaseInfo.getIsChildrenOfMartyrs() == 1)
				&& compareValue(mLowIncomeYesButton, mLoadedBaseInfo.getIsLowIncome() == 1) && (mPhotoPath == null || mPhotoPath.equals(mLoadedBaseInfo.getPhoto())));
	}

	/**
	 * For example, field text "Li " against a stored null compares "Li" with "" and returns false.
	 */
	private boolean compareValue(EditText editText, String value) {
		String text = editText.getText().toString().trim();
		value = value != null ? value.trim() : "";
		return text.equals(value);
	}

	private boolean compareValue(RadioButton radioButton, boolean value) {
		boolean checked = radioButton.isChecked();
		return checked == value;
	}

	/**
	 * Validation comes before the change check, so even an unchanged form must be valid before
	 * moving on. An unchanged form skips the network request.
	 */
	private void tryToCommit() {
		if (!validateInput()) {
			return;
		}
		if (!isDataChanged()) {
			onCommitNotNeeded();
			return;
		}
		AppUtils.showProgressDialog(this, false);
		String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/baseInfo/add";
		final Map<String, String> params = createCommitParams();
		// Only result "ok" counts as success. Any other result, or a missing key, gives the
		// generic failure toast; unlike the load, the server's errmsg is not shown here.
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					String result = response.getString("result");
					if ("ok".equals(result)) {
						onCommitSuccess();
						AppUtils.dismissProgressDialog();
						return;
					}
				} catch (JSONException e) {
					// ignore
				}
				onCommitFailure();
				AppUtils.dismissProgressDialog();
			}
		};
		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onCommitFailure();
				AppUtils.dismissProgressDialog();
			}
		};

		CustomJsonRequest request = new CustomJsonRequest(CustomJsonRequest.Method.POST, url, params, listener, errorListener);
		request.useCommonErrorHandling(this);

		AppUtils.getRequestQueue().add(request);
	}

	private void onCommitNotNeeded() {
		jumpToNextPage();
	}

	/**
	 * After navigating, the submitted values are copied into the baseline, so returning to this
	 * screen and pressing next without edits counts as unchanged. The text is copied untrimmed,
	 * but compareValue trims both sides, so it still matches. The photo is replaced only when a
	 * new upload exists.
	 */
	private void onCommitSuccess() {
		showToast("提交成功");

		jumpToNextPage();

		mLoadedBaseInfo.setName(mNameEdit.getText().toString());
		mLoadedBaseInfo.setGender(mMaleRadioButton.isChecked() ? GENDER_MALE : GENDER_FEMALE);
		mLoadedBaseInfo.setDateOfBirth(mBirthdayEdit.getText().toString());
		mLoadedBaseInfo.setIdentifyId(mIdentifyEdit.getText().toString());
		mLoadedBaseInfo.setNationName(mNationEdit.getText().toString());
		mLoadedBaseInfo.setPoliticalStations(mPoliticalStationsEdit.getText().toString());
		mLoadedBaseInfo.setEmail(mEmailEdit.getText().toString());
		mLoadedBaseInfo.setNativePlace(mNativePlaceEdit.getText().toString());
		mLoadedBaseInfo.setIsOrphan(mOrphanYesButton.isChecked() ? 1 : 0);
		mLoadedBaseInfo.setDisability(mDisabilityYesButton.isChecked() ? 1 : 0);
		mLoadedBaseInfo.setIsSingleParent(mSingleParentYesButton.isChecked() ? 1 : 0);
		mLoadedBaseInfo.setIsChildrenOfMartyrs(mChildrenOfMartyrsYesButton.isChecked() ? 1 : 0);
		mLoadedBaseInfo.setIsLowIncome(mLowIncomeYesButton.isChecked() ? 1 : 0);
		if (mPhotoPath != null) {
			mLoadedBaseInfo.setPhoto(mPhotoPath);
		}
	}

	private void onCommitFailure() {
		showToast("提交失败");
	}

	private void jumpToNextPage() {
		// This activity is not finished here, so pressing back on the next screen returns to this
		// form with its current contents.
		int from = this.getIntent().getIntExtra("from", FROM_FRESHMAN_MAIN);
		Intent intent = FreshmanFamilyInfoActivity.createIntent(this, from);
		startActivity(intent);
	}

	/**
	 * All values are sent as strings: the text as typed, gender as "1" or "2", and each flag as
	 * "1" or "0". The photo is the new upload path if there is one, otherwise the loaded photo,
	 * otherwise an empty string. validateInput has already made sure one of the first two exists.
	 */
	private Map<String, String> createCommitParams() {
		Map<String, String> params = new HashMap<>();
		String admissionTicketId = AppUtils.getSharedPreferencesManager().getUserId();
		params.put("admissionTicketId", admissionTicketId);

		String name = mNameEdit.getText().toString();
		params.put("name", name);

		String gender = mMaleRadioButton.isChecked() ? String.valueOf(GENDER_MALE) : String.valueOf(GENDER_FEMALE);
		params.put("gender", gender);

		String dateOfBirth = mBirthdayEdit.getText().toString();
		params.put("dateOfBirth", dateOfBirth);

		String identifyId = mIdentifyEdit.getText().toString();
		params.put("identifyId", identifyId);

		String nationName = mNationEdit.getText().toString();
		params.put("nationName", nationName);

		String politicalStations = mPoliticalStationsEdit.getText().toString();
		params.put("politicalStations", politicalStations);

		String email = mEmailEdit.getText().toString();
		params.put("email", email);

		String nativePlace = mNativePlaceEdit.getText().toString();
		params.put("nativePlace", nativePlace);

		params.put("isOrphan", String.valueOf(mOrphanYesButton.isChecked() ? 1 : 0));

		params.put("disability", String.valueOf(mDisabilityYesButton.isChecked() ? 1 : 0));

		params.put("isSingleParent", String.valueOf(mSingleParentYesButton.isChecked() ? 1 : 0));

		params.put("isChildrenOfMartyrs", String.valueOf(mChildrenOfMartyrsYesButton.isChecked() ? 1 : 0));

		params.put("isLowIncome", String.valueOf(mLowIncomeYesButton.isChecked() ? 1 : 0));

		if (mPhotoPath != null) {
			params.put("photo", mPhotoPath);
		} else if (mLoadedBaseInfo.getPhoto() != null){
			params.put("photo", mLoadedBaseInfo.getPhoto());
		} else {
			params.put("photo", "");
		}

		return params;
	}

	/**
	 * Other screens open this form through this method, passing one of the FROM_ constants as
	 * "from".
	 */
	public static Intent createIntent(Context context, int from) {
		Intent intent = new Intent(context, FreshmanBaseInfoActivity.class);
		intent.putExtra("from", from);
		return intent;
	}

}
