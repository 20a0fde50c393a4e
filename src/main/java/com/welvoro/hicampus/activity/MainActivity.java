/*
 * Runs the app's main screen: a four-tab bar whose tabs are fragments, plus a right-side sliding
 * menu for marks, system notices, version check, cache clearing and about. On every resume it
 * syncs the notice dot with the database, rebinds the login/logout button, logs in again with
 * saved credentials when not flagged as logged in, and fetches banner URLs until some are loaded.
 * Login and logout results are pushed to the study and life tabs through updateFunction, and
 * loaded banners through updateBannerSources. A receiver registered in initView lights the notice
 * dot for systemnotice pushes and is unregistered in onDestroy, which also logs out when the
 * activity is finishing. All network calls are CustomJsonRequest objects added to the shared
 * Volley queue from AppUtils.
 */
package com.welvoro.hicampus.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.welvoro.hicampus.R;
import com.welvoro.hicampus.db.DatabaseManager;
import com.welvoro.hicampus.entity.NoticeInfo;
import com.welvoro.hicampus.request.CustomJsonRequest;
import com.welvoro.hicampus.util.AppUtils;
import com.welvoro.hicampus.util.Consts;
import com.welvoro.hicampus.util.SharedPreferencesManager;
import com.welvoro.hicampus.view.AlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements MineFragment.OnMineListener {
	/**
	 * Fallback banners returned by getBannerSources until a non-empty URL list has been loaded;
	 * they are Integer drawable ids rather than ints so they can be returned as Object[] like the
	 * String URLs.
	 */
	private static final Integer[] DEFAULT_BANNER_SOURCES = { R.drawable.banner_1, 
																R.drawable.banner_2, 
																R.drawable.banner_3, 
																R.drawable.banner_4, 
																R.drawable.banner_5,
																R.drawable.banner_6, };
	
	/**
	 * Server banner URLs placed by each entry's sort value minus one; stays null until a load
	 * succeeds, so tryToLoadBannerSourcesIfNeeded keeps requesting on every resume until then.
	 */
	private String[] mLoadedBannerSources;
	
	private FragmentTabHost mTabHost;
	private LayoutInflater layoutInflater;
	private float mDensity;
	private DatabaseManager mDbManager;
	/**
	 * fragmentArray, mTextviewArray and mTabImgRes are parallel by index; each label is also the
	 * tab id and fragment tag, so index 0 finds StudyFragment, 1 LifeFragment and 2
	 * CampusFragment.
	 */
	private Class fragmentArray[] = {StudyFragment.class, LifeFragment.class, 
			CampusFragment.class, MineFragment.class};
	private String mTextviewArray[] = {"学习", "生活", "校园", "我的"};
	private int mTabImgRes[] = {R.drawable.tab_study, R.drawable.tab_life, 
			R.drawable.tab_campus, R.drawable.tab_mine};
	private SlidingMenu mSlideMenu;
	private View mSystemNoticeDot;
	private LayoutInflater mInflater;
	private String mCurrentVersionId;
	private OnClickListenerImpl mClickListener;
	private ImageButton mLoginImageButton;
	private RelativeLayout mTop;
	private BroadcastReceiver mNoticeReceiver;
	private SharedPreferencesManager mPreManager=null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main);

		mPreManager=new SharedPreferencesManager(this);
		mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mDensity = getResources().getDisplayMetrics().density;
		mDbManager = new DatabaseManager(this);
		mClickListener = new OnClickListenerImpl();
		// The version name is compared with the server's version string in obtainVersionInfo; an
		// empty string on lookup failure keeps that comparison from running on null.
		PackageManager pm = MainActivity.this.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
			mCurrentVersionId = pi.versionName;
		} catch (NameNotFoundException e) {
			mCurrentVersionId = "";
		}

		initView();

		super.onCreate(savedInstanceState);
	}
	
	/**
	 * 初始化控件
	 */
	private void initView()
	{
		setTitle(mTextviewArray[0]);

		layoutInflater = LayoutInflater.from(this);

		mTabHost = (FragmentTabHost)findViewById(android.R.id.tabhost);
		// setup must run before any addTab; R.id.realtabcontent is the container that holds the
		// selected tab's fragment.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);

		int count = fragmentArray.length;

		// Each spec id is the tab label, which is why findFragmentByTag(mTextviewArray[i]) is used
		// elsewhere; a tab's fragment may not exist yet, so those lookups are null-checked.
		for(int i = 0; i < count; i++){
			// 为每一个Tab按钮设置图标、文字和内容
			TabHost.TabSpec tabSpec = mTabHost.newTabSpec(mTextviewArray[i]).setIndicator(getTabItemView(i));
			// 将Tab按钮添加进Tab选项卡中
			mTabHost.addTab(tabSpec, fragmentArray[i], null);
		}

		mLoginImageButton = (ImageButton)findViewById(R.id.left_button);

		ImageButton more = (ImageButton)findViewById(R.id.right_button);
		more.setOnClickListener(mClickListener);

		// SlideMenu
		mSlideMenu = new SlidingMenu(this);
		// The menu slides in from the right and can be dragged from anywhere on the screen; the
		// offset dimension is how much of the main content stays visible behind it.
		mSlideMenu.setMode(SlidingMenu.RIGHT);
		mSlideMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		mSlideMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mSlideMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
		View contentView = mInflater.inflate(R.layout.slide_menu, null);
		mSlideMenu.setMenu(contentView);
		View mark = contentView.findViewById(R.id.more_mark);
		View notice = contentView.findViewById(R.id.more_notice);
		View version = contentView.findViewById(R.id.more_version);
		View cache = contentView.findViewById(R.id.more_cache);
		View about = contentView.findViewById(R.id.more_about);
		// Shown by the push receiver or by updateNoticeDot when stored notices exist; hidden when
		// the notice entry is tapped or no rows remain.
		mSystemNoticeDot = contentView.findViewById(R.id.system_notice_dot);
		mark.setOnClickListener(mClickListener);
		notice.setOnClickListener(mClickListener);
		version.setOnClickListener(mClickListener);
		cache.setOnClickListener(mClickListener);
		about.setOnClickListener(mClickListener);

		mTabHost.setOnTabChangedListener(new OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				if (mTextviewArray[3].equals(tabId)){
				}
			}
		});
		
		// 注册广播监听器
		mNoticeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String message = intent.getStringExtra("PUSH_MESSAGE");
				try {
					JSONObject jsonObject = new JSONObject(message);
					String noticeType = jsonObject.getString("type");
					if ("systemnotice".equals(noticeType)) {
						mSystemNoticeDot.setVisibility(View.VISIBLE);
					}
				} catch (JSONException e) {
				}
			}

		};
		// Only broadcasts with exactly this action string reach the receiver; the sender must use
		// the same action.
		IntentFilter filter = new IntentFilter("com.welvoro.hicampus.UPDATE");
		registerReceiver(mNoticeReceiver, filter);
	}
	
	@Override
	public void onResume(){
		// Closes a menu left open, so returning from an activity started from a menu entry shows
		// the tabs rather than the menu.
		if(mSlideMenu.isMenuShowing()){
			mSlideMenu.toggle();
		}
		updateNoticeDot();
		updateLoginIcon();
		// Runs after updateLoginIcon, so the login icon shows first; a successful auto-login calls
		// updateLoginIcon again to switch to the logout icon.
		tryToLoginIfNeeded();
		tryToLoadBannerSourcesIfNeeded();
		super.onResume();
	}

	/**
	 * Rebinds both the icon and the click listener on each call, so the button always matches the
	 * current login flag; called from onResume, the logout confirmation, login success and
	 * onSetMainTab.
	 */
	private void updateLoginIcon() {
		boolean hasLogined = AppUtils.getSharedPreferencesManager().hasLogined();
		if(hasLogined){
			mLoginImageButton.setBackgroundResource(R.drawable.title_icon_logout);
			mLoginImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// 弹出对话框
					new AlertDialog(MainActivity.this).builder().setTitle("确认").setMsg("确定要退出登陆吗？").setPositiveButton("确定", new OnClickListener() {
						@Override
						public void onClick(View v) {
							// doLogout needs the saved user id to send its request, so it is
							// called before the preference manager's logout.
							doLogout();
							// 切换登陆取反的时候，删除旧的用户信息
							AppUtils.getSharedPreferencesManager().logout();
							// 删除用户头像数据
							File file=new File(getExternalFilesDir(null),"head_photo.png");
							if (file.exists()){
								file.delete();
							}
							updateLoginIcon();
							// Only fragments that already exist are refreshed; tabs created later
							// get their state when they are built.
							StudyFragment studeFragment = (StudyFragment)getSupportFragmentManager().findFragmentByTag(mTextviewArray[0]);
							if (null != studeFragment) {
								studeFragment.updateFunction();
							}
							LifeFragment lifeFragment = (LifeFragment)getSupportFragmentManager().findFragmentByTag(mTextviewArray[1]);
							if (null != lifeFragment) {
								lifeFragment.updateFunction();
							}
						}
					}).setNegativeButton("取消", new OnClickListener() {
						@Override
						public void onClick(View v) {
						}
					}).show();
				}
			});
		} else {
			mLoginImageButton.setBackgroundResource(R.drawable.title_icon_login);
			mLoginImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					jumpToActivity(LoginActivity.class);
				}
			});
		}
	}

	/**
	 * Builds the tab indicator: label and icon taken from the parallel arrays at the same index.
	 */
	private View getTabItemView(int index){
		View view = layoutInflater.inflate(R.layout.item_main_tab, null);
		TextView title = (TextView)view.findViewById(R.id.title);
		title.setText(mTextviewArray[index]);
		ImageView icon = (ImageView)view.findViewById(R.id.icon);
		icon.setBackgroundResource(mTabImgRes[index]);
		return view;
	}

	/**
	 * Compares version strings for equality only, so any difference, even an older server version,
	 * offers an upgrade. Example: installed "1.2", server "1.3" gives a dialog with the
	 * description and publishDate (a long timestamp) formatted by AppUtils. A result other than
	 * ok, a missing field or a network error all show the same error dialog.
	 */
	private void obtainVersionInfo() {
		String url = "http://203.0.113.36/hicampus/app/latestversion?appType=android";
		CustomJsonRequest rq = new CustomJsonRequest(Method.GET, url, null, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					String result = response.getString("result");
					if("ok".equals(result)){
						String versionId = response.getString("version");
						if (mCurrentVersionId.equals(versionId)) {
							new AlertDialog(MainActivity.this).builder().setTitle("提示").setMsg("已经是最新版本！", Gravity.CENTER).setPositiveButton("确定", null).show();
						} else {
							final String url = response.getString("url");
							new AlertDialog(MainActivity.this).builder()
							.setTitle("发现新版本！")
							.setMsg(response.getString("description") + "\n发布日期：" + AppUtils.getSimpleDateFormat().format(response.getLong("publishDate")))
							.setPositiveButton("升级", new OnClickListener() {
								@Override
								public void onClick(View v) {
									// The response url is a relative path appended to the server
									// base; ACTION_VIEW hands the full link to whatever app
									// handles it, typically a browser.
									Uri uri = Uri.parse("http://203.0.113.36/hicampus/" + url);
									Intent it = new Intent(Intent.ACTION_VIEW, uri);
									startActivity(it);
								}
							})
							.setNegativeButton("取消", null).show();
						}
					} else {
						new AlertDialog(MainActivity.this).builder().setTitle("错误").setMsg("获取版本信息失败！", Gravity.CENTER).setPositiveButton("确定", null).show();
					}
				} catch (JSONException e) {
					new AlertDialog(MainActivity.this).builder().setTitle("错误").setMsg("获取版本信息失败！", Gravity.CENTER).setPositiveButton("确定", null).show();
				}
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				new AlertDialog(MainActivity.this).builder().setTitle("错误").setMsg("获取版本信息失败！", Gravity.CENTER).setPositiveButton("确定", null).show();
			}
		});
		AppUtils.getRequestQueue().add(rq);
	}
	
	private void jumpToActivity(Class destAct) {
		Intent intent = new Intent(this, destAct);
		startActivity(intent);
	}
	
	private void showClearCacheDialog() {
		new AlertDialog(this).builder().setTitle("警告").setMsg("确定要清除缓存吗？").setPositiveButton("确定", new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCache();
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * 清除Volley的请求缓存和Glide的内存、磁盘缓存
	 */
	private void clearCache() {
		// Clears Volley's response cache, then Glide's memory cache on this thread; Glide's disk
		// cache must be cleared off the main thread, hence the worker thread.
		AppUtils.getRequestQueue().getCache().clear();
		final Glide glide = Glide.get(getApplicationContext());
		glide.clearMemory();
		new Thread(new Runnable() {
			@Override
			public void run() {
				glide.clearDiskCache();
			}
		}).start();
	}
	
	/**
	 * Callbacks from MineFragment through OnMineListener.
	 */
	@Override
	public void onMoreButtonClick() {
		mSlideMenu.toggle();
	}
	
	/**
	 * 点击“退出”回调函数
	 */
	@Override
	public void onLogoutExpected() {
		// Unlike the logout dialog path, this neither deletes the avatar nor refreshes the icon or
		// tabs.
		doLogout();
		// 退出需要删除用户信息
		AppUtils.getSharedPreferencesManager().logout();
	}
	
	private class OnClickListenerImpl implements OnClickListener {
		@Override
		public void onClick(View v) {
			// One listener serves the top-right button and the five menu rows, dispatched on view
			// id; other ids are ignored.
			switch (v.getId()) {
			case R.id.right_button:
				mSlideMenu.toggle();
				break;
			case R.id.more_mark:
				jumpToActivity(MarkActivity.class);
				break;
			case R.id.more_notice:
			{
				// Hides the dot and deletes stored systemnotice rows, so updateNoticeDot on the
				// next resume keeps it hidden until a new notice arrives.
				mSystemNoticeDot.setVisibility(View.INVISIBLE);
				// 点击后把数据库中的原纪录删除，即把数量清零
				NoticeInfo noticeInfo = new NoticeInfo();
				noticeInfo.setType("systemnotice");
				mDbManager.delete(noticeInfo);
				jumpToActivity(SystemNoticeActivity.class);
				break;
			}
			case R.id.more_version:
				obtainVersionInfo();
				break;
			case R.id.more_cache:
				showClearCacheDialog();
				break;
			case R.id.more_about:
			{
				// Opens the about page in WebViewActivity, titled with the about label.
				Intent intent = WebViewActivity.createIntent(MainActivity.this, "关于", Consts.WebUrlContentType.ABOUT);
				MainActivity.this.startActivity(intent);
				break;
			}
			default:
				break;
			}
		}

	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back first closes an open menu and consumes the key; only when the menu is closed does
		// default back handling run.
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlideMenu.isMenuShowing()) {
			mSlideMenu.toggle();
			ret = true;
		} else {
			ret = super.onKeyUp(keyCode, event);
		}
		return ret;
	}

	private void updateNoticeDot() {
		// The dot is visible exactly when at least one systemnotice row is stored; an empty list
		// hides it.
		List<NoticeInfo> list = mDbManager.query("systemnotice");
		if (list.size() == 0) {
			mSystemNoticeDot.setVisibility(View.INVISIBLE);
		} else {
			mSystemNoticeDot.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onDestroy() {
		// Pairs with registerReceiver in initView, which runs on each onCreate, so every instance
		// unregisters its own receiver.
		unregisterReceiver(mNoticeReceiver);
		// isFinishing separates a real exit from a destroy for recreation; only a real exit logs
		// out, with logout(true) on the preference manager.
		if (isFinishing()) {
			tryToLogoutIfNeeded();
		}
		super.onDestroy();
	}

	@Override
	public void onSetMainTab() {
		mTabHost.setCurrentTab(0);
		updateLoginIcon();
	}
	
	/**
	 * Sends the logout POST without waiting for an answer; both listeners ignore the result, and
	 * no request is sent when no user id is saved.
	 */
	private void doLogout() {
		String userId = AppUtils.getSharedPreferencesManager().getUserId();
		if (null == userId || userId.length() == 0) {
			return ;
		}
		String url = "http://203.0.113.36/hicampus/mobile/user/logout";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		CustomJsonRequest rq = new CustomJsonRequest(Method.POST, url, params, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		AppUtils.getRequestQueue().add(rq);
	}

	/**
	 * Returns true only when the login flag was set and a logout was sent and recorded.
	 */
	private boolean tryToLogoutIfNeeded() {
		boolean hasLogined = AppUtils.getSharedPreferencesManager().hasLogined();
		if (hasLogined) {
			doLogout();
			AppUtils.getSharedPreferencesManager().logout(true);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Auto-login runs only when the flag is off and both saved id and password are non-empty;
	 * userType is sent as stored. Returns true when a login request was queued.
	 */
	private boolean tryToLoginIfNeeded() {
		boolean hasLogined = AppUtils.getSharedPreferencesManager().hasLogined();
		String userId = AppUtils.getSharedPreferencesManager().getUserId();
		String password = AppUtils.getSharedPreferencesManager().getPassword();
		String userType = AppUtils.getSharedPreferencesManager().getUserType();
		if (!hasLogined && null != userId && userId.length() > 0 && null != password && password.length() > 0) {
			doLogin(userId, password, userType);
			return true;
		} else {
			return false;
		}
	}

	private void doLogin(final String userId, final String passwd, final String userType) {
		// The progress dialog opened here is dismissed on every response path: rejection, non-ok
		// result, bad JSON and network error.
		AppUtils.showProgressDialog(this, false);
		
		String url = "http://203.0.113.36/hicampus/mobile/user/login";
		Map<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("password", passwd);
		params.put("userType", userType);
		CustomJsonRequest rq = new CustomJsonRequest(Method.POST, url, params, 
				new Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							String result = response.getString("result");
							if ("ok".equals(result)) {
								// A result of ok with return "false" is a rejection by the server;
								// its errmsg is shown and nothing is saved.
								if (response.has("return") &&  "false".equals(response.getString("return"))) {
									AppUtils.dismissProgressDialog();
									showToast(response.getString("errmsg"));
								} else {
									// Fields absent from the response are saved as empty strings;
									// password and userType come from the arguments, not the
									// response.
									String userId = "";
									if (response.has("userid")) {
										userId = response.getString("userid");
									}
									String userName = "";
									if (response.has("name")) {
										userName = response.getString("name");
									}
									String permissions = "";
									if (response.has("permissions")) {
										permissions = response.getString("permissions");
									}
									AppUtils.getSharedPreferencesManager().saveUserId(userId);
									AppUtils.getSharedPreferencesManager().saveUserName(userName);
									AppUtils.getSharedPreferencesManager().savePassword(passwd);
									AppUtils.getSharedPreferencesManager().saveUserType(userType);
									AppUtils.getSharedPreferencesManager().savePermissions(permissions);
									AppUtils.getSharedPreferencesManager().setLogined(true);
									AppUtils.dismissProgressDialog();
									showToast("登陆成功");
	
									// 登录成功时上传信息到服务器
									uploadInfoToServer();
									
									updateLoginIcon();
									StudyFragment studeFragment = (StudyFragment)getSupportFragmentManager().findFragmentByTag(mTextviewArray[0]);
									if (null != studeFragment) {
										studeFragment.updateFunction();
									}
									LifeFragment lifeFragment = (LifeFragment)getSupportFragmentManager().findFragmentByTag(mTextviewArray[1]);
									if (null != lifeFragment) {
										lifeFragment.updateFunction();
									}
								}
							} else {
								AppUtils.dismissProgressDialog();
								showToast(response.getString("errmsg"));
							}
						} catch (JSONException e) {
							AppUtils.dismissProgressDialog();
							showToast("登陆失败");
						}
					}
				}, new ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						showToast("登陆失败");
						AppUtils.dismissProgressDialog();
					}
				});
		rq.useCommonErrorHandling(this);
		AppUtils.getRequestQueue().add(rq);
	}
	
	/**
	 * 登陆成功时上传信息给服务器
	 */
	private void uploadInfoToServer() {
		// Binds the push registration values from AppUtils and device details to the user;
		// appUserId is read from preferences, so it must be called after saveUserId.
		String url = "http://203.0.113.36/hicampus/rest/device/user/bind";
		Map<String, String> params = new HashMap<String, String>();
		params.put("appId", AppUtils.mBdAppId);
		params.put("appUserId", AppUtils.getSharedPreferencesManager().getUserId());
		params.put("userId", AppUtils.mBdUserId);
		params.put("channelId", AppUtils.mBdChannelId);
		params.put("requestId", AppUtils.mBdRequestId);
		params.put("appVersion", AppUtils.getVersionName(this));
		params.put("deviceModel", Build.MODEL);
		params.put("deviceVendor", Build.BRAND);
		params.put("imei", AppUtils.getDeviceId(this));
		params.put("osVersion", Build.VERSION.RELEASE);
		params.put("deviceType", "2");
		CustomJsonRequest rq = new CustomJsonRequest(Method.POST, url, params, new Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {}
		}, null);
		AppUtils.getRequestQueue().add(rq);
	}
	
	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}
	
	private void tryToLoadBannerSourcesIfNeeded() {
		// Requests only while nothing has been loaded; a failed request leaves the field null, so
		// the next resume retries.
		if (null == mLoadedBannerSources || mLoadedBannerSources.length <= 0) {
			String url = "http://203.0.113.36/hicampus/banner/pics";
			CustomJsonRequest rq = new CustomJsonRequest(Method.GET, url, null, 
					new Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								String result = response.getString("result");
								if ("ok".equals(result)) {
									parseBannerInfo(response);
									Log.i("obtainPictureUrl", response.toString());
								} else {
									Log.e("obtainPictureUrl", response.getString("errmsg"));
								}
							} catch (JSONException e) {
								Log.e("obtainPictureUrl", e.getMessage());
							}
						}

						// Each entry's sort is its 1-based slot. Example: [{pic "a.jpg", sort
						// "2"}, {pic "b.jpg", sort "1"}] gives [base+"b.jpg", base+"a.jpg"]. A
						// slot no entry names stays null; any JSONException drops the whole list
						// and leaves the stored sources unchanged.
						private void parseBannerInfo(JSONObject response) {
							try {
								JSONArray jsonArray = response.getJSONArray("pics");
								String[] sources = new String[jsonArray.length()];
								for (int i = 0; i < jsonArray.length(); ++i) {
									JSONObject jsonObject = jsonArray.getJSONObject(i);
									String pic = jsonObject.getString("pic");
									int sort = Integer.parseInt(jsonObject.getString("sort"));
									sources[sort - 1] = "http://203.0.113.36/hicampus/" + pic;
								}
								onLoadBannerSourcesSuccess(sources);
							} catch (JSONException e) {
							}
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("obtainPictureUrl", error.toString());
						}
					});
			AppUtils.getRequestQueue().add(rq);
		}
	}

	/**
	 * Notifies only the first existing fragment in the order study, life, campus; the others are
	 * not told here.
	 */
	private void onLoadBannerSourcesSuccess(String[] sources) {
		mLoadedBannerSources = sources;

		StudyFragment studeFragment = (StudyFragment)getSupportFragmentManager().findFragmentByTag(mTextviewArray[0]);
		if (null != studeFragment) {
			studeFragment.updateBannerSources();
		}
		else {
			LifeFragment lifeFragment = (LifeFragment)getSupportFragmentManager().findFragmentByTag(mTextviewArray[1]);
			if (null != lifeFragment) {
				lifeFragment.updateBannerSources();
			}
			else {
				CampusFragment campusFragment = (CampusFragment)getSupportFragmentManager().findFragmentByTag(mTextviewArray[2]);
				if(null != campusFragment){
					campusFragment.updateBannerSources();
				}
			}
		}
	}

	/**
	 * Returns either String URLs or Integer drawable ids behind Object[], so callers must handle
	 * both element types.
	 */
	public Object[] getBannerSources() {
		return (null != mLoadedBannerSources && mLoadedBannerSources.length > 0) ? mLoadedBannerSources : DEFAULT_BANNER_SOURCES;
	}
}
