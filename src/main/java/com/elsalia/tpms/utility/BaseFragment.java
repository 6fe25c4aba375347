/*
 * Base for fragments that must live inside MainActivity: onAttach stores the host, and later
 * helpers use it for permissions, the BLE manager, the sliding menu and the action bar.
 * onCreateView is a fixed template calling createContentView, initViews and afterViewCreated in
 * that order. Subclasses also supply refreshView and checkReady, which refresh and isReady expose.
 * The class also builds non-cancelable dialogs and toasts, stacks fragments over flContent, and
 * blanks tire status blocks; camera permission uses request code 702 in both the request and the
 * result handler.
 */
package com.elsalia.tpms.utility;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.tpms.app.MainActivity;
import com.elsalia.tpms.app.R;

public abstract class BaseFragment extends Fragment {
    public MainActivity mainActivity;

    /**
     * The code 702 must match the check in onRequestPermissionsResult, which leaves the screen on
     * denial.
     */
    private void requestCameraPermission() {
        requestPermissions(new String[]{"android.permission.CAMERA"}, 702);
    }

    /**
     * Each button is added only when its listener is non-null, so a text id passed with a null
     * listener is ignored, and an iconId of 0 or below means no icon. The builder is returned
     * unshown, and back or outside taps cannot dismiss the dialog.
     */
    protected AlertDialog.Builder buildDialogWithIds(int iconId, int titleId, int messageId,
                                     int positiveId, DialogInterface.OnClickListener positiveListener,
                                     int negativeId, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(titleId).setMessage(messageId);

        if (iconId > 0) {
            builder.setIcon(iconId);
        }

        if (positiveListener != null) {
            builder.setPositiveButton(positiveId, positiveListener);
        }

        if (negativeListener != null) {
            builder.setNegativeButton(negativeId, negativeListener);
        }

        builder.setCancelable(false);

        return builder;
    }

    /**
     * Follows the same rules as buildDialogWithIds, taking strings instead of resource ids.
     */
    protected AlertDialog.Builder buildDialogWithText(int iconId, String title, String message,
                                      String positiveText, DialogInterface.OnClickListener positiveListener,
                                      String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(title).setMessage(message);

        if (iconId > 0) {
            builder.setIcon(iconId);
        }

        if (positiveListener != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }

        if (negativeListener != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }

        builder.setCancelable(false);

        return builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This order lets initViews find the views createContentView built, and afterViewCreated
        // sees them already set up.
        View view = createContentView(inflater, container, savedInstanceState);
        initViews(view);
        afterViewCreated(view);

        // Consume all touches on the fragment's root view
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true keeps taps from reaching the fragment underneath, since
                // showFragment adds fragments on top of one another in flContent.
                return true;
            }
        });

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] results) {
        // Only code 702 is handled: an empty result from a cancelled request, or anything but one
        // grant, calls onBackPressed, so results {PERMISSION_DENIED} leaves the screen. A grant
        // does nothing here, so the caller must run its camera step again.
        if (requestCode == 702 &&
                (results.length != 1 || results[0] != PackageManager.PERMISSION_GRANTED)) {
            mainActivity.onBackPressed();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host is not a MainActivity; mainActivity stays null
        // until this runs, so helpers that use it need an attached fragment.
        this.mainActivity = (MainActivity) activity;
    }

    /**
     * Blanks one tire block back to its disabled state. It also clears the view tag and wheelLabel's
     * color filter, which clearTireStatus leaves alone. Both views' backgrounds must be non-null.
     */
    public void resetTireViews(View view, TextView wheelLabel) {
        // None of these lookups are null-checked, so every id must exist inside view.
        TextView number = (TextView) view.findViewById(R.id.tvNo);
        TextView pressure = (TextView) view.findViewById(R.id.tvWheelPressure);
        TextView temperature = (TextView) view.findViewById(R.id.tvWheelTemp);
        TextView pressureUnit = (TextView) view.findViewById(R.id.tvInit);
        ImageView connectStatus = (ImageView) view.findViewById(R.id.ivConnectStatus);
        ImageView decompressStatus = (ImageView) view.findViewById(R.id.ivDecompressionStatus);
        ImageView pressureStatus = (ImageView) view.findViewById(R.id.ivPressureStatus);
        ImageView tempStatus = (ImageView) view.findViewById(R.id.ivTempureStataus);
        ImageView batteryStatus = (ImageView) view.findViewById(R.id.ivBatteryStatus);

        pressure.setText("");
        temperature.setText("");
        pressureUnit.setText("");
        connectStatus.setImageResource(R.drawable.status_connect_disable);
        decompressStatus.setImageResource(R.drawable.status_decompression_normal);
        pressureStatus.setImageResource(R.drawable.status_pressure_normal);
        tempStatus.setImageResource(R.drawable.status_tempure_normal);
        batteryStatus.setImageResource(R.drawable.status_battery_normal);
        view.setTag(null);

        wheelLabel.getBackground().clearColorFilter();
        number.getBackground().clearColorFilter();
    }

    protected abstract void refreshView();

    protected abstract boolean checkReady();

    public void disconnectDevice() {
        try {
            // Any exception from getting the BLE manager or disconnecting, including one from a
            // null mainActivity, is printed and dropped.
            this.mainActivity.getBleManager().disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void refresh() {
        refreshView();
    }

    public boolean isReady() {
        return checkReady();
    }

    protected boolean checkCameraPermission() {
        // Below Android M the permission is granted at install, so true is returned without a
        // check. On M and above a missing grant starts the request and returns false, and the
        // answer arrives later in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();

            return false;
        }

        return true;
    }

    public void onOrientationChanged(Configuration newConfig) {
        // Sliding is turned off first and turned back on only for portrait, so any other
        // orientation value leaves it off and the action bar unchanged.
        mainActivity.slidingMenu.setSlidingEnabled(false);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mainActivity.getSupportActionBar().hide();

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mainActivity.getSupportActionBar().show();
            mainActivity.slidingMenu.setSlidingEnabled(true);
        }

        // Detaching and reattaching the same fragment rebuilds its view through onCreateView,
        // which loads the layout for the new orientation.
        FragmentTransaction t = getFragmentManager().beginTransaction();
        t.detach(BaseFragment.this);
        t.attach(BaseFragment.this);
        t.commit();

        // commit only schedules the transaction, so refreshView is posted one second later on the
        // calling thread's looper instead of being called at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView();
            }
        }, 1000);
    }

    public void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // The four animations are enter, exit, pop-enter and pop-exit, in that order.
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_in_left,
                R.anim.slide_out_left, R.anim.slide_out_right);
        // add keeps the current fragment in flContent beneath the new one, and the unnamed back
        // stack entry lets Back remove the new one again.
        transaction.add(R.id.flContent, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    protected abstract void initViews(View source);

    protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected void afterViewCreated(View source) {
    }

    protected void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }


    protected AlertDialog.Builder createViewDialog(View view) {
        // Uses the attached MainActivity as context, so onAttach must have run; the returned
        // builder is not shown.
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setView(view);
        builder.setCancelable(false);

        return builder;
    }

    /**
     * Like resetTireViews, but the tag and the wheel label keep their state.
     */
    public void clearTireStatus(View view) {
        TextView number = (TextView) view.findViewById(R.id.tvNo);
        TextView pressure = (TextView) view.findViewById(R.id.tvWheelPressure);
        TextView temperature = (TextView) view.findViewById(R.id.tvWheelTemp);
        TextView pressureUnit = (TextView) view.findViewById(R.id.tvInit);
        ImageView connectStatus = (ImageView) view.findViewById(R.id.ivConnectStatus);
        ImageView decompressStatus = (ImageView) view.findViewById(R.id.ivDecompressionStatus);
        ImageView pressureStatus = (ImageView) view.findViewById(R.id.ivPressureStatus);
        ImageView tempStatus = (ImageView) view.findViewById(R.id.ivTempureStataus);
        ImageView batteryStatus = (ImageView) view.findViewById(R.id.ivBatteryStatus);

        pressure.setText("");
        temperature.setText("");
        pressureUnit.setText("");
        connectStatus.setImageResource(R.drawable.status_connect_disable);
        decompressStatus.setImageResource(R.drawable.status_decompression_normal);
        pressureStatus.setImageResource(R.drawable.status_pressure_normal);
        tempStatus.setImageResource(R.drawable.status_tempure_normal);
        batteryStatus.setImageResource(R.drawable.status_battery_normal);

        number.getBackground().clearColorFilter();
    }

    protected AppCompatDialog createLayoutDialog(int resId) {
        AppCompatDialog dialog = new AppCompatDialog(getActivity());
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
                WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        window.setGravity(Gravity.CENTER);
        // A ColorDrawable with no color is transparent, so only the inflated layout shows.
        window.setBackgroundDrawable(new ColorDrawable());
        // requestFeature must come before setContentView, or Android throws an
        // AndroidRuntimeException.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        // Inflating with a null root drops the layout_ attributes of the layout's top view.
        dialog.setContentView(LayoutInflater.from(getActivity()).inflate(resId, null));
        dialog.setCancelable(false);

        return dialog;
    }

    protected void showToastRes(int resId) {
        Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT).show();
    }
}
