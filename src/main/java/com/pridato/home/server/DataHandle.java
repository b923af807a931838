/*
 * Builds the HTTP/1.1 200 header for a JSON body of a given length, allowing any origin.
 */
package com.pridato.home.server;

/**
 * 处理请求数据，生成 HTTP 响应头
 */
public class DataHandle {

    public DataHandle(byte[] request) {
    }

    /**
     * 生成响应头
     *
     * @param contentLength 响应内容长度
     */
    public byte[] fetchHeader(int contentLength) {
        // contentLength must count body bytes, not characters. The final blank line ends the
        // header block.
        String header = "HTTP/1.1 200 OK\r\n"
                + "Content-Type: application/json; charset=utf-8\r\n"
                + "Content-Length: " + contentLength + "\r\n"
                // 允许 H5 跨域请求
                + "Access-Control-Allow-Origin: *\r\n"
                + "Connection: close\r\n"
                + "\r\n";
        return header.getBytes();
    }
}
