/*
 * Robolectric tests of login, device binding and the user and device services, run against a
 * ShelfServer built per test on a temporary folder with one user. Setup points MyApplication's
 * static address at that server and clears the user id and session, because those statics outlive
 * each test; teardown stops the server. Helpers type credentials and click login, fill in the
 * caption and click bind, and take the next activity that an activity started.
 */
package com.open.openteach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.open.openteach.service.CheckDeviceService;
import com.open.openteach.service.UserServiceImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ShelfServer;

/** Login, device binding and the account service calls, against the account server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private ShelfServer server;

	@Before
	public void startServer() throws Exception {
		Path data = Files.createTempDirectory("accounts");
		// One user line: name reader, password secret and, as the assertions expect, user id 7.
		Files.write(data.resolve("users.txt"), "reader secret 7\n".getBytes("UTF-8"));
		// The port is read back from the server instead of being fixed.
		server = new ShelfServer(0, data.toFile()).start();
		MyApplication.Ip = "127.0.0.1";
		MyApplication.Port = server.port();
		MyApplication.UserId = "";
		MyApplication.SessionID = "";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static Intent nextStarted(Activity activity) {
		// The intent is awaited with peek, which leaves it queued, and then taken with get, so
		// each call consumes one started activity.
		Shelf.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static LoginNew typeAndLogin(String name, String password) {
		LoginNew login = Robolectric.buildActivity(LoginNew.class).setup().get();
		Button button = (Button) login.findViewById(R.id.btn_login);
		((EditText) login.findViewById(R.id.text_user)).setText(name);
		((EditText) login.findViewById(R.id.text_pwd)).setText(password);
		button.performClick();
		return login;
	}

	private static DeviceActivity bind(String caption) {
		DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		((EditText) device.findViewById(R.id.bindtext)).setText(caption);
		device.findViewById(R.id.bindBtn).performClick();
		return device;
	}

	@Test
	public void loginScreenShowsDeviceIdEnablesButtonAndRefusesWrongPassword() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		LoginNew login = Robolectric.buildActivity(LoginNew.class).setup().get();
		assertEquals("设备Id:" + login.getUUID(), ((EditText) login.findViewById(R.id.text_getId)).getText().toString());
		Button button = (Button) login.findViewById(R.id.btn_login);
		((EditText) login.findViewById(R.id.text_user)).setText("reader");
		// The button needs both fields filled in: the name alone leaves it disabled.
		assertFalse(button.isEnabled());
		((EditText) login.findViewById(R.id.text_pwd)).setText("wrong");
		assertTrue(button.isEnabled());

		button.performClick();
		Shelf.waitFor(() -> "用户名、密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", MyApplication.SessionID);

		// Resetting makes the next wait require a new toast, so the toast already on screen cannot
		// satisfy it.
		ShadowToast.reset();
		((EditText) login.findViewById(R.id.text_user)).setText("new reader");
		// An unknown user name is refused with the same message as a wrong password.
		button.performClick();
		Shelf.waitFor(() -> "用户名、密码错误".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void loginBindsAnUnboundDeviceThenGoesStraightToTheShelf() {
		LoginNew login = typeAndLogin("reader", "secret");
		// A first login from an unbound device goes to DeviceActivity after storing the user id, a
		// session and the user name in the "user" preferences.
		assertEquals(DeviceActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals("7", MyApplication.UserId);
		assertFalse(MyApplication.SessionID.isEmpty());
		assertEquals("reader", login.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user", ""));

		DeviceActivity device = bind("书房平板");
		assertEquals(MyShelfActivityNew.class.getName(), nextStarted(device).getComponent().getClassName());
		assertEquals("绑定成功！", ShadowToast.getTextOfLatestToast());

		// Clearing the session makes the second login a real request; the device is bound by now,
		// so it skips DeviceActivity.
		MyApplication.SessionID = "";
		LoginNew again = typeAndLogin("reader", "secret");
		assertEquals(MyShelfActivityNew.class.getName(), nextStarted(again).getComponent().getClassName());
	}

	@Test
	public void bindingWithoutCaptionShowsTheServersMessage() {
		nextStarted(typeAndLogin("reader", "secret"));
		bind("");
		// ProgressDialog is an AlertDialog too, so the test waits until the latest dialog is
		// something else: the result dialog shown after the request.
		Shelf.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("设备名称不能为空", shadowOf(dialog).getMessage().toString());

		// With the server stopped, binding cannot reach it, and the network error string is
		// expected in place of a server message.
		server.stop();
		DeviceActivity device = bind("平板");
		Shelf.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		assertEquals(device.getString(R.string.net_connection_error),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void savedSessionLogsInAgainWhenTheScreenOpens() {
		// Stored credentials plus a non-empty session make the screen hide its form and log in by
		// itself.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putString("user", "reader").putString("password", "secret").commit();
		MyApplication.SessionID = "saved";
		LoginNew login = Robolectric.buildActivity(LoginNew.class).setup().get();
		assertEquals(View.GONE, login.findViewById(R.id.loginView).getVisibility());
		assertEquals(DeviceActivity.class.getName(), nextStarted(login).getComponent().getClassName());
		assertEquals("7", MyApplication.UserId);
	}

	@Test
	public void userServiceAndCheckDeviceServiceTalkToTheAccountServer() throws Exception {
		UserServiceImpl users = new UserServiceImpl();
		// login returns the status as a string: 401 for a wrong password or an unknown user, and
		// 200 on success, which also stores a session starting with sessionId=.
		assertEquals("401", users.login("reader", "wrong"));
		assertEquals("401", users.login("new reader", "secret"));
		assertEquals("200", users.login("reader", "secret"));
		assertTrue(MyApplication.SessionID.startsWith("sessionId="));

		CheckDeviceService check = new CheckDeviceService();
		MyApplication.UserId = "7";
		// checkDevice gives true for an id that was never bound and false for the id just bound
		// through DeviceActivity; nextStarted holds the test until that bind has finished.
		assertTrue(check.checkDevice("7", "tablet-1"));
		DeviceActivity device = Robolectric.buildActivity(DeviceActivity.class).setup().get();
		((TextView) device.findViewById(R.id.bindtext)).setText("平板");
		device.findViewById(R.id.bindBtn).performClick();
		nextStarted(device);
		assertFalse(check.checkDevice("7", device.getUUID()));
	}
}
