/*
 * Lets the user reassign tire serial numbers among 38 numbered wheel positions by tapping a source
 * wheel, tapping a target wheel and confirming the swap in a dialog. initViews stores each label's
 * serial in its WheelTireData tag and its fixed position text in its WheelOrder tag. It then gives
 * every label the same two-tap handler, which shares selectedWheel and fills the source and target
 * panels. Confirming exchanges only the WheelTireData tags, and either dialog button clears the
 * selection and both panels. checkReady rebuilds the car's tire list from the tags, passes it to
 * mainActivity.updateCarList, shows a toast and disconnects the device.
 */
package com.elsalia.tpms.app;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.WebServiceDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import java.text.MessageFormat;
import java.util.ArrayList;

public class ThirtyEightWheelSettingFragment extends BaseFragment
{
	/**
	 * Holds the labels in tvWheel01 to tvWheel38 order. checkReady walks this list, but it takes
	 * each tire's position from the label's WheelOrder tag rather than from the list index.
	 */
	private ArrayList<TextView> wheelLabels = new ArrayList<TextView>();
	/**
	 * The first wheel of a pending swap. It is null until the first tap and stays set until either
	 * dialog button resets it.
	 */
	private TextView selectedWheel = null;
	
	/**
	 * Stores the car under the BUNDLE_CAR_ELEMENT_DO key, which both initViews and checkReady read
	 * back from the arguments.
	 */
	public static ThirtyEightWheelSettingFragment newInstance(CarElementDO carElement)
	{
		ThirtyEightWheelSettingFragment fragment = new ThirtyEightWheelSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("BUNDLE_CAR_ELEMENT_DO", carElement);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.fragment_sensor_setting_38, null);
	}

	@Override
	protected void refreshView()
	{
		mainActivity.setTitleText(R.string.adjust_wheel_title);
	}

	@Override
	protected boolean checkReady()
	{
		CarElementDO carElement = (CarElementDO)getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		// The list is emptied before the rebuild, so only labels with a non-null, non-empty serial
		// tag end up in it.
		carElement.TireList.clear();
		
		// Example: a label whose WheelOrder tag is "07" and whose serial tag is not empty yields
		// Location 7 through Integer.valueOf. A non-numeric tag would throw NumberFormatException.
		for(int i=1; i<=this.wheelLabels.size(); i++)
		{
			TextView wheelLabel = this.wheelLabels.get(i-1);
			if(wheelLabel.getTag(R.id.WheelTireData) != null && !String.valueOf(wheelLabel.getTag(R.id.WheelTireData)).equals(""))
			{
				TireElementDO tire = new WebServiceDO().new TireElementDO();
				tire.Location = Integer.valueOf(String.valueOf(wheelLabel.getTag(R.id.WheelOrder)));
				tire.SerialNumber = String.valueOf(wheelLabel.getTag(R.id.WheelTireData));
				carElement.TireList.add(tire);
			}
		}
		// Saves the rebuilt car first, then confirms with a toast and disconnects the device. The
		// method returns false on this path.
		mainActivity.updateCarList(carElement);
		showToast(mainActivity.getString(R.string.save_data_notice));
		disconnectDevice();
		return false;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void initViews(View view)
	{
		CarElementDO carElement = (CarElementDO)getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		
		// The two included panels share one layout and each has its own tvWheelId and tvNo, which
		// hold the source and target details.
		View sourceWheel = view.findViewById(R.id.icl1);
		View targetWheel = view.findViewById(R.id.icl2);
		
		// 註冊點選事件
		TextView tvWheel01 = (TextView)view.findViewById(R.id.tvWheel01);
		TextView tvWheel02 = (TextView)view.findViewById(R.id.tvWheel02);
		TextView tvWheel03 = (TextView)view.findViewById(R.id.tvWheel03);
		TextView tvWheel04 = (TextView)view.findViewById(R.id.tvWheel04);
		TextView tvWheel05 = (TextView)view.findViewById(R.id.tvWheel05);
		TextView tvWheel06 = (TextView)view.findViewById(R.id.tvWheel06);
		TextView tvWheel07 = (TextView)view.findViewById(R.id.tvWheel07);
		TextView tvWheel08 = (TextView)view.findViewById(R.id.tvWheel08);
		TextView tvWheel09 = (TextView)view.findViewById(R.id.tvWheel09);
		TextView tvWheel10 = (TextView)view.findViewById(R.id.tvWheel10);
		TextView tvWheel11 = (TextView)view.findViewById(R.id.tvWheel11);
		TextView tvWheel12 = (TextView)view.findViewById(R.id.tvWheel12);
		TextView tvWheel13 = (TextView)view.findViewById(R.id.tvWheel13);
		TextView tvWheel14 = (TextView)view.findViewById(R.id.tvWheel14);
		TextView tvWheel15 = (TextView)view.findViewById(R.id.tvWheel15);
		TextView tvWheel16 = (TextView)view.findViewById(R.id.tvWheel16);
		TextView tvWheel17 = (TextView)view.findViewById(R.id.tvWheel17);
		TextView tvWheel18 = (TextView)view.findViewById(R.id.tvWheel18);
		TextView tvWheel19 = (TextView)view.findViewById(R.id.tvWheel19);
		TextView tvWheel20 = (TextView)view.findViewById(R.id.tvWheel20);
		TextView tvWheel21 = (TextView)view.findViewById(R.id.tvWheel21);
		TextView tvWheel22 = (TextView)view.findViewById(R.id.tvWheel22);
		TextView tvWheel23 = (TextView)view.findViewById(R.id.tvWheel23);
		TextView tvWheel24 = (TextView)view.findViewById(R.id.tvWheel24);
		TextView tvWheel25 = (TextView)view.findViewById(R.id.tvWheel25);
		TextView tvWheel26 = (TextView)view.findViewById(R.id.tvWheel26);
		TextView tvWheel27 = (TextView)view.findViewById(R.id.tvWheel27);
		TextView tvWheel28 = (TextView)view.findViewById(R.id.tvWheel28);
		TextView tvWheel29 = (TextView)view.findViewById(R.id.tvWheel29);
		TextView tvWheel30 = (TextView)view.findViewById(R.id.tvWheel30);
		TextView tvWheel31 = (TextView)view.findViewById(R.id.tvWheel31);
		TextView tvWheel32 = (TextView)view.findViewById(R.id.tvWheel32);
		TextView tvWheel33 = (TextView)view.findViewById(R.id.tvWheel33);
		TextView tvWheel34 = (TextView)view.findViewById(R.id.tvWheel34);
		TextView tvWheel35 = (TextView)view.findViewById(R.id.tvWheel35);
		TextView tvWheel36 = (TextView)view.findViewById(R.id.tvWheel36);
		TextView tvWheel37 = (TextView)view.findViewById(R.id.tvWheel37);
		TextView tvWheel38 = (TextView)view.findViewById(R.id.tvWheel38);
		
		this.wheelLabels.add(tvWheel01);
		this.wheelLabels.add(tvWheel02);
		this.wheelLabels.add(tvWheel03);
		this.wheelLabels.add(tvWheel04);
		this.wheelLabels.add(tvWheel05);
		this.wheelLabels.add(tvWheel06);
		this.wheelLabels.add(tvWheel07);
		this.wheelLabels.add(tvWheel08);
		this.wheelLabels.add(tvWheel09);
		this.wheelLabels.add(tvWheel10);
		this.wheelLabels.add(tvWheel11);
		this.wheelLabels.add(tvWheel12);
		this.wheelLabels.add(tvWheel13);
		this.wheelLabels.add(tvWheel14);
		this.wheelLabels.add(tvWheel15);
		this.wheelLabels.add(tvWheel16);
		this.wheelLabels.add(tvWheel17);
		this.wheelLabels.add(tvWheel18);
		this.wheelLabels.add(tvWheel19);
		this.wheelLabels.add(tvWheel20);
		this.wheelLabels.add(tvWheel21);
		this.wheelLabels.add(tvWheel22);
		this.wheelLabels.add(tvWheel23);
		this.wheelLabels.add(tvWheel24);
		this.wheelLabels.add(tvWheel25);
		this.wheelLabels.add(tvWheel26);
		this.wheelLabels.add(tvWheel27);
		this.wheelLabels.add(tvWheel28);
		this.wheelLabels.add(tvWheel29);
		this.wheelLabels.add(tvWheel30);
		this.wheelLabels.add(tvWheel31);
		this.wheelLabels.add(tvWheel32);
		this.wheelLabels.add(tvWheel33);
		this.wheelLabels.add(tvWheel34);
		this.wheelLabels.add(tvWheel35);
		this.wheelLabels.add(tvWheel36);
		this.wheelLabels.add(tvWheel37);
		this.wheelLabels.add(tvWheel38);
		
		// These panel views are final so that the click and dialog callbacks created in the loop
		// below can capture them.
		final TextView sourceId = (TextView)sourceWheel.findViewById(R.id.tvWheelId);
		final TextView sourceNo = (TextView)sourceWheel.findViewById(R.id.tvNo);
		final TextView targetId = (TextView)targetWheel.findViewById(R.id.tvWheelId);
		final TextView targetNo = (TextView)targetWheel.findViewById(R.id.tvNo);
		
		// 設定輪胎標示資料
		for(final TextView label : wheelLabels)
		{
			// Each label starts with an empty serial. The empty value stays in place for any
			// position that no tire's Location matches.
			label.setTag(R.id.WheelTireData, "");
			// WheelOrder copies the label text before any swap touches the data.
			label.setTag(R.id.WheelOrder, label.getText().toString());
			// Matches on the numeric value of the label text, so "07" matches Location 7. If two
			// tires share a Location, the later one in TireList wins.
			for(TireElementDO elem : carElement.TireList)
			{
				if(Integer.parseInt(label.getText().toString()) == elem.Location)
					label.setTag(R.id.WheelTireData, elem.SerialNumber);
			}
			// 當輪胎識別碼為空時，設為灰色
			label.setTextColor(label.getTag(R.id.WheelTireData).equals("") ? Color.GRAY : Color.BLACK);
			// The listener is attached to this label, so the clicked view v is the same view as
			// label inside both dialog callbacks.
			label.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The first tap records the source and shows its serial and position. The
					// second tap fills the target panel and asks for confirmation. Tapping the
					// same wheel twice makes it both source and target.
					if(selectedWheel == null)
					{
						// 註冊起始輪胎相關資訊
						selectedWheel = (TextView)v;
						sourceId.setText(String.valueOf(selectedWheel.getTag(R.id.WheelTireData)));
						sourceNo.setText(String.valueOf(selectedWheel.getText().toString()));
					}
					else
					{
						// 註冊目標輪胎相關資訊
						targetId.setText(String.valueOf(((TextView)v).getTag(R.id.WheelTireData)));
						targetNo.setText(String.valueOf(((TextView)v).getText().toString()));
						// 提示輪胎交換資訊
						String outputData = MessageFormat.format(mainActivity.getString(R.string.adjust_message),
								String.valueOf(selectedWheel.getTag(R.id.WheelOrder)), String.valueOf(((TextView)v).getTag(R.id.WheelOrder)));
						// The source and target WheelOrder values, for example "03" and "15", are
						// passed to MessageFormat as arguments 0 and 1 of the adjust_message text.
						buildDialogWithText(0, mainActivity.getString(R.string.note_title),
								outputData, mainActivity.getString(R.string.adjust_confirm), new DialogInterface.OnClickListener()
						{
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            	// Swaps the serial tags through temp. Example: if the source holds
                            	// "A1" and the target holds "", the source becomes "" and turns
                            	// gray, and the target becomes "A1" and turns black.
                            	String temp = String.valueOf(selectedWheel.getTag(R.id.WheelTireData));
                                selectedWheel.setTag(R.id.WheelTireData, String.valueOf(((TextView) v).getTag(R.id.WheelTireData)));
                                ((TextView) v).setTag(R.id.WheelTireData, temp);
                                // 交換輪胎資訊並改變文字色彩後，判斷是否為空
                                if (!label.getTag(R.id.WheelTireData).equals("") && label.getTag(R.id.WheelTireData) != null)
                                {
                                	// 不為空的話判斷輪胎編號資訊
                                	label.setTextColor(Color.BLACK);
                                    // Rewrites the label text from WheelOrder, so the number shown
                                    // stays the fixed position while only the serial tag moves.
                                    label.setText(String.valueOf(label.getTag(R.id.WheelOrder)));
                                }
                                else
                                {
                                	label.setTextColor(Color.GRAY);
                                }
                                // Applies the same colour rule to the source label after the swap.
                                if (!selectedWheel.getTag(R.id.WheelTireData).equals("") && selectedWheel.getTag(R.id.WheelTireData) != null)
                                {
                                	selectedWheel.setTextColor(Color.BLACK);
                                    selectedWheel.setText(String.valueOf(selectedWheel.getTag(R.id.WheelOrder)));
                                }
                                else
                                {
                                	selectedWheel.setTextColor(Color.GRAY);
                                }
                                // 移除選取資訊
								selectedWheel = null;
								// Clearing selectedWheel makes the next tap start a new source
								// selection.
								sourceNo.setText("");
								sourceId.setText("");
								targetNo.setText("");
								targetId.setText("");
                            }
						}, mainActivity.getString(R.string.cancel), new DialogInterface.OnClickListener()
						{
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
								// 移除選取資訊
								selectedWheel = null;
								// Cancel leaves both serial tags untouched and only resets the
								// selection and the panels.
								sourceNo.setText("");
								sourceId.setText("");
								targetNo.setText("");
								targetId.setText("");
                            }
						}).show();
					}
				}
			});
		}
	}
}
