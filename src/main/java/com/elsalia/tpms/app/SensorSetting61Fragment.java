/*
 * Gives six wheel slots whose sensor serial numbers can be swapped by long-press drag-and-drop,
 * and saves the final arrangement into the car record. initViews reads the car element from the
 * fragment arguments, fills each slot from the tire with the matching 1-based Location, and
 * installs long-click, touch and drag listeners on all slots. The pressed slot is kept in
 * dragSource, the slot under the drag in dropTarget, and on drop the serial texts of the two are
 * swapped. checkReady rebuilds TireList from the slot texts in order, updates the car list in the
 * main activity, shows a notice and disconnects the device.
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

public class SensorSetting61Fragment extends BaseFragment {

    /**
     * Slots in Location order; position in this list is what becomes a tire's Location when
     * saving.
     */
    private ArrayList<View> wheelViews;
    /**
     * Slot most recently reported under the drag; reset to null after each drop.
     */
    private View dropTarget = null;
    /**
     * Slot touched at ACTION_DOWN, already set by the time the long press begins the drag.
     */
    private View dragSource = null;
    private WebServiceDO.CarElementDO carElement;

    /**
     * Places the car element in the arguments under the key initViews and checkReady look up.
     */
    public static SensorSetting61Fragment newInstance(WebServiceDO.CarElementDO carElement) {

        SensorSetting61Fragment fragment = new SensorSetting61Fragment();

        Bundle args = new Bundle();
        args.putSerializable("BUNDLE_CAR_ELEMENT_DO", carElement);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must supply slots icl1 to icl6, each with tvWheelId and tvNo.
        return LayoutInflater.from(mainActivity).inflate(R.layout.fragment_sensor_setting_6_1, null);
    }

    @Override
    protected void refreshView() {
        mainActivity.setTitleText(R.string.adjust_wheel_title);
    }

    @Override
    protected boolean checkReady() {

        WebServiceDO.CarElementDO carElement = (WebServiceDO.CarElementDO)
                getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");

        // Clearing first means only serials currently shown end up in TireList; tires with
        // Locations above 6 are dropped by the save.
        carElement.TireList.clear();

        // Loop variable is the Location, 1 to 6; the slot is at i - 1.
        for (int i = 1; i <= wheelViews.size(); i++) {
            View wheelView = wheelViews.get(i - 1);
            TextView tvWheelId = wheelView.findViewById(R.id.tvWheelId);
            // Empty slots are skipped: with serials only in slots 1 and 6, TireList gets Locations
            // 1 and 6.
            if (!tvWheelId.getText().toString().equals("")) {
                // An enclosing WebServiceDO instance is required because TireElementDO is an inner
                // class.
                WebServiceDO.TireElementDO tire = new WebServiceDO().new TireElementDO();
                tire.Location = i;
                tire.SerialNumber = tvWheelId.getText().toString();
                carElement.TireList.add(tire);
            }
        }

        mainActivity.updateCarList(carElement);

        showToast(mainActivity.getString(R.string.save_data_notice));

        disconnectDevice();

        // checkReady returns true whatever the slot contents.
        return true;
    }

    @Override
    protected void initViews(final View rootView) {

        carElement = (WebServiceDO.CarElementDO)
                getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");

        wheelViews = new ArrayList<>();

        //配置 wheelViews =======================================================
        final View wheelView1 = rootView.findViewById(R.id.icl1);
        // Order of these adds maps icl1 to icl6 onto Locations 1 to 6.
        wheelViews.add(wheelView1);
        final View wheelView2 = rootView.findViewById(R.id.icl2);
        wheelViews.add(wheelView2);
        final View wheelView3 = rootView.findViewById(R.id.icl3);
        wheelViews.add(wheelView3);
        final View wheelView4 = rootView.findViewById(R.id.icl4);
        wheelViews.add(wheelView4);
        final View wheelView5 = rootView.findViewById(R.id.icl5);
        wheelViews.add(wheelView5);
        final View wheelView6 = rootView.findViewById(R.id.icl6);
        wheelViews.add(wheelView6);

        // The menu switches to SettingFragment with the argument record, which has no on-screen
        // swaps until checkReady writes them.
        mainActivity.setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingFragment fragment = SettingFragment.newInstance(carElement);
                showFragment(fragment);
            }
        });

        for (int idx = 0; idx < wheelViews.size(); idx++) {
            TextView tvWheelId = wheelViews.get(idx).findViewById(R.id.tvWheelId);
            // Matches idx against Location - 1: Location 5 fills idx 4; a Location outside 1..6
            // fills nothing, and a repeated Location shows the last matching tire.
            for (WebServiceDO.TireElementDO tire : carElement.TireList) {
                if (idx == tire.Location - 1) {
                    tvWheelId.setText(tire.SerialNumber);
                }
            }

            TextView tvNo = wheelViews.get(idx).findViewById(R.id.tvNo);
            // Two-digit number, so idx 5 reads "06".
            tvNo.setText(String.format("%02d", idx + 1));

            final View wheelView = wheelViews.get(idx);

            wheelView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Hidden while dragged; the drop handler and the delayed drag-end runnable
                    // bring it back.
                    wheelView.setVisibility(View.INVISIBLE);
                    TextView tvWheelId = v.findViewById(R.id.tvWheelId);
                    ClipData.Item item = new ClipData.Item(tvWheelId.getText().toString());

                    String[] mimeTypes = {"text/plain"};
                    // The serial travels as plain text in the clip, but the swap uses the texts of
                    // dragSource and dropTarget.
                    ClipData data = new ClipData(tvWheelId.getText().toString(), mimeTypes, item);

                    View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(wheelView);
                    v.startDrag(data, dragShadowBuilder, null, 0);

                    return true;
                }
            });

            // ACTION_DOWN precedes the long click, so the pressed slot is known before the drag
            // starts.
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
                    // False keeps the touch flowing to the view so the long click can still fire.
                    return false;
                }
            });


            wheelView.setOnDragListener(new View.OnDragListener() {

                @Override
                public boolean onDrag(View v, DragEvent event) {

                    switch (event.getAction()) {
                        // Later reports replace earlier ones; the last slot reported is where the
                        // swap goes.
                        case DragEvent.ACTION_DRAG_LOCATION:
                            dropTarget = v;
                            break;
                        case DragEvent.ACTION_DROP:

                            // A drop of source "S1" onto target "S4" leaves "S4" in the source and
                            // "S1" in the target; the target is also made visible.
                            if (dropTarget != null) {
                                TextView targetWheelId = dropTarget.findViewById(R.id.tvWheelId);
                                TextView sourceWheelId = dragSource.findViewById(R.id.tvWheelId);

                                String sourceSerial = sourceWheelId.getText().toString();
                                String targetSerial = targetWheelId.getText().toString();

                                targetWheelId.setText(sourceSerial);
                                sourceWheelId.setText(targetSerial);
                                dropTarget.setVisibility(View.VISIBLE);
                            }


                            // The source is shown again even without a target, then both
                            // references are reset.
                            dragSource.setVisibility(View.VISIBLE);
                            dropTarget = null;
                            dragSource = null;
                            rootView.invalidate();
                            break;
                        // Every accepting slot gets this event and queues a runnable; 300 ms later
                        // all six slots are visible, including after a release outside any slot.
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

                    // True for every action, ACTION_DRAG_STARTED included, keeps each slot
                    // receiving events for the rest of the drag.
                    return true;
                }
            });
        }



        mainActivity.setTitleText(R.string.adjust_wheel_title);
    }
}
