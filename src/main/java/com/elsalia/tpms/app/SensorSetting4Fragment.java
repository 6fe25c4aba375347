/*
 * Lets the user rearrange sensor serial numbers across four wheel slots with long-press
 * drag-and-drop and saves the order back into the car record. initViews takes the car element from
 * the fragment arguments, puts each tire's serial in the slot for its 1-based Location, and wires
 * long-click, touch and drag listeners on each slot. A touch sets dragSource, drag movement sets
 * dropTarget, and a drop exchanges the serial texts of those two slots. checkReady turns the slot
 * texts back into TireList entries, hands the record to the main activity, shows a notice and
 * disconnects the device.
 */
package com.elsalia.tpms.app;

import android.content.ClipData;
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

public class SensorSetting4Fragment extends BaseFragment {

    /**
     * Slots ordered by Location, index 0 being Location 1; checkReady relies on this order when
     * assigning Locations.
     */
    private ArrayList<View> wheelViews;
    /**
     * Last slot the drag moved over; null at drop time means no position event arrived.
     */
    private View dropTarget = null;
    /**
     * Slot under the finger at ACTION_DOWN, set before the long press starts a drag.
     */
    private View dragSource = null;
    private WebServiceDO.CarElementDO carElement;

    /**
     * Puts the car element in the arguments under the key read back by initViews and checkReady.
     */
    public static SensorSetting4Fragment newInstance(WebServiceDO.CarElementDO carElement) {

        SensorSetting4Fragment fragment = new SensorSetting4Fragment();

        Bundle args = new Bundle();
        args.putSerializable("BUNDLE_CAR_ELEMENT_DO", carElement);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout needs slots icl1 to icl4, each with tvWheelId and tvNo.
        return LayoutInflater.from(mainActivity).inflate(R.layout.fragment_sensor_setting_4, null);
    }

    @Override
    protected void refreshView() {
        mainActivity.setTitleText(R.string.adjust_wheel_title);
    }

    @Override
    protected boolean checkReady() {

        WebServiceDO.CarElementDO carElement = (WebServiceDO.CarElementDO)
                getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");

        // The list is rebuilt from scratch, so it ends up holding exactly the non-blank slots.
        carElement.TireList.clear();

        // i is the 1-based Location and i - 1 the list index.
        for (int i = 1; i <= wheelViews.size(); i++) {
            View wheelView = wheelViews.get(i - 1);
            TextView tvWheelId = wheelView.findViewById(R.id.tvWheelId);
            // A blank slot produces no tire; slots "", "B", "", "D" save Locations 2 and 4 only.
            if (!tvWheelId.getText().toString().equals("")) {
                // The inner class TireElementDO must be created through a WebServiceDO instance.
                WebServiceDO.TireElementDO tire = new WebServiceDO().new TireElementDO();
                tire.Location = i;
                tire.SerialNumber = tvWheelId.getText().toString();
                carElement.TireList.add(tire);
            }
        }

        mainActivity.updateCarList(carElement);

        showToast(mainActivity.getString(R.string.save_data_notice));

        disconnectDevice();

        // checkReady reports ready on every path.
        return true;
    }

    @Override
    protected void initViews(final View rootView) {

        carElement = (WebServiceDO.CarElementDO)
                getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");

        wheelViews = new ArrayList<>();

        //配置 wheelViews =======================================================
        final View wheelView1 = rootView.findViewById(R.id.icl1);
        // icl1 to icl4 are added in order, becoming Locations 1 to 4.
        wheelViews.add(wheelView1);
        final View wheelView2 = rootView.findViewById(R.id.icl2);
        wheelViews.add(wheelView2);
        final View wheelView3 = rootView.findViewById(R.id.icl3);
        wheelViews.add(wheelView3);
        final View wheelView4 = rootView.findViewById(R.id.icl4);
        wheelViews.add(wheelView4);

        // The menu opens SettingFragment with the argument record; swaps made on screen reach that
        // record only through checkReady.
        mainActivity.setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingFragment fragment = SettingFragment.newInstance(carElement);
                showFragment(fragment);
            }
        });

        for (int idx = 0; idx < wheelViews.size(); idx++) {
            TextView tvWheelId = wheelViews.get(idx).findViewById(R.id.tvWheelId);
            // Slot idx shows the tire with Location idx + 1, so Location 4 lands in idx 3; a
            // Location outside 1..4 is not shown, and for duplicate Locations the later tire's
            // serial remains.
            for (WebServiceDO.TireElementDO tire : carElement.TireList) {
                if (idx == tire.Location - 1) {
                    tvWheelId.setText(tire.SerialNumber);
                }
            }

            TextView tvNo = wheelViews.get(idx).findViewById(R.id.tvNo);
            // Zero-padded label, e.g. idx 3 becomes "04".
            tvNo.setText(String.format("%02d", idx + 1));

            final View wheelView = wheelViews.get(idx);

            wheelView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The slot goes invisible while its shadow is dragged; here only the delayed
                    // runnable on ACTION_DRAG_ENDED makes it visible again.
                    wheelView.setVisibility(View.INVISIBLE);
                    TextView tvWheelId = v.findViewById(R.id.tvWheelId);
                    ClipData.Item item = new ClipData.Item(tvWheelId.getText().toString());

                    String[] mimeTypes = {"text/plain"};
                    // Label and item both hold the serial, though the drop handler reads the
                    // serials from the two slot views rather than from the clip.
                    ClipData data = new ClipData(tvWheelId.getText().toString(), mimeTypes, item);

                    View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(wheelView);
                    v.startDrag(data, dragShadowBuilder, null, 0);

                    return true;
                }
            });

            // Records the pressed slot on ACTION_DOWN, which precedes the long press that starts
            // the drag.
            wheelView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            dragSource = v;
                            break;
                        default:
                            break;
                    }
                    // Not consuming the touch lets the view's own handling go on and detect the
                    // long click.
                    return false;
                }
            });


            wheelView.setOnDragListener(new View.OnDragListener() {

                @Override
                public boolean onDrag(View v, DragEvent event) {

                    switch (event.getAction()) {
                        // Overwritten on every position report, so dropTarget ends as the slot
                        // last under the drag.
                        case DragEvent.ACTION_DRAG_LOCATION:
                            dropTarget = v;
                            break;
                        case DragEvent.ACTION_DROP:

                            // Exchanges the texts: source "X" dropped on target "Y" shows "Y" in
                            // the source and "X" in the target.
                            if (dropTarget != null) {
                                TextView targetWheelId = dropTarget.findViewById(R.id.tvWheelId);
                                TextView sourceWheelId = dragSource.findViewById(R.id.tvWheelId);

                                String sourceSerial = sourceWheelId.getText().toString();
                                String targetSerial = targetWheelId.getText().toString();

                                targetWheelId.setText(sourceSerial);
                                sourceWheelId.setText(targetSerial);
                            }

                            // Both references are reset after every drop, whether or not a swap
                            // happened.
                            dropTarget = null;
                            dragSource = null;
                            rootView.invalidate();
                            break;
                        // Each accepting slot receives the end event and posts its own runnable;
                        // after 300 ms all four slots are shown again, repeated posts changing
                        // nothing further.
                        case DragEvent.ACTION_DRAG_ENDED:
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    for (View wheelView : wheelViews) {
                                        wheelView.setVisibility(View.VISIBLE);
                                    }
                                }
                            }, 300);
                            break;
                        default:
                            break;
                    }

                    // Returning true on every action keeps each slot registered as a drop receiver
                    // for the whole drag.
                    return true;
                }
            });
        }



        mainActivity.setTitleText(R.string.adjust_wheel_title);
    }
}
