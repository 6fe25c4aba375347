/*
 * Keeps a set of tire-slot views in step with incoming sensor readings and with a periodic timeout
 * check. dispatchMessage takes messages whose what is 1 and whose obj is a ReadingData, finds the
 * slot whose tag TireElementDO has the same serial ignoring case, and refreshes its pressure,
 * temperature, unit and status icons, tinting the slot number red when any check fails. It then
 * writes the reading time and the overall result back onto that TireElementDO. TireTimeoutTask
 * reads those values on the timer thread every 10 seconds to gray out slots silent for more than
 * ten minutes and to announce once when every tagged tire is normal. GlobalParams.allCorrectMuted
 * is shared by both paths to keep that announcement from repeating.
 */
package com.elsalia.tpms.utility;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.MainActivity;
import com.elsalia.tpms.app.R;
import com.elsalia.tpms.sensor.SensorRecords.ReadingData;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TireStatusHandler extends Handler {
    /**
     * A daemon Timer, so its thread alone does not keep the process alive; cancelTimer sets this
     * field to null.
     */
    private Timer timer = new Timer(true);
    private Context context = null;
    private ArrayList<TextView> textViews;
    private ArrayList<View> views;
    private WebServiceDO.CarElementDO carElement;

    /**
     * Starts the timeout checks at once; views and textViews are read by the same index, so
     * textViews, when not null, must line up one-to-one with views.
     */
    public TireStatusHandler(Context context, ArrayList<View> views, ArrayList<TextView> textViews, WebServiceDO.CarElementDO carElement) {
        this.views = views;
        this.carElement = carElement;
        this.context = context;
        this.textViews = textViews;
        this.scheduleChecks(context);
    }

    private void scheduleChecks(Context context) {
        // First run with no delay, then every 10000 ms, which bounds how soon a stale slot is
        // noticed.
        timer.schedule(new TireTimeoutTask(context), 0, 10000);
    }

    /**
     * Stops the periodic checks for good: scheduleChecks runs only from the constructor, and the
     * field is left null afterwards.
     */
    public void cancelTimer() {
        timer.cancel();
        timer.purge();
        this.timer = null;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // The base dispatch runs first, so any callback or handleMessage work on the message
        // happens before the views are refreshed.
        super.dispatchMessage(msg);

        // handler update views.
        if (msg.what == 1 && msg.obj != null) {
            // The cast assumes every what-1 message carries a ReadingData; other what values get
            // the base dispatch only.
            ReadingData readingData = (ReadingData) msg.obj;

            for (int i = 0; i < views.size(); i++) {
                View view = views.get(i);
                TireElementDO tireElementDO = (TireElementDO) view.getTag();
                if (tireElementDO == null)
                    continue;

                if (tireElementDO.SerialNumber.equalsIgnoreCase(readingData.serialNumber)) {
                    TextView tvWheelPreassure = (TextView) view.findViewById(R.id.tvWheelPressure);
                    TextView tvWheelTemp = (TextView) view.findViewById(R.id.tvWheelTemp);
                    TextView tvInit = (TextView) view.findViewById(R.id.tvInit);
                    ImageView ivConnectStatus = (ImageView) view.findViewById(R.id.ivConnectStatus);
                    ImageView ivDecompressionStatus = (ImageView) view.findViewById(R.id.ivDecompressionStatus);
                    ImageView ivPressureStatus = (ImageView) view.findViewById(R.id.ivPressureStatus);
                    ImageView ivTempureStataus = (ImageView) view.findViewById(R.id.ivTempureStataus);
                    ImageView ivBatteryStatus = (ImageView) view.findViewById(R.id.ivBatteryStatus);
                    TextView tvNo = (TextView) view.findViewById(R.id.tvNo);
                    // hintLight starts true and each failed check clears it; its final value
                    // decides the red tint and is saved as IsStatusNormal.
                    boolean hintLight = true;

                    tvWheelPreassure.setText(UnitFormatter.formatPressureValue(carElement, readingData.pressure));
                    tvWheelTemp.setText(UnitFormatter.formatTemperature(carElement, readingData.temperature));
                    tvWheelTemp.setTag(readingData.temperature);
                    tvInit.setText(UnitFormatter.getPressureUnitSymbol(this.carElement));

                    // handler Decompression Error
                    if (readingData.alerted) {
                        ivDecompressionStatus.setImageResource(R.drawable.status_decompression_error);
                        hintLight = hintLight && !readingData.alerted;
                    } else {
                        ivDecompressionStatus.setImageResource(R.drawable.status_decompression_normal);
                        hintLight = hintLight && true;
                    }

                    // handler tire pressure
                    // '&' rather than '&&' so both status views are always updated
                    if (carElement.CarType == 2) {
                        // For CarType 2, Location 1 is checked with true and Location 2 with
                        // false; any other location gets no pressure or temperature check.
                        if (tireElementDO.Location == 1) {
                            hintLight = hintLight & TireStatusChecker.updatePressureView(carElement, true, readingData, ivPressureStatus, tvWheelPreassure);
                            hintLight = hintLight & TireStatusChecker.updateTemperatureView(carElement, true, readingData, ivTempureStataus, tvWheelTemp);
                        }

                        if (tireElementDO.Location == 2) {
                            hintLight = hintLight & TireStatusChecker.updatePressureView(carElement, false, readingData, ivPressureStatus, tvWheelPreassure);
                            hintLight = hintLight & TireStatusChecker.updateTemperatureView(carElement, false, readingData, ivTempureStataus, tvWheelTemp);
                        }

                    } else if (carElement.CarType == 3.2) {
                        // For CarType 3.2, only Location 1 is checked with true, and every other
                        // location with false.
                        if (tireElementDO.Location == 1) {
                            hintLight = hintLight & TireStatusChecker.updatePressureView(carElement, true, readingData, ivPressureStatus, tvWheelPreassure);
                            hintLight = hintLight & TireStatusChecker.updateTemperatureView(carElement, true, readingData, ivTempureStataus, tvWheelTemp);
                        } else {
                            hintLight = hintLight & TireStatusChecker.updatePressureView(carElement, false, readingData, ivPressureStatus, tvWheelPreassure);
                            hintLight = hintLight & TireStatusChecker.updateTemperatureView(carElement, false, readingData, ivTempureStataus, tvWheelTemp);
                        }
                    } else if (carElement.CarType == 3.1 || carElement.CarType == 4 || carElement.CarType == 6.1 || carElement.CarType == 6.2 || carElement.CarType == 38) {
                        // For the listed types, Locations 1 and 2 use true and the rest false; a
                        // CarType outside all three branches leaves hintLight to the alert and
                        // battery checks alone.
                        if (tireElementDO.Location == 1 || tireElementDO.Location == 2) {
                            hintLight = hintLight & TireStatusChecker.updatePressureView(carElement, true, readingData, ivPressureStatus, tvWheelPreassure);
                            hintLight = hintLight & TireStatusChecker.updateTemperatureView(carElement, true, readingData, ivTempureStataus, tvWheelTemp);
                        } else {
                            hintLight = hintLight & TireStatusChecker.updatePressureView(carElement, false, readingData, ivPressureStatus, tvWheelPreassure);
                            hintLight = hintLight & TireStatusChecker.updateTemperatureView(carElement, false, readingData, ivTempureStataus, tvWheelTemp);
                        }
                    }

                    // A low battery clears hintLight regardless of the pressure and temperature
                    // results.
                    if (readingData.batteryLow) {
                        hintLight = hintLight && false;
                        ivBatteryStatus.setImageResource(R.drawable.status_battery_error);
                    } else {
                        hintLight = hintLight && true;
                        ivBatteryStatus.setImageResource(R.drawable.status_battery_normal);
                    }

                    //  Hint light
                    if (hintLight) {
                        // Clearing the filter restores the slot number's normal background once
                        // every check passes.
                        tvNo.getBackground().clearColorFilter();

                        if (textViews != null)
                            textViews.get(i).getBackground().clearColorFilter();
                    } else {
                        // mutate gives this drawable its own state before tinting, so the red
                        // filter does not spread to other views sharing the same background
                        // resource.
                        tvNo.getBackground().mutate();
                        tvNo.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);

                        if (textViews != null) {
                            textViews.get(i).getBackground().mutate();
                            textViews.get(i).getBackground().setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
                        }
                    }

                    //10分鐘沒取的資料時
                    if (readingData.timeInMillis > 0 && System.currentTimeMillis() > (readingData.timeInMillis + (10 * 60 * 1000))) {
                        // Stale means older than 600000 ms (10 × 60 × 1000), and a time of 0 is
                        // never stale. Setting allCorrectMuted here also keeps TireTimeoutTask from
                        // announcing.
                        ivConnectStatus.setImageResource(R.drawable.status_connect_error);
                        tvWheelPreassure.setTextColor(Color.GRAY);
                        tvWheelTemp.setTextColor(Color.GRAY);
                        GlobalParams.allCorrectMuted = true;
                    } else {
                        // A fresh reading flashes the receive icon and, 500 ms later on the thread
                        // running this dispatch, switches back to the normal connection icon.
                        final ImageView connect = ivConnectStatus;

                        connect.setImageResource(R.drawable.status_connect_receive);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connect.setImageResource(R.drawable.status_connect_normal);
                            }
                        }, 500);
                    }
                    view.invalidate();

                    if (textViews != null)
                        textViews.get(i).invalidate();

                    // These two fields are the only link to TireTimeoutTask, which compares
                    // TimeInMillion with the clock and counts IsStatusNormal.
                    tireElementDO.TimeInMillion = readingData.timeInMillis;
                    tireElementDO.IsStatusNormal = hintLight;
                    // Only the first slot with a matching serial is updated.
                    break;
                }
            }
        }
    }

    /**
     * Runs on the Timer's thread, so view changes are posted through runOnUiThread; the stored
     * context must be an Activity, and a MainActivity when the announcement fires.
     */
    public class TireTimeoutTask extends TimerTask {
        public Context context;

        public TireTimeoutTask(Context context) {
            super();
            this.context = context;
        }

        @Override
        public void run() {
            // An empty or missing view list stops the timer for good.
            if (views == null || views.size() <= 0) {
                timer.cancel();
                return;
            }

            int count = 0;
            int normalCount = 0;

            for (final View view: views) {
                TireElementDO tireElementDO = (TireElementDO) view.getTag();

                if (tireElementDO == null)
                    continue;

                // Check 10 mins connection.
                if (tireElementDO.TimeInMillion > 0 && System.currentTimeMillis() > (tireElementDO.TimeInMillion + (10 * 60 * 1000))) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Graying is repeated on every 10-second pass while the reading stays
                            // stale, since nothing here marks the slot as already handled.
                            ImageView ivConnectStatus = (ImageView) view.findViewById(R.id.ivConnectStatus);
                            TextView tvWheelPreassure = (TextView) view.findViewById(R.id.tvWheelPressure);
                            TextView tvWheelTemp = (TextView) view.findViewById(R.id.tvWheelTemp);

                            ivConnectStatus.setImageResource(R.drawable.status_connect_error);
                            tvWheelPreassure.setTextColor(Color.GRAY);
                            tvWheelTemp.setTextColor(Color.GRAY);
                            view.invalidate();
                        }
                    });
                }

                // Check Battery & Tire pressure & Temp.
                if (tireElementDO.IsStatusNormal && !tireElementDO.SerialNumber.equals(""))
                    normalCount += 1;
                // count covers every tagged view, while normalCount covers only those last marked
                // normal with a non-empty serial.
                count += 1;
            }

            // Announces when every tagged tire is normal, for example 4 of 4. allCorrectMuted then
            // blocks repeats.
            if (normalCount >= count && !GlobalParams.allCorrectMuted && count > 0 && normalCount > 0) {
                ((MainActivity) this.context).speak(this.context, this.context.getString(R.string.all_tire_correct));
                // Nothing in this class sets the flag back to false, so a later all-normal state
                // is not announced again unless other code resets it.
                GlobalParams.allCorrectMuted = true;
            }
        }
    }

}
