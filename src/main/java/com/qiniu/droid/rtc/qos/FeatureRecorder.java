/*
 * Keeps a JSON object of feature flags and room info for this device, and persists it across runs
 * in the app-private file qn_feature.log. On construction it loads that file if it exists. If the
 * static enabled flag is set and the file was last modified before today, it posts the stored
 * object on a background thread, and deletes the file and starts over when the post returns a
 * response. markFlag and setRoomInfo change only the in-memory object; nothing reaches disk until
 * save runs. A missing or unparsable file leads to a new object holding only the common device
 * fields.
 */
package com.qiniu.droid.rtc.qos;

import android.content.Context;

import com.qiniu.droid.rtc.util.HttpRequest;
import com.qiniu.droid.rtc.util.IdGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class FeatureRecorder {
    /**
     * Static switch for uploads. It is false by default, and uploadIfNeeded returns at once while
     * it is false.
     */
    private static boolean enabled;

    private Context context;
    private JSONObject data;
    /**
     * Epoch milliseconds of the file's last change, read in loadFromFile. It stays 0 when no file
     * was loaded.
     */
    private long lastModifiedTime;
    /**
     * Volatile because the upload thread clears it while other threads read it.
     */
    private volatile boolean uploading;
    private String deviceId;

    public FeatureRecorder(Context context, String sdkId) {
        this.uploading = false;
        this.context = context;
        this.deviceId = sdkId;
        // Loading comes first because uploadIfNeeded sends data and checks the lastModifiedTime
        // that loadFromFile sets.
        if (fileExists()) {
            data = loadFromFile();
            uploadIfNeeded();
        }
        // Covers both a missing file and a file that failed to parse, since loadFromFile then
        // returns null.
        if (data == null) {
            reset();
        }
    }

    private void fillCommonFields(JSONObject commonData) {
        putField(commonData, "qos_version", "1.0");
        putField(commonData, "device_id", this.deviceId);
        putField(commonData, "bundle_id", IdGenerator.getBundleId(this.context));
        putField(commonData, "app_version", IdGenerator.getAppVersion(this.context));
        putField(commonData, "sdk_version", "2.1.0");
        putField(commonData, "device_model", IdGenerator.getDeviceModel());
        putField(commonData, "os_platform", "Android");
        putField(commonData, "os_version", IdGenerator.getOsVersion());
    }

    private void putField(JSONObject json, String key, Object val) {
        try {
            json.put(key, val);
        } catch (JSONException e) {
            Logging.e("FeatureRecorder", "jsonPut error: " + e.getMessage());
        }
    }

    private synchronized void uploadIfNeeded() {
        if (!enabled) {
            return;
        }
        if (uploading) {
            return;
        }
        // A time of 0 means no stored file was read, so there is nothing from an earlier day to
        // send.
        if (lastModifiedTime == 0) {
            return;
        }
        // Only data from before today is sent; a file written today is left to collect more flags.
        if (IdGenerator.isToday(lastModifiedTime)) {
            return;
        }
        // Set under the lock before the thread starts, so an overlapping call returns. The thread
        // clears it after upload whether or not the post got a response.
        uploading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                upload();
                uploading = false;
            }
        }).start();
    }

    private synchronized void writeToFile(String jsonData) {
        try (FileOutputStream outputStream = context.openFileOutput("qn_feature.log", Context.MODE_PRIVATE);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream)) {
            outputStreamWriter.write(jsonData);
        } catch (IOException e) {
            Logging.e("FeatureRecorder", "Error on saving json data");
        }
    }

    private void upload() {
        if ((data == null) || (data.length() == 0)) {
            return;
        }

        String postBody = data.toString();
        HttpRequest request = new HttpRequest("POST", "https://qos-report.example/v1/rtcfeature", postBody);
        request.setContentType("application/x-gzip");
        // A non-null response counts as delivered. On null, both the file and the in-memory data
        // stay for a later attempt.
        String resp = request.send(true);
        if (resp != null) {
            // The file is deleted before reset, so a later save writes only the fresh common
            // fields.
            deleteFile();
            reset();
        }
    }

    private void reset() {
        data = new JSONObject();
        fillCommonFields(data);
    }

    private JSONObject loadFromFile() {
        JSONObject json = null;
        // This is the path openFileOutput("qn_feature.log") writes to, because openFileOutput
        // places files under getFilesDir.
        File file = new File(context.getFilesDir().getPath() + "/qn_feature.log");
        lastModifiedTime = file.lastModified();

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are joined back with newlines so the whole file parses as one JSON object.
                sb.append(line).append("\n");
            }
            json = new JSONObject(sb.toString());
            Logging.i("FeatureRecorder", "feature: " + json.toString());
        } catch (IOException | JSONException e) {
            // On a read or parse failure the method returns null and the constructor resets.
            // lastModifiedTime keeps the file's time.
            Logging.e("FeatureRecorder", e.getMessage());
        }

        return json;
    }

    private synchronized void deleteFile() {
        if (fileExists()) {
            File file = new File(context.getFilesDir().getPath() + "/qn_feature.log");
            file.delete();
        }
    }

    private boolean fileExists() {
        File file = new File(context.getFilesDir().getPath() + "/qn_feature.log");
        return file.exists();
    }

    /**
     * MODE_PRIVATE replaces the file, so each save writes the whole current object. An empty
     * object writes nothing and leaves any older file as it is.
     */
    public synchronized void save() {
        if ((data != null) && (data.length() > 0)) {
            writeToFile(data.toString());
            Logging.i("FeatureRecorder", "save feature: " + data.toString());
        }
    }

    /**
     * A flag is stored as the value 1 under its name, so marking it again changes nothing.
     */
    public synchronized void markFlag(String name) {
        putField(data, name, 1);
    }

    public synchronized void setRoomInfo(String userId, String roomName, String appId) {
        putField(data, "user_id", userId);
        putField(data, "room_name", roomName);
        putField(data, "app_id", appId);
    }
}
