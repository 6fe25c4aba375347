/*
 * Lets the user enter sensor serial numbers for a three-slot tire layout and saves them onto the
 * car given in the fragment arguments. initViews collects the three input blocks in order and
 * hands them, with the car and detect type, to TireSensorBinder. Scan results arriving in
 * onActivityResult go back through that helper to the same blocks. checkReady rebuilds the car's
 * tire list from the blocks' text, stores it and disconnects the device.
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

//設定關係，3-1
public class SensorSettingFragment31 extends BaseFragment {
    /**
     * Input blocks in slot order; a block's index plus one becomes its tire Location on save, so
     * the add order in initViews matters.
     */
    private ArrayList<View> iclViews;
    /**
     * Null until initViews creates it, which is why onActivityResult checks it before forwarding.
     */
    private TireSensorBinder sensorHelper = null;

    /**
     * The car and detect type go into the arguments bundle, where initViews and checkReady read
     * them back; detect type falls back to 0 if absent.
     */
    public static SensorSettingFragment31 newInstance(WebServiceDO.CarElementDO cedo, int detectType) {
        SensorSettingFragment31 fragment = new SensorSettingFragment31();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_CAR_ELEMENT_DO", cedo);
        bundle.putInt("BUNDLE_DETECT_TYPE", detectType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scan results are forwarded only once the helper exists and an Intent came back; request
        // and result codes are not checked.
        if (sensorHelper != null && data != null)
            sensorHelper.applyScanToViews(data, iclViews, this.mainActivity);
    }

    @Override
    protected void refreshView() {
        this.mainActivity.setTitleText(R.string.setting_sensor_setting);
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected boolean checkReady() {
        CarElementDO ced = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
        // The old list is dropped first, so only what the slots show now is saved; if every slot
        // is blank the car is saved with no tires.
        ced.TireList.clear();

        // i runs from 1 so it is the Location directly; with slot 2 blank and slots 1 and 3
        // filled, the list ends with Locations 1 and 3.
        for (int i = 1; i <= iclViews.size(); i++) {
            View icl = iclViews.get(i - 1);
            TextView tvWheelId = (TextView) icl.findViewById(R.id.tvWheelId);

            if (!tvWheelId.getText().toString().equals("")) {  // SerialNumber not "空白"
                WebServiceDO wsd = new WebServiceDO();
                TireElementDO ted = wsd.new TireElementDO();
                ted.Location = i;
                ted.SerialNumber = tvWheelId.getText().toString();
                ced.TireList.add(ted);
            }
        }

        // The car is persisted, then pushed to the activity's car list, before the toast and
        // disconnect; the method returns true whenever it reaches the end.
        PreferenceStore ps = PreferenceStore.getInstance(this.mainActivity);
        ps.saveMonitorCarData(ced);
        this.mainActivity.updateCarList(ced);

        this.showToast(this.mainActivity.getString(R.string.save_data_notice));
        this.disconnectDevice();
        return true;
    }

    @Override
    protected void initViews(View contentView) {
        // sensor ID input blocks
        iclViews = new ArrayList<View>();
        View icl1 = contentView.findViewById(R.id.icl1);
        iclViews.add(icl1);
        View icl2 = contentView.findViewById(R.id.icl2);
        iclViews.add(icl2);
        View icl3 = contentView.findViewById(R.id.icl3);
        iclViews.add(icl3);

        final CarElementDO ced = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
        int detectType = getArguments().getInt("BUNDLE_DETECT_TYPE", 0);

        sensorHelper = new TireSensorBinder(this.mainActivity);
        sensorHelper.bindTireSlots(this, iclViews, ced, detectType);

        // 判斷是否有相機權限，若沒有則詢問
        if (detectType == 2) {
            checkCameraPermission();
        }
    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is returned unattached.
        View v = inflater.inflate(R.layout.fragment_sensor_setting_3_1, null);
        return v;
    }
}
