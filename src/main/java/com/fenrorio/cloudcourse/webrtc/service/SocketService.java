/*
 * Keeps a TCP connection to a log server, opened on a background thread when the service is
 * started. After connecting, a Timer task runs at once and then every 30 seconds. Its first run
 * sends a "login" JSON line with device id, model and app version, and later runs send "heartbeat"
 * lines. Any failure to connect or write goes through resetConnection, which tears everything
 * down. Unless the service is being destroyed, it then schedules another connect 30 seconds later
 * on the main looper. The socket, stream, thread and login flag are shared between the connect
 * thread, the timer thread and the main thread.
 */
package com.fenrorio.cloudcourse.webrtc.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.fenrorio.cloudcourse.webrtc.entity.socket.RegisterSocketParams;
import com.fenrorio.cloudcourse.webrtc.entity.socket.SocketExtra;
import com.fenrorio.cloudcourse.webrtc.entity.socket.SocketHeartBeatData;
import com.fenrorio.cloudcourse.webrtc.entity.socket.SocketHeartBeatParams;
import com.fenrorio.cloudcourse.webrtc.utils.AppInfoUtils;
import com.fenrorio.cloudcourse.webrtc.utils.DeviceIdUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

/*
 * 日志socket
 */

public class SocketService extends Service {

    /**
     * The service counts as idle only when this and connectThread are both null, which is what
     * startConnect checks.
     */
    private Socket socket;
    /**
     * Set to null by resetConnection and rebuilt in startHeartBeat, because a cancelled Timer
     * cannot accept new tasks.
     */
    private Timer timer = new Timer();
    private Thread connectThread;
    private OutputStream outputStream; //用于发送心跳数据
    private LocalBinder binder = new LocalBinder();
    private Gson gson = new Gson();
    /**
     * Written on the main thread in onDestroy and read on the connect and timer threads.
     */
    private volatile boolean shouldReconnect = true;
    /**
     * Reconnect attempts are posted here, so startConnect runs on the main thread and starts a
     * fresh connect thread.
     */
    private Handler reconnectHandler = new Handler(Looper.getMainLooper());
    private Handler handler = new Handler();
    private TimerTask heartBeatTask, reconnectTask;
    /**
     * Cleared by every reset, so the first timer run after a reconnect sends login again before
     * any heartbeat.
     */
    private boolean loggedIn = false;//是否已注册登录过

    public class LocalBinder extends Binder {
    }

    private void startConnect() {
        // Ensures at most one connect thread at a time; repeated start commands do nothing while a
        // connection is open or in progress.
        if (socket == null && connectThread == null) {
            connectThread = new Thread(this::connect);
            connectThread.start();
        }
    }

    private synchronized void startHeartBeat() {
        Log.e("SocketService", "发送心跳数据");
        if (timer == null) {
            timer = new Timer();
        }
        if (heartBeatTask == null) {
            heartBeatTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        if (gson == null) {
                            gson = new Gson();
                        }
                        if (!loggedIn) {//发送登录信息
                            sendRegister();
                            loggedIn = true;
                        } else {//发送心跳数据
                            sendHeartBeat();
                        }
                    } catch (Exception e) {
                        // An exception such as an IOException from a closed stream triggers
                        // resetConnection, which cancels this task and its timer from inside the
                        // task's own run.
                        e.printStackTrace();
                        Log.e("SocketService", "发送心跳失败，说明断开连接了或者出现了其他错误，执行重连操作");
                        resetConnection();
                    }
                }
            };
        }
        // A delay of 0 sends login immediately, then the task repeats every 30000 ms.
        timer.schedule(heartBeatTask, 0, 30000);
    }

    /**
     * Each message is written as one JSON object plus "\n", in UTF-8. Nothing is sent while
     * outputStream is null. It shares the service's lock with startHeartBeat and sendHeartBeat.
     */
    private synchronized void sendRegister() throws IOException {
        if (this.outputStream != null) {
            Log.e("SocketService", "注册");
            SocketHeartBeatData<RegisterSocketParams> data = new SocketHeartBeatData<>();
            RegisterSocketParams params = new RegisterSocketParams();
            data.setMethod("login");
            data.setId(1);
            params.setUuid(DeviceIdUtils.getDeviceId(this));
            params.setHw("CloudCourse_" + Build.MODEL);
            // For example, release "9" with version name "1.0" gives "cloudCourse_Android9_1.0".
            params.setSw("cloudCourse_Android" + Build.VERSION.RELEASE + "_" + AppInfoUtils.getVersionName(this));
            loggedIn = true;
            data.setParams(params);
            data.setExtra(new SocketExtra());
            Log.e("SocketService", gson.toJson(data));
            this.outputStream.write((gson.toJson(data) + "\n").getBytes("utf-8"));
            this.outputStream.flush();
        }
    }

    private synchronized void sendHeartBeat() throws IOException {
        if (this.outputStream != null) {
            Log.e("SocketService", "发送心跳");
            SocketHeartBeatData<SocketHeartBeatParams> data = new SocketHeartBeatData<>();
            data.setMethod("heartbeat");
            data.setId(1);
            // A heartbeat carries an empty params object and, unlike login, no extra.
            data.setParams(new SocketHeartBeatParams());
            Log.e("SocketService", gson.toJson(data));
            this.outputStream.write((gson.toJson(data) + "\n").getBytes("utf-8"));
            this.outputStream.flush();
        }
    }

    private void resetConnection() {
        // Cancels the tasks first, then closes the stream before the socket, then drops the thread
        // reference so startConnect's guard passes again.
        loggedIn = false;
        //清空定时任务
        if (heartBeatTask != null) {
            heartBeatTask.cancel();
            heartBeatTask = null;
        }
        if (reconnectTask != null) {
            reconnectTask.cancel();
            reconnectTask = null;
        }
        if (timer != null) {
            // After the timer is nulled, startHeartBeat builds a new one on the next successful
            // connect.
            timer.purge();
            timer.cancel();
            timer = null;
        }
        //清空流
        if (outputStream != null) {
            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            outputStream = null;
        }
        //清空socket
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
        //清空线程
        if (connectThread != null) {
            // The thread is not interrupted; only the reference is dropped.
            connectThread = null;
        }
        //重连
        if (shouldReconnect) {
            Log.e("SocketService", "重连...");
            if (reconnectHandler == null) {
                reconnectHandler = new Handler(Looper.getMainLooper());
            }
            // Clears any earlier pending attempt, so at most one reconnect is waiting.
            reconnectHandler.removeCallbacksAndMessages(null);
            reconnectHandler.postDelayed(this::startConnect, 30_000);
        }
    }

    private void connect() {
        try {
            // Blocks on the connect thread until the connection succeeds or throws.
            socket = new Socket("log-server.example", 8910);
            // The service was destroyed while this thread was connecting.
            if (!shouldReconnect) {
                resetConnection();
                return;
            }
            // Reads time out after 30 s. Nagle is off so the small lines go out at once.
            // Keep-alive is on to detect a dead peer.
            socket.setSoTimeout(30_000);
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            if (socket.isConnected()) {
                Log.e("SocketService", "socket连接成功...");
                outputStream = socket.getOutputStream();
                // The timer starts only after the stream is assigned, so its first login has
                // somewhere to write.
                startHeartBeat();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SocketService", "初始化错误，重连");
            // A failure while creating or configuring the socket resets the state, which schedules
            // a retry unless the service is being destroyed.
            resetConnection();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a binder with no methods of its own.
        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("SocketService", "onDestroy");
        // Cleared before resetConnection so that no reconnect is scheduled after the service is
        // destroyed; one already pending is removed.
        shouldReconnect = false;
        resetConnection();
        reconnectHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startConnect();
        // Returns the result of Service's default implementation.
        return super.onStartCommand(intent, flags, startId);
    }
}
