package com.pridato.home.mqtt;

import com.pritania.onenet.studio.mqtt.annotations.ThingModel;
import com.pritania.onenet.studio.mqtt.annotations.ThingModels;

/** A thing model with one property of each type, run through the processor at test build (MqttClientHelperTypes). */
@ThingModels(@ThingModel(productId = "Types", productName = "类型", path = "src/test/resources/mqtt/types_thing_model.json", subDevice = true))
public class TypesThingModel {
}
