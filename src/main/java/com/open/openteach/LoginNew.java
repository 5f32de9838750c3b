/*
 * Runs the login screen: the name and password fields are filled from the "user" preferences, and
 * a background LoginThread posts the password to the server's sessions endpoint. On success the
 * thread stores the returned id and session in MyApplication, saves the credentials, and asks the
 * server whether this device's UUID is bound to the user. It reports back through handler, using
 * what 1 for any failure, or what 0 with arg1 for the binding answer, and the handler opens
 * MyShelfActivityNew or DeviceActivity and closes this screen. mDialog must exist before a thread
 * starts, because the handler cancels it.
 */
package com.open.openteach;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.NetworkInfo.State;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the TextWatcher on both input fields, so the login button follows whether
 * both fields hold text.
 */
public class LoginNew extends Activity implements TextWatcher {

	/**
	 * Body of the last login response that returned HTTP 200. loginService writes it and
	 * LoginThread parses it right after, on the same thread.
	 */
	private String json = "";
	private ImageView micon_back, micon_user, micon_pwd;
	private EditText mtext_user, mtext_pwd,mtext_getId;
	private Button btn_login;
	private TextView text_lostpwd;

	private LinearLayout loginLayout;
	private SharedPreferences sp;
	private ProgressDialog mDialog;

	public static Cookie cookies;

	private int pxWidth;
	private int pxHeight;

	private MyApplication app;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.login);

		sp = this.getSharedPreferences("user", Context.MODE_PRIVATE);

		initView();

		setListeners();

		checkNetworkState();

		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		float scale = mDisplayMetrics.density;
		pxWidth = mDisplayMetrics.widthPixels;
		pxHeight = mDisplayMetrics.heightPixels;
		System.out.println("scale=" + scale);

		// Sizes are fractions of the screen in pixels; on a 1080x1920 display the button is
		// 810x115, the text fields are 680 wide with a 129 left margin.
		int btnWidth = (int) (pxWidth * 0.75);
		int btnHeight = (int) (pxHeight * 0.06);
		int textHeight = (int) (pxHeight * 0.06);
		int textWidth = (int) (pxWidth * 0.63);

		int margin = (int) (pxWidth * 0.12);

		RelativeLayout.LayoutParams Rp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Rp.width = btnWidth;
		Rp.height = btnHeight;

		RelativeLayout.LayoutParams Rp_margin = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Rp_margin.leftMargin = margin;
		Rp_margin.height = textHeight;
		Rp_margin.width = textWidth;

		// One Rp object is shared by both icons and the device id field, and one Rp_margin by both
		// text fields, so changing either object resizes every view that uses it.
		micon_user.setLayoutParams(Rp);
		mtext_user.setLayoutParams(Rp_margin);
		micon_pwd.setLayoutParams(Rp);
		mtext_pwd.setLayoutParams(Rp_margin);
		mtext_getId.setLayoutParams(Rp);

		LinearLayout.LayoutParams Lp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		Lp.width = btnWidth;
		Lp.height = btnHeight;
		btn_login.setLayoutParams(Lp);
		text_lostpwd.setLayoutParams(Lp);

		// Shows the same UUID that LoginThread later sends to checkDevice, so the user can read
		// the id the server checks.
		mtext_getId.setText("设备Id:"+getUUID());

		loadUserData();

		// A session left in MyApplication means a user is already known, so the form is hidden and
		// login runs at once with the fields loadUserData has just filled.
		if (!MyApplication.SessionID.isEmpty()) {
			loginLayout.setVisibility(View.GONE);
			login();
		}

	}

	/**
	 * Fills the fields from values saved by rememberUser; getString returns the empty default when
	 * nothing has been saved.
	 */
	private void loadUserData() {

		String spName = sp.getString("user", "");
		String spPwd = sp.getString("password", "");

		if (!spName.equals("") && spName != null || !spPwd.equals("")
				|| spPwd != null) {
			mtext_user.setText("");
			mtext_pwd.setText("");
			mtext_user.setText(spName);
			mtext_pwd.setText(spPwd);
		}

	}

	// 获取UI界面引用
	private void initView() {

		micon_back = (ImageView) findViewById(R.id.mback);
		micon_user = (ImageView) findViewById(R.id.icon_user);
		micon_pwd = (ImageView) findViewById(R.id.icon_pwd);

		mtext_user = (EditText) findViewById(R.id.text_user);
		mtext_pwd = (EditText) findViewById(R.id.text_pwd);
		mtext_getId = (EditText) findViewById(R.id.text_getId);

		btn_login = (Button) findViewById(R.id.btn_login);
		text_lostpwd = (TextView) findViewById(R.id.text_lostpwd);

		// The button starts disabled and dimmed; afterTextChanged enables it once both fields are
		// non-empty.
		btn_login.setEnabled(false);
		btn_login.getBackground().setAlpha(100);// 透明度，范围：0 - 255

		loginLayout = (LinearLayout) findViewById(R.id.loginView);
	}

	private void setListeners() {
		mtext_user.addTextChangedListener(this);
		mtext_pwd.addTextChangedListener(this);

		micon_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LoginNew.this.finish();
			}
		});

		btn_login.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				denglu();
			}
		});

	}

	/**
	 * Shows a progress dialog, then starts the login thread; the handler cancels the dialog when
	 * the thread reports back.
	 */
	public void denglu() {

		mDialog = new ProgressDialog(LoginNew.this);
		mDialog.setTitle("登陆");
		mDialog.setMessage("正在登陆服务器，请稍后...");
		mDialog.show();

		Thread loginThread = new Thread(new LoginThread());
		loginThread.start();

	}

	/**
	 * Used for the automatic login from onCreate; the dialog is created but not shown, so the
	 * handler's cancel call still has an object to work on.
	 */
	public void login() {

		mDialog = new ProgressDialog(LoginNew.this);

		Thread loginThread = new Thread(new LoginThread());
		loginThread.start();

	}

	// post httpclient
	public boolean loginService(String name, String pwd) {

		// The name is URL-encoded into the path and the password goes in a JSON body; only HTTP
		// 200 counts as success, and any exception, including a network failure, leaves the result
		// false.
		boolean loginValidate = false;

		// 设置请求uri
		String uri = "http://" + MyApplication.Ip + ":" + MyApplication.Port + "/api/users/" + Uri.encode(name) + "/sessions";
		Log.i("TAG", "login-uri = " + uri);
		HttpPost post = new HttpPost(uri);

		HttpResponse resp = null;

		try {

			// 生成 HttpClient 对象
			HttpClient client = new DefaultHttpClient();

			// 创建 jsonString
			JSONObject body = new JSONObject();
			body.put("password", pwd);

			// 以 UTF-8 编码请求体
			byte[] bodyEntity = body.toString().getBytes(HTTP.UTF_8);
			// 把参数添加到 post 中去
			HttpEntity entity = new ByteArrayEntity(bodyEntity);
			post.setEntity(entity);

			// 设置头信息
			post.setHeader("Content-Type", "application/json");

			resp = client.execute(post);

			// 打印出返回码
			Log.i("TAG", "login-resCode = " + resp.getStatusLine().getStatusCode());

			if (resp.getStatusLine().getStatusCode() == 200) {
				loginValidate = true;
				// Kept in the json field, because the caller needs the id and sessionId from this
				// body.
				json = EntityUtils.toString(resp.getEntity());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return loginValidate;
	}

	// checkDevice
	public boolean checkDevice(String id, String uuid, String devType,
			String SessionID) {

		// Posts the device type to the user's uuid path, with the session passed as a cookie; id
		// and uuid are joined into the URL as given.
		boolean deviceBind = false;

		String uri = "http://" + MyApplication.Ip + ":" + MyApplication.Port + "/api/users/" + id + "/uuid/"
				+ uuid;

		// 设置请求uri
		HttpPost post = new HttpPost(uri);

		HttpResponse resp = null;
		JSONObject body = new JSONObject();
		String json2 = "";

		try {

			// 生成 HttpClient 对象
			HttpClient client = new DefaultHttpClient();

			// 创建 jsonString
			body.put("devType", devType);

			// 以 UTF-8 编码请求体
			byte[] bodyEntity = body.toString().getBytes(HTTP.UTF_8);
			// 把参数添加到 post 中去
			HttpEntity entity = new ByteArrayEntity(bodyEntity);
			post.setEntity(entity);

			// 设置头信息，带上 token 和 sessionId
			String cookies = "token=" + 11111 + ";" + "sessionId="
					+ SessionID;
			post.setHeader("Cookie", cookies);
			post.setHeader("Content-Type", "application/json");

			resp = client.execute(post);

			// 打印出 POST 数据
			Log.i("TAG", "check-post = " + EntityUtils.toString(entity, "utf-8"));

			// 打印出返回码
			Log.i("TAG",
					"check-resCode = " + resp.getStatusLine().getStatusCode());

			// The device counts as bound only when the HTTP status is 200 and the JSON state field
			// is also "200"; a parse error lands in the catch and leaves the result false.
			if (resp.getStatusLine().getStatusCode() == 200) {
				json2 = EntityUtils.toString(resp.getEntity());
				Log.i("TAG", "check-json2=" + json2);

				JSONObject jsonObject = new JSONObject(json2);
				if (jsonObject.getString("state").equals("200")) {
					deviceBind = true;
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return deviceBind;
	}

	// 记住用户名及密码
	public void rememberUser(String name, String pwd) {

		SharedPreferences sp = this.getSharedPreferences("user",
				Context.MODE_PRIVATE);

		Editor edit = sp.edit();
		edit.putString("user", name);
		edit.putString("password", pwd);

		// commit writes synchronously, which is acceptable here because it runs on the login
		// thread.
		edit.commit();

	}

	/**
	 * Created on the main thread, so handleMessage runs there and can touch dialogs and start
	 * activities that the login thread cannot.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			Intent intent = new Intent();
			intent.setClass(LoginNew.this, MyShelfActivityNew.class);

			// what 1 covers a rejected login, a non-200 state and unparsable JSON; what 0 means
			// the login succeeded and arg1 carries the checkDevice result.
			switch (msg.what) {
			case 1:
				mDialog.cancel();
				Toast.makeText(getApplicationContext(), "用户名、密码错误",
						Toast.LENGTH_SHORT).show();

				break;

			case 0:
				mDialog.cancel();

				// checkDevice has run on the login thread; arg1 holds its answer.
				boolean deviceBind = msg.arg1 == 1;

				if (deviceBind) {
					
					intent.setClass(LoginNew.this, MyShelfActivityNew.class);
					startActivity(intent);
					
				} else {
					
					intent.setClass(LoginNew.this, DeviceActivity.class);
					startActivity(intent);
				}

				// Closes the login screen on both paths, so pressing back from the next screen
				// does not return here.
				LoginNew.this.finish();

				break;

			}

		}
	};

	class LoginThread implements Runnable {

		public void run() {

			String name;
			String pwd;

			// Reads the fields when the thread starts, so text typed after the button is pressed
			// is not sent.
			name = mtext_user.getText().toString();
			pwd = mtext_pwd.getText().toString();

			String spName = sp.getString("user", "");
			String spPwd = sp.getString("password", "");

			if (!spName.equals("") && spName != null || !spPwd.equals("")
					|| spPwd != null) {

				if (name.equals(spName) && pwd.equals(spPwd)) {
					name = mtext_user.getText().toString();
					pwd = mtext_pwd.getText().toString();

				}

			}

			// A blocking network call, which is why this runs off the main thread.
			boolean loginValidate = loginService(name, pwd);

			Message msg = handler.obtainMessage();

			// 登录请求失败时也要关闭进度框
			if (!loginValidate) {
				// Sent before any parsing, so the dialog is dismissed even when the request fails
				// outright.
				msg.what = 1;
				handler.sendMessage(msg);
				return;
			}

			JSONObject jsonObj;
			try {

				jsonObj = new JSONObject(json);

				if (loginValidate) {

					// An HTTP 200 is not enough on its own; the body's state must also be "200"
					// before the id and session are stored.
					if (jsonObj.getString("state").equals("200")) {

						// 保存Id
						MyApplication.UserId = jsonObj.getString("id");
						Log.i("TAG", "ID = " + MyApplication.UserId);

						MyApplication.SessionID = jsonObj.getString("sessionId");
						Log.i("TAG", "SessionID received");

						rememberUser(name, pwd);

						String ID = MyApplication.UserId;
						String devId = getUUID();
						String devType = "26";
						String SessionID = MyApplication.SessionID;
						// checkDevice also blocks, so it runs here, and its answer travels in arg1
						// rather than being called from the handler.
						msg.arg1 = checkDevice(ID, devId, devType, SessionID) ? 1 : 0;
						msg.what = 0;
						handler.sendMessage(msg);

					} else {
						msg.what = 1;
						handler.sendMessage(msg);
					}

				}

			} catch (JSONException e) {
				e.printStackTrace();
				// Malformed or incomplete JSON, such as a missing id, is reported to the user the
				// same way as wrong credentials.
				msg.what = 1;
				handler.sendMessage(msg);
			}

		}

	}

	// 获取UUID
	public String getUUID() {
		// Builds a stable id from the Android id, the telephony device id and the SIM serial;
		// string concatenation turns a null from any of these into "null", so a missing value
		// still hashes to a fixed number.
		final TelephonyManager tm = (TelephonyManager) this
				.getSystemService(TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(
						getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		// The high 64 bits come from the Android id's hash; the low 64 bits put the device id's
		// hash in the upper half and OR in the SIM serial's hash.
		UUID deviceUuid = new UUID(androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String deviceId = deviceUuid.toString();

		return deviceId;
	}

	// 检测用户名和密码输入框是否有内容
	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every edit in either field and checks both, so clearing either one disables
		// the button again.
		if (!TextUtils.isEmpty(mtext_user.getText().toString())
				&& !TextUtils.isEmpty(mtext_pwd.getText().toString())) {

			btn_login.setEnabled(true);
			btn_login.getBackground().setAlpha(255);

		} else {
			btn_login.setEnabled(false);
			btn_login.getBackground().setAlpha(150);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	// 网络状态
	public void checkNetworkState() {
		ConnectivityManager manager = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// 获取代表联网状态的NetWorkInfo对象
		// A device without a mobile radio has no mobile NetworkInfo.
		NetworkInfo mobileInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// The mobile entry is missing on devices without a mobile radio, so a null counts as
		// disconnected.
		State mobileState = mobileInfo == null ? State.DISCONNECTED : mobileInfo.getState();
		State wifiState = manager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();

		// The tip is shown only when neither mobile nor wifi is connected or connecting.
		if (mobileState != State.CONNECTED && mobileState != State.CONNECTING
				&& wifiState != State.CONNECTED && wifiState != State.CONNECTING) {
			// 判断为true，说明网络状态异常
			showTips();
		}
	}

	// 网络不可用提示框
	private void showTips() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle("没有可用网络");
		builder.setMessage("当前网络不可用，是否设置网络？");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent(
								Settings.ACTION_WIRELESS_SETTINGS);
						startActivity(intent);
					}
				});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();

				// Declining to open the settings leaves the app with no network, so the login
				// screen closes.
				LoginNew.this.finish();
			}
		});

		builder.create();
		builder.show();

	}

}
