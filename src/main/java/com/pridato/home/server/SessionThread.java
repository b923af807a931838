/*
 * Serves one accepted client connection. It reads up to 1024 request bytes into a DataHandle, then
 * writes the header that DataHandle builds followed by a JSON body carrying AppServer.CODE. The
 * socket is closed in finally, so it is released even when reading or writing fails.
 */
package com.pridato.home.server;

import android.util.Log;

import com.pridato.home.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SessionThread extends Thread {

    private Socket _clientSocket = null;
    private final int BUFFER_MAX = 1024;
    private DataHandle _dataHandle = null;


    public SessionThread(Socket clientSocket) {
        _clientSocket = clientSocket;
    }

    public void closeSocket() {
        if (_clientSocket == null) {
            return;
        }

        try {
            _clientSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            Log.d("SessionThread", "run----");

            InputStream inputStream = _clientSocket.getInputStream();
            byte[] buf = new byte[BUFFER_MAX];
            // A single read fills at most 1024 bytes; anything the client sends beyond that is not
            // read.
            inputStream.read(buf);

            // Must be set before sendResponse, which uses it to build the header.
            _dataHandle = new DataHandle(buf);

            // With CODE "ab" the body is {"code":"ab"}, which is 13 bytes, so fetchHeader receives
            // 13.
            String body = "{\"code\":\"" + AppServer.CODE + "\"}";
            byte[] respBuffer = body.getBytes();
            sendResponse(_clientSocket, respBuffer);
            LogUtil.upload("SERVER", "SessionThread.run()", "send Response success: " + body);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d("Exception in TcpListener");
            LogUtil.upload("SERVER", "SessionThread.run()", "run exception: " + e);
        } finally {
            // Closing a socket that sendResponse already closed has no effect.
            closeSocket();
        }
    }

    private void sendResponse(Socket clientSocket, byte[] respBuffer) {
        try {
            OutputStream outputStream = clientSocket.getOutputStream();
            byte[] respHeader = _dataHandle.fetchHeader(respBuffer.length);
            outputStream.write(respHeader);
            outputStream.write(respBuffer);

            outputStream.close();
            clientSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.upload("SERVER", "SessionThread.sendResponse()", "send Response异常 exception: " + e);
        }
    }
}
