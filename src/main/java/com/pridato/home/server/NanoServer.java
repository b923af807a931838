package com.pridato.home.server;

import android.content.Context;
import android.net.Uri;

import com.pridato.home.constants.Constants;
import com.pridato.home.main.UserModel;
import com.pridato.home.util.LogUtil;
import com.pridato.home.util.PreferencesUtil;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;

public class NanoServer extends NanoHTTPD {

    private static final int PORT = 54321;
    private Context mContext;

    public NanoServer(Context context) throws IOException {
        // Only processes on the device can reach the loopback address. AppServer uses the same
        // port number, so whichever binds first holds it.
        super("127.0.0.1", PORT); // 只在本机监听
        mContext = context;

        // NanoHTTPD's start() opens the socket and serves on its own thread. A taken port makes it
        // throw IOException out of this constructor.
        start();
        LogUtil.d("MyServer start");
    }

    @Override
    public Response serve(IHTTPSession session) {
        LogUtil.i("serve uri: " + session.getUri());
        LogUtil.i("serve getQueryParameterString: " + session.getQueryParameterString());
        LogUtil.i("serve getRemoteHostName: " + session.getRemoteHostName());
        LogUtil.i("serve getRemoteIpAddress: " + session.getRemoteIpAddress());

        // 预校验
        if (isPreflightRequest(session)) { // OPTIONS方法预校验
            return responseCORS(session);
        }

        // 实际接口调用
        if ("/token".equals(session.getUri())) {
            // token 只给 app 自己的页面
            if (!isAppPage(session.getHeaders().get("origin"))) {
                return newFixedLengthResponse(Response.Status.FORBIDDEN, MIME_PLAINTEXT, "Forbidden");
            }
            try {
                String token = UserModel.getUserInfo().getToken();
                return wrapResponse(session, newFixedLengthResponse("{\"token\":\"" + token + "\"}"));
            } catch (Exception e) {
                // Any failure while fetching the user info, such as an absent user, is reported as
                // a 500 instead of propagating out of serve().
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Internal Server Error!!!");
            }
        } else if (AppServer.isRunning()) {
            // 本服务占用了同一端口 54321，AppServer 运行时由这里返回它的 code
            return wrapResponse(session, newFixedLengthResponse(Response.Status.OK, "application/json", "{\"code\":\"" + AppServer.CODE + "\"}"));
        } else {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Internal Server Error!!!");
        }
    }

    /**
     * 请求是否来自 app 自己加载的页面（首页或 rootUrl）.
     */
    private static boolean isAppPage(String origin) {
        // Two origins are accepted: the one from MAIN_URL and the one from the stored root URL,
        // which defaults to MAIN_URL.
        return origin != null && (origin.equals(originOf(Constants.MAIN_URL))
                || origin.equals(originOf(PreferencesUtil.getPreferences().getString(Constants.PREFERENCES_ROOT_URL_KEY, Constants.MAIN_URL))));
    }

    private static String originOf(String url) {
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getAuthority();
    }

    /**
     * OPTIONS方法预校验，判断请求是否复杂请求.
     */
    private static boolean isPreflightRequest(IHTTPSession session) {
        Map<String, String> headers = session.getHeaders();
        // All four checks must pass. An OPTIONS request without these headers falls through to the
        // normal path handling below.
        return (Method.OPTIONS.equals(session.getMethod()))
                && (headers.containsKey("origin"))
                && (headers.containsKey("access-control-request-method"))
                && (headers.containsKey("access-control-request-headers"));

    }

    /**
     * 预校验回应，添加跨域H5相应的头设置.
     */
    private Response responseCORS(IHTTPSession session) {
        Response response = wrapResponse(session, newFixedLengthResponse(""));
        Map<String, String> headers = session.getHeaders();
        // 请求方法
        response.addHeader("Access-Control-Allow-Methods", "POST,GET,OPTIONS");

        String rh;
        // Echoes the headers the browser asked for, or allows only Content-Type when none were
        // named.
        if ((rh = headers.get("access-control-request-headers")) != null) {
            response.addHeader("Access-Control-Allow-Headers", rh);
        } else {
            response.addHeader("Access-Control-Allow-Headers", "Content-Type");
        }
        // 不缓存预检结果
        response.addHeader("Access-Control-Max-Age", "0");
        return response;
    }

    /**
     * 所有实际接口返回的后处理，添加跨域H5请求时相应的头设置.
     */
    private Response wrapResponse(IHTTPSession session, Response response) {
        if (response != null) {
            Map<String, String> headers = session.getHeaders();
            response.addHeader("Access-Control-Allow-Credentials", "true");

            // 设置允许的源，token 只允许 app 自己的页面
            String origin;
            if ((origin = headers.get("origin")) != null) {
                // The /token path relies on this check for its preflight. An OPTIONS request to
                // /token from a foreign origin goes through responseCORS and gets no Allow-Origin
                // header, so the browser refuses the real call.
                if (!"/token".equals(session.getUri()) || isAppPage(origin)) {
                    response.addHeader("Access-Control-Allow-Origin", origin);
                }
            } else {
                // With no Origin header, for example from a non-browser client, any origin is
                // allowed.
                response.addHeader("Access-Control-Allow-Origin", "*");
            }
            // 设置请求跨域对应的头
            String requestHeaders;
            if ((requestHeaders = headers.get("access-control-request-headers")) != null) {
                response.addHeader("Access-Control-Allow-Headers", requestHeaders);
            }
        }
        return response;
    }
}
