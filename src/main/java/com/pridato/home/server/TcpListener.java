/*
 * A thread that blocks on accept() on the socket it is given and starts a SessionThread for each
 * connection. The loop ends only through an exception, for example when quit() closes the socket.
 * It then posts to the main handler to stop AppServer and send the BROADCAST_LISTER_EXCEPTION
 * local broadcast.
 */
package com.pridato.home.server;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pridato.home.base.MainApplication;
import com.pridato.home.main.Main2Activity;
import com.pridato.home.util.LogUtil;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * 端口监听
 */
public class TcpListener extends Thread {

    private ServerSocket _listenSocket = null;
    private SessionThread sessionThread = null;

    public TcpListener(ServerSocket serverSocket, AppServer appServer) {
        _listenSocket = serverSocket;
    }

    public void quit() {
        try {
            // The close makes the accept() blocked in run() throw, which leaves the loop through
            // the catch block.
            _listenSocket.close();
        } catch (Exception e) {
            LogUtil.d("Exception closing TcpListener listenSocket");
        }
    }

    @Override
    public void run() {
        try {
            while (true) { // 服务轮询

                // 阻塞
                // 有客户端Socket连接，才跳出阻塞，才执行Socekt通讯线程
                Socket clientSocket = _listenSocket.accept();
                if (sessionThread == null) {
                    LogUtil.d("New connection, spawned thread");
                    // Each session runs on its own thread, so a slow client does not hold up the
                    // next accept().
                    new SessionThread(clientSocket).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.upload("SERVER", "TcpListener.run()", "监听异常 exception: " + e
                    + "\n发送异常广播: " + System.currentTimeMillis());

            // This also runs after onDestroy calls quit(). In that case stop() finds _isRunning
            // already false and does nothing, but the broadcast is still sent.
            Main2Activity.mainHandler.post(() -> {
                AppServer.stop(MainApplication.getContext());

                // 广播，异常
                Intent intent = new Intent(AppServer.BROADCAST_LISTER_EXCEPTION);
                LocalBroadcastManager.getInstance(MainApplication.getContext()).sendBroadcast(intent);
            });

            LogUtil.d("Exception in TcpListener");
        }
    }
}
