/*
 * Shows one car's tires in six numbered slots laid out by fragment_wheel_6_1. A slot shows its
 * two-digit number when the car's tire list has a tire at that Location, and "?" when it does not.
 * newInstance stores the car in the fragment arguments. initViews gathers the six slot headers and
 * wheel labels into parallel lists and builds a TireStatusHandler over them, which the activity
 * receives as its message handler. refreshView re-matches tires to slots and forwards stored
 * readings to the handler. checkReady stops the handler and clears it.
 */
package com.elsalia.tpms.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.TireStatusHandler;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class WheelSixOneFragment extends BaseFragment {
	
	/******************** 變數宣告 ********************/
	private String deviceId = "";
	/**
	 * Header views for slots 0 to 5, where slot = Location minus one. The tag of each view is the
	 * tire currently shown there, or null.
	 */
	private ArrayList<View> itemViews;
	/**
	 * Same order as itemViews; index i of both lists is one slot.
	 */
	private ArrayList<TextView> wheelLabels;
	/**
	 * Created in initViews and cleared in checkReady; null means refreshView sends no readings.
	 */
	private TireStatusHandler handler = null;
	
	
	/********** Create an instance of WheelFragment **********/
	public static WheelSixOneFragment newInstance(CarElementDO car) {
		WheelSixOneFragment fragment = new WheelSixOneFragment();
		Bundle args = new Bundle();
		args.putSerializable("BUNDLE_CAR_ELEMENT_DO", car);
		fragment.setArguments(args);
		
		// Clears the store entry keyed by each tire's serial number of the car passed in.
		PreferenceStore store = PreferenceStore.getInstance(fragment.getActivity());
		for (TireElementDO item : car.TireList) {
			store.removeKey(item.SerialNumber);
		}
		
		return fragment;
	}

	
	/********** Should over-ride (Inherits From BaseFragment) **********/
	@Override
	protected void refreshView() {
		// Both slot lists must already hold six entries from initViews, or get(i) fails.
		final CarElementDO carElement = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		PreferenceStore store = PreferenceStore.getInstance(mainActivity);
		
		/* Update tires data. */
		for (int i = 0; i < 6; i++) {
			boolean hasTag = false;

			for (TireElementDO tire : carElement.TireList) {
				// Converts the one-based Location to a list index: Location 6 gives slot 5 and the
				// label "06". Locations outside 1 to 6 never match. The break keeps only the first
				// tire found for a slot.
				int slot = tire.Location - 1;
				if (i == slot) {
					hasTag = true;

					((TextView) itemViews.get(i).findViewById(R.id.tvNo)).setText(String.format("%02d", i + 1));
					wheelLabels.get(i).setText(String.format("%02d", i + 1));

					// An untagged slot gets no message and no reset here and is simply tagged. A
					// tagged slot whose serial matches gets its stored data sent as a what=1
					// message. A tagged slot whose serial differs is reset first.
					if (itemViews.get(i).getTag() != null) {
						if (((TireElementDO) itemViews.get(i).getTag()).SerialNumber.equals(tire.SerialNumber)) {
							// Delivered through dispatchMessage, so the handler processes it
							// synchronously rather than through its message queue.
							Message msg = new Message();
							msg.what = 1;
							msg.obj = store.getTireData(tire.SerialNumber);

							if (handler != null)
								handler.dispatchMessage(msg);
						} else {
							if (!((TireElementDO) itemViews.get(i).getTag()).SerialNumber.equals(tire.SerialNumber))
								resetTireViews(itemViews.get(i), wheelLabels.get(i));
						}
					}

					itemViews.get(i).setTag(tire);
					break;
				}
			}

			// This slot matched no tire, so its display is reset, numbered "?" and untagged.
			if (!hasTag) {
				resetTireViews(itemViews.get(i), wheelLabels.get(i));
				((TextView) itemViews.get(i).findViewById(R.id.tvNo)).setText("?");
				wheelLabels.get(i).setText("?");
				itemViews.get(i).setTag(null);
			}
		}

		/* Open the settings of this car on click. */
		mainActivity.setSettingClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingFragment f = SettingFragment.newInstance(carElement);
				showFragment(f);
			}
		});
		
		/* Save the device id. */
		deviceId = carElement.DeviceId;
		// Shows the car's device id as the title.
		mainActivity.setTitleText(deviceId);

		/* Register the handler with the activity. */
		mainActivity.setMessageHandler(handler);
        
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
        mainActivity.setIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
	}
	
	@Override
	protected boolean checkReady() {
		/* Stop and release the handler. */
		if (handler != null) { 
			handler.cancelTimer();
			handler = null;
		}
		
		// Returns false on every call, with or without a handler to release.
		return false;
	}

	@Override
	protected void initViews(final View rootView) {
		final CarElementDO carElement = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		itemViews = new ArrayList<View>();
		wheelLabels = new ArrayList<TextView>();
		
		// Six identical blocks follow, one per slot: each resets the texts to "?", clears colour
		// filters and appends both views. Their order 1 to 6 fixes the list indexes used
		// everywhere else.
		View ic01 = rootView.findViewById(R.id.icl1);
		TextView label1 = (TextView) ic01.findViewById(R.id.tvNo);
		TextView wheelLabel1 = (TextView) rootView.findViewById(R.id.tvWheel01);
		label1.setText("?");
		label1.getBackground().clearColorFilter();
		wheelLabel1.setText("?");
		wheelLabel1.getBackground().clearColorFilter();
		itemViews.add(ic01);
		wheelLabels.add(wheelLabel1);

		View ic02 = rootView.findViewById(R.id.icl2);
		TextView label2 = (TextView) ic02.findViewById(R.id.tvNo);
		TextView wheelLabel2 = (TextView) rootView.findViewById(R.id.tvWheel02);
		label2.setText("?");
		label2.getBackground().clearColorFilter();
		wheelLabel2.setText("?");
		wheelLabel2.getBackground().clearColorFilter();
		itemViews.add(ic02);
		wheelLabels.add(wheelLabel2);

		View ic03 = rootView.findViewById(R.id.icl3);
		TextView label3 = (TextView) ic03.findViewById(R.id.tvNo);
		TextView wheelLabel3 = (TextView) rootView.findViewById(R.id.tvWheel03);
		label3.setText("?");
		label3.getBackground().clearColorFilter();
		wheelLabel3.setText("?");
		wheelLabel3.getBackground().clearColorFilter();
		itemViews.add(ic03);
		wheelLabels.add(wheelLabel3);
		
		View ic04 = rootView.findViewById(R.id.icl4);
		TextView label4 = (TextView) ic04.findViewById(R.id.tvNo);
		TextView wheelLabel4 = (TextView) rootView.findViewById(R.id.tvWheel04);
		label4.setText("?");
		label4.getBackground().clearColorFilter();
		wheelLabel4.setText("?");
		wheelLabel4.getBackground().clearColorFilter();
		itemViews.add(ic04);
		wheelLabels.add(wheelLabel4);
		
		View ic05 = rootView.findViewById(R.id.icl5);
		TextView label5 = (TextView) ic05.findViewById(R.id.tvNo);
		TextView wheelLabel5 = (TextView) rootView.findViewById(R.id.tvWheel05);
		label5.setText("?");
		label5.getBackground().clearColorFilter();
		wheelLabel5.setText("?");
		wheelLabel5.getBackground().clearColorFilter();
		itemViews.add(ic05);
		wheelLabels.add(wheelLabel5);
		
		View ic06 = rootView.findViewById(R.id.icl6);
		TextView label6 = (TextView) ic06.findViewById(R.id.tvNo);
		TextView wheelLabel6 = (TextView) rootView.findViewById(R.id.tvWheel06);
		label6.setText("?");
		label6.getBackground().clearColorFilter();
		wheelLabel6.setText("?");
		wheelLabel6.getBackground().clearColorFilter();
		itemViews.add(ic06);
		wheelLabels.add(wheelLabel6);
		
		/* Open the settings of this car on click. */
		mainActivity.setSettingClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingFragment f = SettingFragment.newInstance(carElement);
				showFragment(f);
			}
		});

		// For each slot, every non-matching tire writes "?" and a null tag until a matching tire
		// sets the two-digit number and ends the search. Example: with tires at Locations 2 and 5,
		// only slots 1 and 5 get numbers.
		for (int i = 0; i < 6; i++) {
			for (TireElementDO tire : carElement.TireList) {
				int slot = tire.Location - 1;
				if(i != slot) {
					itemViews.get(i).setTag(null);
					((TextView) itemViews.get(i).findViewById(R.id.tvNo)).setText("?");
					wheelLabels.get(i).setText("?");
				} else {
					itemViews.get(i).setTag(tire);
					((TextView) itemViews.get(i).findViewById(R.id.tvNo)).setText(String.format("%02d", i+1));
					wheelLabels.get(i).setText(String.format("%02d", i+1));
					break;
				}
			}
		}

		// Takes both slot lists and the car; this same instance is registered with the activity
		// below.
		handler = new TireStatusHandler(mainActivity, itemViews, wheelLabels, carElement);
		
		/* Save the device id. */
		deviceId = carElement.DeviceId;
		
		/* Register the device id and the handler with the activity. */
		mainActivity.setTitleText(deviceId);
		mainActivity.setMessageHandler(handler);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent view group; the container argument goes unused.
		View rootView = LayoutInflater.from(mainActivity).inflate(R.layout.fragment_wheel_6_1, null);
        
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        
		return rootView;
	}
}
