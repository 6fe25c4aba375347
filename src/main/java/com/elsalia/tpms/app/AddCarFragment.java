/*
 * Shows a screen of vehicle layout buttons and creates a new car record when one is pressed. The
 * device number comes from the fragment arguments and is read into carNum in initViews. Each
 * button builds a record through createCarElement with a fixed type code, which saves it via
 * mainActivity at once. The button then opens the layout fragment that matches that type and shows
 * an illustration. initViews and refreshView both set the title, portrait orientation and hidden
 * menu, but only initViews clears the menu listener and shows the opening illustration.
 */
package com.elsalia.tpms.app;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.WebServiceDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;

import java.util.UUID;

public class AddCarFragment extends BaseFragment {

	/**
	 * Set only from the BUNDLE_CAR_NUM argument; it stays null when the fragment is built without
	 * arguments, and createCarElement then stores null as DeviceId.
	 */
	public String carNum = null;

	public AddCarFragment() {
	}

	@Override
	protected boolean checkReady() {
		return false;
	}

	@Override
	protected View createContentView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_add_car, null);
	}

	/**
	 * The car is saved before it is returned, so every button press adds a stored car before the
	 * layout screen opens. The type code is a double so that layouts such as 3.1 and 3.2 can be
	 * told apart.
	 */
	private CarElementDO createCarElement(double carType, String carNumber) {
		CarElementDO carElement = (new WebServiceDO()).new CarElementDO();
		UUID.randomUUID();
		// The caller's number goes into DeviceId while CarId is a fresh random UUID string, so two
		// presses with the same carNum give two records with different CarIds.
		carElement.DeviceId = carNumber;
		carElement.CarId = String.valueOf(UUID.randomUUID());
		carElement.CarType = carType;
		// Only codes above 4 get these preset limits: 6.1, 6.2 and 38 pass, while 2, 3.1, 3.2 and
		// 4 (4 > 4 is false) keep the CarElementDO field defaults.
		if (carType > 4) {
			carElement.FrontTireMaxPressure = 1034;
			carElement.FrontTireMinPressure = 690;
			carElement.FrontTemperature = 100;
			carElement.RearTireMaxPressure = 1034;
			carElement.RearTireMinPressure = 690;
			carElement.RearTemperature = 100;
		}

		mainActivity.saveCar(carElement);
		return carElement;
	}

	public static AddCarFragment newInstance(String carNum) {
		AddCarFragment frag = new AddCarFragment();
		Bundle b = new Bundle();
		// The key must match the one read back in initViews.
		b.putString("BUNDLE_CAR_NUM", carNum);
		frag.setArguments(b);

		return frag;
	}

	public void showIllustrationDialog(final int resourceImage,
			String flagKey) {
		mainActivity.setIllustration(resourceImage, flagKey);
	}

	@Override
	protected void initViews(View v) {
		if (getArguments() != null) {
			carNum = getArguments().getString("BUNDLE_CAR_NUM");
		}

		Button btnWheel31 = (Button) v.findViewById(R.id.btnWheel3_1);
		// createCarElement runs while the newInstance argument is evaluated, so the car is saved
		// before the fragment is shown and the illustration is requested.
		btnWheel31.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ThreeWheelFragment threeWheelFrag = ThreeWheelFragment
						.newInstance(createCarElement(3.1, carNum));
				mainActivity.showFragment(threeWheelFrag);
				showIllustrationDialog(R.drawable.illustration_2,
						"f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
			}
		});

		Button btnWheel2 = (Button) v.findViewById(R.id.btnWheel2);
		btnWheel2.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TwoWheelFragment twoWheelFrag = TwoWheelFragment
						.newInstance(createCarElement(2, carNum));
				mainActivity.showFragment(twoWheelFrag);
				showIllustrationDialog(R.drawable.illustration_2,
						"f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
			}
		});

		Button btnWheel4 = (Button) v.findViewById(R.id.btnWheel4);
		btnWheel4.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WheelFourFragment wheelFourFrag = WheelFourFragment
						.newInstance(createCarElement(4, carNum));
				mainActivity.showFragment(wheelFourFrag);
				showIllustrationDialog(R.drawable.illustration_2,
						"f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
			}
		});

		Button btnWheel32 = (Button) v.findViewById(R.id.btnWheel3_2);
		btnWheel32.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ThreeWheelAltFragment threeAltWheelFrag = ThreeWheelAltFragment
						.newInstance(createCarElement(3.2, carNum));
				mainActivity.showFragment(threeAltWheelFrag);
				showIllustrationDialog(R.drawable.illustration_2,
						"f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
			}
		});

		Button btnWheel61 = (Button) v.findViewById(R.id.btnWheel6_1);
		btnWheel61.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WheelSixOneFragment wheelSixOneFrag = WheelSixOneFragment
						.newInstance(createCarElement(6.1, carNum));
				mainActivity.showFragment(wheelSixOneFrag);
				showIllustrationDialog(R.drawable.illustration_2,
						"f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
			}
		});

		Button btnWheel62 = (Button) v.findViewById(R.id.btnWheel6_2);
		btnWheel62.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WheelSixTwoFragment wheelSixTwoFrag = WheelSixTwoFragment
						.newInstance(createCarElement(6.2, carNum));
				mainActivity.showFragment(wheelSixTwoFrag);
				showIllustrationDialog(R.drawable.illustration_2,
						"f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
			}
		});

		Button btnWheel38 = (Button) v.findViewById(R.id.btnWheel38);
		btnWheel38.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				CarModel38Fragment carModel38Frag = CarModel38Fragment
						.newInstance(createCarElement(38, carNum));
				mainActivity.showFragment(carModel38Frag);
				showIllustrationDialog(R.drawable.illustration_2,
						"f8fadf9a-3d5d-4876-92f9-8cd89a1894e0");
			}
		});

		// clear the back button listener
		mainActivity.setMenuListener(null);
		mainActivity.setTitleText(R.string.add_title);
		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The opening screen uses a different image and flag key from the ones the layout buttons
		// pass.
		showIllustrationDialog(R.drawable.illustration_1,
				"f8180c83-3ee8-4e73-982c-1c85e4393990");
		mainActivity.setMenuVisible(false);
	}

	@Override
	protected void refreshView() {
		mainActivity.setTitleText(R.string.add_title);
		mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mainActivity.setMenuVisible(false);
	}
}
