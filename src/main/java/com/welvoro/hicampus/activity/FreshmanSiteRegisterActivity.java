/*
 * Shows a freshman's on-site registration progress and points them to where each step takes place.
 * On create it fetches the base info for the stored user id. Success fills the header text views
 * and then fetches the step status list; failure shows a toast and closes the screen. The status
 * list marks each step completed and decides which step buttons are enabled, with payment counted
 * as done by either fee or green channel. Clicking a step requests that step's address and shows
 * it in a popup that dims the window until it is dismissed.
 */
package com.welvoro.hicampus.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.entity.FreshmanBaseInfo;
import com.welvoro.hicampus.entity.FreshmanRegisterAddressInfo;
import com.welvoro.hicampus.entity.FreshmanRegisterStatusInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.Consts;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新生现场注册页面
 */
public class FreshmanSiteRegisterActivity extends Activity implements View.OnClickListener {
	/**
	 * Codes sent as the address query parameter of the register address request; each step button
	 * in onClick passes its own code.
	 */
	private static final int ADDRESS_FILL = 1;
	private static final int ADDRESS_FEE = 2;
	private static final int ADDRESS_SUBMIT_ITEMS = 3;
	private static final int ADDRESS_SPARE = 4;
	private static final int ADDRESS_CHECK_IN = 5;

	private Button mBackButton;
	private TextView mTitleTextView;
	private Button mRefreshButton;

	private TextView mDepartmentNameTextView;
	private TextView mMajorNameTextView;
	private TextView mClassNameTextView;
	private TextView mStudentNoTextView;

	private View mFreshmanInfoButton;
	private View mPaymentButton;
	private View mSubmitItemButton;
	private View mSpareButton;
	private View mDormitoryButton;
	private View mQuestionButton;

	/**
	 * Popup currently on screen, or null once it is dismissed; showRoutePromptPopup checks it so a
	 * second popup is not stacked over the first.
	 */
	private RoutePromptPopup mRoutePromptPopup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_freshman_site_register);

		initComponents();

		// Must run after initComponents, because its callbacks write to the text views and step
		// buttons looked up there.
		loadBaseInfo();
	}

	private void initComponents() {
		mBackButton = (Button) findViewById(R.id.back_btn);
		mBackButton.setOnClickListener(this);

		mTitleTextView = (TextView) findViewById(R.id.title_text);
		String userName = AppUtils.getSharedPreferencesManager().getUserName();
		// The title gets "-name" appended only when a non-empty user name is stored.
		if (userName != null && userName.length() > 0) {
			mTitleTextView.append("-" + userName);
		}

		mRefreshButton = (Button) findViewById(R.id.refresh_btn);
		mRefreshButton.setOnClickListener(this);

		mDepartmentNameTextView = (TextView) findViewById(R.id.department_name_text);
		mMajorNameTextView = (TextView) findViewById(R.id.major_name_text);
		mClassNameTextView = (TextView) findViewById(R.id.class_name_text);
		mStudentNoTextView = (TextView) findViewById(R.id.student_no_text);

		mFreshmanInfoButton = findViewById(R.id.freshman_info_btn);
		mFreshmanInfoButton.setOnClickListener(this);
		mPaymentButton = findViewById(R.id.payment_btn);
		mPaymentButton.setOnClickListener(this);
		mSubmitItemButton = findViewById(R.id.submit_item_btn);
		mSubmitItemButton.setOnClickListener(this);
		mSpareButton = findViewById(R.id.spare_btn);
		mSpareButton.setOnClickListener(this);
		mDormitoryButton = findViewById(R.id.dormitory_btn);
		mDormitoryButton.setOnClickListener(this);
		mQuestionButton = findViewById(R.id.question_btn);
		mQuestionButton.setOnClickListener(this);

		// These three steps start disabled until the status arrives; onLoadRegisterStatusSuccess
		// enables them only once fill and payment are both done.
		setSubmitItemStepEnabled(false);
		setDormitoryStepEnabled(false);
		setSpareStepEnabled(false);
	}

	@Override
	public void onClick(View v) {
		if (v == mBackButton) {
			finish();
		} else if (v == mRefreshButton) {
			// Refresh reloads only the step status, not the department, major, class and number
			// header.
			loadRegisterStatus();
		} else if (v == mFreshmanInfoButton) {
			// The info step opens its own screen instead of an address popup.
			Intent intent = FreshmanBaseInfoActivity.createIntent(this, FreshmanBaseInfoActivity.FROM_FRESHMAN_SITE_REGISTER);
			startActivity(intent);
		} else if (v == mPaymentButton) {
			loadRegisterAddress(ADDRESS_FEE);
		} else if (v == mSubmitItemButton) {
			loadRegisterAddress(ADDRESS_SUBMIT_ITEMS);
		} else if (v == mSpareButton) {
			loadRegisterAddress(ADDRESS_SPARE);
		} else if (v == mDormitoryButton) {
			loadRegisterAddress(ADDRESS_CHECK_IN);
		} else if (v == mQuestionButton) {
			Intent intent = WebViewActivity.createIntent(this,
					getString(R.string.title_questions),
					Consts.WebUrlContentType.FRESHMAN_CONTACT);
			startActivity(intent);
		}
	}

	/**
	 * A completed step shows its check icon and puts the button in selected state; false hides the
	 * icon with GONE so it takes no space.
	 */
	private void setFreshmanInfoStepStatus(boolean isCompleted) {
		findViewById(R.id.freshman_info_completed_icon).setVisibility(
				isCompleted ? View.VISIBLE : View.GONE);
		mFreshmanInfoButton.setSelected(isCompleted);
	}

	private void setPaymentStepStatus(boolean isCompleted) {
		findViewById(R.id.payment_completed_icon).setVisibility(
				isCompleted ? View.VISIBLE : View.GONE);
		mPaymentButton.setSelected(isCompleted);
	}

	private void setSubmitItemStepStatus(boolean isCompleted) {
		findViewById(R.id.submit_item_completed_icon).setVisibility(
				isCompleted ? View.VISIBLE : View.GONE);
		mSubmitItemButton.setSelected(isCompleted);
	}

	private void setSpareStepStatus(boolean isCompleted) {
		findViewById(R.id.spare_completed_icon).setVisibility(
				isCompleted ? View.VISIBLE : View.GONE);
		mSpareButton.setSelected(isCompleted);
	}

	private void setDormitoryStepStatus(boolean isCompleted) {
		findViewById(R.id.dormitory_completed_icon).setVisibility(
				isCompleted ? View.VISIBLE : View.GONE);
		mDormitoryButton.setSelected(isCompleted);
	}

	/**
	 * The enabled setters are kept apart from the status setters because a step can be completed
	 * yet disabled, as happens to payment once it is done.
	 */
	private void setFreshmanInfoStepEnabled(boolean isEnabled) {
		mFreshmanInfoButton.setEnabled(isEnabled);
	}

	private void setPaymentStepEnabled(boolean isEnabled) {
		mPaymentButton.setEnabled(isEnabled);
	}

	private void setSubmitItemStepEnabled(boolean isEnabled) {
		mSubmitItemButton.setEnabled(isEnabled);
	}

	private void setSpareStepEnabled(boolean isEnabled) {
		mSpareButton.setEnabled(isEnabled);
	}

	private void setDormitoryStepEnabled(boolean isEnabled) {
		mDormitoryButton.setEnabled(isEnabled);
	}

	private void loadBaseInfo() {
		AppUtils.showProgressDialog(this, false);

		// The stored user id serves as the admission ticket id and is concatenated into the query
		// unencoded.
		String admissionTicketId = AppUtils.getSharedPreferencesManager()
				.getUserId();
		String url = "http://203.0.113.10/hicampus/rest"
				+ "/biz/freshmen/baseInfo/get?admissionTicketId="
				+ admissionTicketId;

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					String result = jsonObject.getString("result");
					// Any result other than "ok" shows the server's errmsg and closes the screen;
					// if errmsg is absent, getString throws and the generic failure below runs
					// instead.
					if (!"ok".equals(result)) {
						String errmsg = jsonObject.getString("errmsg");

						onLoadBaseInfoFailure(errmsg);
						AppUtils.dismissProgressDialog();
						return;
					}

					// The data field is read as a string and handed to Gson; if Gson yields null,
					// control falls past this block to the generic failure.
					String data = jsonObject.getString("data");

					Gson gson = new GsonBuilder().create();
					FreshmanBaseInfo baseInfo = gson.fromJson(data,
							FreshmanBaseInfo.class);
					if (baseInfo != null) {
						onLoadBaseInfoSuccess(baseInfo);
						AppUtils.dismissProgressDialog();
						return;
					}
				} catch (JSONException e) {
				}

				// Reached when any JSON read throws or the parsed info is null; shows the generic
				// message and finishes the activity.
				onLoadBaseInfoFailure();
				AppUtils.dismissProgressDialog();
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network errors close the screen too, so the page never stays open without base
				// info.
				onLoadBaseInfoFailure();
				AppUtils.dismissProgressDialog();
			}
		};

		CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url,
				null, listener, errorListener);
		request.useCommonErrorHandling(this);

		AppUtils.getRequestQueue().add(request);
	}

	private void onLoadBaseInfoSuccess(FreshmanBaseInfo baseInfo) {
		setData(baseInfo);
		// The status load is chained here, so step buttons are only evaluated after the header
		// data has loaded.
		loadRegisterStatus();
	}

	private void onLoadBaseInfoFailure(String message) {
		showToast(message);
		// Only base info failures finish the activity; status and address failures just show a
		// toast and leave the page open.
		finish();
	}

	private void onLoadBaseInfoFailure() {
		onLoadBaseInfoFailure("加载数据失败");
	}

	private void showToast(String text) {
		// Uses the application context, so the toast can still appear after finish() closes the
		// activity.
		Toast.makeText(getApplication(), text, Toast.LENGTH_SHORT).show();
	}

	private void setData(FreshmanBaseInfo baseInfo) {
		mDepartmentNameTextView.setText(baseInfo.getDepartmentName());
		mMajorNameTextView.setText(baseInfo.getMajorName());
		mClassNameTextView.setText(baseInfo.getClassName());
		mStudentNoTextView.setText(baseInfo.getAdmissionTicketId());
	}

	/**
	 * Fetches the completion flag of every registration step for the stored user and applies them
	 * through onLoadRegisterStatusSuccess; it runs after base info loads and on every refresh
	 * click.
	 */
	private void loadRegisterStatus() {
		AppUtils.showProgressDialog(this, false);
		
		String admissionTicketId = AppUtils.getSharedPreferencesManager()
				.getUserId();
		String url = "http://203.0.113.10/hicampus/rest"
				+ "/biz/freshmen/registerStatus/get?admissionTicketId="
				+ admissionTicketId;

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					String result = jsonObject.getString("result");
					if ("ok".equals(result)) {
						// Each array element is read back as a string and parsed by Gson on its
						// own into a FreshmanRegisterStatusInfo.
						JSONArray jsonArray = jsonObject.getJSONArray("data");
						List<FreshmanRegisterStatusInfo> registerStatusList = new ArrayList<FreshmanRegisterStatusInfo>();
						for (int i = 0; i < jsonArray.length(); i++) {
							String stringElement = jsonArray.getString(i);

							Gson gson = new GsonBuilder().create();
							FreshmanRegisterStatusInfo registerStatus = gson
									.fromJson(stringElement,
											FreshmanRegisterStatusInfo.class);
							registerStatusList.add(registerStatus);
						}

						onLoadRegisterStatusSuccess(registerStatusList);
						AppUtils.dismissProgressDialog();
						return;
					} else {
						// On a non-"ok" result or a parse error, only a toast is shown; the step
						// icons and enabled states keep whatever they had before.
						String errmsg = jsonObject.getString("errmsg");

						onLoadRegisterStatusFailure(errmsg);
						AppUtils.dismissProgressDialog();
					}
				} catch (JSONException e) {
					onLoadRegisterStatusFailure();
					AppUtils.dismissProgressDialog();
				}
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onLoadRegisterStatusFailure();
				AppUtils.dismissProgressDialog();
			}
		};

		CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url,
				null, listener, errorListener);
		request.useCommonErrorHandling(this);

		AppUtils.getRequestQueue().add(request);
	}

	private void onLoadRegisterStatusSuccess(
			List<FreshmanRegisterStatusInfo> registerStatusList) {
		// Flags record each type's status so enabling can be decided after the loop, whatever
		// order the types arrive in; types not listed stay false.
		boolean isFill = false;
		boolean isFee = false;
		boolean isGreenChannel = false;
		boolean isSubmitItems = false;
		boolean isSpare = false;
		boolean isSelectSpare = false;
		boolean isCheckIn = false;

		// All icons are reset first, so after a refresh any step whose type is missing from the
		// list shows as not completed.
		setFreshmanInfoStepStatus(false);
		setPaymentStepStatus(false);
		setSubmitItemStepStatus(false);
		setDormitoryStepStatus(false);
		setSpareStepStatus(false);

		for (FreshmanRegisterStatusInfo registerStatus : registerStatusList) {
			String type = registerStatus.getType();
			if ("fill".equals(type)) {
				setFreshmanInfoStepStatus(registerStatus.isStatus());
				isFill = registerStatus.isStatus();
			} else if ("fee".equals(type)) {
				// Fee and green channel share the payment icon, and each branch ORs in the other's
				// flag. Example: greenChannel true arrives first, then fee false; the icon becomes
				// true, then stays true because false || true is true.
				setPaymentStepStatus(registerStatus.isStatus()
						|| isGreenChannel);
				isFee = registerStatus.isStatus();
			} else if ("greenChannel".equals(type)) {
				setPaymentStepStatus(registerStatus.isStatus() || isFee);
				isGreenChannel = registerStatus.isStatus();
			} else if ("submitItems".equals(type)) {
				setSubmitItemStepStatus(registerStatus.isStatus());
				isSubmitItems = registerStatus.isStatus();
			} else if ("checkIn".equals(type)) {
				setDormitoryStepStatus(registerStatus.isStatus());
				isCheckIn = registerStatus.isStatus();
			} else if ("spare".equals(type)) {
				setSpareStepStatus(registerStatus.isStatus());
				isSpare = registerStatus.isStatus();
			} else if ("selectSpares".equals(type)) {
				// selectSpares has no icon of its own; it only affects whether the spare step can
				// be clicked.
				isSelectSpare = registerStatus.isStatus();
			}
		}

		// Payment stays clickable only until fee or green channel is completed.
		setPaymentStepEnabled(!isFee && !isGreenChannel);
		// Later steps open only after fill plus either payment path. Example: fill true,
		// greenChannel true, submitItems true, checkIn false, spare false, selectSpares false
		// gives submit disabled, dormitory enabled and spare enabled.
		if (isFill && (isFee || isGreenChannel)) {
			setSubmitItemStepEnabled(!isSubmitItems);
			setDormitoryStepEnabled(!isCheckIn);
			setSpareStepEnabled(!(isSpare || isSelectSpare));
		} else {
			setSubmitItemStepEnabled(false);
			setDormitoryStepEnabled(false);
			setSpareStepEnabled(false);
		}
	}

	private void onLoadRegisterStatusFailure() {
		onLoadRegisterStatusFailure("加载数据失败");
	}

	private void onLoadRegisterStatusFailure(String message) {
		showToast(message);
	}

	/**
	 * Requests the location for one step; address is one of the ADDRESS_ codes, and no user id is
	 * sent. A successful response is parsed into FreshmanRegisterAddressInfo and shown in the
	 * route popup.
	 */
	private void loadRegisterAddress(final int address) {
		AppUtils.showProgressDialog(this, false);
		
		String url = "http://203.0.113.10/hicampus/rest"
				+ "/biz/freshmen/registerAddress/get?address=" + address;

		Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				try {
					String result = jsonObject.getString("result");
					// A non-"ok" result toasts the server's errmsg but, unlike base info, leaves
					// the activity open.
					if (!"ok".equals(result)) {
						String errmsg = jsonObject.getString("errmsg");

						onLoadRegisterAddressFailure(errmsg);
						AppUtils.dismissProgressDialog();
						return;
					}

					String data = jsonObject.getString("data");

					Gson gson = new GsonBuilder().create();
					FreshmanRegisterAddressInfo addressInfo = gson.fromJson(
							data, FreshmanRegisterAddressInfo.class);
					if (addressInfo != null) {
						onLoadRegisterAddressSuccess(addressInfo);
						AppUtils.dismissProgressDialog();
						return;
					}
				} catch (JSONException e) {
				}

				// Reached on a parse error or a null Gson result.
				onLoadRegisterAddressFailure();
				AppUtils.dismissProgressDialog();
			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				onLoadRegisterAddressFailure();
				AppUtils.dismissProgressDialog();
			}
		};

		CustomJsonRequest request = new CustomJsonRequest(Request.Method.GET, url,
				null, listener, errorListener);
		request.useCommonErrorHandling(this);

		AppUtils.getRequestQueue().add(request);
	}

	private void onLoadRegisterAddressSuccess(
			FreshmanRegisterAddressInfo addressInfo) {
		showRoutePromptPopup(addressInfo);
	}

	private void onLoadRegisterAddressFailure() {
		onLoadRegisterAddressFailure("加载数据失败");
	}

	private void onLoadRegisterAddressFailure(String message) {
		showToast(message);
	}

	private void showRoutePromptPopup(FreshmanRegisterAddressInfo addressInfo) {
		// A new popup is built only when none is showing; an address result that arrives while a
		// popup is visible is dropped.
		if (mRoutePromptPopup == null || !mRoutePromptPopup.isShowing()) {
			mRoutePromptPopup = new RoutePromptPopup(addressInfo);
			mRoutePromptPopup.showAtLocation(
					(View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

			mRoutePromptPopup
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							// On dismiss the window returns to full opacity, and the field is
							// cleared so the next address load can create a fresh popup.
							WindowManager.LayoutParams lp = getWindow()
									.getAttributes();
							lp.alpha = 1.0f;
							getWindow().setAttributes(lp);

							mRoutePromptPopup = null;
						}
					});

			WindowManager.LayoutParams lp = getWindow().getAttributes();
			// Dims the activity window to 0.7 alpha while the popup is open; the dismiss listener
			// above undoes this.
			lp.alpha = 0.7f;
			getWindow().setAttributes(lp);
		}
	}

	private class RoutePromptPopup extends PopupWindow {

		public RoutePromptPopup(FreshmanRegisterAddressInfo addressInfo) {
			// Built on the activity as its context; the caller positions it with showAtLocation.
			super(FreshmanSiteRegisterActivity.this);

			setAnimationStyle(android.R.style.Animation_Dialog);

			init(addressInfo);
		}

		private void init(final FreshmanRegisterAddressInfo addressInfo) {
			View layout = LayoutInflater.from(getApplication()).inflate(
					R.layout.popup_route_prompt, null);
			setContentView(layout);
			setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
			setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			// Focusable, outside-touchable and a transparent background drawable let the popup be
			// dismissed by touching outside it.
			setFocusable(true);
			setOutsideTouchable(true);
			setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

			String notice = addressInfo.getNotice();
			// The notice text is set only when the info carries one; otherwise the layout's
			// default text stays.
			if (notice != null) {
				TextView noticeTextView = (TextView) layout
						.findViewById(R.id.notice_text);
				noticeTextView.setText(addressInfo.getNotice());
			}

			layout.findViewById(R.id.route_btn).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the route screen with the same address info, then dismisses
							// the popup, which triggers the window restore in the dismiss
							// listener.
							Intent intent = FreshmanRouteActivity
									.createIntent(
											FreshmanSiteRegisterActivity.this,
											addressInfo);
							startActivity(intent);

							dismiss();
						}
					});
		}

	}
}
