/*
 * Edits the monitoring settings of one car object passed in through the fragment arguments:
 * temperature unit, pressure unit, a pressure range for the front and for the rear tires, and a
 * temperature value for each. initViews reads the car from the arguments, fills the labels, adds a
 * fresh RangeSeekBar for each axle and wires listeners that write changes straight into that car
 * object. Choosing a unit or restoring defaults runs initViews again on the same view. Every bound
 * depends on whether CarType is below 6. checkReady then persists the car, updates the activity's
 * car list and disconnects the device.
 */
package com.elsalia.tpms.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.yahoo.mobile.client.android.util.rangeseekbar.RangeSeekBar;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.UnitFormatter;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

public class MonitorSettingFragment extends BaseFragment {

	/**
	 * Stores the car under the argument key that checkReady, initViews and the restore button all
	 * read back. The listeners change the object read from this key in place.
	 */
	public static MonitorSettingFragment newInstance(CarElementDO carElement) {
		MonitorSettingFragment fragment = new MonitorSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("BUNDLE_CAR_ELEMENT_DO", carElement);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected void refreshView() {
		mainActivity.setTitleText(R.string.monitor_title);

	}

	/**
	 * Saves the car read from the arguments before notifying the activity and disconnecting, and
	 * always returns true. No range or unit is checked here; values are clamped only in the seek
	 * bar listeners.
	 */
	@Override
	protected boolean checkReady() {
		CarElementDO car = (CarElementDO) getArguments()
				.getSerializable("BUNDLE_CAR_ELEMENT_DO");
		PreferenceStore prefStore = PreferenceStore.getInstance(mainActivity);
		prefStore.saveMonitorCarData(car);
		mainActivity.updateCarList(car);
		showToast(mainActivity.getString(R.string.save_data_notice));

		disconnectDevice();

		return true;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_wheel_monitor_setting, null);
	}

	@Override
	protected void initViews(final View view) {

		// Read on every call, including the reruns from the unit dialogs and the restore button,
		// so each rebuild shows the car's current values.
		final CarElementDO car = (CarElementDO) getArguments()
				.getSerializable("BUNDLE_CAR_ELEMENT_DO");

		final TextView textView = (TextView) view.findViewById(R.id.tvTempSetting);

		// Units 1 and 2 set the label here, but the line after the switch overwrites it. Any value
		// other than 1, such as 0, shows °F while TemperatureUnit itself stays unchanged.
		switch (car.TemperatureUnit) {
		case 1:
			textView.setText("\u02daC");
			car.TemperatureUnit = 1;
			break;

		case 2:
			textView.setText("\u02daF");
			car.TemperatureUnit = 2;
			break;
		}
		textView.setText((car.TemperatureUnit == 1) ? "\u02daC" : "\u02daF");

		RelativeLayout rlTempUnit = (RelativeLayout) view.findViewById(R.id.rlTempUnit);
		rlTempUnit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				showTemperatureUnitDialog(view, textView, car);

			}
		});

		// 壓力單位
		final TextView tvPreasureSetting = (TextView) view.findViewById(R.id.tvPreasureSetting);
		// Units 1 to 4 follow the same order as the pressure dialog items. Any other value leaves
		// the label as inflated from the layout.
		switch (car.TirePressureUnit) {
		case 1:
			tvPreasureSetting.setText("kPa");
			car.TirePressureUnit = 1;
			break;

		case 2:
			tvPreasureSetting.setText("psi");
			car.TirePressureUnit = 2;
			break;

		case 3:
			tvPreasureSetting.setText("Bar");
			car.TirePressureUnit = 3;
			break;

		case 4:
			tvPreasureSetting.setText("Kg/cm\u00b2");
			car.TirePressureUnit = 4;
			break;
		}

		RelativeLayout rlPressureUnit = (RelativeLayout) view.findViewById(R.id.rlPreasureUnit);
		rlPressureUnit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View clicked) {
				showPressureUnitDialog(view, tvPreasureSetting, car);
			}
		});

		// tire1 最小預期
		final LinearLayout llFrontPreasureValue = (LinearLayout) view
				.findViewById(R.id.llFrontPreasureValue);
		// initViews runs again after a unit change or a restore, so the previous bar is removed
		// before a new one is added. Without this, each rerun would stack another bar.
		llFrontPreasureValue.removeAllViews();
		final TextView tvTire1Min = (TextView) view.findViewById(R.id.tvFrontMin);
		final TextView tvTire1Max = (TextView) view.findViewById(R.id.tvFrontMax);
		final RangeSeekBar<Float> frontRsb = new RangeSeekBar<Float>(mainActivity);
		// The bar spans 0 to 1500 for every car type; the per-type bounds are applied in the
		// listener.
		frontRsb.setRangeValues(0f, 1500f);

		tvTire1Min.setText(UnitFormatter.formatPressure(1,
				car, car.FrontTireMinPressure));
		tvTire1Max.setText(UnitFormatter.formatPressure(1,
				car, car.FrontTireMaxPressure));

		frontRsb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Float minValue, Float maxValue) {

				// Bounds by car type: below 6, the minimum may not exceed 250 and the maximum is
				// kept between 280 and 640. Otherwise the minimum may not exceed 760 and the
				// maximum may not fall below 790, with the bar's own 1500 as its top.
				int upLmt = 0, dwnLmt = 0;
				float maxKpa = 0f;
				float minKpa = 0f;

				if (car.CarType < (float) 6.0) {
					upLmt = 280;
					maxKpa = 640.0f;
					minKpa = 250.0f;
					dwnLmt = 250;
				} else {
					upLmt = 790;
					maxKpa = 1500.0f;
					minKpa = 760.0f;
					dwnLmt = 760;
				}

				// Example for CarType 3: dragging the minimum to 300 exceeds 250, so the thumb
				// snaps back to 250 and FrontTireMinPressure keeps its earlier value. The car
				// field is written only in the branches that leave the dragged value as it is.
				if (minValue > dwnLmt) { // Set down limit
					minValue = minKpa;
					frontRsb.setSelectedMinValue(minValue);
					tvTire1Min.setText(UnitFormatter.formatPressure(1, car,
							minValue));
				} else {
					car.FrontTireMinPressure = minValue;
					tvTire1Min.setText(UnitFormatter.formatPressure(1, car,
							minValue));
				}

				if (car.CarType < (float) 6.0) {
					if (maxValue < upLmt) {
						maxValue = (float) upLmt;
						frontRsb.setSelectedMaxValue(maxValue);
						tvTire1Max.setText(UnitFormatter.formatPressure(1, car,
								maxValue));
					} else if (maxValue > maxKpa) {
						maxValue = maxKpa;
						frontRsb.setSelectedMaxValue(maxValue);
						tvTire1Max.setText(UnitFormatter.formatPressure(1, car,
								maxValue));
					} else {

						car.FrontTireMaxPressure = maxValue;
						tvTire1Max.setText(UnitFormatter.formatPressure(1, car,
								maxValue));
					}
				} else {

					if (maxValue < upLmt) {
						maxValue = (float) upLmt;
						frontRsb.setSelectedMaxValue(maxValue);
						tvTire1Max.setText(UnitFormatter.formatPressure(1, car,
								maxValue));
					} else {
						car.FrontTireMaxPressure = maxValue;
						tvTire1Max.setText(UnitFormatter.formatPressure(1, car,
								maxValue));
					}

				}

			}
		});

		// The thumbs start at the stored pressures, which are not clamped to the type bounds here.
		frontRsb.setSelectedMinValue(car.FrontTireMinPressure);
		frontRsb.setSelectedMaxValue(car.FrontTireMaxPressure);
		llFrontPreasureValue.addView(frontRsb);

		final TextView tvTire1Tmp = (TextView) view.findViewById(R.id.tvFrontTemp);
		SeekBar sbTire1Temp = (SeekBar) view.findViewById(R.id.sbFrontTemp);

		// Progress encodes degrees above 60: times 5 below type 6 and times 2 otherwise. For
		// example, 80 gives progress 100 for a small car and 100 gives 80 for a large one. The
		// difference is rounded before the multiply, so 72.4 gives 12 * 5 = 60.
		if (car.CarType < (float) 6.0) {

			tvTire1Tmp.setText(UnitFormatter.formatTemperature(car, car.FrontTemperature));
			sbTire1Temp.setProgress(Math.round((car.FrontTemperature - 60.0f)) * 5);

		} else {

			tvTire1Tmp.setText(UnitFormatter.formatTemperature(car, car.FrontTemperature));
			sbTire1Temp.setProgress(Math.round((car.FrontTemperature - 60.0f)) * 2);
		}

		sbTire1Temp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				Log.d("Temp Range", "Limit:" + String.valueOf(progress));

				int value = 0;

				if (car.CarType < (float) 6.0) {

					// setMax is called only here, on a progress change, so the setProgress above
					// runs against the maximum from the layout. After that, 100 / 5 and 130 / 2
					// cap the value at 80 and 125 degrees.
					sbTire1Temp.setMax(100);
					// Integer division: progress 0 to 4 all give 60 degrees after the offset, and
					// 100 gives 80.
					value = progress / 5;

				} else {

					sbTire1Temp.setMax(130);
					value = progress / 2;
				}

				value = value + 60;
				tvTire1Tmp.setText(UnitFormatter.formatTemperature(car, value));

				// The stored temperature is always a whole number of degrees.
				car.FrontTemperature = (float) value;
			}
		});

		// tire2 最小預期

		final LinearLayout llRearPreasureValue = (LinearLayout) view
				.findViewById(R.id.llRearPreasureValue);
		// Same rebuild rule as the front bar: the old rear bar is removed first.
		llRearPreasureValue.removeAllViews();

		final TextView tvTire2Min = (TextView) view.findViewById(R.id.tvRearMin);
		final TextView tvTire2Max = (TextView) view.findViewById(R.id.tvRearMax);

		tvTire2Min.setText(UnitFormatter.formatPressure(1, car,
				car.RearTireMinPressure));
		tvTire2Max.setText(UnitFormatter.formatPressure(1, car,
				car.RearTireMaxPressure));

		final RangeSeekBar<Float> rearRsb = new RangeSeekBar<Float>(mainActivity);
		rearRsb.setRangeValues(0f, 1500f);

		// Same bounds and clamping as the front listener, writing RearTireMinPressure and
		// RearTireMaxPressure instead.
		rearRsb.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>() {

			@Override
			public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Float minValue, Float maxValue) {

				int upLmt = 0, dwnLmt = 0;
				float maxKpa = 0f;
				float minKpa = 0f;

				if (car.CarType < (float) 6.0) {
					upLmt = 280;
					maxKpa = 640.0f;
					minKpa = 250.0f;
					dwnLmt = 250;
				} else {
					upLmt = 790;
					maxKpa = 1500.0f;
					minKpa = 760.0f;
					dwnLmt = 760;
				}

				if (minValue > dwnLmt) {
					minValue = minKpa;
					rearRsb.setSelectedMinValue(minValue);
					tvTire2Min.setText(UnitFormatter.formatPressure(1, car,
							minValue));
				} else {
					car.RearTireMinPressure = minValue;
					tvTire2Min.setText(UnitFormatter.formatPressure(1, car,
							minValue));
				}

				if (car.CarType < (float) 6.0) {

					if (maxValue < upLmt) {
						maxValue = (float) upLmt;
						rearRsb.setSelectedMaxValue(maxValue);
						tvTire2Max.setText(UnitFormatter.formatPressure(1, car,
								maxValue));
					} else if (maxValue > maxKpa) {
						maxValue = maxKpa;
						rearRsb.setSelectedMaxValue(maxValue);
						tvTire2Max.setText(UnitFormatter.formatPressure(1, car,
								maxValue));
					} else {

						car.RearTireMaxPressure = maxValue;
						tvTire2Max.setText(UnitFormatter.formatPressure(1, car,
								maxValue));
					}
				} else {
					if (maxValue < upLmt) {
						maxValue = (float) upLmt;
						rearRsb.setSelectedMaxValue(maxValue);
						tvTire2Max.setText(UnitFormatter.formatPressure(1, car,
								maxValue));
					} else {

						car.RearTireMaxPressure = maxValue;
						tvTire2Max.setText(UnitFormatter.formatPressure(1, car,
								maxValue));
					}
				}

			}
		});

		rearRsb.setSelectedMinValue(car.RearTireMinPressure);
		rearRsb.setSelectedMaxValue(car.RearTireMaxPressure);

		llRearPreasureValue.addView(rearRsb);

		final TextView tvTire2Tmp = (TextView) view.findViewById(R.id.tvRearTemp);
		final SeekBar sbTire2Temp = (SeekBar) view.findViewById(R.id.sbRearTemp);

		if (car.CarType < (float) 6.0) {

			tvTire2Tmp.setText(UnitFormatter.formatTemperature(car, car.RearTemperature));
			sbTire2Temp.setProgress(Math.round((car.RearTemperature - 60.0f)) * 5);

		} else {

			tvTire2Tmp.setText(UnitFormatter.formatTemperature(car, car.RearTemperature));
			sbTire2Temp.setProgress(Math.round((car.RearTemperature - 60.0f)) * 2);
		}

		// Same decoding as the front temperature bar, written to RearTemperature.
		sbTire2Temp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int value = 0;

				if (car.CarType < (float) 6.0) {

					sbTire2Temp.setMax(100);
					value = progress / 5;

				} else {

					sbTire2Temp.setMax(130);
					value = progress / 2;
				}

				value = value + 60;
				tvTire2Tmp.setText(UnitFormatter.formatTemperature(car, value));

				car.RearTemperature = (float) value;
			}
		});

		Button btnResotre = (Button) view.findViewById(R.id.btnResotre);
		btnResotre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
				// Re-reads the car from the arguments rather than using the car captured above. It
				// then resets both units to 1 and both axles to the defaults of the car type: 80
				// degrees and 180 to 300 below type 6, or 100 degrees and 690 to 1034 otherwise.
				CarElementDO car = (CarElementDO) getArguments()
						.getSerializable("BUNDLE_CAR_ELEMENT_DO");
				car.TemperatureUnit = 1;
				car.TirePressureUnit = 1;

				if (car.CarType < (float) 6.0) {
					car.FrontTemperature = 80f;
					car.RearTemperature = 80f;
					car.FrontTireMaxPressure = 300f;
					car.FrontTireMinPressure = 180f;
					car.RearTireMaxPressure = 300f;
					car.RearTireMinPressure = 180f;
				} else {
					car.FrontTemperature = 100f;
					car.RearTemperature = 100f;
					car.FrontTireMaxPressure = 1034f;
					car.FrontTireMinPressure = 690f;
					car.RearTireMaxPressure = 1034f;
					car.RearTireMinPressure = 690f;
				}

				// Rebuilding the whole view refreshes every label, bar and listener from the reset
				// values.
				initViews(view);

			}
		});

		// The title is also set in refreshView.
		mainActivity.setTitleText(R.string.monitor_title);
	}

	private void showTemperatureUnitDialog(final View view, final TextView textView,
			final CarElementDO car) {
		final CharSequence[] items = { "\u02daC", "\u02daF" };
		android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(mainActivity);
		mBuilder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Item index maps to unit index + 1, matching the switch in initViews. The
				// positive button, labelled cancel, only dismisses without changing the car.
				switch (which) {
				case 0:
					car.TemperatureUnit = 1;
					break;
				case 1:
					car.TemperatureUnit = 2;
					break;
				}
				textView.setText(items[which]);
				dialog.dismiss();
				// The rerun redraws the pressure labels too, since every formatter call there
				// receives the car with its new unit.
				initViews(view);
			}
		}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		}).show();
	}

	private void showPressureUnitDialog(final View view, final TextView textView,
			final CarElementDO car) {
		final CharSequence[] items = { "kPa", "psi", "Bar", "Kg/cm\u00b2" };
		android.support.v7.app.AlertDialog.Builder mBuilder = new android.support.v7.app.AlertDialog.Builder(mainActivity);
		mBuilder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Index 0 to 3 becomes unit 1 to 4, the same order initViews uses for the label.
				switch (which) {
				case 0:
					car.TirePressureUnit = 1;
					break;
				case 1:
					car.TirePressureUnit = 2;
					break;
				case 2:
					car.TirePressureUnit = 3;
					break;
				case 3:
					car.TirePressureUnit = 4;
					break;
				}
				textView.setText(items[which]);
				dialog.dismiss();
				// Rebuilds all labels and bars so they are formatted with the new unit.
				initViews(view);
			}
		}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

			}
		}).show();
	}

}
