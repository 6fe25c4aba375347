/*
 * Runs the main screen: a sliding menu with the car list, and a content area (flContent) that
 * shows the screen for one car. onCreate checks Bluetooth, starts BLE scanning and fetches the car
 * list into CarDataHandler. That handler merges the server copy with the stored copy by
 * DataVersion and shows the first car. tpmsReceiver turns sensor broadcasts into ReadingData
 * messages for whichever handler was passed to setMessageHandler. Car edits go through carData,
 * which is uploaded by syncCarData and again in onStop and onDestroy, or only saved when the login
 * mode is offline.
 */
package com.elsalia.tpms.app;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.beacon.scanner.BleScanner;
import com.elsalia.tpms.sensor.SensorRecords;
import com.elsalia.tpms.utility.AlarmScheduler;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.BleManager;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceCaller;
import com.elsalia.tpms.utility.WebServiceDO;
import com.elsalia.tpms.utility.WebServiceDO.CarDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.google.gson.Gson;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.Locale;
import java.util.Timer;

import org.altbeacon.beacon.BeaconManager;

public class MainActivity extends AppCompatActivity {

	/**
	 * Public so fragments can reach the menu; it holds the car list in flMenu beside the content
	 * area flContent.
	 */
	public SlidingMenu slidingMenu;
	// the car list in the sliding menu
	private CarListFragment carListFragment;
	/**
	 * Created on first use by getBleManager and then reused.
	 */
	private BleManager bleManager = null;
	/**
	 * When set, it takes over the home button. Every back stack change clears it.
	 */
	private View.OnClickListener menuListener = null;

	private BleScanner bleScanner = null;
	/**
	 * Receives every parsed sensor reading; while it is null, readings are parsed and then
	 * dropped.
	 */
	private Handler messageHandler = null;
	/**
	 * Read from the launching intent's "LoginMode" extra and passed on to the car list fragment.
	 */
	private String loginMode;
	private TextToSpeech textToSpeech = null;
	/**
	 * Request code of the TTS data check, so onActivityResult can tell that result apart from
	 * results meant for the current fragment.
	 */
	private int ttsRequestCode = 3;
	private LocationManager locationManager;
	/**
	 * Set to true by speedListener on the first location update.
	 */
	private boolean locationReceived = false;
	private Timer timer = new Timer(true);
	/**
	 * In-memory car list, null until CarDataHandler runs. updateCarList edits it, and onStop and
	 * onDestroy stamp and persist it.
	 */
	private WebServiceDO.CarDO carData;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Portrait stays locked until CarDataHandler switches to sensor orientation after the car
		// data has loaded.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		this.setContentView(R.layout.activity_fragment_main);
		slidingMenu = (SlidingMenu) findViewById(R.id.slidingMenu);
		carListFragment = new CarListFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.flMenu, carListFragment).commit();

		// Must run before setTitleText, because the title view lives in the custom action bar view
		// that this installs.
		this.initActionBar();
		this.setTitleText("");
		this.loginMode = this.getIntent().getStringExtra("LoginMode");
		carListFragment.setMode(loginMode);
		// Either shows a dialog that ends the app, or starts scanning and the car list fetch.
		checkBluetoothAndStart();
		// Each stack change first resets the title, menu listener and navigation to their
		// defaults, then refreshes the fragment now in flContent.
		this.getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {

			@Override
			public void onBackStackChanged() {
				System.gc();
				MainActivity.this.setTitleText("");
				setMenuListener(null);
				setNavigationEnabled(true);
				
				BaseFragment currentfragment = (BaseFragment)currentFragment();
				if (currentfragment != null){
					currentfragment.refresh();
					ImageView home = (ImageView)findViewById(R.id.ivHome);
					// With an empty back stack the home button opens the menu and swiping is
					// enabled. Otherwise it acts as back, and sliding is off so a swipe can't open
					// the menu over a pushed screen.
					if (getSupportFragmentManager().getBackStackEntryCount() < 1){
						slidingMenu.setSlidingEnabled(true);
						home.setBackgroundResource(R.drawable.btnstyle_nav_menu);
					}
					else{
						slidingMenu.setSlidingEnabled(false);
						home.setBackgroundResource(R.drawable.btnstyle_nav_back);
					}

				    if (currentfragment instanceof TwoWheelFragment){
		        	}
		        	else if (currentfragment instanceof ThreeWheelFragment) {
		        	}
		        	else if (currentfragment instanceof ThreeWheelAltFragment) {
		        	}
		        	else if (currentfragment instanceof WheelFourFragment) {
		        	}
		        	else if (currentfragment instanceof WheelSixOneFragment) {
		        	}
		        	else if (currentfragment instanceof WheelSixTwoFragment) {
		        	}
		        	else if (currentfragment instanceof CarModel38Fragment) {
		        	}
		        	else{
		        	}
				    setSpeedVisible(false);
				}
			}
		});
		
		// If no activity handles the TTS check intent, the engine is started directly. Otherwise
		// onActivityResult starts it, whatever the result code.
		try {
			checkTtsData();
	    } catch (ActivityNotFoundException e) {
	        Log.w("MainActivity", "Select Text to speech does not supported on this device.", e);
	        initTextToSpeech();
	    }
	}

	/**
	 * A null car opens the add-car screen with the default name ending in "1". Otherwise the car
	 * becomes the monitored car, the current car screen gets checkReady, and CarType picks the new
	 * screen (3.2 shows ThreeWheelAltFragment). A CarType matching none of the listed values
	 * leaves the current screen in place.
	 */
	private void showCarElement(CarElementDO carElementDO) {
		if (carElementDO == null) {
			showFragment(AddCarFragment.newInstance(this
					.getString(R.string.menu_car_auto_number_unit) + "1"));
		} else {
			selectCar(carElementDO);
			PreferenceStore ps = PreferenceStore.getInstance(this);
			ps.saveMonitorCarData(carElementDO);

			Fragment f = this.currentFragment();
			if (f instanceof TwoWheelFragment){
				((TwoWheelFragment)f).checkReady();
        	}
        	else if (f instanceof ThreeWheelFragment) {
        		((ThreeWheelFragment)f).checkReady();
        	}
        	else if (f instanceof ThreeWheelAltFragment) {
				((ThreeWheelAltFragment)f).checkReady();
			}
        	else if (f instanceof WheelFourFragment) {
				((WheelFourFragment)f).checkReady();
			}
        	else if (f instanceof WheelSixOneFragment) {
				((WheelSixOneFragment)f).checkReady();
			}
        	else if (f instanceof WheelSixTwoFragment) {
				((WheelSixTwoFragment)f).checkReady();
			}
        	else if (f instanceof CarModel38Fragment) {
				((CarModel38Fragment)f).checkReady();
			}
			// These are exact double comparisons, so CarType must hold exactly one of the listed
			// values.
			if (carElementDO.CarType == 2.0) {
				TwoWheelFragment fragment = TwoWheelFragment
						.newInstance(carElementDO);
				showFragment(fragment);
			} else if (carElementDO.CarType == 3.1) {
				ThreeWheelFragment fragment = ThreeWheelFragment
						.newInstance(carElementDO);
				showFragment(fragment);
			}
			else if (carElementDO.CarType == 3.2) {
				ThreeWheelAltFragment fragment = ThreeWheelAltFragment
						.newInstance(carElementDO);
				showFragment(fragment);
			}
			else if (carElementDO.CarType == 4.0) {
				WheelFourFragment fragment = WheelFourFragment.newInstance(carElementDO);
				showFragment(fragment);
			}
			else if (carElementDO.CarType == 6.1) {
				WheelSixOneFragment fragment = WheelSixOneFragment.newInstance(carElementDO);
				showFragment(fragment);
			}
			else if (carElementDO.CarType == 6.2) {
				WheelSixTwoFragment fragment = WheelSixTwoFragment.newInstance(carElementDO);
				showFragment(fragment);
			}
			else if (carElementDO.CarType == 38.0) {
				CarModel38Fragment fragment = CarModel38Fragment.newInstance(carElementDO);
				showFragment(fragment);
			}
		}
	}

	/**
	 * Removes the preference entry keyed by the car's CarId.
	 */
	private void selectCar(CarElementDO carElementDO) {
		PreferenceStore pref = PreferenceStore.getInstance(this);
		pref.removeKey(carElementDO.CarId);
	}

	/**
	 * Returns null while flContent holds no fragment.
	 */
	private Fragment currentFragment() {
		return this.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	private void checkTtsData() {
	    Intent checkTTSIntent = new Intent();
	    checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
	    startActivityForResult(checkTTSIntent, ttsRequestCode);
	}

	@SuppressWarnings("deprecation")
	private void initTextToSpeech() {
		// Both the fallback in onCreate and onActivityResult can call this; the null check keeps
		// it to a single engine.
		if (textToSpeech == null) {
			textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener(){
	            @SuppressLint("DefaultLocale")
				@Override
	            public void onInit(int status) {
	               if (status == TextToSpeech.SUCCESS) {
	                  // Uses the device locale if it has data. Otherwise it falls back to English
	                  // and logs an error if setLanguage still reports missing data or no support.
	                  int resultTTSLang =  textToSpeech.isLanguageAvailable(Locale.getDefault());
	                 if(resultTTSLang != TextToSpeech.LANG_MISSING_DATA && resultTTSLang != TextToSpeech.LANG_NOT_SUPPORTED) {
	                	 resultTTSLang = textToSpeech.setLanguage(Locale.getDefault());
	                 } else {
	                	 resultTTSLang = textToSpeech.setLanguage(Locale.ENGLISH);
	                 }
	                 
	                 if(resultTTSLang == TextToSpeech.LANG_MISSING_DATA || resultTTSLang == TextToSpeech.LANG_NOT_SUPPORTED) {
	                    Log.e("error", "This Language is not supported");
	                 }
	               } else {
	                  Log.e("error", "Initilization Failed!");
	               }

	            }
			});
		}
	}

	@SuppressLint({ "NewApi", "deprecation" })
	public void speak(Context ctx, String msg) {
		// Does nothing until the engine exists. QUEUE_FLUSH drops queued speech, so the newest
		// message cuts off the previous one. API 21+ uses the overload with a null utterance id.
		if (textToSpeech != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				textToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null, null);
			}
			else{
				textToSpeech.speak(msg, TextToSpeech.QUEUE_FLUSH, null); 
			}
		}
	}
	
	public void setMessageHandler(Handler handler) {
		this.messageHandler = handler;
	}

	/**
	 * Registered in onResume and unregistered in onPause, so readings are handled only while the
	 * activity is in the foreground.
	 */
	private BroadcastReceiver tpmsReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				SensorRecords records = new SensorRecords();
				SensorRecords.ReadingData reading = records.new ReadingData();

				reading.serialNumber = intent
						.getStringExtra("com.elsalia.broadcast.data.marjor");
				// parseFloat throws when the extra is missing or not a number; the catch below
				// prints it and the reading is dropped.
				reading.temperature = Float.parseFloat(intent.getStringExtra("com.elsalia.broadcast.data.temperature"));
				reading.pressure = Float.parseFloat(intent.getStringExtra("com.elsalia.broadcast.data.preasure"));
				// A missing time gives 0, and missing flags give false.
				reading.timeInMillis = intent.getLongExtra(
						"com.elsalia.broadcast.data.time", 0);
				reading.batteryLow = intent.getBooleanExtra(
						"com.elsalia.broadcast.data.battery", false);
				reading.abnormal = intent.getBooleanExtra(
						"com.elsalia.broadcast.data.status.error", false);
				reading.alerted = intent
						.getBooleanExtra(
								"com.elsalia.broadcast.data.decompression.error",
								false);

				Message msg = new Message();
				msg.obj = reading;
				msg.what = GlobalParams.readingMessageWhat;
				if (messageHandler != null) {
					// dispatchMessage calls the handler directly on the receiver's thread instead
					// of queueing the message.
					messageHandler.dispatchMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Moves the car to the front: in [A,B,C], updating B gives [B,A,C], and a new car D gives
	 * [D,A,B,C]. Only the first entry with a matching CarId is removed. Any exception, such as
	 * carData not loaded yet, is only printed.
	 */
	public void updateCarList(CarElementDO car) {
		try {
			for (int i=0; i<carData.ResponseData.CarList.size(); i++){
				if (carData.ResponseData.CarList.get(i).CarId.equals(car.CarId)){
					carData.ResponseData.CarList.remove(i);
					break;
				}
			}
			carData.ResponseData.CarList.add(0, car);
			this.syncCarData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the content without adding to the back stack, so the previous screen is not
	 * restored by back. The commit is skipped while the activity is finishing.
	 */
	public void showFragment(Fragment fragment) {
		this.setSpeedVisible(false);
		stopCurrentFragment();
		if (!this.isFinishing()) {
		    FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		    ft.replace(R.id.flContent, fragment);
		    ft.commit();
		}
	}

	public void setMenuListener(View.OnClickListener listener) {
		this.menuListener = listener;
	}

	// The custom action bar: the home button (menu or back), the title, the speed and the settings button.
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(R.layout.actionbar_main);
		// Order of priority: a fragment's menu listener, then back when the stack is non-empty,
		// then toggling the sliding menu.
		actionBar.getCustomView().findViewById(R.id.ivHome).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (menuListener != null) {
					menuListener.onClick(v);
				} else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
					onBackPressed();
				} else {
					slidingMenu.toggle();
				}
			}
		});
		// The settings button stays hidden until setSettingClickListener shows it.
		setMenuVisible(false);
	}

	public void setTitleText(int resId) {
		setTitleText(getString(resId));
	}

	public void setTitleText(String title) {
		((TextView) getSupportActionBar().getCustomView().findViewById(R.id.tvTitle)).setText(title);
	}

	public void setSettingClickListener(View.OnClickListener listener) {
		// Installing a listener also makes the button visible; setMenuVisible(false) hides it
		// again.
		setMenuVisible(true);
		getSupportActionBar().getCustomView().findViewById(R.id.btnSetting).setOnClickListener(listener);
	}

	public void setMenuVisible(boolean visible) {
		getSupportActionBar().getCustomView().findViewById(R.id.btnSetting).setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void closeMenu() {
		slidingMenu.showContent();
	}

	public BleManager getBleManager() {
		if (bleManager == null) {
			bleManager = new BleManager(this);
		}
		return bleManager;
	}

	/**
	 * Shows the dialog once per key. The flag is marked as soon as the dialog is shown, not when
	 * it is dismissed. An exception before markFlag is only printed, so the dialog will be offered
	 * again next time.
	 */
	public void setIllustration(final int resourceImage, String flagKey) {
		// check if read illustration
		PreferenceStore ps = PreferenceStore.getInstance(this);

		final AppCompatDialog dialog;
		try {
			// Only when this key has not been marked yet.
			if (ps.getFlag(flagKey) == false) {
				dialog = new AppCompatDialog(this, R.style.NoTitleDialog);
				dialog.getWindow().setBackgroundDrawable(
						new ColorDrawable(Color.TRANSPARENT));
				View view = LayoutInflater.from(this).inflate(
						R.layout.dialog_illustration, null);
				dialog.setContentView(view);
				ImageView ivIllustration = (ImageView) dialog
						.findViewById(R.id.ivIllustration);
				ivIllustration.setImageResource(resourceImage);

				ivIllustration
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
							}
						});

				// The dialog was just built, so this check always passes here.
				if (dialog.isShowing() == false)
					dialog.show();

				ps.markFlag(flagKey);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores the car in the preferences first, then moves it to the front of carData and uploads
	 * it.
	 */
	public void saveCar(CarElementDO car) {
		PreferenceStore pref = PreferenceStore.getInstance(this);
		pref.addCarElement(car);
		updateCarList(car);
	}

	public void setSpeedText(String speed){
		TextView speedTextView = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.tvSpeed);
		speedTextView.setText(speed);
	}
	
	public void setNavigationEnabled(boolean enabled){
		findViewById(R.id.ivHome).setEnabled(enabled);
	}
	
	public void setSpeedVisible(boolean enabled){
		TextView speedTextView = (TextView)getSupportActionBar().getCustomView().findViewById(R.id.tvSpeed);
		// INVISIBLE keeps the view's space in the bar, so the layout does not shift when the speed
		// appears.
		speedTextView.setVisibility((enabled)?View.VISIBLE:View.INVISIBLE);
	}
	
	private LocationListener speedListener = new LocationListener(){

		@Override
		public void onLocationChanged(Location location) {
			if (location.hasSpeed()){
				// getSpeed is in m/s; ×3600/1000 turns it into km/h. For example, 12.5 m/s gives
				// 45.0, and 12.75 m/s gives 45.9, which the int cast truncates to "(45 km/h)".
				float speed = location.getSpeed()*60*60/1000.0f;
				setSpeedText("(" + String.valueOf((int)speed) + " km/h)");
			}
			else{
				// A fix with no speed is shown as 0 km/h.
				setSpeedText("(0 km/h)");
			}
			locationReceived = true;
		}

		@Override
		public void onProviderDisabled(String provider) {
			
		}

		@Override
		public void onProviderEnabled(String provider) {
			
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
	};
	
	// Merges the downloaded car data with the stored copy, keeping the newer version.
	private class CarDataHandler extends Handler {

		public CarDataHandler() {
			super();
		}

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			PreferenceStore ps = PreferenceStore.getInstance(MainActivity.this);
			// A null object means the fetch brought no data, so the stored copy is used and its
			// first car is shown.
			if (msg.obj == null){
				carData = ps.getCarData();
				if (carData != null){
					carListFragment.refreshCarList(carData);
					if (carData.ResponseData.CarList.size() > 0) {
						showCarElement(carData.ResponseData.CarList.get(0));
					} else {
						showCarElement(null);
					}
				}
				else{
					ps.saveCarData((CarDO)msg.obj);
					carData = ps.getCarData();
					carListFragment.refreshCarList(carData);
					showCarElement(null);
				}
				
			}
			else{
				// If the stored DataVersion is higher, the stored copy wins and is uploaded
				// (stored 2000 vs server 1500). On a tie or a newer server copy, the server copy
				// is saved. In offline mode an existing stored copy is kept unchanged.
				CarDO resultData = (CarDO)msg.obj;
				carData = ps.getCarData();
				if (carData != null){
					Gson gson = new Gson();
					if (!ps.getLoginMode().equals("offline")){
						if (carData.ResponseData.DataVersion > resultData.ResponseData.DataVersion){
							new WebServiceCaller().uploadAllCarSettings(MainActivity.this, null, ps.getMemberEmail(), System.currentTimeMillis(), "0", gson.toJson(carData.ResponseData));
						}
						else{
							ps.saveCarData(resultData);
						}
					}
				}
				else{
					ps.saveCarData(resultData);
				}
				// Reloaded after any save, so carData matches what is stored.
				carData = ps.getCarData();
				carListFragment.refreshCarList(carData);
				if (carData.ResponseData.CarList.size() > 0) {
					showCarElement(carData.ResponseData.CarList.get(0));
				} else {
					showCarElement(null);
				}
			}
			// The car list's selections are routed to dataHandler only from now on, and
			// orientation is unlocked.
			carListFragment.setHandler(MainActivity.this.dataHandler);
			MainActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}

	}

	/**
	 * Uploads all of ResponseData as JSON, stamped with the current time, then refreshes the car
	 * list when the callback arrives. Does nothing while carData is null.
	 */
	public void syncCarData(){
		if (carData != null){
			PreferenceStore ps = PreferenceStore.getInstance(MainActivity.this);
			Gson gson = new Gson();
			new WebServiceCaller().uploadAllCarSettings(MainActivity.this, new Handler(){
				@Override
				public void dispatchMessage(Message msg) {
					super.dispatchMessage(msg);
					refreshCarList();
				}
			}, ps.getMemberEmail(), System.currentTimeMillis(), "0", gson.toJson(carData.ResponseData));
		}
	}
	
	public void refreshCarList() {
		carListFragment.notifyCarListChanged();
	}

	/**
	 * Message codes: 1 shows the car in obj, 2 opens add-car, 4 handles a cleared monitored car.
	 * The list is read from the preferences, not from carData. With three stored cars, the default
	 * name ends in "4".
	 */
	private Handler dataHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			PreferenceStore pref = PreferenceStore.getInstance(MainActivity.this);
			CarDO carDO = pref.getCarData();
			if (msg.what == 1) {
				// show the selected car
				if (msg.obj != null) {
					GlobalParams.allCorrectMuted = false;
					CarElementDO car = (CarElementDO) msg.obj;
					showCarElement(car);
				}
			} else if (msg.what == 2) {
				// open the add-car screen
				GlobalParams.allCorrectMuted = false;
				AddCarFragment fragment = AddCarFragment.newInstance(getString(
						R.string.menu_car_auto_number_unit)
						+ String.valueOf(carDO.ResponseData.CarList.size() + 1));
				showFragment(fragment);
			} else if (msg.what == 4) {
				// monitored car cleared: show the first remaining car or the add-car screen
				carListFragment.notifyCarListChanged();
				// Clears the monitored car before picking the first remaining car, or the add-car
				// screen when the list is empty.
				pref.saveMonitorCarData(null);
				if (carDO.ResponseData.CarList.size() > 0){
					showCarElement(carDO.ResponseData.CarList.get(0));
				}
				else{
					AddCarFragment fragment = AddCarFragment.newInstance(getString(
							R.string.menu_car_auto_number_unit)
							+ String.valueOf(carDO.ResponseData.CarList.size() + 1));
					showFragment(fragment);
				}
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The TTS check result starts the engine; every other result goes to the fragment in
		// flContent.
		if (requestCode == ttsRequestCode) {
			initTextToSpeech();
		}
		else{
			BaseFragment fragment = (BaseFragment)this.getSupportFragmentManager().findFragmentById(R.id.flContent);
			if (fragment != null){
				fragment.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		BaseFragment fragment = (BaseFragment)currentFragment();
		if (fragment != null){
			// Lets the current screen re-lay itself out, then closes the sliding menu.
			fragment.onOrientationChanged(newConfig);
		}

		closeMenu();
	}

	@Override
	protected void onDestroy() {
		// Same persistence as onStop: the current time becomes DataVersion, so the saved copy
		// carries the newest version for the next CarDataHandler comparison.
		PreferenceStore ps = PreferenceStore.getInstance(this);
		if (!ps.getLoginMode().equals("offline")) {
			if (carData != null){
				CarDO carDO = ps.getCarData();
				if (carDO != null){
					long timestamp = System.currentTimeMillis();

					carData.ResponseData.DataVersion = timestamp;
					ps.saveCarData(carData);
					
					Gson gson = new Gson();
					String carDataJsonStr = gson.toJson(ps.getCarData().ResponseData);
					new WebServiceCaller().uploadAllCarSettings(MainActivity.this, null, ps.getMemberEmail(), timestamp, "0", carDataJsonStr);
				}
			}
		}
		else{
			ps.saveCarData(carData);
		}

		if (textToSpeech != null){
			// stop ends any speech in progress; shutdown then releases the engine.
			textToSpeech.stop();
			textToSpeech.shutdown();
		}
		
		GlobalParams.allCorrectMuted = false;
		
		if (locationManager != null){
			locationManager.removeUpdates(speedListener);
		}
		
		if (timer != null){
			timer.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		BaseFragment fragment = (BaseFragment)currentFragment();
		// Keys reach default handling only when a fragment exists and is not ready. Otherwise
		// every key, including when flContent is empty, is consumed.
		if ((fragment != null)&&(!fragment.isReady())){
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with registration in onResume.
		this.unregisterReceiver(this.tpmsReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		BaseFragment f = (BaseFragment)currentFragment();
		if (f != null){
			f.refresh();
		}

		IntentFilter intentFilter = new IntentFilter(
				"com.elsalia.broadcast");
		this.registerReceiver(tpmsReceiver, intentFilter);

	}

	@Override
	public void onStop() {
		PreferenceStore ps = PreferenceStore.getInstance(this);
		// Online: stamps, saves and uploads carData when both it and a stored copy exist. Offline:
		// saves carData as it is.
		if (!ps.getLoginMode().equals("offline")) {
			if (carData != null){
				CarDO carDO = ps.getCarData();
				if (carDO != null){
					long timestamp = System.currentTimeMillis();

					carData.ResponseData.DataVersion = timestamp;
					ps.saveCarData(carData);
					
					Gson gson = new Gson();
					String carDataJsonStr = gson.toJson(ps.getCarData().ResponseData);
					new WebServiceCaller().uploadAllCarSettings(MainActivity.this, null, ps.getMemberEmail(), timestamp, "0", carDataJsonStr);
				}
			}
		}
		else{
			ps.saveCarData(carData);
		}
		super.onStop();
	}
	
	/**
	 * Only the listed car screens get checkReady; any other fragment type is left alone.
	 */
	public void stopCurrentFragment() {
		Fragment f =  this.currentFragment();
		if (f instanceof TwoWheelFragment){
			((TwoWheelFragment)f).checkReady();
    	}
    	else if (f instanceof ThreeWheelFragment) {
    		((ThreeWheelFragment)f).checkReady();
    	}
    	else if (f instanceof ThreeWheelAltFragment) {
			((ThreeWheelAltFragment)f).checkReady();
		}
    	else if (f instanceof WheelFourFragment) {
			((WheelFourFragment)f).checkReady();
		}
    	else if (f instanceof WheelSixOneFragment) {
			((WheelSixOneFragment)f).checkReady();
		}
    	else if (f instanceof WheelSixTwoFragment) {
			((WheelSixTwoFragment)f).checkReady();
		}
    	else if (f instanceof CarModel38Fragment) {
			((CarModel38Fragment)f).checkReady();
		}
	}
	
	public void checkBluetoothAndStart(){
		try{
			BeaconManager beaconManager = BeaconManager.getInstanceForApplication(this);
			// When Bluetooth is unavailable, dismissing the dialog finishes the activity and ends
			// the process.
			if (!beaconManager.checkAvailability()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.bluetooth_not_enable_title);
				builder.setMessage(R.string.bluetooth_not_enable_message);
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						MainActivity.this.finish();
						System.exit(0);
					}
				});
				builder.show();
			}
			else{
				bleScanner = new BleScanner(this);
				bleScanner.startScanning();
				PreferenceStore ps = PreferenceStore.getInstance(this);
				// CarDataHandler receives the fetch result and shows the first car; the repeating
				// alarm uses the stored record interval.
				new WebServiceCaller().fetchCarList(this, new CarDataHandler(), ps.getMemberEmail(), 0);
        		AlarmScheduler scheduler = new AlarmScheduler(this);
        		scheduler.startRepeatingAlarm(ps.getRecordInterval());
			}
		}
		catch(RuntimeException e){
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.ble_not_enable_title);
			builder.setMessage(R.string.ble_not_enable_message);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					MainActivity.this.finish();
					System.exit(0);
				}
			});
			builder.show();
		}
	}
}
