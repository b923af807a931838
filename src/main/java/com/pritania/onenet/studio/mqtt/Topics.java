/*
 * Builds the MQTT topic strings for one device. Each method joins the fixed "$sys/" root, the
 * productId and deviceName given to the constructor, and a fixed suffix, so all topics share one
 * prefix. Most methods form request and reply pairs for thing-model properties, events, batch and
 * history data, services and desired values, and for gateway sub-device topology, login, logout
 * and property or service calls. Nothing changes after construction, so one instance serves every
 * topic of that device, and all() returns a wildcard filter covering the whole prefix.
 */
package com.pritania.onenet.studio.mqtt;

/**
 * $sys/${product_id}/${device_name}/
 */
public class Topics {
    /**
     * Must not contain '/', '+' or '#': it is concatenated verbatim as the second topic level, so
     * such characters would change the topic's level structure.
     */
    private String productId;
    /**
     * Same precondition as productId; it becomes the third topic level.
     */
    private String deviceName;

    /**
     * Stores both identifiers without checks; a null argument appears as the text "null" in every
     * topic, since Java string concatenation renders null that way.
     */
    public Topics(String productId, String deviceName) {
        this.productId = productId;
        this.deviceName = deviceName;
    }

    /*物模型应用*/

    /**
     * 设备属性上报
     * 设备上报属性当前值
     */
    public String propertyPost() {
        // With productId "p1" and deviceName "d1" this yields "$sys/p1/d1/thing/property/post".
        return "$sys/" + productId + "/" + deviceName + "/thing/property/post";
    }

    /**
     * 平台应答属性上报
     */
    public String propertyPostReply() {
        // Appends a "/reply" level, while the set and get replies below use an "_reply" suffix;
        // MQTT matches topics literally, so each suffix must stay exactly as written.
        return "$sys/" + productId + "/" + deviceName + "/thing/property/post/reply";
    }

    /**
     * 平台属性设置
     */
    public String propertySet() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/set";
    }

    /**
     * 设备应答属性设置
     */
    public String propertySetReply() {
        // "_reply" is part of the same level as "set", not a further level.
        return "$sys/" + productId + "/" + deviceName + "/thing/property/set_reply";
    }

    /**
     * 平台属性获取
     */
    public String propertyGet() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/get";
    }

    /**
     * 设备应答属性获取
     */
    public String propertyGetReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/get_reply";
    }

    /**
     * 设备事件上报
     */
    public String eventPost() {
        return "$sys/" + productId + "/" + deviceName + "/thing/event/post";
    }

    /**
     * 平台应答事件上报
     */
    public String eventPostReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/event/post/reply";
    }

    /**
     * 设备批量数据上报
     */
    public String packPost() {
        return "$sys/" + productId + "/" + deviceName + "/thing/pack/post";
    }

    /**
     * 平台应答设备批量数据上报
     */
    public String packPostReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/pack/post/reply";
    }

    /**
     * 设备历史数据上报
     */
    public String historyPost() {
        return "$sys/" + productId + "/" + deviceName + "/thing/history/post";
    }

    /**
     * 平台应答设备历史数据上报
     */
    public String historyPostReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/history/post/reply";
    }

    /**
     * 设备服务调用
     *
     * @param serviceId 定义服务调用的服务标识符
     */
    public String serviceInvoke(String serviceId) {
        // serviceId becomes its own level, so "reboot" yields
        // "$sys/p1/d1/thing/service/reboot/invoke"; pass the same identifier to invokeReply so
        // request and reply name the same service.
        return "$sys/" + productId + "/" + deviceName + "/thing/service/" + serviceId + "/invoke";
    }

    /**
     * 设备服务应答
     *
     * @param serviceId 定义服务调用的服务标识符
     */
    public String invokeReply(String serviceId) {
        // Differs from serviceInvoke only in the last level, "invoke_reply" instead of "invoke".
        return "$sys/" + productId + "/" + deviceName + "/thing/service/" + serviceId + "/invoke_reply";
    }

    /**
     * 平台获取物模型期望属性值
     */
    public String propertyDesiredGet() {
        // The desired-value topics all use separate "/reply" levels for their replies.
        return "$sys/" + productId + "/" + deviceName + "/thing/property/desired/get";
    }

    /**
     * 设备应答获取物模型期望属性
     */
    public String propertyDesiredGetReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/desired/get/reply";
    }

    /**
     * 平台删除物模型期望属性
     */
    public String propertyDesiredDelete() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/desired/delete";
    }

    /**
     * 设备应答删除物模型期望属性
     */
    public String propertyDesiredDeleteReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/property/desired/delete/reply";
    }

    /*子设备管理*/

    /**
     * 设备添加拓扑关系
     */
    public String subTopoAdd() {
        // Sub-device topics keep the gateway's own productId and deviceName in the prefix; no
        // sub-device identifier appears in the topic.
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/add";
    }

    /**
     * 平台应答设备添加拓扑关系
     */
    public String subTopoAddReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/add/reply";
    }

    /**
     * 设备删除拓扑关系
     */
    public String subTopoDelete() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/delete";
    }

    /**
     * 平台应答设备删除拓扑关系
     */
    public String subTopoDeleteReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/delete/reply";
    }


    /**
     * 设备获取拓扑关系
     */
    public String subTopoGet() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/get";
    }

    /**
     * 平台应答设备获取拓扑关系
     */
    public String subTopoGetReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/get/reply";
    }

    /**
     * 平台通知拓扑关系变化
     */
    public String subTopoChange() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/change";
    }

    /**
     * 设备应答拓扑关系变化
     */
    public String subTopoChangeReply() {
        // Unlike the other topology replies, this one uses the "_reply" suffix.
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/topo/change_reply";
    }

    /**
     * 设备上线通知
     */
    public String subLogin() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/login";
    }

    /**
     * 平台应答设备上线
     */
    public String subLoginReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/login/reply";
    }

    /**
     * 设备下线通知
     */
    public String subLogout() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/logout";
    }

    /**
     * 平台应答设备下线
     */
    public String subLogoutReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/logout/reply";
    }

    /**
     * 网关子设备属性获取
     */
    public String subPropertyGet() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/property/get";
    }

    /**
     * 网关应答子设备属性获取
     */
    public String subPropertyGetReply() {
        // Sub-device property replies use "_reply", like the direct property set and get replies.
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/property/get_reply";
    }

    /**
     * 网关子设备属性设置
     */
    public String subPropertySet() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/property/set";
    }

    /**
     * 网关应答子设备属性设置
     */
    public String subPropertySetReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/property/set_reply";
    }

    /**
     * 网关子设备服务调用
     */
    public String subServiceInvoke() {
        // Unlike serviceInvoke, takes no service identifier; the path ends in a fixed
        // "service/invoke".
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/service/invoke";
    }

    /**
     * 网关应答子设备服务调用
     */
    public String subServiceInvokeReply() {
        return "$sys/" + productId + "/" + deviceName + "/thing/sub/service/invoke_reply";
    }

    /*全部*/

    /**
     * @return 设备全部相关的Topic
     */
    public String all() {
        // '#' is the MQTT multi-level wildcard and is valid only in subscription filters, so this
        // string can be subscribed to but not published to.
        return "$sys/" + productId + "/" + deviceName + "/#";
    }
}
