package com.pridato.home.mqtt;

import com.pritania.onenet.studio.mqtt.annotations.ThingModel;
import com.pritania.onenet.studio.mqtt.annotations.ThingModels;

/**
 * 设备的物模型声明。编译时 MqttClientProcessor 读取 path 指向的物模型文件，
 * 在 com.pritania.onenet.studio.mqtt 包中生成 MqttClientHelper 和 MessageReceiver。
 * path 相对于编译时的工作目录，即工程根目录。
 * 产品ID由页面在 oneNet.connect 时给出，这里不填。
 */
@ThingModels(@ThingModel(productId = "", productName = "智能灯", path = "src/main/res/raw/thing_model.json"))
public class OneNetThingModel {
}
