/*
 * Assigns sensors to a 38-wheel layout whose numbered wheel labels are split into a left and a
 * right group, each driving its own input block. initViews matches each label's number against the
 * car's existing tires, tags matches and colours them, and wires clicks so choosing a wheel loads
 * it into its group's block and hands that block to TireSensorBinder. Scan results are applied
 * over the combined label list. checkReady rebuilds the tire list from the label tags, stores the
 * car and disconnects the device.
 */
package com.elsalia.tpms.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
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

// 設定關係，38 輪 (分兩組)
public class SensorSettingFragment38 extends BaseFragment {
    private TireSensorBinder sensorHelper = null;
    /**
     * Left-group wheel labels; clicking one loads that wheel into the first input block.
     */
    private ArrayList<TextView> leftWheels = new ArrayList<TextView>();
    /**
     * Right-group wheel labels; clicking one loads that wheel into the second input block.
     */
    private ArrayList<TextView> rightWheels = new ArrayList<TextView>();
    /**
     * Left labels followed by right labels; this full set is what scan results and slot binding
     * work over.
     */
    private ArrayList<TextView> allWheels = new ArrayList<TextView>();

    public static SensorSettingFragment38 newInstance(WebServiceDO.CarElementDO cedo,
                                                      int detectType) {
        SensorSettingFragment38 fragment = new SensorSettingFragment38();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_CAR_ELEMENT_DO", cedo);
        bundle.putInt("BUNDLE_DETECT_TYPE", detectType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Scan results are applied only when the helper exists and an Intent came back; codes are
        // not checked.
        if (sensorHelper != null && data != null) {
            sensorHelper.applyScanToTextViews(data, allWheels, this.mainActivity);
        }
    }

    @Override
    protected void refreshView() {
        this.mainActivity.setTitleText(R.string.setting_sensor_setting);
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected boolean checkReady() {
        CarElementDO ced = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
        // The list is rebuilt from label tags, not typed text, and a label counts only if it
        // carries a WheelTireData tag when saving.
        ced.TireList.clear();
        for (int i = 1; i <= leftWheels.size(); i++) {
            TextView tv = leftWheels.get(i - 1);
            TireElementDO ted;
            if (tv.getTag(R.id.WheelTireData) != null) {
                ted = (new WebServiceDO()).new TireElementDO();
                // Location is read from the WheelOrder tag, the number the label showed in
                // initViews, and the serial from the tagged tire; a tagged label reading 07 saves
                // Location 7.
                ted.Location = Integer.valueOf(String.valueOf(tv.getTag(R.id.WheelOrder)));
                ted.SerialNumber = ((TireElementDO) tv.getTag(R.id.WheelTireData)).SerialNumber;
                ced.TireList.add(ted);
            }
        }


        // Right-group tires are appended after all left-group ones, so the list is grouped by side
        // rather than sorted by Location.
        for (int i = 1; i <= rightWheels.size(); i++) {
            TextView tv = rightWheels.get(i - 1);
            if (tv.getTag(R.id.WheelTireData) != null) {
                TireElementDO ted = (new WebServiceDO()).new TireElementDO();
                ted.Location = Integer.valueOf(String.valueOf(tv.getTag(R.id.WheelOrder)));
                ted.SerialNumber = ((TireElementDO) tv.getTag(R.id.WheelTireData)).SerialNumber;
                ced.TireList.add(ted);
            }
        }

        // Same closing steps: persist, update the activity's car list, toast, disconnect, and
        // return true.
        PreferenceStore ps = PreferenceStore.getInstance(this.mainActivity);
        ps.saveMonitorCarData(ced);
        this.mainActivity.updateCarList(ced);

        this.showToast(this.mainActivity.getString(R.string.save_data_notice));
        this.disconnectDevice();
        return true;
    }

    @Override
    protected void initViews(View contentView) {
        // Held final so the click handlers below can pass this same car to the helper.
        final CarElementDO ced = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");

        // sensor ID input blocks, one for each wheel group
        final View icl1 = contentView.findViewById(R.id.icl1);
        final View icl2 = contentView.findViewById(R.id.icl2);

        // show tire no. selected
        final TextView tvNo1 = (TextView) icl1.findViewById(R.id.tvNo);
        // tvNo1 and tvNo2 are captured by the left and right click handlers respectively to show
        // the chosen wheel number.
        final TextView tvNo2 = (TextView) icl2.findViewById(R.id.tvNo);

        // Every wheel label's text must parse as an integer, since it is compared with tire
        // Locations and saved as one.
        TextView tvWheel01 = (TextView) contentView.findViewById(R.id.tvWheel01);
        TextView tvWheel02 = (TextView) contentView.findViewById(R.id.tvWheel02);
        TextView tvWheel03 = (TextView) contentView.findViewById(R.id.tvWheel03);
        TextView tvWheel04 = (TextView) contentView.findViewById(R.id.tvWheel04);
        TextView tvWheel05 = (TextView) contentView.findViewById(R.id.tvWheel05);
        TextView tvWheel06 = (TextView) contentView.findViewById(R.id.tvWheel06);
        TextView tvWheel07 = (TextView) contentView.findViewById(R.id.tvWheel07);
        TextView tvWheel08 = (TextView) contentView.findViewById(R.id.tvWheel08);
        TextView tvWheel09 = (TextView) contentView.findViewById(R.id.tvWheel09);
        TextView tvWheel10 = (TextView) contentView.findViewById(R.id.tvWheel10);
        TextView tvWheel11 = (TextView) contentView.findViewById(R.id.tvWheel11);
        TextView tvWheel12 = (TextView) contentView.findViewById(R.id.tvWheel12);

        TextView tvWheel13 = (TextView) contentView.findViewById(R.id.tvWheel13);
        TextView tvWheel14 = (TextView) contentView.findViewById(R.id.tvWheel14);
        TextView tvWheel15 = (TextView) contentView.findViewById(R.id.tvWheel15);
        TextView tvWheel16 = (TextView) contentView.findViewById(R.id.tvWheel16);
        TextView tvWheel17 = (TextView) contentView.findViewById(R.id.tvWheel17);
        TextView tvWheel18 = (TextView) contentView.findViewById(R.id.tvWheel18);
        TextView tvWheel19 = (TextView) contentView.findViewById(R.id.tvWheel19);
        TextView tvWheel20 = (TextView) contentView.findViewById(R.id.tvWheel20);

        TextView tvWheel21 = (TextView) contentView.findViewById(R.id.tvWheel21);
        TextView tvWheel22 = (TextView) contentView.findViewById(R.id.tvWheel22);
        TextView tvWheel23 = (TextView) contentView.findViewById(R.id.tvWheel23);
        TextView tvWheel24 = (TextView) contentView.findViewById(R.id.tvWheel24);
        TextView tvWheel25 = (TextView) contentView.findViewById(R.id.tvWheel25);
        TextView tvWheel26 = (TextView) contentView.findViewById(R.id.tvWheel26);
        TextView tvWheel27 = (TextView) contentView.findViewById(R.id.tvWheel27);
        TextView tvWheel28 = (TextView) contentView.findViewById(R.id.tvWheel28);

        TextView tvWheel29 = (TextView) contentView.findViewById(R.id.tvWheel29);
        TextView tvWheel30 = (TextView) contentView.findViewById(R.id.tvWheel30);
        TextView tvWheel31 = (TextView) contentView.findViewById(R.id.tvWheel31);
        TextView tvWheel32 = (TextView) contentView.findViewById(R.id.tvWheel32);
        TextView tvWheel33 = (TextView) contentView.findViewById(R.id.tvWheel33);
        TextView tvWheel34 = (TextView) contentView.findViewById(R.id.tvWheel34);
        TextView tvWheel35 = (TextView) contentView.findViewById(R.id.tvWheel35);
        TextView tvWheel36 = (TextView) contentView.findViewById(R.id.tvWheel36);

        TextView tvWheel37 = (TextView) contentView.findViewById(R.id.tvWheel37);
        TextView tvWheel38 = (TextView) contentView.findViewById(R.id.tvWheel38);

        // The split is fixed here: 01, 03, 04, 07, 08 and so on go left, 02, 05, 06, 09, 10 and so
        // on go right, 19 labels each, and the group decides which input block a click fills.
        leftWheels.add(tvWheel01);
        leftWheels.add(tvWheel03);
        leftWheels.add(tvWheel04);
        leftWheels.add(tvWheel07);
        leftWheels.add(tvWheel08);
        leftWheels.add(tvWheel11);
        leftWheels.add(tvWheel12);
        leftWheels.add(tvWheel15);
        leftWheels.add(tvWheel16);
        leftWheels.add(tvWheel19);
        leftWheels.add(tvWheel20);
        leftWheels.add(tvWheel23);
        leftWheels.add(tvWheel24);
        leftWheels.add(tvWheel27);
        leftWheels.add(tvWheel28);
        leftWheels.add(tvWheel31);
        leftWheels.add(tvWheel32);
        leftWheels.add(tvWheel35);
        leftWheels.add(tvWheel36);

        rightWheels.add(tvWheel02);
        rightWheels.add(tvWheel05);
        rightWheels.add(tvWheel06);
        rightWheels.add(tvWheel09);
        rightWheels.add(tvWheel10);
        rightWheels.add(tvWheel13);
        rightWheels.add(tvWheel14);
        rightWheels.add(tvWheel17);
        rightWheels.add(tvWheel18);
        rightWheels.add(tvWheel21);
        rightWheels.add(tvWheel22);
        rightWheels.add(tvWheel25);
        rightWheels.add(tvWheel26);
        rightWheels.add(tvWheel29);
        rightWheels.add(tvWheel30);
        rightWheels.add(tvWheel33);
        rightWheels.add(tvWheel34);
        rightWheels.add(tvWheel37);
        rightWheels.add(tvWheel38);

        // Concatenated left then right; passed to the helper both for scan results and for each
        // slot binding.
        allWheels.addAll(leftWheels);
        allWheels.addAll(rightWheels);

        // Created before the listeners are set so the click handlers, including the clicks fired
        // below, find it ready.
        sensorHelper = new TireSensorBinder(this.mainActivity);
        final int detectType = getArguments().getInt("BUNDLE_DETECT_TYPE", 0);

        for (final TextView tvWheel : leftWheels) {
            // Every tire is checked, so if two tires share a Location the later one in the list
            // ends up in the tag; labels with no match keep no tag.
            for (TireElementDO ted : ced.TireList) {
                if (Integer.parseInt(tvWheel.getText().toString()) == ted.Location) {
                    tvWheel.setTag(R.id.WheelTireData, ted);
                }
            }

            // WheelOrder keeps the label's original number so checkReady can read the Location
            // from it even if the text changes later.
            tvWheel.setTag(R.id.WheelOrder, tvWheel.getText().toString());

            // Black marks a wheel that already has a tire assigned, gray one that has none.
            if (tvWheel.getTag(R.id.WheelTireData) != null) {
                tvWheel.setText(String.valueOf(tvWheel.getTag(R.id.WheelOrder)));
                tvWheel.setTextColor(Color.BLACK);
            } else {
                tvWheel.setTextColor(Color.GRAY);
            }

            tvWheel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shows the chosen wheel number in the first block and moves the wheel's tire
                    // data, or null, into the block's tag before the helper binds the block to
                    // this wheel.
                    tvNo1.setText(tvWheel.getText().toString());
                    if (v.getTag(R.id.WheelTireData) != null)
                        icl1.setTag(v.getTag(R.id.WheelTireData));
                    else icl1.setTag(null);

                    sensorHelper.bindTireSlot(SensorSettingFragment38.this,
                            icl1, detectType, ced, tvWheel, allWheels);
                }
            });
        }

        for (final TextView tvWheel : rightWheels) {
            for (TireElementDO ted : ced.TireList) {
                if (Integer.parseInt(tvWheel.getText().toString()) == ted.Location) {
                    tvWheel.setTag(R.id.WheelTireData, ted);
                }
            }

            tvWheel.setTag(R.id.WheelOrder, tvWheel.getText().toString());

            if (tvWheel.getTag(R.id.WheelTireData) != null) {
                tvWheel.setText(String.valueOf(tvWheel.getTag(R.id.WheelOrder)));
                tvWheel.setTextColor(Color.BLACK);
            } else {
                tvWheel.setTextColor(Color.GRAY);
            }

            tvWheel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same flow as the left group, but filling the second input block and its
                    // number field.
                    tvNo2.setText(tvWheel.getText().toString());
                    if (v.getTag(R.id.WheelTireData) != null)
                        icl2.setTag(v.getTag(R.id.WheelTireData));
                    else icl2.setTag(null);

                    sensorHelper.bindTireSlot(SensorSettingFragment38.this,
                            icl2, detectType, ced, tvWheel, allWheels);
                }
            });
            // Firing clicks on wheels 01 and 02 selects them, so each block opens on the first
            // wheel of its group; wheel 01's listener was already set by the left loop.
            tvWheel01.performClick();
            tvWheel02.performClick();
        }

        // 判斷是否有相機權限，若沒有則詢問
        if (detectType == 2) {
            // Only detect type 2 leads to the camera permission check; other types skip it.
            checkCameraPermission();
        }

    }


    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container,
                                     Bundle savedInstanceState) {
        // Inflated with a null parent, so the view is returned unattached.
        View v = inflater.inflate(R.layout.fragment_sensor_setting_38, null);
        return v;
    }
}
