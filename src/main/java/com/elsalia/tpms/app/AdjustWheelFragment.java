/*
 * Lets the user rearrange which tire serial number sits in which of six wheel slots by dragging
 * one slot onto another, then saves that arrangement. initViews fills each slot from the car's
 * TireList by Location and wires touch, long-click and drag listeners. Those listeners share
 * dragSource and dropTarget: a touch sets the source, drag location events set the target, and a
 * drop swaps the two texts and clears both. checkReady later turns the slots back into TireList
 * entries and hands the car to the main activity, while the menu opens SettingFragment for the
 * same car.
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
import android.view.ViewGroup;
import android.widget.TextView;

import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.WebServiceDO;

import java.util.ArrayList;

public class AdjustWheelFragment extends BaseFragment {
    /**
     * The six slot views in order icl1 to icl6; a slot's list index plus one is its wheel
     * Location.
     */
    private ArrayList<View> wheelViews;
    private WebServiceDO.CarElementDO carElement;
    /**
     * Slot most recently reported by a drag location event; null outside a drag.
     */
    private View dropTarget = null;
    /**
     * Slot pressed at the last ACTION_DOWN, which is the one whose long-click starts the drag.
     */
    private View dragSource = null;

    /**
     * The car travels as a Serializable argument so both initViews and checkReady can read it
     * back.
     */
    public static AdjustWheelFragment newInstance(WebServiceDO.CarElementDO carElement) {
        AdjustWheelFragment fragment = new AdjustWheelFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("BUNDLE_CAR_ELEMENT_DO", carElement);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected void refreshView() {
        mainActivity.setTitleText(R.string.adjust_wheel_title);
    }

    @Override
    protected boolean checkReady() {
        // Rebuilds TireList from what the slots show now, so every swap made by dragging is what
        // gets saved.
        WebServiceDO.CarElementDO carElement = (WebServiceDO.CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
        carElement.TireList.clear();

        // index runs from 1 so it doubles as the Location; for example a serial shown in the third
        // slot is saved with Location 3.
        for (int index = 1; index <= wheelViews.size(); ++index) {
            View totalLayout = wheelViews.get(index - 1);
            TextView idTxt = (TextView) totalLayout.findViewById(R.id.tvWheelId);
            // Empty slots add no tire, so the rebuilt list can hold fewer than six entries.
            if (idTxt.getText().toString().equals("")) continue;

            WebServiceDO.TireElementDO tire = (new WebServiceDO()).new TireElementDO();
            tire.Location = index;
            tire.SerialNumber = idTxt.getText().toString();
            carElement.TireList.add(tire);
        }

        // Saving has no failure path here: the car is passed on, a toast is shown and the device
        // is disconnected before returning true.
        mainActivity.updateCarList(carElement);

        showToast(mainActivity.getString(R.string.save_data_notice));
        disconnectDevice();
        return true;
    }

    @Override
    protected void initViews(final View root) {
        carElement = (WebServiceDO.CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");

        // The order of these additions fixes the slot-to-Location mapping used both here and in
        // checkReady.
        wheelViews = new ArrayList<>();
        View icl1 = root.findViewById(R.id.icl1);
        wheelViews.add(icl1);
        View icl2 = root.findViewById(R.id.icl2);
        wheelViews.add(icl2);
        View icl3 = root.findViewById(R.id.icl3);
        wheelViews.add(icl3);
        View icl4 = root.findViewById(R.id.icl4);
        wheelViews.add(icl4);
        View icl5 = root.findViewById(R.id.icl5);
        wheelViews.add(icl5);
        View icl6 = root.findViewById(R.id.icl6);
        wheelViews.add(icl6);

        mainActivity.setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SettingFragment fragment = SettingFragment.newInstance(carElement);
                showFragment(fragment);
            }
        });



        for (int i = 0; i < wheelViews.size(); i++) {

            TextView idTxt = (TextView) wheelViews.get(i).findViewById(R.id.tvWheelId);
            // If two tires share a Location, the one later in TireList wins because each match
            // overwrites the text; a Location outside 1 to 6 shows in no slot.
            for (WebServiceDO.TireElementDO tire : carElement.TireList) {
                if (i == tire.Location - 1)
                    idTxt.setText(tire.SerialNumber);
            }

            TextView noTxt = (TextView) wheelViews.get(i).findViewById(R.id.tvNo);
            // Labels are two digits, 01 to 06.
            noTxt.setText(String.format("%02d", i + 1));

            final View wheelView = wheelViews.get(i);
            wheelView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The pressed slot is hidden while its shadow follows the finger; the drop or
                    // the delayed ACTION_DRAG_ENDED handler makes it visible again.
                    wheelView.setVisibility(View.INVISIBLE);
                    TextView wheelIdTxt = (TextView) view.findViewById(R.id.tvWheelId);
                    // The clip carries the serial as plain text, but the drop handler swaps the
                    // texts read from the views, not from this clip.
                    ClipData.Item item = new ClipData.Item(wheelIdTxt.getText().toString());
                    String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                    ClipData dragData = new ClipData(wheelIdTxt.getText().toString(), clipDescription, item);
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(wheelView);
                    // No local state is passed and flags are 0, so the drag listeners rely on
                    // dragSource and dropTarget instead.
                    view.startDrag(dragData, shadowBuilder, null, 0);
                    return true;
                }
            });

            wheelView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        dragSource = view;
                    }
                    // Returning false lets the long-click still fire. dragSource then holds the
                    // slot being pressed.
                    return false;
                }
            });

            wheelView.setOnDragListener(new View.OnDragListener() {
                @Override
                public boolean onDrag(View view, DragEvent event) {

                    switch (event.getAction()) {
                        // Every slot taking part in the drag gets ENDED, so several of these
                        // runnables may be posted; each just makes all six slots visible after 300
                        // ms.
                        case DragEvent.ACTION_DRAG_ENDED:
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    for (View w : wheelViews)
                                        w.setVisibility(View.VISIBLE);
                                }
                            }, 300);
                            break;
                        case DragEvent.ACTION_DRAG_LOCATION:
                            // Location events reach only the slot under the finger, so dropTarget
                            // ends up as the slot where the drop lands.
                            dropTarget = view;
                            break;
                        case DragEvent.ACTION_DROP:
                            // Swaps the two serials: if source showed A and target showed B,
                            // source ends with B and target with A. Dropping a slot on itself
                            // leaves it unchanged.
                            if (dropTarget != null) {
                                TextView target = (TextView) dropTarget.findViewById(R.id.tvWheelId);
                                TextView source = (TextView) dragSource.findViewById(R.id.tvWheelId);
                                String sourceText = source.getText().toString();
                                String targetText = target.getText().toString();
                                target.setText(sourceText);
                                source.setText(targetText);
                                dropTarget.setVisibility(View.VISIBLE);
                            }
                            dragSource.setVisibility(View.VISIBLE);
                            // Both are cleared so the next drag starts from fresh touch and
                            // location events.
                            dropTarget = null;
                            dragSource = null;
                            root.invalidate();
                            break;
                        default:
                            break;
                    }
                    // Returning true for every event, DRAG_STARTED included, keeps each slot
                    // receiving the later events of the drag.
                    return true;
                }
            });
        }

        mainActivity.setTitleText(R.string.adjust_wheel_title);
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent view group.
        return LayoutInflater.from(mainActivity).inflate(R.layout.fragment_sensor_setting_6_2, null);
    }
}
