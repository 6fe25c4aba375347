/*
 * Assigns tire sensor serial numbers to the wheel slots of the car held in the fragment arguments.
 * initViews collects two slot views in a fixed order and has TireSensorBinder bind them using the
 * car and a detect type. onActivityResult passes scan results to the same binder so it can fill
 * the slots. checkReady rebuilds the car's tire list from the slot texts, saves it to preferences,
 * updates the main activity, shows a notice and disconnects the device.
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

public class SensorSettingFragment extends BaseFragment {
    private TireSensorBinder detector = null;
    /**
     * Order of this list fixes each tire's Location: first slot is 1, second is 2.
     */
    private ArrayList<View> wheelViews;

    public static SensorSettingFragment newInstance(CarElementDO cedo, int detectType) {
        SensorSettingFragment fragment = new SensorSettingFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_CAR_ELEMENT_DO", cedo);
        bundle.putInt("BUNDLE_DETECT_TYPE", detectType);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Scan data is ignored until initViews has created the binder.
        if (detector != null && data != null) {
            detector.applyScanToViews(data, wheelViews, mainActivity);
        }
    }

    @Override
    protected void refreshView() {
        mainActivity.setTitleText(R.string.setting_sensor_setting);
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected boolean checkReady() {
        CarElementDO carElement = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
        // Cleared and rebuilt, so a slot left blank drops its tire from the list.
        carElement.TireList.clear();
        // Location is 1-based by slot position; if only the second slot has text, one tire with
        // Location 2 is saved.
        int index = 1;

        for (View icl : wheelViews) {
            TextView tvWheelId = (TextView) icl.findViewById(R.id.tvWheelId);

            if (!tvWheelId.getText().toString().equals("")) {
                TireElementDO tedo = (new WebServiceDO()).new TireElementDO();
                tedo.Location = index;
                tedo.SerialNumber = tvWheelId.getText().toString();
                carElement.TireList.add(tedo);
            }

            // Incremented even for skipped slots so each Location stays tied to its slot.
            index ++;
        }

        PreferenceStore prefs = PreferenceStore.getInstance(mainActivity);
        prefs.saveMonitorCarData(carElement);

        mainActivity.updateCarList(carElement);
        showToast(mainActivity.getString(R.string.save_data_notice));
        disconnectDevice();

        // Unlike CarSettingFragment, this save path returns true.
        return true;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sensor_setting_2, null);
    }

    @Override
    protected void initViews(View contentView) {
        wheelViews = new ArrayList<>();

        View icl1 = contentView.findViewById(R.id.icl1);
        wheelViews.add(icl1);

        View icl2 = contentView.findViewById(R.id.icl2);
        wheelViews.add(icl2);

        CarElementDO carElement = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
        // Falls back to 0 when the argument is missing.
        int detectType = getArguments().getInt("BUNDLE_DETECT_TYPE", 0);
        detector = new TireSensorBinder(mainActivity);
        detector.bindTireSlots(this, wheelViews, carElement, detectType);
        // Only detect type 2 checks camera permission on entry; the returned value is not used
        // here.
        if(detectType == 2){
            checkCameraPermission();
        }
    }
}
