/*
 * Runs a form screen for a freshman's family details: on creation it binds the form views, then
 * fetches the stored record with a GET keyed by the user id from the shared preferences manager
 * and fills the fields from the reply. Pressing next validates the fields in a fixed order,
 * compares them with the loaded record held in mLoadedFamilyInfo, and either opens the education
 * page straight away or first POSTs the form and opens it on success. A failed or rejected load
 * shows a toast and closes the screen, so the form is only usable once data has arrived.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FreshmanFamilyInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for clicks on the two buttons and for focus changes on every edit field, so these
 * callbacks use identity checks on the view to tell the sources apart.
 */
public class FreshmanFamilyInfoActivity extends Activity implements View.OnClickListener,
		View.OnFocusChangeListener{

	/**
	 * Navigation buttons: back closes this screen, next runs validation and commit.
	 */
	private Button mBackButton;
	private Button mNextButton;
	/**
	 * Input fields, one per family-info property; each is filled by setData, checked by
	 * validateInput, compared by isDataChanged and sent by createCommitParams.
	 */
	private EditText mFamilyContactEdit;
	private EditText mFamilyTelEdit;
	private EditText mFamilyMobileEdit;
	private EditText mPostCodeEdit;
	private EditText mFamilyAddressEdit;
	private EditText mDomicilePlaceEdit;
	private EditText mWorkingUnitNameEdit;
	private EditText mWorkingUnitAddressEdit;
	private EditText mWorkingUnitTelEdit;
	private EditText mJobEdit;
	
	/**
	 * Error labels paired one-to-one with the fields above; they are hidden by restoreFromErrors
	 * and shown with a message by the validation helpers.
	 */
	private TextView mFamilyContactErrorTextView;
	private TextView mFamilyTelErrorTextView;
	private TextView mFamilyMobileErrorTextView;
	private TextView mPostCodeErrorTextView;
	private TextView mFamilyAddressErrorTextView;
	private TextView mDomicilePlaceErrorTextView;
	private TextView mWorkingUnitNameErrorTextView;
	private TextView mWorkingUnitAddressErrorTextView;
	private TextView mWorkingUnitTelErrorTextView;
	private TextView mJobErrorTextView;
	
	/**
	 * Record returned by the last successful load; stays null until then, and isDataChanged treats
	 * null as changed so the form is always submitted in that case.
	 */
	private FreshmanFamilyInfo mLoadedFamilyInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freshman_familyinfo);
		
		// Views must be bound before loading, because the load reply writes straight into these
		// fields through setData.
		initComponents();
		loadFamilyInfo();
	}


	private void initComponents() {
		mBackButton = (Button)findViewById(R.id.back_btn);
		mBackButton.setOnClickListener(this);
		
		mNextButton = (Button)findViewById(R.id.next_btn);
		mNextButton.setOnClickListener(this);
		
		mFamilyContactEdit = (EditText)findViewById(R.id.family_contact_edit);
		mFamilyContactEdit.setOnFocusChangeListener(this);
		
		mFamilyTelEdit = (EditText)findViewById(R.id.family_tel_edit);
		mFamilyTelEdit.setOnFocusChangeListener(this);
		
		mFamilyMobileEdit = (EditText)findViewById(R.id.family_mobile_edit);
		mFamilyMobileEdit.setOnFocusChangeListener(this);
		
		mPostCodeEdit = (EditText)findViewById(R.id.post_code_edit);
		mPostCodeEdit.setOnFocusChangeListener(this);
		
		mFamilyAddressEdit = (EditText)findViewById(R.id.family_address_edit);
		mFamilyAddressEdit.setOnFocusChangeListener(this);
		
		mDomicilePlaceEdit = (EditText)findViewById(R.id.domicile_place_edit);
		mDomicilePlaceEdit.setOnFocusChangeListener(this);
		
		mWorkingUnitNameEdit = (EditText)findViewById(R.id.working_unit_name_edit);
		mWorkingUnitNameEdit.setOnFocusChangeListener(this);
		
		mWorkingUnitAddressEdit = (EditText)findViewById(R.id.working_unit_address_edit);
		mWorkingUnitAddressEdit.setOnFocusChangeListener(this);
		
		mWorkingUnitTelEdit = (EditText)findViewById(R.id.working_unit_tel_edit);
		mWorkingUnitTelEdit.setOnFocusChangeListener(this);
		
		mJobEdit = (EditText)findViewById(R.id.job_edit);
		mJobEdit.setOnFocusChangeListener(this);
		
		mFamilyContactErrorTextView = (TextView)findViewById(R.id.family_contact_error_text);
		mFamilyTelErrorTextView = (TextView)findViewById(R.id.family_tel_error_text);
		mFamilyMobileErrorTextView = (TextView)findViewById(R.id.family_mobile_error_text);
		mPostCodeErrorTextView = (TextView)findViewById(R.id.post_code_error_text);
		mFamilyAddressErrorTextView = (TextView)findViewById(R.id.family_address_error_text);
		mDomicilePlaceErrorTextView = (TextView)findViewById(R.id.domicile_place_error_text);
		mWorkingUnitNameErrorTextView = (TextView)findViewById(R.id.working_unit_name_error_text);
		mWorkingUnitAddressErrorTextView = (TextView)findViewById(R.id.working_unit_address_error_text);
		mWorkingUnitTelErrorTextView = (TextView)findViewById(R.id.working_unit_tel_error_text);
		mJobErrorTextView = (TextView)findViewById(R.id.job_error_text);
	}


	@Override
	public void onClick(View v) {
		if(v == mBackButton){
			finish();
		}else if (v == mNextButton){
			tryToCommit();
		}
		
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only edit fields are registered, but the type check keeps the cast from failing if
		// another view is ever added.
		if(v instanceof EditText){
			EditText editText = (EditText)v;
			String s = editText.getText().toString().trim();
			if(hasFocus){
				// The cursor goes to the trimmed length, e.g. for "abc  " it lands at 3, before
				// the trailing spaces.
				editText.setSelection(s.length());
			}else{
				// Losing focus writes the trimmed text back, so stored field text normally has no
				// surrounding whitespace.
				editText.setText(s);
			}
		}
	}
	
	private void loadFamilyInfo(){
		// The dialog stays up until one of the response paths below dismisses it; each path calls
		// dismissProgressDialog exactly once.
		AppUtils.showProgressDialog(this, false);
		
		String admissionTicketId = AppUtils.getSharedPreferencesManager().getUserId();
		String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/familyInfo/get?admissionTicketId="+admissionTicketId;
		
		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					String result = response.getString("result");
					// Any result other than "ok" is treated as a server-side refusal and its
					// errmsg is shown; if errmsg itself is absent, the JSONException is caught and
					// the generic failure path runs instead.
					if( !"ok".equals(result) ){
						String message = response.getString("errmsg");
						onLoadFamilyInfoFailure(message);
						AppUtils.dismissProgressDialog();
						return;
					}
					
					// The payload is read as a string and parsed by Gson into the entity; a null
					// result, e.g. for a JSON null, falls through to the default failure below.
					String data = response.getString("data");
					Gson gson = new GsonBuilder().create();
					FreshmanFamilyInfo familyInfo = gson.fromJson(data, FreshmanFamilyInfo.class);
					if(familyInfo != null){
						onLoadFamilyInfoSuccess(familyInfo);
						AppUtils.dismissProgressDialog();
						return;
					}
				} catch (JSONException e) {
				}
				
				//default
				onLoadFamilyInfoFailure();
				AppUtils.dismissProgressDialog();
			}
		};
		
		Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onLoadFamilyInfoFailure();
				AppUtils.dismissProgressDialog();
			}
		};
		
		// A GET carries no body, so the parameter map is null; the user id travels in the query
		// string.
		CustomJsonRequest jsonRequest = new CustomJsonRequest(Request.Method.GET, url, null, listener, errorListener);
		jsonRequest.useCommonErrorHandling(this);
		AppUtils.getRequestQueue().add(jsonRequest);
	}


	private void onLoadFamilyInfoSuccess(FreshmanFamilyInfo familyInfo) {
		// The loaded record is kept so later commits can detect whether anything was edited.
		mLoadedFamilyInfo = familyInfo;
		setData(familyInfo);
	}


	private void onLoadFamilyInfoFailure(String message) {
		showToast(message);
		// The screen closes on any load failure rather than showing an empty form.
		finish();
	}


	private void onLoadFamilyInfoFailure() {
		onLoadFamilyInfoFailure("获取数据失败");
	}


	private void showToast(String message) {
		// Uses the application context so the toast shown just before finish() is not bound to the
		// closing activity.
		Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT).show();
	}


	private void setData(FreshmanFamilyInfo familyInfo) {
		String familyContact = familyInfo.getFamilyContact();
		// Null properties leave the field as it was, so absent values show as empty rather than as
		// the text "null".
		if(familyContact != null){
			mFamilyContactEdit.setText(familyContact);
		}
		
		String familyTel = familyInfo.getFamilyTel();
		if(familyTel != null){
			mFamilyTelEdit.setText(familyTel);
		}
		
		String familyMobile = familyInfo.getFamilyMobile();
		if(familyMobile != null){
			mFamilyMobileEdit.setText(familyMobile);
		}
		
		String postCode = familyInfo.getPostCode();
		if(postCode != null){
			mPostCodeEdit.setText(postCode);
		}
		
		String familyAddress = familyInfo.getFamilyAddress();
		if(familyAddress != null){
			mFamilyAddressEdit.setText(familyAddress);
		}
		
		String domicilePlace = familyInfo.getDomicilePlace();
		if(domicilePlace != null){
			mDomicilePlaceEdit.setText(domicilePlace);
		}
		
		String workingUnitName = familyInfo.getWorkingUnitName();
		if(workingUnitName != null){
			mWorkingUnitNameEdit.setText(workingUnitName);
		}
		
		String workingUnitAddress = familyInfo.getWorkingUnitAddress();
		if(workingUnitAddress != null){
			mWorkingUnitAddressEdit.setText(workingUnitAddress);
		}
		
		String workingUnitTel = familyInfo.getWorkingUnitTel();
		if(workingUnitTel != null){
			mWorkingUnitTelEdit.setText(workingUnitTel);
		}
		
		String job = familyInfo.getJob();
		if(job != null){
			mJobEdit.setText(job);
		}
	}
	
	/**
	 * Clears all error marks and labels so that after a new validation pass only the current first
	 * error is visible.
	 */
	private void restoreFromErrors(){
		mFamilyContactEdit.setSelected(false);
		mFamilyTelEdit.setSelected(false);
		mFamilyMobileEdit.setSelected(false);
		mPostCodeEdit.setSelected(false);
		mFamilyAddressEdit.setSelected(false);
		mDomicilePlaceEdit.setSelected(false);
		mWorkingUnitNameEdit.setSelected(false);
		mWorkingUnitAddressEdit.setSelected(false);
		mWorkingUnitTelEdit.setSelected(false);
		mJobEdit.setSelected(false);
		
		mFamilyContactErrorTextView.setVisibility(View.GONE);
		mFamilyTelErrorTextView.setVisibility(View.GONE);
		mFamilyMobileErrorTextView.setVisibility(View.GONE);
		mPostCodeErrorTextView.setVisibility(View.GONE);
		mFamilyAddressErrorTextView.setVisibility(View.GONE);
		mDomicilePlaceErrorTextView.setVisibility(View.GONE);
		mWorkingUnitNameErrorTextView.setVisibility(View.GONE);
		mWorkingUnitAddressErrorTextView.setVisibility(View.GONE);
		mWorkingUnitTelErrorTextView.setVisibility(View.GONE);
		mJobErrorTextView.setVisibility(View.GONE);
	}
	
	private boolean validateInput(){
		// Fields are checked top to bottom and the first failure stops the pass, so at most one
		// error is shown and focus moves to that field.
		restoreFromErrors();
		if(isEditTextEmpty(mFamilyContactEdit, mFamilyContactErrorTextView, "请输入联系人"))
			return false;
		if(isEditTextEmpty(mFamilyTelEdit, mFamilyTelErrorTextView, "请输入固定电话"))
			return false;
		if(isEditTextEmpty(mFamilyMobileEdit, mFamilyMobileErrorTextView, "请输入移动电话"))
			return false;
		// Post code is checked for emptiness first so an empty field gets the "please enter"
		// message rather than the format message.
		if(isEditTextEmpty(mPostCodeEdit, mPostCodeErrorTextView, "请输入邮政编码"))
			return false;
		if(!isPostCode(mPostCodeEdit, mPostCodeErrorTextView, "请输入正确的邮政编码"))
			return false;
		if(isEditTextEmpty(mFamilyAddressEdit, mFamilyAddressErrorTextView, "请输入家庭地址"))
			return false;
		if(isEditTextEmpty(mDomicilePlaceEdit, mDomicilePlaceErrorTextView, "请输入户籍所在地"))
			return false;
		if(isEditTextEmpty(mWorkingUnitNameEdit, mWorkingUnitNameErrorTextView, "请输入工作单位"))
			return false;
		if(isEditTextEmpty(mWorkingUnitAddressEdit, mWorkingUnitAddressErrorTextView, "请输入单位地址"))
			return false;
		if(isEditTextEmpty(mWorkingUnitTelEdit, mWorkingUnitTelErrorTextView, "请输入单位电话"))
			return false;
		if(isEditTextEmpty(mJobEdit, mJobErrorTextView, "请输入职业"))
			return false;
		return true;
	}
	
	/**
	 * Whitespace-only text counts as empty. Note the return sense: true means the check failed,
	 * the opposite of isPostCode.
	 */
	private boolean isEditTextEmpty(EditText editText, TextView errorMessageTextView, String errorMessage){
		String text = editText.getText().toString().trim();
		if(text.length() == 0){
			errorMessageTextView.setText(errorMessage);
			errorMessageTextView.setVisibility(View.VISIBLE);
			// Selected state marks the field visually as erroneous until restoreFromErrors clears
			// it.
			editText.setSelected(true);
			editText.requestFocus();
			return true;
		}else{
			return false;
		}
	}


	private boolean isPostCode(EditText editText,
			TextView errorMessageTextView, String errorMessage) {
		String text = editText.getText().toString().trim();
		// With matches() the whole trimmed text must be exactly six digits: "100080" passes, while
		// "10008" and "1000800" both fail.
		String regix = "[0-9]\\d{5}(?!\\d)";
		Pattern pattern = Pattern.compile(regix);
		Matcher postCodeMatcher = pattern.matcher(text);
		if(!postCodeMatcher.matches()) {
			errorMessageTextView.setText(errorMessage);
			errorMessageTextView.setVisibility(View.VISIBLE);
			editText.setSelected(true);
			editText.requestFocus();
			return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Returns true as soon as one field differs from the loaded record, checking in the same order
	 * as validation; false only when all ten match.
	 */
	private boolean isDataChanged(){
		if(mLoadedFamilyInfo == null)
			return true;
		
		if(  !compareValue(mFamilyContactEdit, mLoadedFamilyInfo.getFamilyContact()) )
			return true;
		if(  !compareValue(mFamilyTelEdit, mLoadedFamilyInfo.getFamilyTel()) )
			return true;
		if(  !compareValue(mFamilyMobileEdit, mLoadedFamilyInfo.getFamilyMobile()) )
			return true;
		if(  !compareValue(mPostCodeEdit, mLoadedFamilyInfo.getPostCode()) )
			return true;
		if(  !compareValue(mFamilyAddressEdit, mLoadedFamilyInfo.getFamilyAddress()) )
			return true;
		if(  !compareValue(mDomicilePlaceEdit, mLoadedFamilyInfo.getDomicilePlace()) )
			return true;
		if(  !compareValue(mWorkingUnitNameEdit, mLoadedFamilyInfo.getWorkingUnitName()) )
			return true;
		if(  !compareValue(mWorkingUnitAddressEdit, mLoadedFamilyInfo.getWorkingUnitAddress()) )
			return true;
		if(  !compareValue(mWorkingUnitTelEdit, mLoadedFamilyInfo.getWorkingUnitTel()) )
			return true;
		if(  !compareValue(mJobEdit, mLoadedFamilyInfo.getJob()) )
			return true;
		return false;
	}
	
	private boolean compareValue(EditText editText, String compareTo){
		String text = editText.getText().toString().trim();
		// A null stored value is compared as the empty string, so an empty field against a null
		// property counts as unchanged; both sides are trimmed, so "abc " and " abc" are equal.
		if(compareTo != null) compareTo = compareTo.trim();
		else compareTo = "";
		return text.equals(compareTo);
	}
	
	private void tryToCommit(){
		// Validation runs before the change check, so an unchanged but incomplete record still
		// blocks navigation.
		if(!validateInput()) return;
		if( !isDataChanged() ){
			// Nothing was edited, so the network round trip is skipped and the next page opens
			// directly.
			onCommitNotNeeded();
		}else{
			AppUtils.showProgressDialog(this, false);
			String url = "http://203.0.113.10/hicampus/rest/biz/freshmen/familyInfo/add";
			Map<String, String> params = createCommitParams();
			
			Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					try {
						String result = response.getString("result");
						// Only a literal "ok" result counts as success; any other value, or a
						// missing key caught below, shows the failure toast and keeps the user on
						// this page.
						if( "ok".equals(result) ){
							onCommitSuccess();
							AppUtils.dismissProgressDialog();
						} else{
							onCommitFailure();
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
			
			// The form values go as POST parameters built by createCommitParams.
			CustomJsonRequest jsonRequest = new CustomJsonRequest(Request.Method.POST, url, params, listener, errorListener);
			jsonRequest.useCommonErrorHandling(this);
			AppUtils.getRequestQueue().add(jsonRequest);
		}
	}


	private void onCommitNotNeeded() {
		jumpToNextPage();
	}


	/**
	 * The next page is started before the local copy is updated; this activity is not finished, so
	 * returning to it keeps the form.
	 */
	private void onCommitSuccess() {
		showToast("提交成功");
		jumpToNextPage();
		
		//update data
		mLoadedFamilyInfo.setFamilyContact( mFamilyContactEdit.getText().toString() );
		mLoadedFamilyInfo.setFamilyTel( mFamilyTelEdit.getText().toString() );
		mLoadedFamilyInfo.setFamilyMobile( mFamilyMobileEdit.getText().toString() );
		mLoadedFamilyInfo.setPostCode( mPostCodeEdit.getText().toString() );
		mLoadedFamilyInfo.setFamilyAddress( mFamilyAddressEdit.getText().toString() );
		mLoadedFamilyInfo.setDomicilePlace( mDomicilePlaceEdit.getText().toString() );
		mLoadedFamilyInfo.setWorkingUnitName( mWorkingUnitNameEdit.getText().toString() );
		mLoadedFamilyInfo.setWorkingUnitAddress( mWorkingUnitAddressEdit.getText().toString() );
		mLoadedFamilyInfo.setWorkingUnitTel( mWorkingUnitTelEdit.getText().toString() );
		mLoadedFamilyInfo.setJob( mJobEdit.getText().toString() );
	}


	private void onCommitFailure() {
		showToast("提交失败");
	}


	private void jumpToNextPage() {
		// Forwards the "from" extra this screen was started with, defaulting to the freshman-main
		// constant when the extra is absent, so the whole page chain knows its entry point.
		int from = getIntent().getIntExtra("from", FreshmanBaseInfoActivity.FROM_FRESHMAN_MAIN);
		Intent intent = FreshmanEducationInfoActivity.createIntent(this,from);
		startActivity(intent);
	}


	/**
	 * Builds the POST body with one key per field, using the raw field text; the focus handler has
	 * normally trimmed it already.
	 */
	private Map<String, String> createCommitParams() {
		Map<String, String> params = new HashMap<String, String>();

		String familyContact = mFamilyContactEdit.getText().toString();
		params.put("familyContact", familyContact);
		String familyTel = mFamilyTelEdit.getText().toString();
		params.put("familyTel", familyTel);
		String familyMobile = mFamilyMobileEdit.getText().toString();
		params.put("familyMobile", familyMobile);
		String postCode = mPostCodeEdit.getText().toString();
		params.put("postCode", postCode);
		String familyAddress = mFamilyAddressEdit.getText().toString();
		params.put("familyAddress", familyAddress);
		String domicilePlace = mDomicilePlaceEdit.getText().toString();
		params.put("domicilePlace", domicilePlace);
		String workingUnitName = mWorkingUnitNameEdit.getText().toString();
		params.put("workingUnitName", workingUnitName);
		String workingUnitAddress = mWorkingUnitAddressEdit.getText().toString();
		params.put("workingUnitAddress", workingUnitAddress);
		String workingUnitTel = mWorkingUnitTelEdit.getText().toString();
		params.put("workingUnitTel", workingUnitTel);
		String job = mJobEdit.getText().toString();
		params.put("job", job);
		
		
		return params;
	}
	
	/**
	 * Builds the launch intent; the "from" value stored here is what jumpToNextPage reads back and
	 * passes on.
	 */
	public static Intent createIntent(Context context,int from){
    	Intent intent = new Intent(context, FreshmanFamilyInfoActivity.class);
    	intent.putExtra("from", from);
    	return intent;
    }

}
