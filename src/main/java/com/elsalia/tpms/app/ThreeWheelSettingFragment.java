/*
 * Shows three wheel slots holding tire serials and lets the user swap two serials by long-pressing
 * one slot and dragging it onto another. initViews loads each serial into the slot whose index is
 * the tire's Location minus one and numbers the slots 01 to 03. A touch-down records dragSource,
 * each drag-location event records dropTarget, and the drop exchanges the two slots' serial text.
 * checkReady turns the slots back into the car's tire list in slot order and saves it.
 */
package com.elsalia.tpms.app;

import android.content.ClipData;
import android.content.ClipDescription;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.WebServiceDO;
import com.elsalia.tpms.utility.WebServiceDO.CarElementDO;
import com.elsalia.tpms.utility.WebServiceDO.TireElementDO;

import java.util.ArrayList;

public class ThreeWheelSettingFragment extends BaseFragment
{
	/**
	 * Kept as a field so that the menu listener can pass it on to SettingFragment.
	 */
	private CarElementDO carElement;
	/**
	 * dragSource and dropTarget are shared by every slot's listeners and are reset to null after
	 * each drop.
	 */
	private View dropTarget = null;
	private View dragSource = null;
	private ArrayList<View> wheelViews;
	
	public static ThreeWheelSettingFragment newInstance(CarElementDO carElement)
	{
		ThreeWheelSettingFragment fragment = new ThreeWheelSettingFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("BUNDLE_CAR_ELEMENT_DO", carElement);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected View createContentView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState)
	{
		return LayoutInflater.from(mainActivity).inflate(R.layout.fragment_sensor_setting_3_1, null);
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
		carElement.TireList.clear();
		
		for(int i=1; i<=this.wheelViews.size(); i++)
		{
			TextView tvWheelId = (TextView)this.wheelViews.get(i-1).findViewById(R.id.tvWheelId);
			if(!tvWheelId.getText().toString().equals(""))
			{
				TireElementDO tire = new WebServiceDO().new TireElementDO();
				// Location is the 1-based slot index, so the third slot gives Location 3. Slots
				// with empty text are left out.
				tire.Location = i;
				tire.SerialNumber = tvWheelId.getText().toString();
				carElement.TireList.add(tire);
			}
		}
		mainActivity.updateCarList(carElement);
		showToast(mainActivity.getString(R.string.save_data_notice));
		disconnectDevice();
		return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void initViews(View view)
	{
		carElement = (CarElementDO)getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
		wheelViews = new ArrayList<View>();
		// 加入輪胎資料到ArrayList，主要是以ArrayList作為拖曳參考
		wheelViews.add(view.findViewById(R.id.icl1));
		wheelViews.add(view.findViewById(R.id.icl2));
		wheelViews.add(view.findViewById(R.id.icl3));
		
		// Register click listener
		mainActivity.setMenuListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SettingFragment fragment = SettingFragment.newInstance(carElement);
				showFragment(fragment);
			}
		});
		
		for(int i=0; i<this.wheelViews.size(); i++)
		{
			// 讀取車輛資料中的輪胎識別碼
			TextView tvWheelId = (TextView)this.wheelViews.get(i).findViewById(R.id.tvWheelId);
			for(TireElementDO elem : carElement.TireList)
			{
				// Location 1 fills slot index 0. Locations outside 1 to 3 fill nothing, and a
				// repeated Location keeps the last serial.
				if(i == (elem.Location - 1))
					tvWheelId.setText(elem.SerialNumber);
			}
			// 設定定位標示資訊
			TextView tvWheelNo = (TextView)this.wheelViews.get(i).findViewById(R.id.tvNo);
			// "%02d" pads the slot number to two digits, giving 01, 02 and 03.
			tvWheelNo.setText(String.format("%02d", i+1));
			
			// 設定長按監聽事件
			final int index = i;
			this.wheelViews.get(index).setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					// Hides the pressed slot while it is dragged. It is shown again on drop or by
					// the delayed reset when the drag ends.
					wheelViews.get(index).setVisibility(View.INVISIBLE);
					TextView tvWheelId = (TextView)v.findViewById(R.id.tvWheelId);
					// The serial is carried as the clip label and text, but the drop handler swaps
					// the views' text directly instead of reading the clip.
					ClipData.Item item = new ClipData.Item(tvWheelId.getText().toString());
					ClipData dragData = new ClipData(tvWheelId.getText().toString(), new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN}, item);
					v.startDrag(dragData, new View.DragShadowBuilder(wheelViews.get(index)), null, 0);
					return true;
				}
			});
			// 設定觸控監聽事件 (紀錄從哪裡開始的)
			wheelViews.get(index).setOnTouchListener(new OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						dragSource = v;
					}
					// Returning false leaves the touch unconsumed so the long press still fires.
					// ACTION_DOWN comes first, so dragSource is set before the drag starts.
					return false;
				}
			});
			// 設定拖曳監聽事件 (實際交換輪胎資料的地方)
			final int position = i;
			this.wheelViews.get(position).setOnDragListener(new OnDragListener()
			{
				@Override
				public boolean onDrag(View v, DragEvent event)
				{
					switch (event.getAction())
					{
						case DragEvent.ACTION_DROP:
							// If no location event reached a slot, dropTarget is null and nothing
							// is swapped, but the source slot is still made visible again.
							if (null != dropTarget)
							{
								TextView tvDrop = (TextView)dropTarget.findViewById(R.id.tvWheelId);
								TextView tvDrag = (TextView)dragSource.findViewById(R.id.tvWheelId);
								String dragText = tvDrag.getText().toString();
								String dropText = tvDrop.getText().toString();
								tvDrop.setText(dragText);
								tvDrag.setText(dropText);
								dropTarget.setVisibility(View.VISIBLE);
							}
							dragSource.setVisibility(View.VISIBLE);
							dropTarget = null;
							dragSource = null;
							view.invalidate();
							break;
						case DragEvent.ACTION_DRAG_LOCATION:
							// Holds the wheel currently under the drag. At ACTION_DROP it is the
							// drop wheel and dragSource is the wheel first pressed, so those two
							// IDs are exchanged.
							dropTarget = v;
							break;
						case DragEvent.ACTION_DRAG_ENDED:
							// Makes every slot visible after 300 ms. This also covers drops that
							// land outside any slot and so never reach ACTION_DROP.
							new Handler().postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									for(View item : wheelViews)
									{
										item.setVisibility(View.VISIBLE);
									}
								}
							}, 300);
							break;
					}
					// Returning true for every action, including the drag start, keeps this slot
					// receiving the later drag events.
					return true;
				}
			});
		}
		mainActivity.setTitleText(R.string.adjust_wheel_title);
	}
}
