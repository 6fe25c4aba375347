/*
 * Shows two dialogs that assign a sensor serial number to a tire slot: one fills the id from
 * scanned readings, the other takes typed input. Both dialogs reject a serial that another slot
 * already uses. For car type 38.0 they check the tire tag on each TextView in currentTireList, and
 * for other types the tvWheelId text in each view of controlList. On success they write the serial
 * to tireText, set statusText and, when orderText is given, tag it with a new tire record. While
 * the scan dialog is open, a ScanResultHandler installed on the activity writes each unused
 * scanned serial into the dialog's own id field. The handler is cleared on confirm and on dismiss.
 */
package com.elsalia.tpms.utility;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.tpms.app.MainActivity;
import com.elsalia.tpms.app.R;
import com.elsalia.tpms.sensor.SensorRecords;

import java.util.ArrayList;

public class SensorDetectDialog {

    /**
     * Only one of controlList and currentTireList is read, chosen by car type, so the list for the
     * other type is never touched here.
     */
    public void showDetectByPressureDialog(final MainActivity activity, BaseFragment fragment, final WebServiceDO.CarElementDO car, final ArrayList<View> controlList, final ArrayList<TextView> currentTireList, final TextView tireText, final TextView statusText, final TextView orderText) {
        final View layoutView = LayoutInflater.from(activity).inflate(R.layout.dialog_sensor_detect_by_preasure, null);

        AlertDialog.Builder builder = fragment.createViewDialog(layoutView);

        final TextView tireId = layoutView.findViewById(R.id.tvWheelId);
        final TextView tvCountDown = layoutView.findViewById(R.id.tvCountDown);
        builder.setTitle(R.string.detect_by_preasure_title);
        // The countdown runs for two minutes and ticks once a second. Integer division shows whole
        // seconds left, so 45,500 ms remaining shows as "45".
        final CountDownTimer countDownTimer = new CountDownTimer(120000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                tvCountDown.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {

            }
        };
        builder.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface object, int position) {

                // The handler is cleared before the duplicate check, so no later scan changes the
                // id field even when that check returns early.
                activity.setMessageHandler(null);

                String preasureDetectId = tireId.getText().toString();

                if (car.CarType == 38.0) {
                    for (int i = 0; i < currentTireList.size(); i++) {
                        TextView currentTireText = currentTireList.get(i);
                        if (currentTireText.getTag(R.id.WheelTireData) == null) {
                            continue;
                        } else {
                            // The comparison is case-sensitive against the serial stored in each
                            // slot's tire tag; slots with no tag are skipped.
                            if (((WebServiceDO.TireElementDO) (currentTireText.getTag(R.id.WheelTireData))).SerialNumber.equals(preasureDetectId) ) {
                                Toast.makeText(activity, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < controlList.size(); i++) {
                        View view = controlList.get(i);
                        TextView wheelID = (TextView) view.findViewById(R.id.tvWheelId);
                        if (wheelID.getText().toString().equals(preasureDetectId)) {
                            Toast.makeText(activity, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // A blank id marks the slot as not set and leaves tireText as it was.
                if (preasureDetectId.trim().equals("")) {
                    statusText.setText(activity.getString(R.string.sensor_setting_non));
                } else {
                    statusText.setText(activity.getString(R.string.sensor_setting_finish));
                    tireText.setText(preasureDetectId);

                    if (orderText != null) {
                        WebServiceDO.TireElementDO tire = (new WebServiceDO()).new TireElementDO();
                        // The tag stores the serial in upper case, so "ab12c" is saved as "AB12C"
                        // even though tireText shows it as scanned.
                        tire.SerialNumber = preasureDetectId.toUpperCase();
                        orderText.setTag(R.id.WheelTireData, tire);
                        // The text becomes the slot's WheelOrder tag, so a tag of 3 shows "3", and
                        // it turns black once a serial is attached.
                        orderText.setText(String.valueOf(orderText.getTag(R.id.WheelOrder)));
                        orderText.setTextColor(Color.BLACK);
                    }
                }

                // The timer is stopped here as well as in the dismiss listener, so it stops even
                // before the dismiss callback runs.
                countDownTimer.cancel();

                object.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface object, int position) {

                countDownTimer.cancel();

                object.dismiss();
            }
        });
        // However the dialog closes (a button, back or a touch outside), the countdown stops and
        // scans no longer reach its views.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                countDownTimer.cancel();
                activity.setMessageHandler(null);
            }
        });
        // The countdown starts just before the dialog is shown, so the first tick already updates
        // a visible field.
        countDownTimer.start();

        builder.show();

        // The handler is installed after the dialog is shown. It receives the dialog's id field,
        // not the slot's tireText, so scans only fill the dialog until the user confirms. For type
        // 38.0 it checks duplicates against tire tags, and for other types against controlList.
        activity.setMessageHandler(
                car.CarType == 38.0?
                        new ScanResultHandler(car, null, currentTireList, tireId, statusText):
                        new ScanResultHandler(car, controlList, null, tireId, statusText)
        );

    }

    public void showDetectByEnterDialog(final MainActivity activity, BaseFragment fragment, final WebServiceDO.CarElementDO car, final ArrayList<View> controlList, final ArrayList<TextView> currentTireList, final TextView tireText, final TextView statusText, final TextView orderText) {
        final View layoutView = LayoutInflater.from(activity).inflate(R.layout.dialog_sensor_detect_by_enter, null);

        AlertDialog.Builder builder = fragment.createViewDialog(layoutView);

        final EditText tireId = (EditText) layoutView.findViewById(R.id.etTireId);

        builder.setCancelable(true);
        builder.setPositiveButton(R.string.confrim, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface object, int position) {

                activity.setMessageHandler(null);

                // The input is upper-cased before the duplicate check, so "ab12c" and "AB12C"
                // count as the same serial.
                String enterPreasureId = tireId.getText().toString().toUpperCase();

                if (car.CarType == 38.0) {
                    for (int i = 0; i < currentTireList.size(); i++) {
                        TextView currentTireText = currentTireList.get(i);
                        if (currentTireText.getTag(R.id.WheelTireData) == null) {
                            continue;
                        } else {
                            if (((WebServiceDO.TireElementDO) (currentTireText.getTag(R.id.WheelTireData))).SerialNumber.equals(enterPreasureId)) {
                                Toast.makeText(activity, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < controlList.size(); i++) {
                        View view = controlList.get(i);
                        TextView wheelID = (TextView) view.findViewById(R.id.tvWheelId);
                        if (wheelID.getText().toString().equals(enterPreasureId)) {
                            Toast.makeText(activity, R.string.duplicate_sensor_id, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // Only a non-blank id of exactly five characters is accepted: "AB12C" passes. Five
                // spaces fit neither branch, so no field changes.
                if (!enterPreasureId.trim().equals("") && enterPreasureId.length() == 5) {

                    statusText.setText(activity.getString(R.string.sensor_setting_finish));
                    tireText.setText(enterPreasureId.toUpperCase());

                    if (orderText != null) {
                        WebServiceDO.TireElementDO tire = (new WebServiceDO()).new TireElementDO();
                        tire.SerialNumber = enterPreasureId.toUpperCase();
                        orderText.setTag(R.id.WheelTireData, tire);
                        orderText.setText(String.valueOf(orderText.getTag(R.id.WheelOrder)));
                        orderText.setTextColor(Color.BLACK);
                    }

                    // On success the dialog is dismissed here; the other paths only show a toast.
                    object.dismiss();

                } else if (enterPreasureId.length() != 5) {
                    // Empty input also ends up here, because its length is 0.
                    Toast.makeText(activity, R.string.sensor_not_match_format, Toast.LENGTH_SHORT).show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface object, int position) {
                object.dismiss();
            }
        });

        builder.show();
    }


    // 感測器掃描結果 =====================================================================================
    private class ScanResultHandler extends Handler {

        private WebServiceDO.CarElementDO car;
        private ArrayList<View> controlList;
        private ArrayList<TextView> currentTireList;
        /**
         * Holds the scan dialog's id field, not the slot text, because the constructor is passed
         * the dialog's tireId.
         */
        private TextView tireText;

        /**
         * The caller passes null for whichever list does not match the car type, and each loop
         * below runs only when its list is non-null.
         */
        public ScanResultHandler(WebServiceDO.CarElementDO _car, ArrayList<View> _controlList, ArrayList<TextView> _currentTireList, TextView _tireText, TextView _statusText) {
            tireText = _tireText;

            car = _car;
            controlList = _controlList;
            currentTireList = _currentTireList;
        }

        @Override
        public void dispatchMessage(Message msg) {
            // The base dispatch runs first and does the usual handleMessage work. The scan
            // processing follows it on the same thread.
            super.dispatchMessage(msg);

            // Only messages with what equal to 1 and a non-null obj are handled; obj must be a
            // SensorRecords.ReadingData.
            if (msg.what == 1) {
                // Broadcast 返回資訊 (顯示 Sensor 中 serialNumber)
                if (msg.obj != null) {

                    SensorRecords.ReadingData readingData = (SensorRecords.ReadingData) msg.obj;

                    boolean sensorIsExist = false;

                    if (controlList != null) {
                        for (View view : controlList) {
                            // 已設定過的sensor id不將之show出
                            TextView wheelID = (TextView) view.findViewById(R.id.tvWheelId);
                            // This check is case-sensitive and keeps looping after a match; a
                            // single match is enough to suppress the display.
                            if (wheelID.getText().toString().equals(readingData.serialNumber)) {
                                sensorIsExist = true;
                            }
                        }
                    }

                    if (currentTireList != null) {
                        for (TextView currentTireText : currentTireList) {
                            if (currentTireText.getTag(R.id.WheelTireData) == null) {
                                continue;
                            } else {
                                if (((WebServiceDO.TireElementDO) (currentTireText.getTag(R.id.WheelTireData))).SerialNumber.equals(readingData.serialNumber)) {
                                    sensorIsExist = true;
                                }
                            }
                        }
                    }

                    // A serial already used by another slot is not shown, so the field keeps
                    // whatever it showed before.
                    if (!sensorIsExist) {
                        tireText.setText(readingData.serialNumber);
                    }
                }
            }
        }
    }

}
