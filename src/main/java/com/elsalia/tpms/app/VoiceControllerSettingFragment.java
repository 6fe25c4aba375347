/*
 * initViews reads the car from the arguments, builds its packets through buildPackets and hands
 * them to the activity's BleManager, whose listener updates the progress bar and the state text.
 * BleManager posts each state on the main thread, so the listener may touch the views directly.
 * The transfer begins as soon as the views exist.
 */
package com.elsalia.tpms.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.BleManager;
import com.elsalia.tpms.utility.HexLocationPacketBuilder;
import com.elsalia.tpms.utility.QuadWheelPacketBuilder;
import com.elsalia.tpms.utility.SixWheelPacketBuilder;
import com.elsalia.tpms.utility.TirePacketBuilder;
import com.elsalia.tpms.utility.TirePacketBuilder2;
import com.elsalia.tpms.utility.TriWheelAltPacketBuilder;
import com.elsalia.tpms.utility.TriWheelPacketBuilder;
import com.elsalia.tpms.utility.WebServiceDO;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends the car's sensor table, one packet per tyre, to the voice controller and shows how far it
 * got. Leaving the screen drops the connection.
 */
public class VoiceControllerSettingFragment extends BaseFragment {
    /**
     * Bound in initViews; only the listener writes to them afterwards.
     */
    private TextView tvVoiceState;
    private ProgressBar pbVoiceProgress;

    public static VoiceControllerSettingFragment newInstance(WebServiceDO.CarElementDO car) {
        VoiceControllerSettingFragment fragment = new VoiceControllerSettingFragment();
        Bundle args = new Bundle();
        args.putSerializable("BUNDLE_CAR_ELEMENT_DO", car);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void refreshView() {
        mainActivity.setTitleText(R.string.setting_title);
    }

    @Override
    protected boolean checkReady() {
        return false;
    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container is not used.
        return inflater.inflate(R.layout.fragment_voice_controller_setting, null);
    }

    @Override
    protected void initViews(View view) {
        // Stored under this key by newInstance.
        WebServiceDO.CarElementDO car = (WebServiceDO.CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
        tvVoiceState = (TextView) view.findViewById(R.id.tvVoiceState);
        pbVoiceProgress = (ProgressBar) view.findViewById(R.id.pbVoiceProgress);

        // sendPackets drops any transfer still running before this one starts.
        mainActivity.getBleManager().sendPackets(buildPackets(car), new BleManager.Listener() {
            @Override
            public void onStateChanged(int state, int sent, int total) {
                // Max and progress are set on every state. Example: with 4 packets, the bar shows
                // 0 of 4 before the first confirmed write and 2 of 4 after the second.
                pbVoiceProgress.setMax(total);
                pbVoiceProgress.setProgress(sent);
                // A state not listed leaves the text as it was.
                switch (state) {
                    case BleManager.STATE_SEARCHING:
                        tvVoiceState.setText(R.string.voice_state_searching);
                        break;
                    // Connecting and each confirmed write both show the sending text.
                    case BleManager.STATE_CONNECTED:
                    case BleManager.STATE_SENT:
                        tvVoiceState.setText(R.string.voice_state_sending);
                        break;
                    case BleManager.STATE_DONE:
                        tvVoiceState.setText(R.string.voice_state_done);
                        break;
                    case BleManager.STATE_FAILED:
                        tvVoiceState.setText(R.string.voice_state_failed);
                        break;
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        disconnectDevice();
        super.onDestroyView();
    }

    // The car's packets, built by the builder of its CarType; other types have none.
    private List<byte[]> buildPackets(WebServiceDO.CarElementDO car) {
        // CarType is compared by exact equality with each literal, so 3.1 picks
        // TriWheelPacketBuilder and 3.2 picks TriWheelAltPacketBuilder. A type not listed, such as
        // 5.0, gets an empty list; BleManager then still connects and reports STATE_DONE with 0 of
        // 0 right after service discovery.
        if (car.CarType == 2.0) {
            return new TirePacketBuilder(car).buildAllPackets();
        } else if (car.CarType == 3.1) {
            return new TriWheelPacketBuilder(car).buildAllPackets();
        } else if (car.CarType == 3.2) {
            return new TriWheelAltPacketBuilder(car).buildAllPackets();
        } else if (car.CarType == 4.0) {
            return new QuadWheelPacketBuilder(car).buildAllPackets();
        } else if (car.CarType == 6.1) {
            return new SixWheelPacketBuilder(car).buildAllPackets();
        } else if (car.CarType == 6.2) {
            return new TirePacketBuilder2(car).buildAllPackets();
        } else if (car.CarType == 38.0) {
            return new HexLocationPacketBuilder(car).buildAllPackets();
        }
        return new ArrayList<byte[]>();
    }
}
