/*
 * Exercises the OneNET MQTT bridge and the generated helper classes against an in-memory moquette
 * broker on a free loopback port. Before each test, the broker starts, records every CONNECT, and
 * MqttClient.serverUri is pointed at it. A Paho client named "platform" subscribes to every device
 * topic under TOPIC and stores each arrival as "topic payload" in received, and waitForMessage
 * reads from that list. Some tests go through the page bridge oneNet; others build MqttClient and
 * the helpers directly, or call a helper's onReceiveMessage with hand-made topics and payloads and
 * no broker traffic at all.
 */
package com.pridato.home.mqtt;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.pridato.home.AppTestCase;
import com.pritania.onenet.studio.mqtt.MessageReceiverService;
import com.pritania.onenet.studio.mqtt.MessageReceiverTypes;
import com.pritania.onenet.studio.mqtt.MqttClient;
import com.pritania.onenet.studio.mqtt.MqttClientHelper;
import com.pritania.onenet.studio.mqtt.MqttClientHelperService;
import com.pritania.onenet.studio.mqtt.MqttClientHelperTypes;

import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptConnectMessage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The oneNet bridge and the generated helper against a moquette broker on 127.0.0.1, which plays OneNET. */
public class OneNetTest extends AppTestCase {

    /**
     * The access key is the Base64 text of fixed bytes; the signature check decodes it back to
     * those bytes to use as the HMAC key.
     */
    private static final String KEY = Base64.getEncoder().encodeToString("device-secret-key".getBytes(StandardCharsets.UTF_8));
    /**
     * The JSON the page passes to connect, with reconnect switched off and a five-second
     * connection timeout.
     */
    private static final String OPTION = "{\"productId\":\"p1\",\"accessKey\":\"" + KEY + "\",\"deviceName\":\"lamp1\","
            + "\"autoReconnect\":false,\"connectionTimeout\":5,\"keepAliveInterval\":60}";
    /**
     * Every device topic here shares this prefix for product p1 and device lamp1, and the platform
     * subscribes to TOPIC + "#".
     */
    private static final String TOPIC = "$sys/p1/lamp1/thing/";

    private Server broker;
    private org.eclipse.paho.client.mqttv3.MqttClient platform;
    /**
     * Synchronized because the broker's and Paho's callback threads add entries while waitFor
     * reads them from the test thread.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final List<InterceptConnectMessage> connects = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startBroker() throws Exception {
        int port;
        // Binding port 0 lets the OS choose a free loopback port; the socket is closed so the
        // broker can bind the same port.
        try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        // Plain TCP only, anonymous logins accepted, and nothing persisted between tests.
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(p));
        // The handler records each CONNECT so tests can read the client id, username and password
        // that the device sent.
        broker.addInterceptHandler(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "test";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onConnect(InterceptConnectMessage msg) {
                connects.add(msg);
            }
        });
        // serverUri is static, so every MqttClient built during the test connects here; stopBroker
        // resets it to null.
        MqttClient.serverUri = "tcp://127.0.0.1:" + port;
        // the platform's side: reads what the device posts and sends it commands
        platform = new org.eclipse.paho.client.mqttv3.MqttClient(MqttClient.serverUri, "platform", new MemoryPersistence());
        platform.connect();
        platform.subscribe(TOPIC + "#", (topic, m) -> received.add(topic + " " + new String(m.getPayload(), StandardCharsets.UTF_8)));
    }

    @After
    public void stopBroker() throws Exception {
        // The device side is closed before the platform client, and both before the broker stops,
        // so no client is left talking to a stopped server.
        if (oneNet != null) oneNet.close();
        platform.disconnect();
        platform.close();
        broker.stopServer();
        MqttClient.serverUri = null;
    }

    /**
     * Returns the payload of the first message on exactly that topic. For an entry
     * "<TOPIC>property/post {...}", it strips the topic's length plus one for the space. The
     * trailing space in the prefix keeps property/set from matching property/set_reply.
     */
    private String waitForMessage(String topic) {
        waitFor(() -> received.stream().anyMatch(m -> m.startsWith(topic + " ")));
        String m = received.stream().filter(s -> s.startsWith(topic + " ")).findFirst().get();
        return m.substring(topic.length() + 1);
    }

    @Test
    public void pageConnectsWithThePlatformsSignInAndPostsProperties() throws Exception {
        launch(launcherIntent());
        oneNet.connect(OPTION);
        assertTrue(oneNet.isConnected());

        oneNet.postProperties("7", "{\"brightness\":{\"value\":80,\"time\":1700000000000}}");
        // The bridge wraps the page's params with the given id and version "1.0".
        assertEquals("{\"id\":\"7\",\"version\":\"1.0\",\"params\":{\"brightness\":{\"value\":80,\"time\":1700000000000}}}",
                waitForMessage(TOPIC + "property/post"));

        // client id = device name, user = product id, password = token signed with the device key
        waitFor(() -> connects.stream().anyMatch(c -> "lamp1".equals(c.getClientID())));
        InterceptConnectMessage c = connects.stream().filter(m -> "lamp1".equals(m.getClientID())).findFirst().get();
        assertEquals("p1", c.getUsername());
        String token = new String(c.getPassword(), StandardCharsets.UTF_8);
        // The regex keeps only the digits between "&et=" and the next "&", which is the expiry in
        // epoch seconds.
        String et = token.replaceAll(".*&et=(\\d+)&.*", "$1");
        // The expiry must lie more than 99 days ahead: 3600 * 24 * 99 = 8,553,600 seconds past
        // now.
        assertTrue(Long.parseLong(et) > System.currentTimeMillis() / 1000 + 3600 * 24 * 99);
        String res = "products/p1/devices/lamp1";
        // The res value is URL-encoded, so "products/p1/devices/lamp1" appears as
        // "products%2Fp1%2Fdevices%2Flamp1".
        assertTrue(token.startsWith("version=2018-10-31&res=" + res.replace("/", "%2F") + "&et=" + et + "&method=sha1&sign="));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(KEY), "HmacSHA1"));
        // The string to sign is et, method, res and version joined by newlines. The sign field is
        // URL-decoded and then Base64-decoded before the byte-for-byte comparison.
        byte[] sign = mac.doFinal((et + "\nsha1\n" + res + "\n2018-10-31").getBytes(StandardCharsets.UTF_8));
        assertArrayEquals(sign, Base64.getDecoder().decode(URLDecoder.decode(token.replaceAll(".*&sign=", ""), "UTF-8")));

        oneNet.close();
        // After close, the bridge must report itself disconnected.
        assertFalse(oneNet.isConnected());
    }

    @Test
    public void platformMessageReachesTheCallbackAndThePageAndAPropertySetIsAnswered() throws Exception {
        launch(launcherIntent());
        List<String> callback = Collections.synchronizedList(new ArrayList<>());
        // the bridge as Main2Activity builds it, with a callback that records
        oneNet = new OneNetWebInterface((topic, payload) -> callback.add(topic + " " + new String(payload, StandardCharsets.UTF_8)),
                webView, activity);
        oneNet.connect(OPTION);

        String set = "{\"id\":\"9\",\"version\":\"1.0\",\"params\":{\"brightness\":30}}";
        // Published with QoS 1 and not retained, so only the live device subscription receives it.
        platform.publish(TOPIC + "property/set", set.getBytes(StandardCharsets.UTF_8), 1, false);

        JsonObject message = new JsonObject();
        message.addProperty("topic", TOPIC + "property/set");
        message.addProperty("payload", set);
        // The page call carries a JSON object of topic and payload. Its backslashes are doubled
        // because that JSON sits inside a single-quoted JavaScript string, so the payload's
        // escaped quotes reach the page as \\".
        waitForJs("javascript:oneNetMessageCallback('" + message.toString().replace("\\", "\\\\") + "')");
        assertEquals(TOPIC + "property/set " + set, callback.get(0));
        // the generated helper answers the platform's property set
        assertEquals("{\"id\":\"9\",\"code\":200,\"msg\":\"success\"}", waitForMessage(TOPIC + "property/set_reply"));
    }

    @Test
    public void generatedHelperUploadsThePackedProperties() throws Exception {
        // Built directly, without the page, with a 60-second token expiry.
        MqttClient client = new MqttClient.Builder().productId("p1").accessKey(KEY).deviceName("lamp1")
                .expireTime(60).connectionTimeout(5).keepAliveInterval(60).build();
        client.connect();
        try {
            MqttClientHelper helper = MqttClientHelper.bind(client);
            // The two packed properties are merged into one params object, so exactly two keys
            // must appear.
            helper.uploadProperties("3", helper.packPropertyParamsPowerSwitch(true), helper.packPropertyParamsBrightness(80));
            JsonObject post = JsonParser.parseString(waitForMessage(TOPIC + "property/post")).getAsJsonObject();
            assertEquals("3", post.get("id").getAsString());
            JsonObject params = post.getAsJsonObject("params");
            assertEquals(2, params.size());
            assertTrue(params.getAsJsonObject("power_switch").get("value").getAsBoolean());
            assertEquals(80, params.getAsJsonObject("brightness").get("value").getAsInt());
            assertTrue(params.getAsJsonObject("brightness").get("time").getAsLong() > 0);
        } finally {
            client.disconnect();
        }
    }

    @Test
    public void processorMapsEachThingModelTypeToAJavaType() throws Exception {
        // generated at test build from src/test/resources/mqtt/types_thing_model.json (TypesThingModel)
        Class<?> h = MqttClientHelperTypes.class;
        // Each pair names the suffix of an upload method and the Java type the processor must give
        // its value parameter. getMethod throws if the signature is missing, which fails the test.
        Object[][] uploads = {{"IntValue", Integer.class}, {"LongValue", Long.class}, {"FloatValue", Float.class},
                {"DoubleValue", Double.class}, {"BoolValue", Boolean.class}, {"Text", String.class}, {"Mode", Integer.class},
                {"Flags", Integer.class}, {"Day", Long.class}, {"Levels", List.class}};
        for (Object[] u : uploads) {
            h.getMethod("upload" + u[0], String.class, (Class<?>) u[1]);
        }
        // The erased List type cannot show the element type, so the generic parameter type is
        // checked separately.
        assertEquals("java.util.List<java.lang.Integer>",
                h.getMethod("uploadLevels", String.class, List.class).getGenericParameterTypes()[1].getTypeName());
        h.getMethod("uploadPoint", String.class, Integer.class, String.class); // a struct's fields become parameters
        h.getMethod("uploadAlarm", String.class, int.class, double.class); // an event's outputs are primitives

        // Packing is called on a helper bound to no client.
        MqttClientHelperTypes helper = MqttClientHelperTypes.bind(null);
        // A struct property packs as {"point": {"value": {x, label}}}, so its fields are read two
        // maps down.
        Map<?, ?> point = (Map<?, ?>) ((Map<?, ?>) helper.packPropertyParamsPoint(3, "a").get("point")).get("value");
        assertEquals(3, point.get("x"));
        assertEquals("a", point.get("label"));
    }

    @Test
    public void arrayPropertiesAndArrayEventOutputsArePackedForThePlatform() {
        MqttClientHelperTypes helper = MqttClientHelperTypes.bind(null);
        Map<?, ?> levels = (Map<?, ?>) helper.packPropertyParamsLevels(Arrays.asList(1, 2)).get("levels");
        assertEquals(Arrays.asList(1, 2), levels.get("value")); // identifier -> {value, time}, as any property
        // An array event output sits under "values" inside the event's value map, while an array
        // property holds the list as value itself.
        Map<?, ?> report = (Map<?, ?>) helper.packEventParamsReport(Arrays.asList(1, 2)).get("report");
        assertEquals(Arrays.asList(1, 2), ((Map<?, ?>) report.get("value")).get("values"));
    }

    @Test
    public void subDeviceHelperHandsPropertySetsAndUploadRepliesToItsReceiver() {
        MqttClient client = new MqttClient.Builder().productId("p1").accessKey(KEY).deviceName("lamp1").build();
        MqttClientHelperTypes helper = MqttClientHelperTypes.bind(client);
        List<Object> got = new ArrayList<>();
        helper.addMessageReceiver(new MessageReceiverTypes() {
            @Override
            public void onReceiveIdentifier5(String msgId, String deviceName, Integer identifier5) {
                got.add(identifier5);
            }

            @Override
            public void onReceiveLevels(String msgId, String deviceName, List<Integer> levels) {
                got.add(levels.get(0) + levels.get(1));
            }

            @Override
            public void onUploadPropertiesReply(String msgId, int code, String msg) {
                got.add(code);
            }
        });
        // A sub-device set nests deviceName and its own params. Key "5" reaches
        // onReceiveIdentifier5 with 4, and levels [1,2] reaches onReceiveLevels, which adds 1 + 2
        // = 3.
        helper.onReceiveMessage(client.topics.subPropertySet(),
                "{\"id\":\"1\",\"params\":{\"deviceName\":\"s1\",\"params\":{\"5\":4,\"levels\":[1,2]}}}".getBytes(StandardCharsets.UTF_8));
        // the platform asking for a sub-device's properties is no reply to an upload
        helper.onReceiveMessage(client.topics.subPropertyGet(),
                "{\"id\":\"2\",\"params\":{\"deviceName\":\"s1\",\"params\":[\"5\"]}}".getBytes(StandardCharsets.UTF_8));
        // The upload reply then adds its code 200, giving exactly [4, 3, 200] in arrival order.
        helper.onReceiveMessage(client.topics.propertyPostReply(),
                "{\"id\":\"3\",\"code\":200,\"msg\":\"success\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(Arrays.asList(4, 3, 200), got);
    }

    @Test
    public void serviceCallReachesTheReceiverOfAModelWithoutProperties() {
        MqttClient client = new MqttClient.Builder().productId("p1").accessKey(KEY).deviceName("lamp1").build();
        MqttClientHelperService helper = MqttClientHelperService.bind(client);
        List<String> got = new ArrayList<>();
        helper.addMessageReceiver(new MessageReceiverService() {
            @Override
            public void onDelayOffInvoke(String msgId, String productId, String deviceName, Integer minutes) {
                got.add(deviceName + " " + minutes);
            }
        });
        // The invoke names identifier delay_off with input minutes 5, which reaches
        // onDelayOffInvoke as device "s1" and 5.
        helper.onReceiveMessage(client.topics.subServiceInvoke(), ("{\"id\":\"4\",\"params\":{\"productID\":\"Service\","
                + "\"deviceName\":\"s1\",\"identifier\":\"delay_off\",\"input\":{\"minutes\":5}}}").getBytes(StandardCharsets.UTF_8));
        assertEquals(Collections.singletonList("s1 5"), got);
    }

    @Test
    public void desiredPropertiesAreAskedForByTheirIdentifiers() throws Exception {
        MqttClient client = new MqttClient.Builder().productId("p1").accessKey(KEY).deviceName("lamp1")
                .expireTime(60).connectionTimeout(5).keepAliveInterval(60).build();
        client.connect();
        try {
            // The request is published on property/desired/get, and its params array must contain
            // "5".
            MqttClientHelperTypes.bind(client).getAllDesiredProperties("5");
            JsonObject get = JsonParser.parseString(waitForMessage(TOPIC + "property/desired/get")).getAsJsonObject();
            assertTrue(get.getAsJsonArray("params").contains(new JsonPrimitive("5")));
        } finally {
            client.disconnect();
        }
    }
}
