/*
 * Builds the per-car settings screen from a car object passed in the arguments bundle, and turns
 * its rows and buttons into stored preferences, system picker launches, info dialogs and child
 * setting screens chosen by the car's CarType. The alert tone is picked in a system ringtone
 * picker started with request code 5; onActivityResult stores the result under the car's id and
 * refreshes the voice hint. checkReady hands the argument car to the activity's car list and the
 * monitor-car store, then disconnects the device. The log button copies Log.csv from internal
 * storage into a TpmsLog folder and shares it through a FileProvider URI in an email chooser.
 */
package com.elsalia.tpms.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.elsalia.tpms.utility.AlarmScheduler;
import com.elsalia.tpms.utility.BaseFragment;
import com.elsalia.tpms.utility.CameraChecker;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.WebServiceDO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class SettingFragment extends BaseFragment {
    /**
     * The car is stored as a Serializable under "BUNDLE_CAR_ELEMENT_DO". The four reads of
     * getArguments in this class use the same literal key, so a change here must be made there
     * too.
     */
    public static SettingFragment newInstance(WebServiceDO.CarElementDO carElementDO) {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putSerializable("BUNDLE_CAR_ELEMENT_DO", carElementDO);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void refreshView() {
        //Set the title
        mainActivity.setTitleText(R.string.setting_title);
    }

    /**
     * Reads the car back from the arguments, pushes it into the activity's car list, saves it as
     * the monitor car, and only then disconnects the device.
     */
    @Override
    protected boolean checkReady() {
        WebServiceDO.CarElementDO carData = (WebServiceDO.CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");

        //Update car data
        mainActivity.updateCarList(carData);

        //Set monitor car data
        PreferenceStore.getInstance(mainActivity).saveMonitorCarData(carData);

        //Disconnect device
        disconnectDevice();

        // Always true, so this check never holds the user on the screen.
        return true;
    }

    @Override
    protected void initViews(View view) {
        //Set the carImages
        mainActivity.setIllustration(R.drawable.illustration_4, "9846aadc-89ef-4ab6-b70f-f9be7897ce02");

        // car and preferenceStore are final because the anonymous listeners below capture them.
        // The alert switch and the tone result both write into this argument car.
        final WebServiceDO.CarElementDO car = (WebServiceDO.CarElementDO) getArguments().getSerializable("BUNDLE_CAR_ELEMENT_DO");
        final PreferenceStore preferenceStore = PreferenceStore.getInstance(mainActivity);

        //Voice
        RelativeLayout rlHintVoice = (RelativeLayout) view.findViewById(R.id.rlHintVoice);
        rlHintVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored per-car alarm value decides how the picker opens. A non-empty string
                // is parsed as a URI and passed as the existing selection. An empty or null value
                // opens the picker with nothing preselected. Both paths offer the system default
                // notification tone as the default entry.
                String alarmTone = preferenceStore.getAlarmValue(car.CarId);
                if (!TextUtils.isEmpty(alarmTone)) {
                    Intent intent = new Intent(
                            RingtoneManager.ACTION_RINGTONE_PICKER); //Show the ring selection picker screen
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                            mainActivity.getString(R.string.setting_select_tone));
                    intent.putExtra(
                            RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(
                            RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                            RingtoneManager
                                    .getActualDefaultRingtoneUri(
                                            getActivity(),
                                            RingtoneManager.TYPE_NOTIFICATION));
                    intent.putExtra(
                            RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                            Uri.parse(alarmTone));
                    // Started through mainActivity, not this fragment, with request code 5. The
                    // same code must be checked in onActivityResult, so the result can only arrive
                    // here if the activity passes it on.
                    mainActivity.startActivityForResult(intent, 5);
                } else {
                    Intent intent = new Intent(
                            RingtoneManager.ACTION_RINGTONE_PICKER); //Show the ring selection picker screen
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                            RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                            mainActivity.getString(R.string.setting_select_tone));
                    intent.putExtra(
                            RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
                    intent.putExtra(
                            RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                            RingtoneManager
                                    .getActualDefaultRingtoneUri(
                                            getActivity(),
                                            RingtoneManager.TYPE_NOTIFICATION));
                    mainActivity.startActivityForResult(intent, 5);
                }
            }
        });

//Record interval
        final TextView recordIntervalView = (TextView) view.findViewById(R.id.tvRecordInterval);
        // The label is the stored interval followed by the unit string, e.g. 10 and a unit of
        // "min" give "10min".
        recordIntervalView.setText(String.valueOf(preferenceStore.getRecordInterval()) + getString(R.string.setting_record_interval_unit));
        RelativeLayout rlRecordInterval = (RelativeLayout) view.findViewById(R.id.rlRecordInterval);
        rlRecordInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(mainActivity);
                dialog.setTitle(R.string.note_title);
                dialog.setItems(R.array.record_interval_time, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The chosen index is mapped back into the same array the dialog lists, so
                        // every entry of record_interval_time must be a plain integer string, or
                        // parseInt throws. With an array of {"5","10","30"} and which = 1, the
                        // interval becomes 10.
                        String[] intervals = getResources().getStringArray(
                                R.array.record_interval_time);
                        int interval = Integer.parseInt(intervals[which]);
                        preferenceStore.setRecordInterval(interval);
                        // The label and the alarm both re-read the interval from the store, not
                        // from the parsed value, so they show and schedule what was actually
                        // saved. The repeating alarm is restarted right away with the new
                        // interval.
                        recordIntervalView.setText(String.valueOf(preferenceStore.getRecordInterval()) + getString(R.string.setting_record_interval_unit));
                        AlarmScheduler scheduler = new AlarmScheduler(mainActivity);
                        scheduler.startRepeatingAlarm(preferenceStore.getRecordInterval());
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        //Sensor setting
        Button btnSensorSetting = (Button) view.findViewById(R.id.btnSensorSetting);
        btnSensorSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen learn method and the car's type decide which sensor screen opens; see
                // showLearnMethodDialog.
                showLearnMethodDialog(car);
            }
        });

        //Wheel setting
        Button btnWheelSetting = (Button) view.findViewById(R.id.btnWheelSetting);
        btnWheelSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The wheel setting screen gets the same car object this screen holds.
                MonitorSettingFragment fragment = MonitorSettingFragment.newInstance(car);
                showFragment(fragment);
            }
        });

        //Car setting
        Button btnCarSetting = (Button) view.findViewById(R.id.btnCarSetting);
        btnCarSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CarSettingFragment carSettingFragment = CarSettingFragment.newInstance(car);
                showFragment(carSettingFragment);
            }
        });

        //adjust Wheel setting technician user
        Button btnAdjustWheelSetting = (Button) view.findViewById(R.id.btnAdjustWheelSetting);
        btnAdjustWheelSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Despite the name, this pushes a car-type-specific adjust screen and then shows a
                // note dialog over it.
                showExchangeDialog(car);


            }
        });

        //About
        Button btnAbout = (Button) view.findViewById(R.id.btnAbout);
        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AboutFragment fragment = AboutFragment.newInstance();
                showFragment(fragment);
            }
        });

        //VoiceLearning
        Button btnVoiceLearning = (Button) view.findViewById(R.id.btnVoiceControllerSettingLearning);
        btnVoiceLearning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The screen is pushed first and the dialog is built after it, so the confirm-only
                // info dialog appears over the voice controller screen. Title and message use the
                // same string resource.
                VoiceControllerSettingFragment voiceLearningFragment = VoiceControllerSettingFragment.newInstance(car);
                showFragment(voiceLearningFragment);

                buildDialogWithIds(0, R.string.setting_voice_controller_setting_learning, R.string.setting_voice_controller_setting_learning,
                        R.string.confrim, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, 0, null).show();

            }
        });

        //VoiceSetting
        Button btnVoiceSetting = (Button) view.findViewById(R.id.btnVoiceControllerSetting);
        btnVoiceSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the same VoiceControllerSettingFragment as the learning button above; only
                // the dialog text differs.
                VoiceControllerSettingFragment voiceControllerSettingFragment = VoiceControllerSettingFragment.newInstance(car);
                showFragment(voiceControllerSettingFragment);

//ill_voice_dongle
                buildDialogWithIds(0, R.string.setting_ill_voice_dongle_title, R.string.setting_ill_voice_dongle,
                        R.string.confrim, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }, 0, null).show();

            }
        });

        //Alert switch
        final TextView hintSwitchView = (TextView) view.findViewById(R.id.tvHintSwitchTitle);
        Switch swSwitch = (Switch) view.findViewById(R.id.swSwitch);
        // The switch and its label both start from car.AlertStatus. The label is the hint text
        // with the on or off word in parentheses.
        swSwitch.setChecked(car.AlertStatus);
        if (car.AlertStatus) {
            hintSwitchView.setText(mainActivity.getString(R.string.setting_hint_switch) + "(" + mainActivity.getString(R.string.switch_on) + ")");
        } else {
            hintSwitchView.setText(mainActivity.getString(R.string.setting_hint_switch) + "(" + mainActivity.getString(R.string.switch_off) + ")");
        }
        swSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                //Set the car's alertStatus
                car.AlertStatus = isChecked;

                if (isChecked) {
                    hintSwitchView.setText(mainActivity.getString(R.string.setting_hint_switch) + "(" + mainActivity.getString(R.string.switch_on) + ")");
                } else {
                    hintSwitchView.setText(mainActivity.getString(R.string.setting_hint_switch) + "(" + mainActivity.getString(R.string.switch_off) + ")");
                }
            }
        });


        // mail send in to the log file.

        Button btnSendSetting = (Button) view.findViewById(R.id.btnSendSetting);
        btnSendSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The source log is Log.csv at the root of the app's internal files directory.
                    // Any exception that escapes is printed and dropped, so the click cannot crash
                    // the screen.
                    File logFile = new File(mainActivity.getFilesDir().getAbsolutePath() + "/Log.csv");

                    sendLogByEmail(logFile);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


        //Scan Timer

        final Button btnScanSecondView = (Button) view.findViewById(R.id.btnScanSecond);
        // The button's own text shows the scan timer. Each tap displays whatever advanceScanTimer
        // returns.
        btnScanSecondView.setText(String.valueOf(preferenceStore.getScanTimer()));
        btnScanSecondView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnScanSecondView.setText(String.valueOf(preferenceStore.advanceScanTimer()));

            }
        });


        // The hint depends only on whether the store already holds a tone for this car id.
        updateRingtoneHint(view, car);
    }

    /**
     * Chooses the screen by exact double equality on CarType: 2.0, 3.1, 3.2, 4.0, 6.1, 6.2 and
     * 38.0 each map to one fragment. Any other value leaves fragment null, so nothing is pushed,
     * but the note dialog below is still shown.
     */
    public void showExchangeDialog(WebServiceDO.CarElementDO carElementDO) {
        BaseFragment fragment = null;

        if (carElementDO.CarType == 2.0) {
            fragment = TwoWheelSettingFragment.newInstance(carElementDO);
        } else if (carElementDO.CarType == 3.1) {
            fragment = ThreeWheelSettingFragment.newInstance(carElementDO);
        } else if (carElementDO.CarType == 3.2) {
            fragment = SensorSetting32Fragment.newInstance(carElementDO);
        } else if (carElementDO.CarType == 4.0) {
            fragment = SensorSetting4Fragment.newInstance(carElementDO);
        } else if (carElementDO.CarType == 6.1) {
            fragment = SensorSetting61Fragment.newInstance(carElementDO);
        } else if (carElementDO.CarType == 6.2) {
            fragment = AdjustWheelFragment.newInstance(carElementDO);
        } else if (carElementDO.CarType == 38.0) {
            fragment = ThirtyEightWheelSettingFragment.newInstance(carElementDO);
        }

        if (fragment != null) {
            showFragment(fragment);
        }

        // Only type 38.0 gets the 38 message; every other type, including unmatched ones, gets the
        // 6 message.
        int msg = carElementDO.CarType == 38.0 ? R.string.setting_ill_exchange_38 : R.string.setting_ill_exchange_6;
        buildDialogWithIds(0, R.string.note_title, msg,
                R.string.confrim, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, 0, null).show();

    }

    @Override
    protected View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting, null);
        // Every time the view is created, the whole activity is forced into portrait, not just
        // this fragment.
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled, so a cancelled picker leaves the stored tone and the car
        // untouched. Request code 5 must match the code used when the picker is launched from the
        // voice row.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 5:
                    // A non-null picked URI is written to the store under CarId before
                    // updateRingtoneHint runs, because the hint reads the store and not car.Ring.
                    // saveRingtone then sends the updated car to the activity's car list.
                    Uri uri = intent
                            .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    Bundle args = getArguments();
                    if (uri != null) {
                        WebServiceDO.CarElementDO car = (WebServiceDO.CarElementDO) args.getSerializable("BUNDLE_CAR_ELEMENT_DO");

                        PreferenceStore preferenceStore = PreferenceStore.getInstance(mainActivity);
                        preferenceStore.setAlarmValue(car.CarId, uri.toString());
                        car.Ring = uri.toString();
                        updateRingtoneHint(getView(), car);

                        saveRingtone(uri, car);
                    } else {
                        // A null picked URI clears both car.Ring and the stored alarm value, so
                        // the hint falls back to the unset text. The car list is not updated in
                        // this branch.
                        WebServiceDO.CarElementDO car = (WebServiceDO.CarElementDO) args.getSerializable("BUNDLE_CAR_ELEMENT_DO");

                        car.Ring = null;

                        PreferenceStore preferenceStore = PreferenceStore.getInstance(mainActivity);
                        preferenceStore.setAlarmValue(car.CarId, null);

                        updateRingtoneHint(getView(), car);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Picks one of two hint strings purely from whether the stored alarm value for car.CarId is
     * empty; car.Ring is not consulted. The view passed in must contain tvHintVoice.
     */
    private void updateRingtoneHint(View view, WebServiceDO.CarElementDO car) {
        //Hint voice
        if (TextUtils.isEmpty(PreferenceStore.getInstance(mainActivity).getAlarmValue(car.CarId))) {
            ((TextView) view.findViewById(R.id.tvHintVoice)).setText(R.string.ringtone_set);
        } else {
            ((TextView) view.findViewById(R.id.tvHintVoice)).setText(R.string.ringstone_setting);
        }
    }

    //保存鈴聲資料
    public void saveRingtone(Uri uri, WebServiceDO.CarElementDO car) {

        // The same whole URI as the stored alarm value, so car.Ring and the store agree before the
        // car list is updated.
        car.Ring = uri.toString();

        //Update car element
        mainActivity.updateCarList(car);
    }

    /**
     * The index i of the tapped item does two things. It chooses a step taken first: 0 shows the
     * deflation info dialog, 1 sets the enter-ID illustration, 2 sets the QR illustration. It is
     * then passed unchanged to the sensor fragment as its method. Index 2 needs a camera.
     */
    public void showLearnMethodDialog(final WebServiceDO.CarElementDO car) {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(mainActivity);
        dialog.setTitle(R.string.dilaog_sensor_learn_method);
        dialog.setItems(R.array.dialog_sensor_learn_method_array, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Inside this listener, dialog is the DialogInterface parameter, which shadows the
                // outer builder variable of the same name.
                switch (i) {
                    case 0:
                        buildDialogWithIds(0, R.string.setting_ill_defl_title, R.string.setting_ill_defl,
                                R.string.confrim, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                }, 0, null).show();
                        break;
                    case 1:
                        mainActivity.setIllustration(R.drawable.illustration_enter_id, "d5a453ea-7904-45e0-8624-1c56a9a73ce6");
                        break;
                    case 2:
                        if (CameraChecker.isCameraAvailable(mainActivity)) {
                            mainActivity.setIllustration(R.drawable.illustration_enter_qr, "0100391a-8b8e-4a35-b40b-9c93b4eb5db3");
                        } else {
                            Toast.makeText(mainActivity, R.string.camera_unavailable, Toast.LENGTH_LONG).show();
                            // Returning here skips the navigation below, so no sensor screen opens
                            // for the QR method when no camera is available.
                            return;
                        }
                        break;
                }
                //宣告空的 Fragment 物件。

                BaseFragment fragment = null;

                //判斷如果車種為二輪車
                if (car.CarType == 2.0) {
                    //将Fragment资料取代为二轮设定画面。
                    fragment = SensorSettingFragment.newInstance(car, i);

                    //判斷如果車種為四輪車
                } else if (car.CarType == 4.0) {
                    //将Fragment资料取代为四轮设定画面。
                    fragment = SensorSettingFragment4.newInstance(car, i);

                    //判斷如果車種為31車
                } else if (car.CarType == 3.1) {
                    //将Fragment资料取代为31轮设定画面，扫描、输入
                    fragment = SensorSettingFragment31.newInstance(car, i);

                    //判斷如果車種為32車
                } else if (car.CarType == 3.2) {
                    //将Fragment资料取代为32轮设定画面，扫描、输入
                    fragment = SensorSettingFragment32.newInstance(car, i);

                    //判斷如果車種為6.1車
                } else if (car.CarType == 6.1) {
                    //将Fragment资料取代为6.1轮设定画面，扫描、输入
                    fragment = SensorSettingFragment61.newInstance(car, i);

                    //判斷如果車種為6.2車
                } else if (car.CarType == 6.2) {
                    //将Fragment资料取代为6.2轮设定画面，扫描、输入
                    fragment = SensorSettingFragment62.newInstance(car, i);

                    //判斷如果車種為38車
                } else if (car.CarType == 38.0) {
                    //将Fragment资料取代为38轮设定画面，扫描、输入
                    fragment = SensorSettingFragment38.newInstance(car, i);
                } else {
                    // Car types outside the seven listed close the dialog and open no screen.
                    dialog.dismiss();
                    return;
                }

                //进行画面切换-传递刚取得的Fragment物件。
                showFragment(fragment);
                //关闭对话盒。
                dialog.dismiss();
            }
        });
        // create() then show() shows the list. A tap on an item runs the listener above with that
        // item's index.
        dialog.create().show();
    }


    //======================================================================================================
    //Copy the log file
    private boolean copyLogFile(File fromFile, File toDirFile) throws IOException {
        // toDirFile is a directory; the copy goes to toDirFile/Log.csv and overwrites any earlier
        // copy there.
        File toFile = toDirFile;

        InputStream fosfrom = new FileInputStream(fromFile);
        OutputStream fosto = new FileOutputStream(toFile + "/Log.csv");
        // Copies in 1024-byte chunks until read returns -1. A 2500-byte log is written as 1024,
        // 1024 and then 452 bytes.
        byte bt[] = new byte[1024];
        int c;
        while ((c = fosfrom.read(bt)) != -1) {
            fosto.write(bt, 0, c);
        }
        fosfrom.close();
        fosto.flush();
        fosto.close();

        // Returns true whenever it finishes. Failures arrive as IOException, such as
        // FileNotFoundException when no source log exists.
        return true;
    }

    //Send the log file by e-mail
    public void sendLogByEmail(File fromFile) {
        try {
            // TpmsLog sits directly under the files directory, so a single-level mkdir is enough.
            File fileDir = new File(mainActivity.getFilesDir().getAbsolutePath() + "/TpmsLog");
            if (!fileDir.exists()) {
                fileDir.mkdir();
            }
            // The copy runs before the intent is built. If it fails, the catch below shows the
            // no_log_data toast and no chooser opens.
            copyLogFile(fromFile, fileDir);

            String path = fileDir.getAbsolutePath() + "/Log.csv";
            if (path != null) {
                Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // Recipient and body are empty, so the user fills them in the mail app. The
                // subject carries the time of sending, formatted by DateFormat.
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        ""});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TPMS Log " + android.text.format.DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date()).toString());
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                File file = new File(path);
                // The toast only warns; execution still goes on to build the URI and send.
                if (!file.exists() || !file.canRead()) {
                    Toast.makeText(mainActivity, "Attachment Error", Toast.LENGTH_SHORT).show();
                }
                // The authority string must match a FileProvider that covers the TpmsLog folder.
                // Otherwise getUriForFile throws IllegalArgumentException, which the catch below
                // turns into the no_log_data toast.
                Uri uri = FileProvider.getUriForFile(mainActivity, "com.elsalia.tpms.app.provider", file);

                emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
                // The chooser lists every app that handles ACTION_SEND for text/plain. The
                // attachment goes as a content URI, not a raw file path.
                startActivity(Intent.createChooser(emailIntent, "Send email..."));
            }
        } catch (Exception e) {
            // Any failure in the copy, URI or launch steps lands here and shows the no_log_data
            // toast.
            showToastRes(R.string.no_log_data);
            e.printStackTrace();
        }
    }
}
