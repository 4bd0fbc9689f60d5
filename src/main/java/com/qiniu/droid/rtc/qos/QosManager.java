/*
 * Turns room, auth, publish, subscribe, mute and stats calls into ReportItems. Events are buffered
 * in an EventRecorder, per-stream stats in a TaskRecorder, and feature flags in a FeatureRecorder.
 * init must run first, because isReady drops every report until a context exists. composeItems
 * moves each recorder's report into sessionItems and resets the recorder. uploadAsync then posts
 * that queue on a worker thread, one JSON object per request. Whatever the worker does not send is
 * written to qn_qos.log, one object per line, and the next init reads it back. The flushing flag
 * stops a second upload or disk write of the queue while one is running.
 */
package com.qiniu.droid.rtc.qos;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNStatisticsReport;
import com.qiniu.droid.rtc.QNVideoFormat;
import com.qiniu.droid.rtc.core.RTCPeer;
import com.qiniu.droid.rtc.util.HttpRequest;
import com.qiniu.droid.rtc.util.IdGenerator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.Logging;

public class QosManager {
    /**
     * While this is false, isReady is false and every report and recorder call does nothing.
     */
    private static boolean enabled = true;

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static QosManager instance;

    /**
     * Last room state that was reported; reportRoomState skips a repeat. init sets it to -1, so
     * any other state after init is reported.
     */
    private int roomState;
    private String sdkId;
    private Context context;
    private EventRecorder eventRecorder;
    private TaskRecorder taskRecorder;
    private FeatureRecorder featureRecorder;
    /**
     * Reports waiting to be posted, oldest first. It is read and shrunk by the upload worker and
     * grown by callers through composeItems. restoreItems replaces it with the list loaded from
     * the file.
     */
    private List<JSONObject> sessionItems;
    /**
     * True while a worker drains sessionItems. It is volatile because the worker clears it outside
     * the lock.
     */
    private volatile boolean flushing = false;

    public static synchronized QosManager getInstance() {
        if (instance == null) {
            instance = new QosManager();
        }
        return instance;
    }

    private ReportType resolveType(JSONObject item) {
        // Event reports carry qos_version among their common fields, while task reports hold only
        // session_id and items, so that key picks the upload endpoint.
        return item.has("qos_version") ? ReportType.EVENT : ReportType.TASK;
    }

    /**
     * Drops the item before init. After the add, maybeFlush may start an upload or write the queue
     * to disk, and all of this runs under the manager's lock.
     */
    private synchronized void addEventItem(ReportItem item) {
        if (!isReady()) {
            return;
        }

        eventRecorder.addItem(item);
        maybeFlush();
    }

    private boolean postReport(String path, String jsonData) {
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(jsonData)) {
            Logging.e("QosManager", "something is null!");
            return false;
        }

        HttpRequest request = new HttpRequest("POST", path, jsonData);
        request.setContentType("application/x-gzip");
        String resp = request.send(true);
        // The response may carry sampleInterval, which changes TaskRecorder's throttle. On failure
        // resp is null and this does nothing.
        applySampleInterval(resp);

        // Any non-null response counts as success; its body is not checked further.
        return resp != null;
    }

    private synchronized void addTaskItem(ReportItem item) {
        if (!isReady()) {
            return;
        }

        taskRecorder.addItem(item);
        maybeFlush();
    }

    private boolean isReady() {
        return enabled && (context != null);
    }

    /**
     * Posts queued objects front to back and stops at the first failed post, so order is kept and
     * the failed object is tried again later. The rest is then written to qn_qos.log, or the file
     * is deleted if nothing is left. Example: with three items where the second post fails, the
     * first is removed and two are saved.
     */
    private void uploadPendingItems() {
        flushing = true;
        Logging.d("QosManager", "qos session size = " + sessionItems.size());

        while (sessionItems.size() > 0) {
            JSONObject item = sessionItems.get(0);
            // A null or empty entry is dropped without a request.
            if (item == null || item.length() == 0) {
                sessionItems.remove(0);
                continue;
            }
            ReportType itemType = resolveType(item);
            String remotePath = "https://qos-report.example" + (itemType == ReportType.EVENT ? "/v1/rtcevent" : "/v1/rtctask");
            boolean isOk = postReport(remotePath, item.toString());
            Logging.d("QosManager", "uploadReport: type = " + (itemType == ReportType.EVENT ? "EVENT" : "TASK") + ", isOk = " + isOk);
            // An item is removed only after its post succeeds, so after a failure it is still at
            // the head of the queue.
            if (!isOk || (sessionItems.size() <= 0)) {
                break;
            }
            sessionItems.remove(0);
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sessionItems.size(); ++i) {
            sb.append(sessionItems.get(i).toString()).append("\n");
        }

        // The file is made to match the queue, so items already sent are not loaded again by the
        // next init.
        if (sb.length() > 0) {
            Logging.d("QosManager", "write: " + sessionItems.size() + " items");
            saveItems(sb.toString());
        } else {
            clearSavedFile();
        }
        flushing = false;
    }

    private void applySampleInterval(String resp) {
        if (!TextUtils.isEmpty(resp) && resp.contains("sampleInterval")) {
            try {
                JSONObject json = new JSONObject(resp);
                // The interval comes in seconds and is turned into milliseconds, with 10 s (10000
                // ms) when the key is missing or not numeric. TaskRecorder rejects values outside
                // 10 to 120 s, so a value of 5 becomes 5000 and the old interval stays.
                int interval = json.optInt("sampleInterval", 10);
                taskRecorder.setMinInterval(interval * 1000);
            } catch (JSONException e) {
                Logging.e("QosManager", e.getMessage());
            }
        }
    }

    /**
     * Replaces the empty list init just created with whatever the file holds.
     */
    private synchronized void restoreItems() {
        sessionItems = loadSavedItems();
    }

    private synchronized void saveItems(String jsonData) {
        // MODE_PRIVATE replaces earlier content, so each save must write the whole queue.
        try (FileOutputStream outputStream = context.openFileOutput("qn_qos.log", Context.MODE_PRIVATE);
             OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream)) {
            outputStreamWriter.write(jsonData);
        } catch (IOException e) {
            Logging.e("QosManager", "Error on saving json data");
        }
    }

    private synchronized void clearSavedFile() {
        if (savedFileExists()) {
            File file = new File(context.getFilesDir().getPath() + "/qn_qos.log");
            file.delete();
        }
    }

    private synchronized List loadSavedItems() {
        List res = new ArrayList<>();
        File file = new File(context.getFilesDir().getPath() + "/qn_qos.log");
        if (file.exists()) {
            // Each line is parsed as its own object, the format saveItems writes. A line that
            // fails to parse ends the read, and only the lines before it are kept.
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    res.add(new JSONObject(line));
                }
            } catch (IOException | JSONException e) {
                Logging.e("QosManager", "Error on reading json file");
            }
        }

        Logging.d("QosManager", "recover data: " + res.size());
        return res;
    }

    /**
     * Moves the current event and task reports into the queue and resets each recorder, so the
     * same entries are not queued twice. Because of its common fields the event report is queued
     * even with no entries, while TaskRecorder returns null when it has none.
     */
    private void composeItems() {
        JSONObject eventItem = eventRecorder.getReport();
        if ((eventItem != null) && (eventItem.length() > 0)) {
            sessionItems.add(eventItem);
            eventRecorder.reset();
        }

        JSONObject taskItem = taskRecorder.getReport();
        if ((taskItem != null) && (taskItem.length() > 0)) {
            sessionItems.add(taskItem);
            taskRecorder.reset();
        }

        Logging.i("QosManager", "composeItemData: " + sessionItems.size());
    }

    /**
     * Under 10 buffered items, it waits. From 10 to 199 it uploads. At 200 or more it queues the
     * batches and writes them to disk instead: 150 events plus 60 tasks is 210, so that batch goes
     * to the file. Counts grow past 10 and 200 while a flush runs, because neither uploadAsync nor
     * the save branch composes then.
     */
    private void maybeFlush() {
        int totalItemCount = eventRecorder.getItemCount() + taskRecorder.getItemCount();
        if (totalItemCount < 10) {
            return;
        }

        if (totalItemCount < 200) {
            uploadAsync();
        } else if (!flushing) {
            // Writes the whole queue, including items restored from earlier runs, to the file.
            // sessionItems stays in memory, so a later upload still sends these items and then
            // rewrites the file with what is left.
            composeItems();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < sessionItems.size(); ++i) {
                sb.append(sessionItems.get(i).toString()).append("\n");
            }

            if (sb.length() > 0) {
                saveItems(sb.toString());
            }
        }
    }

    private boolean savedFileExists() {
        File file = new File(context.getFilesDir().getPath() + "/qn_qos.log");
        return file.exists();
    }

    /**
     * The id is created once and stored in SharedPreferences under SDK_ID, so it stays the same
     * across app starts. apply writes it in the background.
     */
    private void ensureSdkId() {
        if (TextUtils.isEmpty(sdkId)) {
            SharedPreferences preferences = context.getSharedPreferences("rtc_qos", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            String id = preferences.getString("SDK_ID", null);
            if (id == null) {
                id = IdGenerator.generateId();
                editor.putString("SDK_ID", id);
                editor.apply();
            }
            sdkId = id;
        }
    }

    /**
     * Queues the leave event and then starts an upload at once, without waiting for the item-count
     * threshold.
     */
    public void reportLeave(int code) {
        ReportItem item = new ReportItem(6);
        item.params.put("leave_reason_code", code);
        addEventItem(item);
        uploadAsync();
    }

    public void reportError(int code, String message) {
        ReportItem item = new ReportItem(20);
        item.params.put("error_code", code);
        item.params.put("error_msg", message);
        addEventItem(item);
    }

    public void reportAuthResult(int code, String msg, long authStartTime, String accessToken) {
        ReportItem item = new ReportItem(5);
        // The current time is the end time, and no room token is passed, so room_token is left
        // out.
        fillAuthFields(item, authStartTime, System.currentTimeMillis(), code, msg, null, accessToken);
        addEventItem(item);
    }

    public void reportAuthTiming(long authStartTime, long authEndTime, int code, String msg, String roomToken, String accessToken) {
        ReportItem item = new ReportItem(4);
        fillAuthFields(item, authStartTime, authEndTime, code, msg, roomToken, accessToken);
        addEventItem(item);
    }

    /**
     * Order matters here. ensureSdkId runs before the recorders, which are built with sdkId. The
     * FeatureRecorder constructor may start its own upload. restoreItems loads saved items before
     * the first event, id 1, is added, so that event can trigger sending them.
     */
    public void init(Context callerContext) {
        if (callerContext == null) {
            Logging.e("QosManager", "Error: context is null!");
            return;
        }

        context = callerContext.getApplicationContext();
        roomState = -1;
        if (isReady()) {
            ensureSdkId();
            eventRecorder = new EventRecorder(context, sdkId);
            taskRecorder = new TaskRecorder();
            featureRecorder = new FeatureRecorder(context, sdkId);
            sessionItems = new ArrayList<>();
            restoreItems();
            addEventItem(new ReportItem(1));
        }
    }

    public void reportStats(QNStatisticsReport statistics, RTCPeer peer, String userId) {
        // The peer id is split on '-': the first part is the stream id and the second, if any, the
        // connection id. For example, "abc-7" gives stream abc and connection 7, and "abc" gives
        // an empty connection id.
        String[] keys = peer.getPeerId().split("-");
        ReportItem item = new ReportItem(0);
        String streamIdMix = keys[0];
        String conectionId = keys.length > 1 ? keys[1] : "";
        // Stats about the local user itself get an empty remote_user_id.
        String remoteUserId = userId.equals(statistics.userId) ? "" : statistics.userId;
        item.params.put("local_user_id", userId);
        item.params.put("remote_user_id", remoteUserId);
        item.params.put("stream_id", streamIdMix);
        item.params.put("conn_id", conectionId);
        item.params.put("vfps", statistics.frameRate);
        item.params.put("abps", statistics.audioBitrate);
        item.params.put("vbps", statistics.videoBitrate);
        // Loss rates are divided by 100 as floats; a reported 250 becomes 2.5.
        item.params.put("audio_packet_loss_rate", statistics.audioPacketLostRate / 100f);
        item.params.put("video_packet_loss_rate", statistics.videoPacketLostRate / 100f);
        // TaskRecorder keeps at most one of these per stream_id within its interval.
        addTaskItem(item);
    }

    /**
     * DNS time and server IP are always written as 0 and an empty string, and the message is blank
     * when code is 0.
     */
    public void fillAuthFields(ReportItem item, long authStartTime, long authEndTime, int code, String msg, String roomToken, String accessToken) {
        item.params.put("auth_start_time", authStartTime);
        item.params.put("auth_dns_time", 0);
        item.params.put("auth_server_ip", "");
        item.params.put("auth_error_code", code);
        item.params.put("auth_error_message", code == 0 ? "" : msg);
        // End minus start in milliseconds; a start of 1000 and an end of 1350 give 350.
        item.params.put("auth_take_time", authEndTime - authStartTime);
        if (roomToken != null) {
            item.params.put("room_token", roomToken);
        }
        item.params.put("access_token", accessToken);
    }

    /**
     * Both recorders get the same id, and each writes it into its report only when getReport runs.
     */
    public void setSessionId(String sid) {
        if (isReady()) {
            eventRecorder.setSessionId(sid);
            taskRecorder.setSessionId(sid);
        }
    }

    public void reportPublishSetup(String streamId, int iceState, long publishStartTime, long endTime, QNRTCSetting setting) {
        // Milliseconds from publishStartTime to endTime.
        long iceTakeTime = endTime - publishStartTime;
        ReportItem item = new ReportItem(8);
        item.params.put("stream_id", streamId);
        item.params.put("audio_device_id", "");
        item.params.put("video_device_id", setting.getCameraID().toString());
        QNVideoFormat preview = setting.getVideoPreviewFormat();
        item.params.put("preview_video_width", preview.width);
        item.params.put("preview_video_height", preview.height);
        item.params.put("preview_video_fps", preview.frameRate);
        QNVideoFormat encode = setting.getVideoEncodeFormat();
        item.params.put("encode_video_width", encode.width);
        item.params.put("encode_video_height", encode.height);
        item.params.put("encode_video_fps", encode.frameRate);
        item.params.put("video_bitrate", setting.getVideoBitrate());
        item.params.put("ice_take_time", iceTakeTime);
        item.params.put("ice_connect_state", iceState);
        addEventItem(item);
    }

    public void reportPublishResult(String streamId, long publishEndTime) {
        ReportItem item = new ReportItem(9);
        item.params.put("result_code", 0);
        item.params.put("stream_id", streamId);
        // Measured from publishEndTime up to the moment this report is made.
        item.params.put("signal_take_time", System.currentTimeMillis() - publishEndTime);
        addEventItem(item);
    }

    public void reportMediaEnabled(String streamId, long requestStartTime, long requestEndTime, boolean audioEnabled, boolean videoEnabled) {
        ReportItem item = new ReportItem(7);
        item.params.put("enable_audio", audioEnabled ? 1 : 0);
        item.params.put("enable_video", videoEnabled ? 1 : 0);
        item.params.put("result_code", 0);
        item.params.put("stream_id", streamId);
        item.params.put("signal_take_time", requestEndTime - requestStartTime);
        addEventItem(item);
    }

    /**
     * Room info goes to event and feature reports but not to task reports.
     */
    public void setRoomInfo(String userId, String roomId, String appId) {
        if (isReady()) {
            eventRecorder.setRoomInfo(userId, roomId, appId);
            featureRecorder.setRoomInfo(userId, roomId, appId);
        }
    }

    public void reportFirstPlay(String userId, String streamId, String connectionId, int iceState, long subscribeStartTime, long subscribeStopTime) {
        long currentTime = System.currentTimeMillis();
        // first_play_take_time runs from the subscribe start to now, while ice_take_time runs only
        // from start to the stop time passed in.
        long subscribeTakeTime = currentTime - subscribeStartTime;
        ReportItem item = new ReportItem(11);
        item.params.put("user_id", userId);
        item.params.put("stream_id", streamId);
        item.params.put("conn_id", connectionId);
        item.params.put("ice_take_time", subscribeStopTime - subscribeStartTime);
        item.params.put("ice_connect_state", iceState);
        item.params.put("first_play_take_time", subscribeTakeTime);
        addEventItem(item);
    }

    public void reportSubscribeResult(String streamId, String connectionId, String userId, long subscribeStartTime) {
        ReportItem item = new ReportItem(12);
        item.params.put("user_id", userId);
        item.params.put("result_code", 0);
        item.params.put("stream_id", streamId);
        item.params.put("conn_id", connectionId);
        item.params.put("signal_take_time", System.currentTimeMillis() - subscribeStartTime);
        addEventItem(item);
    }

    public void reportPublishSignal(String userId, String streamId, String connectionId, long userRequestStartTime, long userRequestStopTime) {
        ReportItem item = new ReportItem(10);
        item.params.put("user_id", userId);
        item.params.put("result_code", 0);
        item.params.put("stream_id", streamId);
        item.params.put("conn_id", connectionId);
        item.params.put("signal_take_time", userRequestStopTime - userRequestStartTime);
        addEventItem(item);
    }

    public void reportAudioMute(boolean muted) {
        ReportItem item = new ReportItem(13);
        item.params.put("mute_flag", muted ? 1 : 0);
        addEventItem(item);
        // The mute_audio flag reaches disk only after saveFeatures.
        markFeature("mute_audio");
    }

    /**
     * Feature flags live only in memory until this writes them to qn_feature.log.
     */
    public synchronized void saveFeatures() {
        if (isReady()) {
            featureRecorder.save();
        }
    }

    public void reportStatsPeriod(int reportCycle) {
        ReportItem item = new ReportItem(15);
        item.params.put("period_ms", reportCycle);
        addEventItem(item);
    }

    public synchronized void markFeature(String name) {
        if (isReady()) {
            featureRecorder.markFlag(name);
        }
    }

    public void reportUserSignal(String userId, long userRequestStartTime) {
        ReportItem item = new ReportItem(16);
        item.params.put("user_id", userId);
        item.params.put("result_code", 0);
        item.params.put("signal_take_time", System.currentTimeMillis() - userRequestStartTime);
        addEventItem(item);
    }

    public void updateRoomInfo(String userId, String roomId, String appId) {
        // Same as setRoomInfo; it also drops the info before init.
        setRoomInfo(userId, roomId, appId);
    }

    public void reportVideoMute(boolean muted) {
        ReportItem item = new ReportItem(14);
        item.params.put("mute_flag", muted ? 1 : 0);
        addEventItem(item);
        markFeature("mute_video");
    }

    /**
     * Returns before init or while a flush runs. Otherwise it composes the recorders' reports into
     * the queue and starts a worker when the queue is not empty, which includes items left from an
     * earlier failed upload or restored from disk.
     */
    public synchronized void uploadAsync() {
        if (!isReady() || flushing) {
            return;
        }

        composeItems();
        if (sessionItems.size() > 0) {
            // Set before the thread starts, so a second call before it runs returns at once.
            flushing = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        uploadPendingItems();
                    } catch (Exception e) {
                        Logging.e("QosManager", e.getMessage());
                        flushing = false;
                    }
                }
            }).start();
        }
    }

    public void reportRoomState(int roomState) {
        // The same state twice in a row gives one event. The stored state changes only after the
        // event is queued.
        if (roomState == this.roomState) {
            return;
        }
        ReportItem item = new ReportItem(17);
        item.params.put("room_state", roomState);
        addEventItem(item);
        this.roomState = roomState;
    }

    public void reportRoomToken(String roomToken) {
        ReportItem item = new ReportItem(3);
        item.params.put("room_token", roomToken);
        addEventItem(item);
    }

    public void startSession(String sessionId) {
        // An empty or null id is replaced by the current time in milliseconds as a decimal string.
        setSessionId(TextUtils.isEmpty(sessionId) ? Long.toString(System.currentTimeMillis()) : sessionId);
    }
}
