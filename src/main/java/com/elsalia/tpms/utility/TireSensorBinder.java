/*
 * Wires tire-slot views to sensor assignment. Each slot shows the serial placed in it and a set or
 * unset status; a click starts detection in the mode chosen by detectType, and a long click
 * removes that serial from the car's TireList and blanks the slot. Modes 0 and 1 hand the slot's
 * views to SensorDetectDialog, while mode 2 stores the clicked slot's TextViews in this object's
 * fields and starts a QR scan from the fragment. The scan result comes back later through
 * applyScanToViews or applyScanToTextViews, which write into those stored fields, so those methods
 * depend on a prior mode-2 click having filled them. The fields hold the most recently clicked
 * slot, shared by every slot bound through this instance.
 */
package com.elsalia.tpms.utility;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.tpms.app.MainActivity;
import com.elsalia.tpms.app.QRCodeScannerActivity;
import com.elsalia.tpms.app.R;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;

public class TireSensorBinder {
    /**
     * Targets for the next scan result, set only by a mode-2 click; tireText is set only by
     * bindTireSlot, and clicks bound by bindTireSlots leave it as it was.
     */
    private TextView idText;
    private TextView hintText;
    private TextView tireText;
    private MainActivity activity = null;

    public TireSensorBinder(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Takes the scan result intent; RESULT_OK is always passed, and missing result content becomes
     * an empty string, which then fails the format check.
     */
    public void applyScanToViews(Intent data, ArrayList<View> views, Context context) {
        IntentResult result = IntentIntegrator.parseActivityResult(MainActivity.RESULT_OK, data);
        String wheelId = "";

        if (result.getContents() != null) {
            wheelId = result.getContents();
        }
        wheelId = wheelId.toUpperCase();

        // Accepts exactly five characters after uppercasing, so "ab12c" is stored as "AB12C" while
        // a four- or six-character code is rejected; five spaces also fail the trim check.
        if (!wheelId.trim().equals("") && wheelId.length() == 5) {
            // Duplicates are judged by each slot's displayed wheel ID, including the slot being
            // filled, so scanning the ID that slot already shows also produces the duplicate toast
            // and changes nothing.
            for (int i = 0; i < views.size(); i++) {
                TextView tv = (TextView) views.get(i).findViewById(R.id.tvWheelId);
                if (tv.getText().toString().equals(wheelId)) {
                    Toast.makeText(context, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            hintText.setText(activity.getString(R.string.sensor_setting_finish));
            idText.setText(wheelId.toUpperCase());

            // Only the bindTireSlot path sets tireText; it gets a new TireElementDO holding just
            // the serial as its WheelTireData tag, shows its WheelOrder tag as text and turns
            // black to mark it assigned.
            if (tireText != null) {
                WebServiceDO.TireElementDO tireElementDO = new WebServiceDO().new TireElementDO();
                tireElementDO.SerialNumber = wheelId.toUpperCase();
                tireText.setTag(R.id.WheelTireData, tireElementDO);
                tireText.setText(String.valueOf(tireText.getTag(R.id.WheelOrder)));
                tireText.setTextColor(Color.BLACK);
            }

        } else {
            idText.setText("");
            hintText.setText(activity.getString(R.string.sensor_setting_non));
            Toast.makeText(activity, R.string.sensor_not_match_format, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * detectType selects one input mode for every view (0 auto, 1 manual, 2 QR), not a position.
     * View j shows the tire whose Location is j + 1, numbered with "%02d": j = 0 gives "01" and j
     * = 9 gives "10".
     */
    public void bindTireSlots(final BaseFragment fragment, final ArrayList<View> views, final CarElementDO carElement, final int detectType) {
        for (int j = 0; j < views.size(); j++) {
            View v = views.get(j);
            final TextView idText = (TextView) v.findViewById(R.id.tvWheelId);
            final TextView statusText = (TextView) v.findViewById(R.id.tvStatus);
            TextView tvNo = (TextView) v.findViewById(R.id.tvNo);
            final int i = j;

            tvNo.setText(String.format("%02d", j + 1));
            TireElementDO wheelElementDO;

            // Scans the whole TireList; if several tires share this Location the last one's serial
            // is shown, and if none matches the view keeps whatever text it already had.
            for (int k = 0; k < carElement.TireList.size() ; k++) {
                wheelElementDO = carElement.TireList.get(k);
                if (i == (wheelElementDO.Location - 1)) {
                    idText.setText(wheelElementDO.SerialNumber);
                }
            }

            // Status follows the ID now displayed: blank or whitespace-only reads as unset,
            // anything else as set.
            if (idText.getText().toString().trim().equals(""))
                statusText.setText(activity.getString(R.string.sensor_setting_non));
            else
                statusText.setText(activity.getString(R.string.sensor_setting_finish));

            final View view = v;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // detectType is fixed at bind time, so every slot bound in one call opens the
                    // same mode; the dialogs here get the views list and a null TextView list, the
                    // reverse of bindTireSlot.
                    switch (detectType) {
                        case 0:
                            // auto detect
                            SensorDetectDialog sensorDetectDialog = new SensorDetectDialog();
                            sensorDetectDialog.showDetectByPressureDialog(activity, fragment, carElement, views, null, idText, statusText, null);
                            break;
                        case 1:
                            // manual input
                            SensorDetectDialog sensorDetectDialog1 = new SensorDetectDialog();
                            sensorDetectDialog1.showDetectByEnterDialog(activity, fragment, carElement, views, null, idText, statusText, null);
                            break;
                        case 2:
                            // qrcode
                            final TireSensorBinder binder = TireSensorBinder.this;
                            // Remembers this slot's ID and status views so the later
                            // applyScanToViews call writes into the slot that was clicked.
                            binder.idText = idText;
                            binder.hintText = statusText;
                            IntentIntegrator integrator = IntentIntegrator.forSupportFragment(fragment);
                            integrator.setDesiredBarcodeFormats(new String[]{"QR_CODE"})
                                    .setOrientationLocked(false)
                                    .setCaptureActivity(QRCodeScannerActivity.class)
                                    .initiateScan();

                            break;
                    }
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    TireElementDO wheelElementDO;

                    // Removes at most the first tire whose serial equals the uppercased displayed
                    // ID, then blanks the slot whether or not a tire matched.
                    for (int i = 0; i < carElement.TireList.size(); i++) {
                        wheelElementDO = carElement.TireList.get(i);

                        if (wheelElementDO.SerialNumber.equals(idText.getText().toString().toUpperCase())) {
                            carElement.TireList.remove(wheelElementDO);
                            break;
                        }
                    }

                    idText.setText("");
                    statusText.setText(activity.getString(R.string.sensor_setting_non));
                    view.invalidate();

                    return true;
                }
            });
        }
    }

    /**
     * Binds one slot whose TireElementDO, if any, is the view's plain tag; tireText is its
     * matching entry in textViews and must be non-null for a long click, which clears its
     * WheelTireData tag and grays it.
     */
    public void bindTireSlot(final BaseFragment fragment, final View view, final int detectType, final CarElementDO carElement, final TextView tireText, final ArrayList<TextView> textViews) {
        final TextView idText, statusText;
        idText = (TextView) view.findViewById(R.id.tvWheelId);
        statusText = (TextView) view.findViewById(R.id.tvStatus);
        TextView tvNo = (TextView) view.findViewById(R.id.tvNo);

        TireElementDO wheelElementDO = (TireElementDO) view.getTag();
        idText.setText(wheelElementDO != null ? wheelElementDO.SerialNumber : "");

        if (idText.getText().toString().trim().equals(""))
            statusText.setText(activity.getString(R.string.sensor_setting_non));
        else
            statusText.setText(activity.getString(R.string.sensor_setting_finish));

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SensorDetectDialog sensorDetectDialog; 

                switch (detectType) {
                    case 0:
                        // auto detect
                        sensorDetectDialog = new SensorDetectDialog();
                        sensorDetectDialog.showDetectByPressureDialog(activity, fragment, carElement, null, textViews, idText, statusText, tireText);
                        break;
                    case 1:
                        // manual input
                        sensorDetectDialog = new SensorDetectDialog();
                        sensorDetectDialog.showDetectByEnterDialog(activity, fragment, carElement, null, textViews, idText, statusText, tireText);
                        break;

                    case 2:
                        // qrcode
                        final TireSensorBinder binder = TireSensorBinder.this;
                        // Unlike bindTireSlots, this also stores tireText, so applyScanToTextViews
                        // can tag and recolor it on success.
                        binder.idText = idText;
                        binder.hintText = statusText;
                        binder.tireText = tireText;
                        IntentIntegrator integrator = IntentIntegrator.forSupportFragment(fragment);
                        integrator.setDesiredBarcodeFormats(new String[]{"QR_CODE"})
                                .setOrientationLocked(false)
                                .setCaptureActivity(QRCodeScannerActivity.class)
                                .initiateScan();
                        break;
                }
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                TireElementDO wheelElementDO;

                for (int i = 0; i < carElement.TireList.size(); i++) {
                    wheelElementDO = carElement.TireList.get(i);

                    if (wheelElementDO.SerialNumber.equals(idText.getText().toString().toUpperCase())) {
                        carElement.TireList.remove(wheelElementDO);
                        break;
                    }
                }

                // Clearing the WheelTireData tag takes this serial out of what
                // applyScanToTextViews' duplicate check reads, so it can be scanned in again.
                tireText.setTag(R.id.WheelTireData, null);
                tireText.setTextColor(Color.GRAY);
                idText.setText("");
                statusText.setText(activity.getString(R.string.sensor_setting_non));

                return true;
            }
        });
        view.invalidate();
    }

    /**
     * Same rules as applyScanToViews, but duplicates are found
     * through each TextView's WheelTireData tag rather than the displayed text.
     */
    public void applyScanToTextViews(Intent data, ArrayList<TextView> textViews, Context context) {
        IntentResult result = IntentIntegrator.parseActivityResult(MainActivity.RESULT_OK, data);
        String wheelId = "";

        if (result.getContents() != null) {
            wheelId = result.getContents();
        }

        wheelId = wheelId.toUpperCase();

        if (!wheelId.trim().equals("") && wheelId.length() == 5) {

            // TextViews with no WheelTireData tag are skipped, so only assigned slots can raise
            // the duplicate toast.
            for (int i = 0; i < textViews.size(); i++) {
                TextView tv = textViews.get(i);
                if (tv.getTag(R.id.WheelTireData) != null && ((TireElementDO) tv.getTag(R.id.WheelTireData)).SerialNumber.equals(wheelId)) {
                    Toast.makeText(context, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // idText, hintText and tireText here are the fields set by the last mode-2 click in
            // bindTireSlot.
            hintText.setText(activity.getString(R.string.sensor_setting_finish));
            idText.setText(wheelId.toUpperCase());

            if (tireText != null) {
                WebServiceDO.TireElementDO tireElementDO = new WebServiceDO().new TireElementDO();
                tireElementDO.SerialNumber = wheelId.toUpperCase();
                tireText.setTag(R.id.WheelTireData, tireElementDO);
                tireText.setText(String.valueOf(tireText.getTag(R.id.WheelOrder)));
                tireText.setTextColor(Color.BLACK);
            }

        } else {
            idText.setText("");
            hintText.setText(activity.getString(R.string.sensor_setting_non));
            Toast.makeText(activity, R.string.sensor_not_match_format, Toast.LENGTH_SHORT).show();
        }
    }

}
