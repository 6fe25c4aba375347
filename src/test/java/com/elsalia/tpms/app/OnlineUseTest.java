/*
 * Exercises the online account and car flows end to end against ServiceStandIn, a server started
 * on this machine before each test and stopped after it. WebServiceCaller tasks run inline, so
 * helpers such as register, serverKeeps and serverCars put the server into a known state, or read
 * it back, around the app's own screens. Screens are driven by clicks on LoginActivity and
 * MainActivity. Assertions read the menu rows, PreferenceStore, toasts, dialogs and the server's
 * car list.
 */
package com.elsalia.tpms.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elsalia.tpms.server.ServiceStandIn;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceCaller;
import com.elsalia.tpms.utility.WebServiceDO.CarDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The online jobs: member account and car data through the web service (its stand-in on this machine). */
@RunWith(RobolectricTestRunner.class)
public class OnlineUseTest {

	private static final String EMAIL = "driver@example.com";
	private static final String PASSWORD = "secret";
	// cars as the app uploads them (a server copy always has its tyre list)
	private static final String VAN = "{'CarId':'van-1','DeviceId':'Van','CarType':4.0,'TireList':[]}";
	private static final String BIKE = "{'CarId':'bike-1','DeviceId':'Bike','CarType':2.0,'TireList':[]}";

	private ServiceStandIn server;
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		HostSetup.resetPreferenceStore();
		HostSetup.enableBluetoothLe();
		HostSetup.runTasksInline();
		// The server listens on the port of the tpms.service.url system property. Without that
		// property, URI.create gets null and setup throws before any test runs.
		server = ServiceStandIn.start(URI.create(System.getProperty("tpms.service.url")).getPort());
	}

	@After
	public void tearDown() {
		// Tests that stop the server themselves set it to null, so it is not stopped twice.
		if (server != null) {
			server.stop();
		}
	}

	private static CarDO carData(long version, String... cars) {
		// Wraps the car objects in a full reply with ResponseCode 200 and the given DataVersion,
		// parsed the way the app parses a download. The version decides which copy wins in the
		// stored-versus-downloaded test.
		return new WebServiceParser().parseCarData("{'ResponseCode':200,'ResponseData':{'DataVersion':" + version
				+ ",'CarList':[" + String.join(",", cars) + "]}}");
	}

	private void register() {
		// The handler is null; the call is used only to create the account on the server.
		new WebServiceCaller().memberRegister(app, null, EMAIL, PASSWORD, "0");
		HostSetup.idle();
	}

	private void serverKeeps(long version, String... cars) {
		// Replaces the member's car list on the server and sets its DataVersion. Later app logins
		// compare their stored version with this one.
		new WebServiceCaller().uploadAllCarSettings(app, null, EMAIL, version, "0",
				"{'CarList':[" + String.join(",", cars) + "]}");
		HostSetup.idle();
	}

	private List<CarElementDO> serverCars() {
		final CarDO[] reply = new CarDO[1];
		// Overriding dispatchMessage captures the reply at once instead of queueing it, and the
		// one-element array lets the anonymous class hand it out. If no reply arrives, reply[0]
		// stays null and the return line throws NullPointerException.
		new WebServiceCaller().fetchCarList(app, new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				reply[0] = (CarDO) msg.obj;
			}
		}, EMAIL, 0);
		HostSetup.idle();
		return reply[0].ResponseData.CarList;
	}

	/** LoginActivity with the fields filled and one of its buttons clicked. */
	private LoginActivity clickOnLogin(String email, String password, int button) {
		// A fresh LoginActivity is built for each call, so earlier typed text or started intents
		// do not carry over.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.etEmail)).setText(email);
		((EditText) login.findViewById(R.id.etPassword)).setText(password);
		login.findViewById(button).performClick();
		HostSetup.idle();
		return login;
	}

	/** The MainActivity that the activity started, started. */
	private static MainActivity startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("online", next.getStringExtra("LoginMode"));
		// MainActivity is built from the exact intent the previous screen sent, so its extras
		// reach onCreate.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		HostSetup.idle();
		return activity;
	}

	/** MainActivity as a login leaves it: the member and the login mode stored. */
	private static MainActivity startOnline() {
		PreferenceStore ps = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
		ps.setMemberEmail(EMAIL);
		ps.setLoginMode("online");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class,
				new Intent().putExtra("LoginMode", "online")).setup().get();
		HostSetup.idle();
		return activity;
	}

	private static List<String> menuNames(MainActivity activity) {
		List<String> names = new ArrayList<>();
		// Each position is laid out through menuRow, so the names follow adapter order.
		int count = ((RecyclerView) activity.findViewById(R.id.recycler_view_menu)).getAdapter().getItemCount();
		for (int i = 0; i < count; i++) {
			names.add(((TextView) HostSetup.menuRow(activity, i).findViewById(R.id.tvCarName)).getText().toString());
		}
		return names;
	}

	private static List<String> names(List<CarElementDO> cars) {
		return cars.stream().map(car -> car.DeviceId).collect(Collectors.toList());
	}

	private static boolean dialogShown(String text) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Scans every dialog shown during the test, not only the latest one.
			if (HostSetup.texts(dialog.getWindow().getDecorView()).contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static Fragment content(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	/** From the monitor screen: the settings button, then the car setting button. */
	private static CarSettingFragment openCarSetting(MainActivity activity) {
		activity.findViewById(R.id.btnSetting).performClick();
		HostSetup.idle();
		activity.findViewById(R.id.btnCarSetting).performClick();
		HostSetup.idle();
		return (CarSettingFragment) content(activity);
	}

	private static void pressBack(MainActivity activity) {
		// Sends a full down and up pair, as a hardware back key does. The setting screen uploads
		// its changes when it is left this way.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		HostSetup.idle();
	}

	@Test
	public void registerThenLogInListsTheMembersCarsFromTheServer() throws Exception {
		LoginActivity login = clickOnLogin(EMAIL, PASSWORD, R.id.btnRegister);
		PreferenceStore ps = PreferenceStore.getInstance(app);
		assertEquals(EMAIL, ps.getMemberEmail());
		assertNotNull(ps.getMemberId());
		assertNotNull(ps.getMemberToken());
		// Registering logs in at once: the member id, token and online mode are stored, and
		// LoginActivity finishes.
		assertEquals("online", ps.getLoginMode());
		assertTrue(login.isFinishing());

		// Cars are put on the server after registration but before MainActivity starts, so the
		// first download already holds them.
		serverKeeps(5, VAN, BIKE);
		MainActivity activity = startNext(login);
		assertEquals(List.of("Van", "Bike"), menuNames(activity));
		assertEquals(EMAIL, ((TextView) activity.findViewById(R.id.tvEmail)).getText().toString());
		// No offline cars are stored, so the import button stays hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.btnInto).getVisibility());
		// The first listed car, Van with CarType 4.0, opens the four-wheel screen.
		assertTrue(content(activity) instanceof WheelFourFragment);
	}

	@Test
	public void aWrongPasswordIsRefusedAndAnEmptyEmailIsCaughtBeforeAnyRequest() throws Exception {
		register();
		LoginActivity login = clickOnLogin(EMAIL, "wrong", R.id.btnLogin);
		// The toast repeats the server's refusal text exactly, and no member id is stored.
		assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertNull(PreferenceStore.getInstance(app).getMemberId());

		int dialogs = ShadowDialog.getShownDialogs().size();
		login = clickOnLogin("", PASSWORD, R.id.btnLogin);
		assertEquals(app.getString(R.string.login_empty_field), ShadowToast.getTextOfLatestToast());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size()); // no request, so no progress dialog
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aStoredMemberIdAndTokenLogInWithoutTyping() throws Exception {
		clickOnLogin(EMAIL, PASSWORD, R.id.btnRegister);
		PreferenceStore ps = PreferenceStore.getInstance(app);
		// Only the e-mail is cleared. The member id and token from registration stay, and
		// LoginActivity logs in with them on creation and stores the e-mail again.
		ps.setMemberEmail(null);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		HostSetup.idle();
		assertEquals(EMAIL, ps.getMemberEmail());
		serverKeeps(5, VAN);
		assertEquals(List.of("Van"), menuNames(startNext(login)));
	}

	@Test
	public void resetPasswordForARegisteredEmail() throws Exception {
		register();
		// A reset needs no password.
		LoginActivity login = clickOnLogin(EMAIL, "", R.id.btnResetPassword);
		assertEquals(app.getString(R.string.reset_password_sent), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void aCarAddedAndEditedInTheAppIsUploadedAndListedAtTheNextLogin() throws Exception {
		MainActivity activity = startNext(clickOnLogin(EMAIL, PASSWORD, R.id.btnRegister));
		assertTrue(content(activity) instanceof AddCarFragment);
		// Adding a car in online mode uploads it at once, so the server then holds one car of type
		// 4.0.
		activity.findViewById(R.id.btnWheel4).performClick();
		HostSetup.idle();
		List<CarElementDO> uploaded = serverCars();
		assertEquals(1, uploaded.size());
		assertEquals(4.0, uploaded.get(0).CarType, 0);

		CarSettingFragment setting = openCarSetting(activity);
		((EditText) setting.getView().findViewById(R.id.etName)).setText("Family car");
		// Leaving the setting screen with back uploads the renamed car.
		pressBack(activity);
		assertEquals(List.of("Family car"), names(serverCars()));

		activity.findViewById(R.id.btnLogout).performClick();
		// A logout and a new login download the list again, so seeing the renamed car proves the
		// upload reached the server.
		activity = startNext(clickOnLogin(EMAIL, PASSWORD, R.id.btnLogin));
		assertEquals(List.of("Family car"), menuNames(activity));
	}

	@Test
	public void aCarListFetchedAgainReplacesTheMenu() throws Exception {
		register();
		serverKeeps(5, VAN);
		MainActivity activity = startNext(clickOnLogin(EMAIL, PASSWORD, R.id.btnLogin));
		serverKeeps(6, VAN, BIKE);
		// The server's list is now version 6 with two cars. checkBluetoothAndStart fetches again,
		// and the menu is replaced, not merged.
		activity.checkBluetoothAndStart();
		HostSetup.idle();
		assertEquals(List.of("Van", "Bike"), menuNames(activity));
	}

	@Test
	public void deletingACarUploadsTheRemainingList() throws Exception {
		register();
		serverKeeps(5, VAN, BIKE);
		MainActivity activity = startNext(clickOnLogin(EMAIL, PASSWORD, R.id.btnLogin));

		// Row 0 is Van, the first car in the server's list.
		HostSetup.menuRow(activity, 0).findViewById(R.id.btnDelete).performClick();
		HostSetup.idle();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		HostSetup.idle();
		// After the confirmation, only Bike is left, both on the server and in the menu.
		assertEquals(List.of("Bike"), names(serverCars()));
		assertEquals(List.of("Bike"), menuNames(activity));
	}

	@Test
	public void importingOfflineCarsMovesThemWithTheirPicturesToTheAccount() throws Exception {
		PreferenceStore ps = PreferenceStore.getInstance(app);
		String picture = "aGVsbG8=";
		// The offline car is stored before the account exists, under its own DataVersion 3. Its
		// Picture string must survive the import unchanged.
		ps.saveOfflineCarData(carData(3, "{'CarId':'old-1','DeviceId':'Old car','CarType':2.0,'TireList':[],'Picture':'" + picture + "'}"));
		register();
		serverKeeps(5, VAN);
		MainActivity activity = startNext(clickOnLogin(EMAIL, PASSWORD, R.id.btnLogin));
		View importButton = activity.findViewById(R.id.btnInto);
		assertEquals(View.VISIBLE, importButton.getVisibility());

		importButton.performClick();
		HostSetup.idle();
		// Imported cars come first, before the server's Van, both in the menu and on the server.
		assertEquals(List.of("Old car", "Van"), menuNames(activity));
		List<CarElementDO> cars = serverCars();
		assertEquals(List.of("Old car", "Van"), names(cars));
		assertEquals(picture, cars.get(0).Picture);
		// hasOfflineCars returns a count, which is 0 once everything has moved.
		assertEquals(0, ps.hasOfflineCars());
		assertTrue(dialogShown(app.getString(R.string.import_data)));
	}

	@Test
	public void aCarPhotoTakenOnTheCarSettingScreenIsUploadedAndTheServersPictureComesBack() throws Exception {
		// Both the camera feature and the CAMERA permission are granted, so the image button's
		// camera choice starts the capture activity.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		register();
		serverKeeps(5, VAN);
		MainActivity activity = startNext(clickOnLogin(EMAIL, PASSWORD, R.id.btnLogin));

		CarSettingFragment setting = openCarSetting(activity);
		setting.getView().findViewById(R.id.ivCarImage).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnCamera).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.media.action.IMAGE_CAPTURE", camera.getAction());
		Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		// The result carries a 4 by 4 bitmap in the data extra, the form a thumbnail capture
		// returns.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		((EditText) setting.getView().findViewById(R.id.etName)).setText("Van with photo");
		pressBack(activity);

		CarElementDO onServer = serverCars().get(0);
		// The server holds exactly the string that encodePhoto produces for that bitmap, and the
		// menu shows the new name.
		assertEquals(setting.encodePhoto(), onServer.Picture);
		assertEquals("Van with photo", onServer.DeviceId);
		assertEquals(List.of("Van with photo"), menuNames(activity));
	}

	@Test
	public void logOutClearsTheSessionAndOpensLogin() throws Exception {
		MainActivity activity = startNext(clickOnLogin(EMAIL, PASSWORD, R.id.btnRegister));
		activity.findViewById(R.id.btnLogout).performClick();
		PreferenceStore ps = PreferenceStore.getInstance(app);
		assertNull(ps.getMemberId());
		assertNull(ps.getMemberToken());
		assertNull(ps.getMemberEmail());
		// Logging out also removes the downloaded car data, not just the credentials.
		assertNull(ps.getCarData());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutANetworkTheCarListIsEmptyAndTheHintShows() throws Exception {
		register();
		serverKeeps(5, VAN);
		// With no active network, the app shows the hint toast and lists nothing, even though the
		// server holds Van.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		MainActivity activity = startOnline();
		assertEquals(app.getString(R.string.network_service_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(), menuNames(activity));
		assertTrue(content(activity) instanceof AddCarFragment);
	}

	@Test
	public void theNewerOfStoredAndDownloadedCarDataIsKept() throws Exception {
		register();
		PreferenceStore ps = PreferenceStore.getInstance(app);
		ps.setLoginMode("online");
		// stored newer than the server's: kept, and uploaded
		serverKeeps(5, VAN);
		// Stored version 9 beats the server's 5, so Bike is shown and uploaded over Van.
		ps.saveCarData(carData(9, BIKE));
		assertEquals(List.of("Bike"), menuNames(startOnline()));
		assertEquals(List.of("Bike"), names(serverCars()));
		// stored older than the server's: replaced by the download
		ps.saveCarData(carData(2, BIKE));
		serverKeeps(5, VAN);
		assertEquals(List.of("Van"), menuNames(startOnline()));
		assertEquals(List.of("Van"), names(ps.getCarData().ResponseData.CarList));
		// no answer from the server: the stored data is shown
		server.stop();
		server = null;
		ps.saveCarData(carData(2, BIKE));
		assertEquals(List.of("Bike"), menuNames(startOnline()));
	}

	@Test
	public void refusalsShowTheServersMessageAndNoAnswerTheAppsOwn() throws Exception {
		register();
		LoginActivity login = clickOnLogin(EMAIL, PASSWORD, R.id.btnRegister);
		// Registering the same e-mail twice is refused with the server's own message.
		assertEquals("This e-mail is already registered", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		clickOnLogin("nobody@example.com", "", R.id.btnResetPassword);
		assertEquals("This e-mail is not registered", ShadowToast.getTextOfLatestToast());
		server.stop();
		server = null;
		login = clickOnLogin(EMAIL, PASSWORD, R.id.btnLogin);
		// With no server running, the app shows its own login_failed text instead.
		assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
