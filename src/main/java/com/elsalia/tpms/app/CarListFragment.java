/*
 * Backs the side menu that lists the user's cars in a RecyclerView and reports actions to the host
 * through a Handler. Message codes are 1 for a chosen car (obj holds the car), 2 for add and 4
 * after a deletion. Deleting a car updates the stored car data in PreferenceStore, stamps
 * DataVersion with the current time and uploads the full settings. Importing copies cars from the
 * offline store into the main one and then removes them from the offline store. initViews must run
 * before refreshCarList, which reads rootView, and refreshCarList must run before
 * notifyCarListChanged, which uses carAdapter.
 */
package com.elsalia.tpms.app;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;
import com.elsalia.tpms.app.adapter.CarListAdapter;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceCaller;
import com.elsalia.tpms.utility.WebServiceDO.CarDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

import java.util.List;
import java.util.Locale;

public class CarListFragment extends BaseFragment implements
		CarListAdapter.CarActionListener {
	private View rootView;
	String mode;

	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private CarListAdapter carAdapter;

	/**
	 * After the first refresh this is the same list object that the adapter holds, so later
	 * refreshes change its contents rather than replace it.
	 */
	private List<CarElementDO> carList;

	/**
	 * When it is null, car clicks and the add button send no message, and a deletion is still
	 * saved and uploaded but not reported.
	 */
	private Handler handler = null;

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@Override
	protected void refreshView() {
	}

	/**
	 * The first call builds the RecyclerView and adapter around carData's own list. Later calls
	 * copy the new entries into that same list and notify the adapter.
	 */
	public void refreshCarList(CarDO carData) {
		PreferenceStore ps = PreferenceStore.getInstance(mainActivity);

		TextView tv = ((TextView) rootView.findViewById(R.id.tvEmail));
		tv.setText(ps.getMemberEmail());

		if (carList == null) {
			carList = carData.ResponseData.CarList;

			recyclerView = ((RecyclerView) rootView
					.findViewById(R.id.recycler_view_menu));

			// improve performance if you know that changes in content do not
			// change the layout size of the RecyclerView
			recyclerView.setHasFixedSize(true);

			layoutManager = new LinearLayoutManager(mainActivity);
			recyclerView.setLayoutManager(layoutManager);

			// Specify an adapter and pass in our data model
			carAdapter = new CarListAdapter(carList);
			carAdapter.setListener(this);
			recyclerView.setAdapter(carAdapter);

		} else {
			carList.clear();
			// The adapter keeps its list object; carData then shares it, as on the first call.
			carList.addAll(carData.ResponseData.CarList);
			carData.ResponseData.CarList = carList;
			carAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * The car is found by CarId, not by index, because the list shown and the stored list are
	 * separate objects. If no stored car has that id, nothing changes. arrayIndex must be a valid
	 * index into the list.
	 */
	public void deleteCar(List<CarElementDO> carList, int arrayIndex) {
		// update the share preference's car data
		PreferenceStore ps = PreferenceStore.getInstance(mainActivity);
		CarDO carData = ps.getCarData();
		CarElementDO carElement = null;
		boolean is_find_delete_car = false;
		for(CarElementDO _carElement : carData.ResponseData.CarList){
			if ( _carElement.CarId.equals(carList.get(arrayIndex).CarId)){
				carElement = _carElement;
				is_find_delete_car = true;
				break;
			}
		}
		
		if (carElement != null && is_find_delete_car ) {
			if ( carData.ResponseData.CarList.remove(carElement) ){
				// The same millisecond value is saved locally and sent in the upload, so both
				// copies carry one version.
				long dataVersion = System.currentTimeMillis();
				carData.ResponseData.DataVersion = dataVersion;

				ps.saveCarData(carData);

				if (carList != null) {
					// Removes the first displayed entry with the same CarId. The adapter is not
					// notified here.
					int deleteIndex = -1;
					for (int i = 0; i < carList.size(); i++) {
						if (carList.get(i).CarId.equals(carElement.CarId)) {
							deleteIndex = i;
							break;
						}
					}
					if (deleteIndex != -1)
						carList.remove(deleteIndex);
				}

				// save to cloud
				Gson gson = new Gson();
				WebServiceCaller restCaller = new WebServiceCaller();
				// The upload runs after the local save and sends all remaining cars as JSON, not
				// just the deleted one.
				restCaller
						.uploadAllCarSettings(mainActivity, null,
								ps.getMemberEmail(), dataVersion, "0",
								gson.toJson(carData.ResponseData));

				if (handler != null) {
					Message msg = new Message();
					msg.what = 4;
					handler.dispatchMessage(msg);
					mainActivity.closeMenu();
				}
			}
			
		}
	}

	@Override
	protected boolean checkReady() {
		return false;
	}

	public void notifyCarListChanged() {
		carAdapter.notifyDataSetChanged();
	}

	@Override
	protected void initViews(View v) {
		this.rootView = v;

		// Returning true consumes every touch on the menu root, so taps do not reach the views
		// behind it.
		this.rootView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				return true;
			}
		});

		ImageButton addBtn = (ImageButton) v.findViewById(R.id.btnAdd);
		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (handler != null) {
					Message msg = new Message();
					msg.what = 2;
					handler.dispatchMessage(msg);
					mainActivity.closeMenu();
				}

				mainActivity.closeMenu();
			}
		});

		ImageButton btnImportCars = (ImageButton) v.findViewById(R.id.btnInto);
		btnImportCars.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				PreferenceStore ps = PreferenceStore.getInstance(mainActivity);
				// hasOfflineCars returns a count; the import runs only when it is above zero.
				if (ps.hasOfflineCars() > 0) {
					CarDO carData = ps.getOfflineCarData();
					ps.getCarData();

					List<CarElementDO> carList = carData.ResponseData.CarList;
					for (int i = 0; i < carList.size(); i++) {
						CarElementDO car = carList.get(i);
						mainActivity.saveCar(car);

						// Cars that have a non-empty Picture are also uploaded through a
						// CarSettingFragment built for that car.
						if (car.Picture != null && !car.Picture.equals("")) {
							CarSettingFragment carSettingFrag = CarSettingFragment
									.newInstance(car);
							carSettingFrag.uploadCarData(car, mainActivity);
						}
						mainActivity.closeMenu();
					}

					// delete from the end so that removals do not skip entries
					for(int i = carList.size() - 1; i >= 0; i--){
						// Each call rewrites the offline store without that car, so the offline
						// list holds none of the imported cars once the loop ends.
						deleteCarSilently(carList, i);
					}
					
					buildDialogWithIds(0, R.string.note_title,
									R.string.import_data, R.string.confrim,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}, 0, null).show();
				}

				mainActivity.closeMenu();
			}
		});

		Button btnLogout = (Button) v.findViewById(R.id.btnLogout);

		PreferenceStore ps = PreferenceStore.getInstance(mainActivity);
		mode = ps.getLoginMode();
		// getLoginMode must not return null here. In offline mode the import button is hidden, and
		// the logout button clears the credentials and returns to HomeActivity. Otherwise it
		// clears the session and goes to LoginActivity.
		if (mode.equals("offline")) {
			btnImportCars.setVisibility(View.GONE);

			Locale lang = getResources().getConfiguration().locale;
			String country = lang.getCountry();
			if (country.equals("CN") || country.equals("TW")) {
			} else {
			}

			btnLogout.setText(R.string.returnHome);

			(v.findViewById(R.id.btnLogout))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							PreferenceStore.getInstance( mainActivity).clearMemberCredentials();
							
							Intent intent = new Intent();
							intent.setClass(mainActivity, HomeActivity.class);
							mainActivity.startActivity(intent);
							// finish removes this activity, so Back does not return to the menu.
							mainActivity.finish();
						}
					});
		} else {
			int offline_car_count = ps.hasOfflineCars();
			// The import button is shown only when offline cars exist, for example a count of 2
			// shows it and 0 hides it.
			if (offline_car_count > 0) {
				btnImportCars.setVisibility(View.VISIBLE);
			} else {
				btnImportCars.setVisibility(View.GONE);
			}

			(v.findViewById(R.id.btnLogout))
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							PreferenceStore.getInstance( mainActivity).clearSession();
							
							Intent intent = new Intent();
							intent.setClass(mainActivity, LoginActivity.class);
							mainActivity.startActivity(intent);
							mainActivity.finish();
						}
					});
		}
	}

	public void setMode(String mode) {
		this.mode = mode;
	}
	
	
	/**
	 * Works like deleteCar but on the offline store. It does not upload anything or send a Handler
	 * message.
	 */
	public void deleteCarSilently(List<CarElementDO> carList, int arrayIndex){
		// update the share preference's car data
		PreferenceStore ps = PreferenceStore.getInstance(mainActivity);
		
		CarDO carData = ps.getOfflineCarData();
		CarElementDO carElement = null;
		boolean is_found_carIndex = false;
		for(CarElementDO _carElement : carData.ResponseData.CarList){
			if ( _carElement.CarId.equals(carList.get(arrayIndex).CarId)){
				carElement = _carElement;
				is_found_carIndex = true;
				break;
			}
		}
		if (carElement != null && is_found_carIndex ) {
			if ( carData.ResponseData.CarList.remove(carElement) ){
				long dataVersion = System.currentTimeMillis();
				carData.ResponseData.DataVersion = dataVersion;
	
				ps.saveOfflineCarData(carData);
	
				if (carList != null) {
					int deleteIndex = -1;
					for (int i = 0; i < carList.size(); i++) {
						if (carList.get(i).CarId.equals(carElement.CarId)) {
							deleteIndex = i;
							break;
						}
					}
					if (deleteIndex != -1)
						carList.remove(deleteIndex);
				}
				
			}
		}
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(com.elsalia.tpms.app.R.layout.menu_list,
				null);
	}

	@Override
	public void onCarClick(final int position) {
		// send carElement to the handler
		if (handler != null) {
			Message msg = new Message();
			// obj is the element at that position in the displayed list, so the handler receives
			// the same object the adapter shows.
			msg.obj = carList.get(position);
			msg.what = 1;
			handler.dispatchMessage(msg);
			mainActivity.closeMenu();
		}
	}

	@Override
	public void onDeleteClick(final int position) {
		// The car is deleted only when the confirm button is pressed, using the position captured
		// when the delete was clicked; cancel just closes the dialog.
		buildDialogWithIds(0, R.string.note_title,
						R.string.delete_message, R.string.confrim,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								PreferenceStore ps = PreferenceStore
										.getInstance(mainActivity);
								ps.getLoginMode().equals("offline");
								deleteCar(carList, position);

								dialog.dismiss();
							}
						}, R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).show();
	}
}
