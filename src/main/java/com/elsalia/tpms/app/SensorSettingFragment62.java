/*
 * Lets the user assign sensor serial numbers to six tire slots, using the
 * fragment_sensor_setting_6_2 layout, and saves them for one car. The car and a detect type arrive
 * as fragment arguments. initViews gathers the six slot views and gives them to a
 * TireSensorBinder, which fills them and applies scan results passed in through onActivityResult.
 * checkReady turns the non-empty slots into the car's tire list, stores the car and updates the
 * activity.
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

public class SensorSettingFragment62 extends BaseFragment {
	/**
	 * Stays null until initViews runs, which is why onActivityResult checks it.
	 */
	private TireSensorBinder wheelHelper = null;
	/**
	 * Keeps the slot views in icl1 to icl6 order; an index plus one is the Location written for
	 * that tire.
	 */
	private ArrayList<View> wheelLayoutList;
	
	/**
	 * The keys set here are the ones initViews and checkReady read, so all three must agree.
	 */
	public static SensorSettingFragment62 newInstance(CarElementDO car_do, int detectType) {
		SensorSettingFragment62 fragment = new SensorSettingFragment62();
		Bundle bundle = new Bundle();
		bundle.putSerializable("BUNDLE_CAR_ELEMENT_DO", car_do);
		bundle.putInt("BUNDLE_DETECT_TYPE", detectType);
		fragment.setArguments(bundle);
		
		return fragment;
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
        // Does nothing when the binder does not exist yet or the result carries no Intent.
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
		// Uses 0 when the bundle holds no detect type.
		int detectType = getArguments().getInt("BUNDLE_DETECT_TYPE", 0);
    	
		wheelHelper = new TireSensorBinder(mainActivity);
		wheelHelper.bindTireSlots(this, wheelLayoutList, carElement, detectType);
		
		//for detect type 2, check camera permission first
		if ( detectType == 2)
			checkCameraPermission();
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sensor_setting_6_2, null);
	}
	
	@Override
	protected boolean checkReady() {
		CarElementDO carElement = (CarElementDO)getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		// Starts the tire list empty, so only slots that currently show a serial are saved.
		carElement.TireList.clear();
		TextView serialTextView;
		// For example, serials in slots 1 and 5 give two tires, with Locations 1 and 5.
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
        // Hands the saved car to the activity's list, shows the save notice, then disconnects the
        // device.
        mainActivity.updateCarList(carElement);
        showToast(mainActivity.getString(R.string.save_data_notice));
        disconnectDevice();
		// Returns false even after the car has been saved.
		return false;
	}

	@Override
	protected void refreshView() {
		mainActivity.setTitleText(R.string.setting_sensor_setting);
		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
