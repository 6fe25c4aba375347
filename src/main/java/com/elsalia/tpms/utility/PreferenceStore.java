/*
 * Persists login, member, car, tire and settings data in the app's default SharedPreferences
 * through one shared instance. getInstance must run before any other method, because it is what
 * fills the static preferences reference that every method reads. Car data, monitored-car data and
 * the record interval are kept under two parallel sets of keys, and the stored Login_Mode picks
 * between them on every call. A mode of "offline" selects the OffLine-prefixed keys, and any other
 * value selects the online keys. Objects are stored as Gson-written JSON and read back either by
 * Gson or by WebServiceParser.
 */
package com.elsalia.tpms.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;

import com.elsalia.tpms.sensor.SensorRecords.ReadingData;

public class PreferenceStore {
    /**
     * Shared by every caller and set only inside getInstance, so getFlag is the one method that
     * tolerates its being null.
     */
    private static SharedPreferences preferences = null;
    private static PreferenceStore instance = null;
    private static com.google.gson.Gson gson = new com.google.gson.Gson();

    /**
     * The first call captures the given context's default preferences; later calls ignore their
     * context and return the same instance.
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            instance = new PreferenceStore();
            preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return instance;
    }

    public String getMemberId() {
        return preferences.getString("MEMBER_ID", null);
    }

    public void setMemberId(String memberId) {
        // Each setter removes the key and commits, then puts the new value on the same editor and
        // commits again, so the key ends up holding only the new value.
        Editor editor = preferences.edit();
        editor.remove("MEMBER_ID");
        editor.commit();
        editor.putString("MEMBER_ID", memberId);
        editor.commit();
    }

    public String getLoginMode() {
        return preferences.getString("Login_Mode", "");
    }

    public void setLoginMode(String mode) {
        Editor editor = preferences.edit();
        editor.remove("Login_Mode");
        editor.commit();
        editor.putString("Login_Mode", mode);
        editor.commit();
    }

    /**
     * Requires Login_Mode to be stored already, since equals is called on the looked-up value;
     * offline mode reads OffLineRECORD_INTERVAL and every other mode reads RECORD_INTERVAL, each
     * defaulting to 120.
     */
    public int getRecordInterval() {
        // 是否為離線登入
        if (PreferenceStore.preferences.getString("Login_Mode", null).equals("offline")) {
            return PreferenceStore.preferences.getInt("OffLineRECORD_INTERVAL", 120);
        } else {
            return PreferenceStore.preferences.getInt("RECORD_INTERVAL", 120);
        }
    }

    /**
     * Writes to whichever key getRecordInterval would read for the current Login_Mode, so the
     * other mode's interval is left untouched.
     */
    public void setRecordInterval(int intervalMinutes) {
        // is offline login
        Editor editor = preferences.edit();
        String key;

        if (preferences.getString("Login_Mode", null).equals("offline")) {
            key = "OffLineRECORD_INTERVAL";
            editor.remove(key);
        } else {
            key = "RECORD_INTERVAL";
            editor.remove(key);
        }
        editor.commit();
        editor.putInt(key, intervalMinutes);
        editor.commit();
    }

    public String getMemberToken() {
        return preferences.getString("MEMBER_TOKEN", null);
    }

    public void setMemberToken(String token) {
        Editor editor = preferences.edit();
        editor.remove("MEMBER_TOKEN");
        editor.commit();
        editor.putString("MEMBER_TOKEN", token);
        editor.commit();
    }

    public String getMemberEmail() {
        return preferences.getString("MEMBER_EMAIL", null);
    }

    public void setMemberEmail(String email) {
        Editor editor = preferences.edit();
        editor.remove("MEMBER_EMAIL");
        editor.commit();
        editor.putString("MEMBER_EMAIL", email);
        editor.commit();
    }

    /**
     * Flags are only ever set to true here; getFlag reports false for a flag never marked, and
     * removeKey is the way to clear one.
     */
    public void markFlag(String flag) {
        Editor editor = preferences.edit();
        editor.putBoolean(flag, true);
        editor.commit();
    }

    public boolean getFlag(String flag) {
        if (preferences == null) {
            return false;
        }
        return preferences.getBoolean(flag, false);
    }

    /**
     * Each reading is stored under its own serial number as the key, the same key getTireData
     * looks it up by; a null reading writes nothing.
     */
    public void saveTireData(ReadingData readingData) {
        if (gson == null) {
            gson = new com.google.gson.Gson();
        }

        if (readingData == null) {
            return;
        }

        Editor editor = preferences.edit();

        editor.putString(readingData.serialNumber, gson.toJson(readingData));
        editor.commit();
    }

    /**
     * Replaces the whole car-data JSON under the key for the current Login_Mode; addCarElement
     * writes its updated list back through this method.
     */
    public void saveCarData(WebServiceDO.CarDO carData) {
        if (gson == null) {
            gson = new com.google.gson.Gson();
        }

        String carDataJson = gson.toJson(carData);
        String key;
        Editor editor = preferences.edit();

        // 離線模式狀態下
        if (preferences.getString("Login_Mode", null).equals("offline")) {
            key = "OffLine_CAR_DATA";
            editor.remove(key);
        } else {
            key = "CAR_DATA";
            editor.remove(key);
        }
        editor.commit();

        editor.putString(key, carDataJson);
        editor.commit();
    }

    //新增車輛資訊，使用sharedPreferences
    public void addCarElement(WebServiceDO.CarElementDO carElementData){
        WebServiceDO.CarDO carData;

        // Reads the current mode's stored car data, appends the element and saves it; any
        // exception, such as one from missing or malformed JSON, is printed and nothing is saved.
        try {
            // The current time in milliseconds becomes the new DataVersion, so each added car
            // gives the stored data a fresh version stamp.
            long version = System.currentTimeMillis();

            if (preferences.getString("Login_Mode", null).equals("offline")) {
                carData = new WebServiceParser().parseCarData(preferences.getString("OffLine_CAR_DATA", null));
                carData.ResponseData.CarList.add(carElementData);
                carData.ResponseData.DataVersion = version;
            } else {
                carData = new WebServiceParser().parseCarData(preferences.getString("CAR_DATA", null));
                carData.ResponseData.CarList.add(carElementData);
                carData.ResponseData.DataVersion = version;
            }
            saveCarData(carData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null instead of throwing when the lookup or the parse fails.
     */
    public WebServiceDO.CarDO getCarData() {
        try {
            String carDataJson;

            if (PreferenceStore.preferences.getString("Login_Mode", null).equals("offline")) {
                carDataJson = preferences.getString("OffLine_CAR_DATA", null);
            } else {
                carDataJson = preferences.getString("CAR_DATA", null);
            }

            return new WebServiceParser().parseCarData(carDataJson);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns a 0/1 flag rather than a count: 3 stored offline cars give 1, an empty list gives 0,
     * and a parse failure leaves count at 0.
     */
    public int hasOfflineCars() {
        int count = 0;

        try {
            WebServiceDO.CarDO carData;
            carData = new WebServiceParser().parseCarData(preferences.getString("OffLine_CAR_DATA", null));
            count = carData.ResponseData.CarList.size();
            if (count > 0) {
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
    //取得離線車輛資訊
    public WebServiceDO.CarDO getOfflineCarData() {
        try {
            String carDataJson;

            carDataJson = preferences.getString("OffLine_CAR_DATA", null);
            return new WebServiceParser().parseCarData(carDataJson);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always writes the offline key, whatever Login_Mode is stored.
     */
    public void saveOfflineCarData(WebServiceDO.CarDO carData) {
        if (gson == null) {
            gson = new com.google.gson.Gson();
        }

        String carDataJson = gson.toJson(carData);
        String key = "OffLine_CAR_DATA";
        Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();

        editor.putString(key, carDataJson);
        editor.commit();
    }

    public void saveMonitorCarData(WebServiceDO.CarElementDO carElementData) {
        // Clears each tire's status flag and reading time on the passed object before serializing
        // it; TireStatusHandler's ten-minute check skips a TimeInMillion of 0, so the stored car
        // starts with no stale-connection marks.
        if (carElementData != null) {
            for(WebServiceDO.TireElementDO tireElementData: carElementData.TireList) {
                tireElementData.IsStatusNormal = false;
                tireElementData.TimeInMillion   = 0;
            }
        }

        String carElementDataJson = gson.toJson(carElementData);
        String key;
        Editor editor = preferences.edit();

        // is offline login
        if (PreferenceStore.preferences.getString("Login_Mode", null).equals("offline")) {
            key = "OffLine_MONITOR_CAR_DATA";
            editor.remove(key);
        } else {
            key = "MONITOR_CAR_DATA";
            editor.remove(key);
        }
        editor.commit();

        editor.putString(key, carElementDataJson);
        editor.commit();
    }

    /**
     * Reads the monitored car from the key that matches the current Login_Mode and returns null on
     * any exception.
     */
    public WebServiceDO.CarElementDO getMonitorCarData() {
        try {
            String carDataJson;

            if (PreferenceStore.preferences.getString("Login_Mode", null).equals("offline")) {
                carDataJson = preferences.getString("OffLine_MONITOR_CAR_DATA", null);

                return new WebServiceParser().parseCarElementData(carDataJson);
            } else {
                carDataJson = preferences.getString("MONITOR_CAR_DATA", null);

                return new WebServiceParser().parseCarElementData(carDataJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null when no JSON is stored under that serial.
     */
    public ReadingData getTireData(String serialNumber) {
        String tireDataJson = preferences.getString(serialNumber, null);

        if (tireDataJson != null) {
            return gson.fromJson(tireDataJson, ReadingData.class);
        }
        return null;
    }

    /**
     * Removes the member credentials and the online car and monitor data only; the
     * OffLine-prefixed car, monitor and interval keys survive a session clear.
     */
    public void clearSession() {
        Editor editor = preferences.edit();
        editor.remove("MEMBER_ID");
        editor.remove("MEMBER_TOKEN");
        editor.remove("MEMBER_EMAIL");
        editor.remove("CAR_DATA");
        editor.remove("MONITOR_CAR_DATA");
        editor.commit();
    }

    public void removeKey(String key) {
        Editor editor = preferences.edit();
        editor.remove(key);
        editor.commit();
    }

    public void clearMemberCredentials() {
        Editor editor = preferences.edit();
        editor.remove("MEMBER_ID");
        editor.remove("MEMBER_TOKEN");
        editor.remove("MEMBER_EMAIL");
        editor.commit();
    }

    public int getScanTimer() {
        return preferences.getInt("SCAN_TIMER", 0);
    }

    /**
     * Steps the stored timer by 300 and wraps past 2000: from 0 it yields 300, 600, 900, 1200,
     * 1500 and 1800, then 1800 + 300 = 2100 exceeds 2000 and it resets to 0.
     */
    public int advanceScanTimer() {
        int timer = preferences.getInt("SCAN_TIMER", 0) + 300;
        Editor editor = preferences.edit();

        if (timer > 2000)
            timer = 0;

        editor.putInt("SCAN_TIMER", timer);
        editor.commit();
        return timer;
    }

    /**
     * Alarm values live under an "Alarm-" prefix on the caller's key, and getAlarmValue returns an
     * empty string when none is stored.
     */
    public void setAlarmValue(String key, String value) {
        Editor editor = preferences.edit();
        editor.remove("Alarm-" + key);
        editor.commit();
        editor.putString("Alarm-" + key, value);
        editor.commit();
    }

    public String getAlarmValue(String key) {
        return preferences.getString("Alarm-" + key, "");
    }

}
