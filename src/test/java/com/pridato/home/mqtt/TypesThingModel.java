package com.pridato.home.mqtt;

import com.pritania.onenet.studio.mqtt.annotations.ThingModel;
import com.pritania.onenet.studio.mqtt.annotations.ThingModels;

/**
 * Thing models run through the processor at test build: one with a property of each type (MqttClientHelperTypes),
 * and one with a service and no properties (MqttClientHelperService).
 */
@ThingModels({@ThingModel(productId = "Types", productName = "类型", path = "src/test/resources/mqtt/types_thing_model.json", subDevice = true),
        @ThingModel(productId = "Service", productName = "服务", path = "src/test/resources/mqtt/service_thing_model.json", subDevice = true)})
public class TypesThingModel {
}
