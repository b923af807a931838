/*
 * Runs an Android service that owns a TCP listening socket on port 54321 and answers each
 * connection with the current CODE. start() records the code and starts the service.
 * onStartCommand then starts a polling thread that runs run(), and that loop creates one
 * TcpListener once the socket is bound. The static _isRunning flag is shared by the static API,
 * the polling loop and NanoServer. stop() and onDestroy() clear the flag, and onDestroy also
 * closes the listener and the socket.
 */
package com.pridato.home.server;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pridato.home.util.LogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class AppServer extends Service implements Runnable {

    public static final String BROADCAST_LISTER_EXCEPTION = "com.pridato.home.lister.exception";

    /**
     * SessionThread and NanoServer read this for every reply. start() overwrites it even when the
     * service is already running, so a later call changes the code that is served without a
     * restart.
     */
    public static String CODE = "";

    private static int PORT = 54321;
    private static final int WAKE_INTERVAL_MS = 1000;

    //系统状态
    private static boolean _isRunning;
    private static Thread _serverThread;

    private ServerSocket _listenSocket = null;
    private TcpListener _tcpListener = null;


    public static void start(Context context, String code) {
        Log.d("-----", "是否 _isRunning: " + _isRunning + ", code: " + code);
        CODE = code;
        LogUtil.upload("SERVER", "AppServer.start()", "启动Server，code: " + code + ", _isRunning: " + _isRunning);
        // A second start() while the service is running only updates CODE. The flag is set before
        // startService, so repeated calls never send a second start intent.
        if (!_isRunning) {
            _isRunning = true;
            context.startService(new Intent(context, AppServer.class));
        }
    }

    public static void stop(Context context) {
        if (_isRunning) {
            _isRunning = false;
            Intent nIntent = new Intent(context, AppServer.class);
            context.stopService(nIntent);
        }
    }

    public static boolean isRunning() {
        return _isRunning;
    }

    /**
     * Changes the flag without starting or stopping the service; the polling loop in run() acts on
     * the new value at its next check.
     */
    public static void setRunning(boolean isRunning) {
        AppServer._isRunning = isRunning;
    }

    /**
     * The bind happens here, so a failure such as the port already being held by NanoServer is
     * only logged. The service still runs, and run() skips the listener because the socket stays
     * unbound.
     */
    public AppServer() {
        try {
            init();
            LogUtil.upload("SERVER", "AppServer()", "AppServer初始化完成，port: " + PORT);
        } catch (IOException e) {
            e.printStackTrace();
            LogUtil.upload("SERVER", "AppServer()", "AppServer初始化失败，exception: " + e);
        }
    }

    private void init() throws IOException {
        _listenSocket = new ServerSocket();
        // Must be set before bind to take effect; it allows the port to be bound again soon after
        // an earlier socket on it was closed.
        _listenSocket.setReuseAddress(true);
        _listenSocket.bind(new InetSocketAddress(PORT));
        LogUtil.d("port: " + PORT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 在主线程上，不等待：线程还在就由它继续监听
        if (_serverThread != null && _serverThread.isAlive()) {
            LogUtil.d("Server thread already exists");
            return super.onStartCommand(intent, flags, startId);
        }

        LogUtil.d("--Creating server thread");
        LogUtil.upload("SERVER", "AppServer.onStartCommand()", "Creating server thread, startId: " + startId);
        // The service itself is the Runnable, so the thread executes run() below.
        _serverThread = new Thread(this);
        _serverThread.start();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        CODE = "";

        // Cleared before the interrupt below, so that run() leaves its loop once its sleep is
        // interrupted instead of sleeping again.
        _isRunning = false;
        LogUtil.upload("SERVER", "AppServer.onDestroy()", "AppServer销毁");

        if (_tcpListener != null) {
            // Closing the shared listen socket makes the blocking accept() in TcpListener throw,
            // which ends that thread.
            _tcpListener.quit();
        }

        LogUtil.d("onDestroy() Stopping server");

        if (_serverThread == null) {
            LogUtil.d("Stopping with null serverThread");
            return;
        }
        _serverThread.interrupt();
        try {
            _serverThread.join(10000); // wait 10 sec for server thread to finish
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // The reference is kept when the join times out, so a later onStartCommand sees a live
        // thread and does not start a second loop.
        if (_serverThread.isAlive()) {
            LogUtil.d("--- Server thread failed to exit");
            // it may still exit eventually if we just leave the thread
            // reference.
        } else {
            LogUtil.d("--- serverThread joined ok");
            _serverThread = null;
        }

        try {
            if (_listenSocket != null) {
                _listenSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        LogUtil.d("WebService.onDestroy() finished");
    }

    @Override
    public void run() {
        while (_isRunning) {    // 服务轮询
            // 端口已被 NanoServer 占用时不监听，由 NanoServer 返回 code
            if (_tcpListener == null && _listenSocket.isBound()) { // 如果Socket 为空，启动监听
                _tcpListener = new TcpListener(_listenSocket, this);
                _tcpListener.start();
            }
            try {
                Thread.sleep(WAKE_INTERVAL_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
                LogUtil.d("----- Thread interrupted");
                LogUtil.upload("SERVER", "AppServer.run()", "端口监听异常 exception: " + e);
            }
        }
    }
}
