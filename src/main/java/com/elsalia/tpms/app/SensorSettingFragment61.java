/*
 * Lets the user assign sensor serial numbers to six tire slots of one car and saves them. The car
 * and a detect type travel in the fragment arguments. initViews collects the six slot views and
 * hands them to a TireSensorBinder, which fills them and updates them from scan results in
 * onActivityResult. checkReady reads the slots back into the car's tire list, stores the car and
 * tells the activity.
 */
package com.elsalia.tpms.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.TireSensorBinder;
import com.elsalia.tpms.utility.WebServiceDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class SensorSettingFragment61 extends BaseFragment {
	/**
	 * Created in initViews, so it stays null until then; onActivityResult checks for that.
	 */
	private TireSensorBinder wheelHelper = null;
	/**
	 * Holds the slots in icl1 to icl6 order; a view's list index plus one becomes the tire
	 * Location in checkReady.
	 */
	private ArrayList<View> wheelLayoutList;
	
	/**
	 * initViews and checkReady read these values back under the same bundle keys, so the keys must
	 * stay matched.
	 */
	public static SensorSettingFragment61 newInstance(CarElementDO car_do, int detectType) {
		SensorSettingFragment61 fragment = new SensorSettingFragment61();
		Bundle bundle = new Bundle();
		bundle.putSerializable("BUNDLE_CAR_ELEMENT_DO", car_do);
		bundle.putInt("BUNDLE_DETECT_TYPE", detectType);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Ignores results that come before initViews has built the binder, or that return no
        // Intent.
        if ( wheelHelper != null && data != null) {
            wheelHelper.applyScanToViews(data, wheelLayoutList, mainActivity);
        }
    }
    
	@Override
	protected void initViews(View v) {
		wheelLayoutList = new ArrayList<View>();
		wheelLayoutList.add(v.findViewById(R.id.icl1));
		wheelLayoutList.add(v.findViewById(R.id.icl2));
		wheelLayoutList.add(v.findViewById(R.id.icl3));
		wheelLayoutList.add(v.findViewById(R.id.icl4));
		wheelLayoutList.add(v.findViewById(R.id.icl5));
		wheelLayoutList.add(v.findViewById(R.id.icl6));

		CarElementDO carElement = (CarElementDO)getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		// Falls back to 0 when no detect type was passed.
		int detectType = getArguments().getInt("BUNDLE_DETECT_TYPE", 0);
    	
		wheelHelper = new TireSensorBinder(mainActivity);
		wheelHelper.bindTireSlots(this, wheelLayoutList, carElement, detectType);
		
		//for detect type 2, check camera permission first
		if ( detectType == 2)
			checkCameraPermission();
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sensor_setting_6_1, null);
	}
	
	@Override
	protected boolean checkReady() {
		CarElementDO carElement = (CarElementDO)getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		// Clears the tire list and rebuilds it from the screen, so a slot whose field is now empty
		// loses its tire.
		carElement.TireList.clear();
		TextView serialTextView;
		// For example, a serial shown only in the third slot gives one tire with Location 3.
		for (int i = 1; i <= wheelLayoutList.size(); i++) {
			serialTextView = (TextView)wheelLayoutList.get(i-1).findViewById(R.id.tvWheelId);
			if (!serialTextView.getText().toString().equals("")) {
				TireElementDO tireDO = new WebServiceDO().new TireElementDO();
				tireDO.Location = i;
				tireDO.SerialNumber = serialTextView.getText().toString();
				carElement.TireList.add(tireDO);
			}
		}
		//save the car
		PreferenceStore.getInstance(mainActivity).saveMonitorCarData(carElement);
        // Passes the same car object just stored to the activity, shows the saved notice, then
        // disconnects the device.
        mainActivity.updateCarList(carElement);
        showToast(mainActivity.getString(R.string.save_data_notice));
        disconnectDevice();
		return true;
	}

	@Override
	protected void refreshView() {
		mainActivity.setTitleText(R.string.setting_sensor_setting);
		// Applied on every refresh, so this screen always returns to portrait.
		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
