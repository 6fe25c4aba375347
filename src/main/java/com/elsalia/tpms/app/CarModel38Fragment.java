/*
 * Shows the tyres of one car in 38 fixed slots and keeps each slot bound to the tire at its
 * Location. createContentView inflates the layout. initViews collects the slot views and labels
 * into two index-matched lists, tags each slot with its tire, and creates the TireStatusHandler
 * that gets those lists and is registered with the main activity. refreshView walks the same lists
 * again, replays stored readings for slots whose tire is unchanged and clears slots whose tire
 * changed or vanished, so it depends on initViews having built the lists. checkReady stops the
 * handler's timer and drops it.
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

/**
 * The monitor screen of CarType 38, made like WheelSixOneFragment: shows up to 38 tires of one car
 * in the fragment_wheel_38 layout. Slot i (0 to 37) belongs to the tire whose Location is i + 1.
 */
public class CarModel38Fragment extends BaseFragment {

	/** Number of tire slots in the layout. */
	private static final int SLOT_COUNT = 38;
	/**
	 * Slot views and their labels by index, icl1 to icl38 and tvWheel01 to tvWheel38; both arrays
	 * must keep the same order.
	 */
	private static final int[] SLOT_IDS = {
			R.id.icl1, R.id.icl2, R.id.icl3, R.id.icl4, R.id.icl5, R.id.icl6, R.id.icl7, R.id.icl8,
			R.id.icl9, R.id.icl10, R.id.icl11, R.id.icl12, R.id.icl13, R.id.icl14, R.id.icl15, R.id.icl16,
			R.id.icl17, R.id.icl18, R.id.icl19, R.id.icl20, R.id.icl21, R.id.icl22, R.id.icl23, R.id.icl24,
			R.id.icl25, R.id.icl26, R.id.icl27, R.id.icl28, R.id.icl29, R.id.icl30, R.id.icl31, R.id.icl32,
			R.id.icl33, R.id.icl34, R.id.icl35, R.id.icl36, R.id.icl37, R.id.icl38
	};
	private static final int[] LABEL_IDS = {
			R.id.tvWheel01, R.id.tvWheel02, R.id.tvWheel03, R.id.tvWheel04, R.id.tvWheel05, R.id.tvWheel06, R.id.tvWheel07, R.id.tvWheel08,
			R.id.tvWheel09, R.id.tvWheel10, R.id.tvWheel11, R.id.tvWheel12, R.id.tvWheel13, R.id.tvWheel14, R.id.tvWheel15, R.id.tvWheel16,
			R.id.tvWheel17, R.id.tvWheel18, R.id.tvWheel19, R.id.tvWheel20, R.id.tvWheel21, R.id.tvWheel22, R.id.tvWheel23, R.id.tvWheel24,
			R.id.tvWheel25, R.id.tvWheel26, R.id.tvWheel27, R.id.tvWheel28, R.id.tvWheel29, R.id.tvWheel30, R.id.tvWheel31, R.id.tvWheel32,
			R.id.tvWheel33, R.id.tvWheel34, R.id.tvWheel35, R.id.tvWheel36, R.id.tvWheel37, R.id.tvWheel38
	};

	/**
	 * Set from the car's DeviceId in both initViews and refreshView, and shown as the title.
	 */
	private String deviceId = "";
	/**
	 * Slot views by index 0 to 37; each view's tag holds the TireElementDO shown there, or null
	 * for an empty slot.
	 */
	private ArrayList<View> itemViews;
	private ArrayList<TextView> wheelLabels;
	/**
	 * Built in initViews from the two slot lists; refreshView sends replayed readings to it.
	 */
	private TireStatusHandler handler = null;


	public static CarModel38Fragment newInstance(CarElementDO car) {
		CarModel38Fragment fragment = new CarModel38Fragment();
		Bundle args = new Bundle();
		args.putSerializable("BUNDLE_CAR_ELEMENT_DO", car);
		fragment.setArguments(args);

		// refreshView reads tire data from this store by serial number, so this car's entries are
		// removed up front.
		PreferenceStore store = PreferenceStore.getInstance(fragment.getActivity());
		for (TireElementDO item : car.TireList) {
			store.removeKey(item.SerialNumber);
		}

		return fragment;
	}


	@Override
	protected void refreshView() {
		// The car comes back from the arguments bundle on every refresh, under the key newInstance
		// stored it with.
		final CarElementDO carElement = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		PreferenceStore store = PreferenceStore.getInstance(mainActivity);

		/* Update tires data. */
		for (int i = 0; i < SLOT_COUNT; i++) {
			// Each slot scans the whole TireList, so a refresh makes 38 passes over the list.
			boolean hasTag = false;

			for (TireElementDO tire : carElement.TireList) {
				// Location is 1-based: Location 1 fills slot 0 and Location 38 fills slot 37.
				int slot = tire.Location - 1;
				if (i == slot) {
					hasTag = true;

					((TextView) itemViews.get(i).findViewById(R.id.tvNo)).setText(String.format("%02d", i + 1));
					// "%02d" pads to two digits: slot 0 shows "01" and slot 37 shows "38".
					wheelLabels.get(i).setText(String.format("%02d", i + 1));

					// The tag holds the tire last shown in this slot. With the same serial, its
					// stored data is replayed as message 1. With a different serial, the old
					// readings are cleared before the new tire is tagged.
					if (itemViews.get(i).getTag() != null) {
						if (((TireElementDO) itemViews.get(i).getTag()).SerialNumber.equals(tire.SerialNumber)) {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = store.getTireData(tire.SerialNumber);

							// The handler is null after checkReady until initViews runs again.
							if (handler != null)
								handler.dispatchMessage(msg);
						} else {
							resetTireViews(itemViews.get(i), wheelLabels.get(i));
						}
					}

					// Tagged only after the comparison above, which needs the previous tire still
					// in the tag.
					itemViews.get(i).setTag(tire);
					// If two tires share a Location, only the first one in TireList is shown.
					break;
				}
			}

			// No tire sits at this Location: readings are cleared, "?" is shown and the tag is
			// dropped, so a tire placed here later counts as new.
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
		// Title and handler are registered again on each refresh; the handler passed is whatever
		// is held now, which is null once checkReady has run.
		mainActivity.setTitleText(deviceId);

		/* Register the handler with the activity. */
		mainActivity.setMessageHandler(handler);

		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		mainActivity.setIllustration(R.drawable.illustration_2, "f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
	}

	@Override
	public boolean checkReady() {
		/* Stop and release the handler. */
		if (handler != null) {
			// The timer is stopped before the reference is dropped, since afterwards this fragment
			// has no way to cancel it.
			handler.cancelTimer();
			handler = null;
		}

		// Always false, whatever the handler state.
		return false;
	}

	@Override
	protected void initViews(final View rootView) {
		final CarElementDO carElement = (CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		// New lists on every call, filled in slot order, so index i always matches SLOT_IDS[i] and
		// LABEL_IDS[i].
		itemViews = new ArrayList<View>();
		wheelLabels = new ArrayList<TextView>();

		for (int i = 0; i < SLOT_COUNT; i++) {
			View item = rootView.findViewById(SLOT_IDS[i]);
			// Every slot layout has its own tvNo, so the lookup is made inside the slot view and
			// not in the root.
			TextView label = (TextView) item.findViewById(R.id.tvNo);
			TextView wheelLabel = (TextView) rootView.findViewById(LABEL_IDS[i]);
			label.setText("?");
			// Clears any tint left on the badge so every slot starts neutral.
			label.getBackground().clearColorFilter();
			wheelLabel.setText("?");
			wheelLabel.getBackground().clearColorFilter();
			itemViews.add(item);
			wheelLabels.add(wheelLabel);
		}

		/* Open the settings of this car on click. */
		mainActivity.setSettingClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SettingFragment f = SettingFragment.newInstance(carElement);
				showFragment(f);
			}
		});

		// Example: with tires at Locations 1 and 5, slot 4 is first set to "?" by the Location 1
		// tire, then set to "05" and tagged by the Location 5 tire, where the inner loop breaks.
		for (int i = 0; i < SLOT_COUNT; i++) {
			for (TireElementDO tire : carElement.TireList) {
				int slot = tire.Location - 1;
				// The slot ends with its tire, or with "?" and no tag when nothing matches.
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

		// The handler gets the same slot lists, so their order must match the indices used in
		// refreshView.
		handler = new TireStatusHandler(mainActivity, itemViews, wheelLabels, carElement);

		/* Save the device id. */
		deviceId = carElement.DeviceId;

		/* Register the device id and the handler with the activity. */
		mainActivity.setTitleText(deviceId);
		mainActivity.setMessageHandler(handler);
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent, so the container argument is not used.
		View rootView = LayoutInflater.from(mainActivity).inflate(R.layout.fragment_wheel_38, null);

		// Orientation is set here and again on each refresh.
		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		return rootView;
	}
}
