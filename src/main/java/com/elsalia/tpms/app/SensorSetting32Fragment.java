/*
 * Lets the user move sensor serial numbers between three wheel slots by long-press drag-and-drop,
 * then writes the resulting arrangement back into the car record. initViews reads the car element
 * from the fragment arguments, shows each tire's serial in the slot matching its 1-based Location,
 * and attaches long-click, touch and drag listeners to every slot. The touch listener records
 * dragSource, the drag listener records dropTarget as the drag moves, and a drop swaps the two
 * slots' serial texts. checkReady rebuilds TireList from the slot texts, passes it to the main
 * activity, shows a notice and disconnects the device.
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

public class SensorSetting32Fragment extends BaseFragment {

    /**
     * Slot views in Location order: index 0 is Location 1, so list order decides which Location
     * each serial is saved under in checkReady.
     */
    private ArrayList<View> wheelViews;
    /**
     * Slot the drag last moved over, set by ACTION_DRAG_LOCATION and reset after each drop; still
     * null at drop means no position was reported.
     */
    private View dropTarget = null;
    /**
     * Slot the finger went down on, recorded by the touch listener before the long press starts
     * the drag; read and reset on drop.
     */
    private View dragSource = null;
    private WebServiceDO.CarElementDO carElement;

    /**
     * Stores the car element as a serializable argument under the key that initViews and
     * checkReady read back.
     */
    public static SensorSetting32Fragment newInstance(WebServiceDO.CarElementDO carElement) {

        SensorSetting32Fragment fragment = new SensorSetting32Fragment();

        Bundle args = new Bundle();
        args.putSerializable("BUNDLE_CAR_ELEMENT_DO", carElement);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The layout must hold slots icl1 to icl3, each containing tvWheelId and tvNo, since initViews
     * looks them up by those ids.
     */
    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return LayoutInflater.from(mainActivity).inflate(R.layout.fragment_sensor_setting_3_2, null);
    }

    @Override
    protected void refreshView() {
        mainActivity.setTitleText(R.string.adjust_wheel_title);
    }

    @Override
    protected boolean checkReady() {

        WebServiceDO.CarElementDO carElement = (WebServiceDO.CarElementDO)
                getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");

        // TireList is emptied and rebuilt from what the slots show, so a tire whose Location has
        // no slot does not survive the save.
        carElement.TireList.clear();

        // i starts at 1 so it serves directly as the Location, while i - 1 indexes wheelViews.
        for (int i = 1; i <= wheelViews.size(); i++) {
            View wheelView = wheelViews.get(i - 1);
            TextView tvWheelId = wheelView.findViewById(R.id.tvWheelId);
            // Blank slots add no tire: slots "A", "", "C" give Location 1 "A" and Location 3 "C".
            if (!tvWheelId.getText().toString().equals("")) {
                // TireElementDO is an inner class, so creating it needs an enclosing WebServiceDO
                // instance.
                WebServiceDO.TireElementDO tire = new WebServiceDO().new TireElementDO();
                tire.Location = i;
                tire.SerialNumber = tvWheelId.getText().toString();
                carElement.TireList.add(tire);
            }
        }

        mainActivity.updateCarList(carElement);

        showToast(mainActivity.getString(R.string.save_data_notice));

        disconnectDevice();

        // Returns true on every path, so this screen never blocks on a failed check.
        return true;
    }

    @Override
    protected void initViews(final View rootView) {

        carElement = (WebServiceDO.CarElementDO)
                getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");

        // Slots are added in icl1 to icl3 order, which fixes them as Locations 1 to 3.
        wheelViews = new ArrayList<>();

        //配置 wheelViews =======================================================
        final View wheelView1 = rootView.findViewById(R.id.icl1);
        wheelViews.add(wheelView1);
        final View wheelView2 = rootView.findViewById(R.id.icl2);
        wheelViews.add(wheelView2);
        final View wheelView3 = rootView.findViewById(R.id.icl3);
        wheelViews.add(wheelView3);

        // The menu opens SettingFragment with the car record from the arguments; slot swaps are
        // not written into that record until checkReady runs.
        mainActivity.setMenuListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingFragment fragment = SettingFragment.newInstance(carElement);
                showFragment(fragment);
            }
        });

        for (int idx = 0; idx < wheelViews.size(); idx++) {
            TextView tvWheelId = (TextView) wheelViews.get(idx).findViewById(R.id.tvWheelId);
            // A tire fills the slot whose index equals Location - 1, e.g. Location 3 goes to idx
            // 2; Locations outside 1..3 appear nowhere, and two tires with the same Location leave
            // the later one shown.
            for (WebServiceDO.TireElementDO tire : carElement.TireList) {
                if (idx == tire.Location - 1) {
                    tvWheelId.setText(tire.SerialNumber);
                }
            }

            TextView tvNo = (TextView) wheelViews.get(idx).findViewById(R.id.tvNo);
            // Two-digit slot label: idx 0 shows "01", idx 2 shows "03".
            tvNo.setText(String.format("%02d", idx + 1));

            final View wheelView = wheelViews.get(idx);

            wheelView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Hides the slot while its shadow is dragged so it looks lifted out; the drop
                    // and drag-end handlers show it again.
                    wheelView.setVisibility(View.INVISIBLE);
                    TextView tvWheelId = v.findViewById(R.id.tvWheelId);
                    ClipData.Item item = new ClipData.Item(tvWheelId.getText().toString());

                    String[] mimeTypes = {"text/plain"};
                    // The clip carries the serial as plain text, but the drop handler reads
                    // serials from dragSource and dropTarget instead.
                    ClipData data = new ClipData(tvWheelId.getText().toString(), mimeTypes, item);

                    View.DragShadowBuilder dragShadowBuilder = new View.DragShadowBuilder(wheelView);
                    v.startDrag(data, dragShadowBuilder, null, 0);

                    return true;
                }
            });

            // ACTION_DOWN arrives before the long press fires, so dragSource is already set when
            // the drag begins.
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
                    // Returning false lets the view keep handling the touch, which is how the long
                    // click still gets detected.
                    return false;
                }
            });


            wheelView.setOnDragListener(new View.OnDragListener() {

                @Override
                public boolean onDrag(View v, DragEvent event) {

                    switch (event.getAction()) {
                        // Each position report overwrites dropTarget, so the last slot reported
                        // becomes the drop target.
                        case DragEvent.ACTION_DRAG_LOCATION:
                            dropTarget = v;
                            break;
                        case DragEvent.ACTION_DROP:

                            // Swaps the two serials: source "A1" dropped on target "B2" leaves the
                            // target showing "A1" and the source "B2"; dropping on the source
                            // itself changes nothing.
                            if (dropTarget != null) {
                                TextView targetWheelId = dropTarget.findViewById(R.id.tvWheelId);
                                TextView sourceWheelId = dragSource.findViewById(R.id.tvWheelId);

                                String sourceSerial = sourceWheelId.getText().toString();
                                String targetSerial = targetWheelId.getText().toString();

                                targetWheelId.setText(sourceSerial);
                                sourceWheelId.setText(targetSerial);
                                dropTarget.setVisibility(View.VISIBLE);
                            }


                            // The source reappears whether or not a target was found, then both
                            // references are reset for the next drag.
                            dragSource.setVisibility(View.VISIBLE);
                            dropTarget = null;
                            dragSource = null;
                            rootView.invalidate();
                            break;
                        // Every slot that accepted the drag gets this event, so several identical
                        // runnables may be queued; each makes all slots visible after 300 ms,
                        // which also covers a release outside any slot.
                        case DragEvent.ACTION_DRAG_ENDED:
                            // Handler() binds to the current thread's looper, here the UI thread
                            // that delivers drag events.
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

                    // Returning true for every action, ACTION_DRAG_STARTED included, makes each
                    // slot accept the drag and keep receiving its events.
                    return true;
                }
            });
        }



        mainActivity.setTitleText(R.string.adjust_wheel_title);
    }
}
