/*
 * Checks a sensor reading against the limits stored for its car and raises spoken and notification
 * alarms when a limit is broken. checkTireStatus finds each tire whose serial equals the reading
 * and picks front or rear limits from its location. It then runs checkPressure and
 * checkTemperature, plus checkDecompression when a previous pressure is given. Each failing check
 * calls announceError, which builds a message for the car type and passes it to speakAlert and
 * showErrorNotification. The outcome is written back to the matched tire record and to the
 * reading. updatePressureView and updateTemperatureView apply the same limits to icons and text
 * colours without raising alarms.
 */
package com.elsalia.tpms.utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.elsalia.tpms.app.GlobalParams;
import com.elsalia.tpms.app.R;
import com.elsalia.tpms.sensor.SensorRecords;

import java.text.MessageFormat;

public class TireStatusChecker {

    /**
     * Outcome of one reading. found means at least one tire matched, normal is the overall
     * verdict, alerted is the decompression flag, and checked means both pressure and temperature
     * passed.
     */
    public static class CheckResult {

        boolean found;
        boolean normal;
        boolean alerted;
        boolean checked;

        public CheckResult(boolean found, boolean normal, boolean alerted, boolean checked) {
            this.found = found;
            this.normal = normal;
            this.alerted = alerted;
            this.checked = checked;
        }

        public boolean getFound() {
            return this.found;
        }

        public boolean getNormal() {
            return this.normal;
        }

        public boolean getAlerted() {
            return this.alerted;
        }

        public boolean getChecked() {
            return this.checked;
        }
    }

    /**
     * Compares serials ignoring case and returns the first match's Location. It returns 0 when
     * nothing matches, and that 0 then appears in the fallback alarm messages.
     */
    private static int findTireLocation(WebServiceDO.CarElementDO car, SensorRecords.ReadingData readingData) {
        for (WebServiceDO.TireElementDO tire : car.TireList) {
            if (tire.SerialNumber.equalsIgnoreCase(readingData.serialNumber)) {
                return tire.Location;
            }
        }
        return 0;
    }

    public static CheckResult checkTireStatus(final Context context, final TextToSpeech speech,
                                              final WebServiceDO.CarElementDO car, final SensorRecords.ReadingData readingData, Float lastPressure, boolean lowBattery) {

        // 未设定车辆时视为正常
        if (car == null) {
            // With no car, the result is found=false, normal=true, alerted=false, checked=false,
            // and no alarm is raised.
            return new CheckResult(false, true, false, false);
        }

        boolean found = false;
        boolean normal = true;
        // Starts from the reading's own flag, so an alert set by an earlier call carries over to
        // this reading.
        boolean alerted = readingData.alerted;
        boolean checked = true;

        for (WebServiceDO.TireElementDO tire : car.TireList) {
            // This comparison is case-sensitive and the loop does not stop at a match, so every
            // tire with this serial is evaluated and updated. With no match the result is
            // found=false, normal=true, checked=true.
            if (tire.SerialNumber.equals(readingData.serialNumber)) {

                // 判断是否為第一輪(前或左)
                if (car.CarType == 3.2) {

                    // For car type 3.2, location 1 or lower uses front limits. For other types the
                    // cut-off is 2, so location 2 is rear on 3.2 and front elsewhere. The && chain
                    // short-circuits: a failed pressure check skips the temperature check and its
                    // alarm. normal is true on the first match; if a later tire with the same
                    // serial follows one that set it false, both checks are skipped and checked
                    // becomes false.
                    checked = ((tire.Location <= 1 ?
                            (normal && checkPressure(context, speech, true, car, readingData)) && checkTemperature(context, speech, true, car, readingData)
                            : (normal && checkPressure(context, speech, false, car, readingData)) && checkTemperature(context, speech, false, car, readingData)));

                } else {

                    checked = ((tire.Location <= 2 ?
                            (normal && checkPressure(context, speech, true, car, readingData)) && checkTemperature(context, speech, true, car, readingData)
                            : (normal && checkPressure(context, speech, false, car, readingData)) && checkTemperature(context, speech, false, car, readingData)));
                }

                boolean passed;
                // A non-null lastPressure enables the decompression check. Once alerted is set,
                // passed stays false for every reading with a lastPressure, until the flag is reset.
                if (lastPressure != null) {

                    // 放气警报 alerted=true 表示放气警报已经响起
                    if (!alerted) { // 如果放气警报没有触发
                        // checkDecompression also sets readingData.alerted when it returns true,
                        // so later calls with this reading take the branch that forces passed to
                        // false.
                        alerted = checkDecompression(context, speech, lastPressure, car, readingData);
                        if (checked && !alerted) {
                            passed = true;
                        } else {
                            passed = false;
                        }
                    } else {
                        passed = false;
                    }
                } else {
                    passed = checked;
                }

                // Low battery makes the tire abnormal even when every check passed. For example,
                // checked=true with no lastPressure gives passed=true, but lowBattery=true still
                // gives normal=false.
                if (passed && !lowBattery) {
                    normal = true;
                } else {
                    normal = false;
                }

                // The battery alarm is raised separately from the check results, so it can sound
                // in the same call as a pressure or temperature alarm.
                if (lowBattery) {
                    // 发送低电量报警
                    announceError(context, speech, car, readingData, GlobalParams.ErrorType.BATTERY_ERROR);
                }

                // The same verdict goes to the tire record and, inverted, to the reading's
                // abnormal flag.
                tire.IsStatusNormal = normal;
                readingData.abnormal = !normal;
                found = true;
            }
        }

        return new CheckResult(found, normal, alerted, checked);
    }

    /**
     * 显示错误通知
     *
     * @param context Context
     * @param message 通知消息
     */
    private static void showErrorNotification(Context context, String message) {

        // Every error notification is posted with the same fixed ID, so each new one replaces the
        // previous one instead of stacking.
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // 判断通知服务是否可用
        if (notificationManager == null) {
            return;
        }

        PreferenceStore preferenceStore = PreferenceStore.getInstance(context);

        // 获取监控车的报警音铃声
        String alarmSound = preferenceStore.getAlarmValue(preferenceStore.getMonitorCarData().CarId);

        // The ringtone setting is read for the monitored car's ID. If no ringtone is set, no sound
        // URI is attached.
        boolean hasSound = !TextUtils.isEmpty(alarmSound);

        Uri uri = null;
        if (hasSound) {
            uri = Uri.parse(alarmSound);
        }

        Notification notification;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                .build();

            String notificationChannelID = "com.elsalia.tpms.app.notification";
            // 按铃声区分通知频道ID
            if (hasSound) {
                // A channel's sound cannot be changed once the channel exists, so each ringtone
                // gets its own channel. The ID becomes the base ID plus "." and the URI's last
                // path segment.
                notificationChannelID += "." + uri.getLastPathSegment();
            }

            // 8.0以上需要使用 NotificationChannel
            NotificationChannel channel = new NotificationChannel(notificationChannelID, "Beacon Service",
                NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableVibration(true);
            channel.enableLights(true);
            // With no ringtone the URI is null, which creates a channel with no sound that still
            // vibrates and lights.
            channel.setSound(uri, audioAttributes);
            notificationManager.createNotificationChannel(channel);

            notification = new NotificationCompat.Builder(context, notificationChannelID)
                .setContentText(message)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_notification_error)
                .setColor(ContextCompat.getColor(context, R.color.notification_background))
                .build();

        } else {
            // Before Android O the channel ID is ignored. Lights, a fixed vibration pattern and
            // priority are set on the notification itself, and the pattern alternates 300 ms waits
            // and 300 ms vibrations.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "com.elsalia.tpms.app.notification")
                .setSmallIcon(R.drawable.ic_notification_error)
                .setColor(ContextCompat.getColor(context, R.color.notification_background))
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentTitle(context.getString(R.string.app_name))
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setVibrate(new long[]{300, 300, 300, 300, 300});

            if (hasSound) {
                builder.setSound(uri);
            }

            notification = builder.build();
        }

        // 发送通知消息
        notificationManager.notify(812, notification);
    }

    /**
     * 语音播报警告，依系统版本选择 speak 方法
     *
     * @param speech TextToSpeech
     * @param car    CarElementDO
     * @param text   推送文字
     */
    private static void speakAlert(TextToSpeech speech, WebServiceDO.CarElementDO car, String text) {
        // Speech is skipped when the car's AlertStatus is off or an utterance is still playing. An
        // alarm that arrives during speech is not spoken, but its notification is still posted.
        if (car.AlertStatus && !speech.isSpeaking()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_FLUSH drops anything queued, so only the newest alarm text is spoken.
                speech.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                // Older platforms need the three-argument speak call; its return status is not
                // used.
                @SuppressWarnings("deprecation")
                int status = speech.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }
    }

    /**
     * 检查放气警告
     *
     * @param context      Context
     * @param speech       TextToSpeech
     * @param lastPressure float
     * @param car          CarElementDO
     * @param readingData  ReadingData
     * @return true（触发警告），false（未触发警告）
     */
    public static boolean checkDecompression(final Context context, final TextToSpeech speech,
                                             final float lastPressure, final WebServiceDO.CarElementDO car,
                                             final SensorRecords.ReadingData readingData) {

        // lastPressure 减去读数压力值不小于 30 时，触发放气警告
        if (lastPressure - readingData.pressure < 30) {
            // Example: a last pressure of 250 against a reading of 221 gives 29, so no alert.
            // Against 220 it gives 30, which triggers.
            return false;
        } else {
            // Setting the flag on the reading makes checkTireStatus skip this check for the same
            // reading afterwards.
            readingData.alerted = true; // 标记放气警告已触发
            // A Handler built with no arguments posts to the calling thread's Looper, so this
            // method must run on a thread that has one.
            Handler handler = new Handler();
            // The spoken and posted alarm comes three seconds later, while true is returned at
            // once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    announceError(context, speech, car, readingData, GlobalParams.ErrorType.DECOMPRESSION_ERROR);
                }
            }, 3000);
            return true;
        }
    }

    /**
     * 检查胎压是否异常
     *
     * @param speech    TextToSpeech
     * @param front     boolean
     * @param car       CarElementDO
     * @param readingData ReadingData
     * @return 正常状态（true），不正常状态（false）
     */
    public static boolean checkPressure(final Context context, final TextToSpeech speech, boolean front, WebServiceDO.CarElementDO car, SensorRecords.ReadingData readingData) {

        // Both limits are strict. With a front minimum of 200 and maximum of 300, readings of 200
        // and 300 are normal and 301 is an error.
        boolean statusNormal = true;

        if (front) {

            if (readingData.pressure > car.FrontTireMaxPressure) {
                // Each broken limit announces separately.
                announceError(context, speech, car, readingData, GlobalParams.ErrorType.PREASURE_ERROR);
                statusNormal = false;
            }

            if (readingData.pressure < car.FrontTireMinPressure) {
                announceError(context, speech, car, readingData, GlobalParams.ErrorType.PREASURE_ERROR);
                statusNormal = false;
            }

        } else {

            if (readingData.pressure > car.RearTireMaxPressure) {
                announceError(context, speech, car, readingData, GlobalParams.ErrorType.PREASURE_ERROR);
                statusNormal = false;
            }

            if (readingData.pressure < car.RearTireMinPressure) {
                announceError(context, speech, car, readingData, GlobalParams.ErrorType.PREASURE_ERROR);
                statusNormal = false;
            }
        }

        return statusNormal;
    }

    /**
     * 更新胎压(ICON)
     *
     * @param car       CarElementDO
     * @param front     boolean
     * @param readingData ReadingData
     * @param imagePressure ImageView
     * @param tvPressure TextView
     * @return 正常状态（true），不正常状态（false）
     */
    public static boolean updatePressureView(WebServiceDO.CarElementDO car, boolean front, SensorRecords.ReadingData readingData,
                                             ImageView imagePressure, TextView tvPressure) {

        boolean pressureErr = false;

        if (front) {
            // Uses the same strict bounds as checkPressure but raises no alarm, so it can run on
            // every screen refresh.
            pressureErr = readingData.pressure > car.FrontTireMaxPressure || readingData.pressure < car.FrontTireMinPressure;
        } else {
            pressureErr = readingData.pressure > car.RearTireMaxPressure || readingData.pressure < car.RearTireMinPressure;
        }

        if (pressureErr) {
            imagePressure.setImageResource(R.drawable.status_pressure_error);
            tvPressure.setTextColor(Color.RED);
            // An error shows the error icon with red text; a normal reading restores the normal
            // icon with white text.
            return false;
        } else {
            imagePressure.setImageResource(R.drawable.status_pressure_normal);
            tvPressure.setTextColor(Color.WHITE);
            return true;
        }
    }

    /**
     * 检查温度是否异常
     *
     * @param speech    TextToSpeech
     * @param front     boolean
     * @param car       CarElementDO
     * @param readingData ReadingData
     * @return 正常状态（true），不正常状态（false）
     */
    public static boolean checkTemperature(final Context context, final TextToSpeech speech, boolean front,
                                           WebServiceDO.CarElementDO car, SensorRecords.ReadingData readingData) {

        if (front) {
            // The limit counts as an error once it is reached. With a front limit of 80, a reading
            // of 80 raises the alarm and returns false.
            if (readingData.temperature >= car.FrontTemperature) {
                announceError(context, speech, car, readingData, GlobalParams.ErrorType.TEMPATURE_ERROR);
                return false;
            }
        } else {
            if (readingData.temperature >= car.RearTemperature) {
                announceError(context, speech, car, readingData, GlobalParams.ErrorType.TEMPATURE_ERROR);
                return false;
            }
        }

        return true;
    }

    /**
     * 更新温度(ICON)
     *
     * @param car       CarElementDO
     * @param front     boolean
     * @param readingData ReadingData
     * @param imageTemp ImageView
     * @param tvTemp TextView
     * @return 正常状态（true），不正常状态（false）
     */
    public static boolean updateTemperatureView(WebServiceDO.CarElementDO car, boolean front, SensorRecords.ReadingData readingData,
                                                ImageView imageTemp, TextView tvTemp) {

        boolean tempErr = false;

        if (front) {
            // Uses the same inclusive threshold as checkTemperature, so the icon and the alarm
            // agree on a reading that equals the limit.
            tempErr = readingData.temperature >= car.FrontTemperature;
        } else {
            tempErr = readingData.temperature >= car.RearTemperature;
        }

        if (tempErr) {
            imageTemp.setImageResource(R.drawable.status_tempure_error);
            tvTemp.setTextColor(Color.RED);
            return false;
        } else {
            imageTemp.setImageResource(R.drawable.status_tempure_normal);
            tvTemp.setTextColor(Color.WHITE);
            return true;
        }
    }

    /**
     * 報警
     *
     * @param context   Context
     * @param speech    TextToSpeech
     * @param car       CarElementDO
     * @param readingData ReadingData
     * @param type      ErrorType
     */
    private static void announceError(Context context, TextToSpeech speech, WebServiceDO.CarElementDO car,
                                      SensorRecords.ReadingData readingData, GlobalParams.ErrorType type) {

        // The location is looked up ignoring case and is 0 when the serial is not on the car.
        int tireLocation = findTireLocation(car, readingData);

        // 同時設定TTS（警報）以及Notification（通知）
        if (type == GlobalParams.ErrorType.ALL_TIRE_CORRECT) {
            // The all-correct case is only spoken and never posted as a notification.
            speakAlert(speech, car, context.getString(R.string.all_tire_correct));
        } else {
            String content = null;
            // Each listed car type has its own builder to word the alarm for its wheel layout. Any
            // other type falls back to generic messages that show the location number.
            if (car.CarType == 4.0) {
                QuadWheelPacketBuilder builder = new QuadWheelPacketBuilder(car);
                content = builder.describeAlarm(context, tireLocation, type);
            } else if (car.CarType == 2.0) {
                TirePacketBuilder builder = new TirePacketBuilder(car);
                content = builder.describeAlarm(context, tireLocation, type);
            } else if (car.CarType == 3.1) {
                TriWheelPacketBuilder builder = new TriWheelPacketBuilder(car);
                content = builder.describeAlarm(context, tireLocation, type);
            } else if (car.CarType == 3.2) {
                TriWheelAltPacketBuilder builder = new TriWheelAltPacketBuilder(car);
                content = builder.describeAlarm(context, tireLocation, type);
            } else if (car.CarType == 6.1) {
                SixWheelPacketBuilder builder = new SixWheelPacketBuilder(car);
                content = builder.describeAlarm(context, tireLocation, type);
            } else if (car.CarType == 6.2) {
                TirePacketBuilder2 builder = new TirePacketBuilder2(car);
                content = builder.describeAlarm(context, tireLocation, type);
            } else if (car.CarType == 38.0) {
                HexLocationPacketBuilder builder = new HexLocationPacketBuilder(car);
                content = builder.describeAlarm(context, tireLocation, type);
            } else {
                // MessageFormat fills the location into the string resource's first placeholder,
                // so location 2 shows as "2".
                switch (type) {
                    case PREASURE_ERROR:
                        content = MessageFormat.format(context.getString(R.string.preasure_over_max), tireLocation);
                        break;
                    case TEMPATURE_ERROR:
                        content = MessageFormat.format(context.getString(R.string.tempure_over_max), tireLocation);
                        break;
                    case BATTERY_ERROR:
                        content = MessageFormat.format(context.getString(R.string.battery_lower), tireLocation);
                        break;
                    case DECOMPRESSION_ERROR:
                        content = MessageFormat.format(context.getString(R.string.decompression_error), tireLocation);
                        break;
                    default:
                        // 其他类型不播报也不通知
                        return;
                }
            }
            // Speech is attempted before the null check, and the notification is posted only when
            // a message was produced.
            speakAlert(speech, car, content);
            if (content != null) {
                showErrorNotification(context, content);
            }
        }
    }
}
