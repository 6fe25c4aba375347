/*
 * Runs as a service that ranges for BLE beacons from three tire sensor families and turns each
 * beacon's major and minor values into a tire reading. The range notifier hands the region id and
 * both values to processBeaconData, which picks a decoding per family, fills one reused broadcast
 * Intent, checks the reading with TireStatusChecker, tracks a timed decompression alert and
 * broadcasts the result. Readings the checker finds are also stored and appended to a CSV log when
 * a monitored car is set. Per-sensor last pressures and temperatures live in two in-memory maps;
 * onCreate sets up scanning and speech and onDestroy releases both.
 */
package com.elsalia.tpms.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.text.format.DateFormat;
import android.util.Log;

import com.elsalia.tpms.sensor.SensorRecords;
import com.elsalia.tpms.utility.ForegroundNotification;
import com.elsalia.tpms.utility.PreferenceStore;
import com.elsalia.tpms.utility.TireStatusChecker;
import com.elsalia.tpms.utility.WebServiceDO;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class ServiceScan extends Service implements BeaconConsumer {
    /**
     * Created in onCreate and passed to TireStatusChecker with each reading; its language is set
     * only once the asynchronous init callback reports success.
     */
    private TextToSpeech speech;

    /**
     * Each region matches any major and minor under one fixed first identifier; its unique id is
     * the same string processBeaconData compares to choose a decoding.
     */
    private static final Region sensorRegion1 = new Region("9e0271ef-281c-4089-baf1-491e22f52cfd", Identifier.parse("b54adc00-67f9-11d9-9669-0800200c9a66"), null, null);

    private static final Region sensorRegion2 = new Region("a26f546b-30fb-4210-ab97-870c5b116213", Identifier.parse("b54adc00-67f9-11d9-9669-0800200c9a67"), null, null);

    private static final Region sensorRegion3 = new Region("fa8864a2-dae3-4d87-b85c-4df95b1c115d", Identifier.parse("b54adc00-67f9-11d9-9669-0800200c9a6a"), null, null);

    private BeaconManager beaconManager;

    private Intent broadcastIntent;

    private RangeNotifier rangeNotifier;

    /**
     * Last pressure per sensor, keyed by trieId as built (lowercase hex); used to spot a rise that
     * clears an alert.
     */
    private HashMap<String, Float> lastPressures = new HashMap<String, Float>();
    /**
     * Last temperature per sensor, keyed by hexMajor alone; a battery-low code reports this value
     * in place of a temperature.
     */
    private HashMap<String, String> lastTemperatures = new HashMap<String, String>();

    /**
     * Adds 256 (binary 100000000) as a ninth bit when flag is set; for example flag true with b
     * 0x10 gives 272, flag false gives 16.
     */
    public static int toUnsignedWithBit8(boolean flag, byte b) {
        if (flag)
            return (b & 0xff) | Integer.parseInt("100000000", 2);
        else
            return (b & 0xff);
    }

    /**
     * Copies alerted and alertStartTime from the stored record for this sensor so an alert's timer
     * carries over between readings; the strings must parse as floats, such as "50" or "160.0".
     */
    private SensorRecords.ReadingData buildRecord(String sensorId, String temperature, String pressure, boolean batteryLow) {
        SensorRecords.ReadingData record = (new SensorRecords()).new ReadingData();
        record.serialNumber = sensorId;
        record.temperature = Float.parseFloat(temperature);
        record.pressure = Float.parseFloat(pressure);
        record.batteryLow = batteryLow;
        record.timeInMillis = System.currentTimeMillis();
        SensorRecords.ReadingData savedData = PreferenceStore.getInstance(getApplicationContext()).getTireData(sensorId);
        if (savedData != null){
            record.alerted = savedData.alerted;
            record.alertStartTime = savedData.alertStartTime;
        }

        return record;
    }

    private void processBeaconData(String uuid, int major, int minor) {
        byte tempValue;
        byte pressureValue;

        // minor is written big-endian into four bytes, so data[2] is its high byte and data[3] its
        // low byte; for example minor 0x5A40 gives data[2] 0x5A and data[3] 0x40.
        byte[] data = ByteBuffer.allocate(4).putInt(minor).array();
        String dateTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date()).toString();

        String hexMajor = Integer.toHexString(major);
        // The id is the top bit of data[2] followed by major padded to four hex digits, so major
        // 0x1A3 with data[2] 0x5A gives "001a3"; a major needing more than four digits makes
        // substring throw, which the notifier catches.
        String trieId = getTopBit(data[2]) + "0000".substring(0, 4 - hexMajor.length()) + hexMajor;

        String temperature;
        String pressure;
        String batteryLow;
        String displayBiteLow;
        // The region id selects the encoding; this first family keeps the low seven bits of
        // data[2] for temperature and uses data[3] times 2.5 as pressure.
        if (uuid.equals("9e0271ef-281c-4089-baf1-491e22f52cfd")) {
            batteryLow = "0";
            tempValue = data[2];
            pressureValue = data[3];

            int unsignedTemp = tempValue & 0xFF;
            // Dropping the top bit leaves 0 to 127, so temperature spans -40 to 87; with data[2]
            // 0x5A it is 90 minus 40, which is 50.
            int sevenBitTemp = unsignedTemp >= 128 ? unsignedTemp - 128 : unsignedTemp;
            int tempValue1 = sevenBitTemp - 40;
            // 86 is stored like any reading, while 87 marks battery low and repeats the sensor's
            // last temperature, or "0" if none is known yet.
            if (tempValue1 == 86) {
                temperature = "86";
                lastTemperatures.put(hexMajor, temperature);
            } else if (tempValue1 == 87) {
                temperature = lastTemperatures.get(hexMajor);
                batteryLow = "1";
                if (temperature == null)
                    temperature = "0";
            } else {
                temperature = tempValue1 > 87 ? "85" : String.valueOf(tempValue1);
                lastTemperatures.put(hexMajor, temperature);
            }

            displayBiteLow = batteryLow.equals("0") ? "0" : "B";

            int b = pressureValue & 0xFF;
            // For example data[3] 0x40, which is 64, gives pressure "160.0".
            pressure = String.valueOf(b * 2.5);

            broadcastIntent.putExtra("com.elsalia.broadcast.data.trie.type", 1);
        } else if (uuid.equals("a26f546b-30fb-4210-ab97-870c5b116213")) {
            batteryLow = "0";
            tempValue = data[2];
            pressureValue = data[3];
            // For data[2] 0x59 the six bits are 25, giving 10 degrees; bit 6 is set, so pressure
            // byte 0x10 becomes 272 and 680.0.
            int tempValue1 = (getSixBitValue(tempValue) * 2) - 40;
            int b = toUnsignedWithBit8(hasFlagBit(tempValue),pressureValue);
            double pressNum = b * 2.5;
            // Six bits top out at 63, which gives 86 here and marks battery low; 84 is kept, and
            // other values above 82 are reported as 82.
            if (tempValue1 == 84) {
                temperature = "84";
                lastTemperatures.put(hexMajor, temperature);
            } else if (tempValue1 == 86) {
                temperature = lastTemperatures.get(hexMajor);
                batteryLow = "1";
                if (temperature == null)
                    temperature = "0";
            } else if (tempValue1 > 82) {
                temperature = "82";
                lastTemperatures.put(hexMajor, temperature);
            } else {
                temperature = String.valueOf(tempValue1);
                lastTemperatures.put(hexMajor, String.valueOf(tempValue1));
            }

            displayBiteLow = batteryLow.equals("0") ? "0" : "B";

            pressure = String.valueOf(pressNum);
            broadcastIntent.putExtra("com.elsalia.broadcast.data.trie.type", 2);
        } else if (uuid.equals("fa8864a2-dae3-4d87-b85c-4df95b1c115d")) {
            batteryLow = "0";
            tempValue = data[2];
            pressureValue = data[3];
            int tempValue1 = (getSixBitValue(tempValue) * 3) - 40;
            int b = toUnsignedWithBit8(hasFlagBit(tempValue),pressureValue);
            double pressNum = b * 2.5;
            if (tempValue1 == 146) {
                temperature = "146";
                lastTemperatures.put(hexMajor, temperature);
            } else if (tempValue1 == 149) {
                temperature = lastTemperatures.get(hexMajor);
                batteryLow = "1";
                if (temperature == null)
                    temperature = "0";
            } else if (tempValue1 > 143) {
                temperature = "143";
                lastTemperatures.put(hexMajor, temperature);
            } else {
                temperature = String.valueOf(tempValue1);
                lastTemperatures.put(hexMajor, String.valueOf(tempValue1));
            }

            displayBiteLow = batteryLow.equals("0") ? "0" : "B";

            pressure = String.valueOf(pressNum);
            broadcastIntent.putExtra("com.elsalia.broadcast.data.trie.type", 3);
        } else {
            temperature = "0";
            displayBiteLow = "0";
            pressure = "0";
            batteryLow = "0";
        }
        boolean batteryLowB = batteryLow.equals("1");

        // Extras are overwritten on the one shared Intent each call, so any extra not put on this
        // path keeps its last value.
        broadcastIntent.putExtra("com.elsalia.broadcast.data.marjor", trieId.toUpperCase());
        broadcastIntent.putExtra("com.elsalia.broadcast.data.temperature", temperature);
        broadcastIntent.putExtra("com.elsalia.broadcast.data.preasure", pressure);
        broadcastIntent.putExtra("com.elsalia.broadcast.data.time", System.currentTimeMillis());
        broadcastIntent.putExtra("com.elsalia.broadcast.data.battery", batteryLowB);

        PreferenceStore preferenceStore = PreferenceStore.getInstance(this);
        WebServiceDO.CarElementDO car = preferenceStore.getMonitorCarData();

        // The record is keyed by the uppercase id, while lastPressures uses the id as built.
        SensorRecords.ReadingData readingData = buildRecord(trieId.toUpperCase(), temperature, pressure, batteryLowB);
        Float lastPressure = lastPressures.get(trieId);
        float newPressure = Float.parseFloat(pressure);

        // lastPressure is null on a sensor's first reading since this service was created.
        TireStatusChecker.CheckResult status = TireStatusChecker.checkTireStatus(this, speech, car, readingData, lastPressure, batteryLowB);
        // Readings from sensors the checker does not find are only broadcast raw: no status
        // extras, no alert tracking, nothing stored, and lastPressures stays unchanged.
        if (!status.getFound()) {
            String rawLine = MessageFormat.format("{0},{1},{2},{3},{4}", dateTime, trieId, temperature, pressure, displayBiteLow);
            broadcastIntent.putExtra("com.elsalia.broadcast.data.raw", rawLine);
            sendBroadcast(broadcastIntent);
            return;
        } else if (!status.getNormal()){
            broadcastIntent.putExtra("com.elsalia.broadcast.data.status.error", true);
        }else {
            broadcastIntent.putExtra("com.elsalia.broadcast.data.status.error", false);
        }
        readingData.alerted = status.getAlerted();

        if (readingData.alerted) {
            // A zero start time means no alert is running, so the first alerted reading starts the
            // timer and the stored record carries it forward.
            if (readingData.alertStartTime == 0L) {
                // just start to alert
                readingData.alertStartTime = readingData.timeInMillis;
            } else {
                long elapsed = System.currentTimeMillis() - readingData.alertStartTime;
                // the alert clears after 10 minutes once checked, or when the pressure rises by 30 or more
                if (elapsed > (10 * 60 * 1000) && status.getChecked() || (lastPressure != null && (newPressure - lastPressure >= 30))) {
                    readingData.alerted = false;
                    readingData.alertStartTime = 0L;
                }
            }
        }

        // Updated only for found sensors, and only after the rise test has used the old value.
        lastPressures.put(trieId, newPressure);
        broadcastIntent.putExtra("com.elsalia.broadcast.data.decompression.error", readingData.alerted);

        String rawLine = MessageFormat.format("{0},{1},{2},{3},{4}", dateTime, trieId, temperature, pressure, displayBiteLow);
        broadcastIntent.putExtra("com.elsalia.broadcast.data.raw", rawLine);
        sendBroadcast(broadcastIntent);

        // Storing and logging both need a monitored car.
        if (car != null && status.getFound()){
            preferenceStore.saveTireData(readingData);
            appendLog(dateTime,trieId,temperature,pressure,displayBiteLow);
        }
    }

    /**
     * The reader is opened only to test whether Log.csv exists. When it is missing, the header row
     * is written, then the reading's row.
     */
    private void appendLog(String dateTime, String trieId, String temperature, String pressure, String displayBiteLow){
        FileWriter writer = null;
        FileReader reader = null;

        try {
            try {
                reader = new FileReader(getFilesDir().getAbsolutePath() + "/Log.csv");
                writer = new FileWriter(getFilesDir().getAbsolutePath() + "/Log.csv", true);
                // The id column is written with a leading tab character.
                String text = MessageFormat.format("{0},{1},{2},{3},{4}", dateTime,
                        "\t" + trieId.toUpperCase(), temperature,
                        pressure, displayBiteLow);
                writer.write(text + System.getProperty("line.separator"));
            } catch (FileNotFoundException ex) {
                try {
                    FileWriter headerWriter = new FileWriter(getFilesDir().getAbsolutePath() + "/Log.csv", true);
                    String text = MessageFormat.format("{0},{1},{2},{3},{4}", "Date Time",
                            "Id", "Tempature",
                            "Pressure", "Battery");
                    headerWriter.write(text + System.getProperty("line.separator"));
                    headerWriter.close();
                    // Calls itself again now that the file exists, so the reading's row lands
                    // under the header.
                    appendLog(dateTime, trieId, temperature, pressure, displayBiteLow);

                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } finally {
            // Closes whatever this call opened; the recursive call closes its own reader and
            // writer.
            try {
                if (reader != null)
                    reader.close();
                if (writer != null)
                    writer.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Tests bit 6 (mask 0x40); 0x59 gives true and 0x19 gives false.
     */
    public static boolean hasFlagBit(byte b) {
        int unsigned = b & 0xFF;
        int filter = unsigned & Integer.parseInt("01000000", 2);
        return filter > 0;
    }

    public static int getSixBitValue(byte b) {
        int unsigned = b & 0xFF;
        // Formats the byte as eight binary digits, replaces the top two with zeros and parses the
        // result back, which equals b & 0x3F; 0xC5 gives 5.
        String six = "00" + String.format("%8s", Integer.toBinaryString(unsigned)).replace(' ', '0').substring(2);
        return Integer.parseInt(six, 2);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service runs only when started.
        return null;
    }

    private void initTextToSpeech() {
        // Initialize text-to-speech. This is an asynchronous operation.
        // The OnInitListener (second argument) is called after initialization completes.
        speech = new TextToSpeech(this,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            // Falls back to English when the device locale lacks voice data or is
                            // unsupported; any remaining failure is only logged.
                            int available = speech.isLanguageAvailable(Locale.getDefault());
                            int result;
                            if (available == TextToSpeech.LANG_MISSING_DATA
                                    || available == TextToSpeech.LANG_NOT_SUPPORTED) {
                                result = speech.setLanguage(Locale.ENGLISH);
                            } else
                                result = speech.setLanguage(Locale.getDefault());

                            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e("error", "This Language is not supported");
                            }

                        } else {
                            Log.e("error", "Initilization Failed!");
                        }

                    }
                });
    }

    public static String getTopBit(byte b) {
        // b is sign-extended before the shift, so b >> 7 is 0 or -1 and masking with 1 yields "0"
        // or "1"; 0x85 gives "1".
        return String.valueOf((b >> 7) & (byte) 1);
    }

    public RangeNotifier createRangeNotifier() {
        RangeNotifier notifier = new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // Each beacon is handled separately and its exception is caught, so one bad beacon
                // does not stop the rest of the batch.
                for (Beacon beacon : beacons) {
                    try {
                        // id2 and id3 carry the major and minor fields of the layout set in
                        // onCreate; the region's unique id picks the decoding.
                        processBeaconData(region.getUniqueId(), beacon.getId2().toInt(), beacon.getId3().toInt());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

        };

        return notifier;
    }

    @Override
    public void onBeaconServiceConnect() {
        // The notifier is registered before ranging starts, so it receives results from all three
        // regions.
        beaconManager.addRangeNotifier(rangeNotifier);
        try {
            beaconManager.startRangingBeaconsInRegion(sensorRegion1);
            beaconManager.startRangingBeaconsInRegion(sensorRegion2);
            beaconManager.startRangingBeaconsInRegion(sensorRegion3);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // The layout gives each beacon three identifiers and a power byte; id2 and id3 are the
        // two-byte fields later read as major and minor.
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));

        // On Android 8 and later scanning runs as a foreground service, with the same notification
        // and id 811 given to the library and to startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification noti = ForegroundNotification.createForegroundNotification(this);
            beaconManager.enableForegroundServiceScanning(noti, 811);
            startForeground(811, noti);
        }

        // In background mode each scan lasts 1100 ms, with 1000 ms between scans.
        beaconManager.setBackgroundScanPeriod(1100);
        beaconManager.setBackgroundBetweenScanPeriod(1000);
        // rangeNotifier and broadcastIntent, created below, must exist by the time the beacon
        // service connects and ranging delivers data.
        beaconManager.bind(this);

        rangeNotifier = createRangeNotifier();
        broadcastIntent = new Intent("com.elsalia.broadcast");
        initTextToSpeech();
    }

    @Override
    public void onDestroy() {
        try {
            // Ranging stops before the notifier is removed and the manager unbound, the reverse of
            // the setup order.
            beaconManager.stopRangingBeaconsInRegion(sensorRegion1);
            beaconManager.stopRangingBeaconsInRegion(sensorRegion2);
            beaconManager.stopRangingBeaconsInRegion(sensorRegion3);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        beaconManager.removeRangeNotifier(rangeNotifier);
        beaconManager.unbind(this);
        if (speech != null) {
            speech.stop();
            speech.shutdown();
        }

        // Cancels all notifications this app has posted.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if(nm!=null)
            nm.cancelAll();

        super.onDestroy();
    }
}
