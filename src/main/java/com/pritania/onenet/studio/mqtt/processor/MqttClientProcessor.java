package com.pritania.onenet.studio.mqtt.processor;

import com.pritania.onenet.studio.mqtt.annotations.ThingModel;
import com.pritania.onenet.studio.mqtt.annotations.ThingModels;
import com.google.gson.Gson;
import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;

public class MqttClientProcessor extends AbstractProcessor {

    private Messager messager;
    private ClassName mqttClient = ClassName.get("com.pritania.onenet.studio.mqtt", "MqttClient");
    private ClassName javaList = ClassName.get("java.util", "List");
    private ClassName javaArrayList = ClassName.get("java.util", "ArrayList");
    private ClassName javaMap = ClassName.get("java.util", "Map");

    private ClassName messageReceiver;

    private ClassName gson = ClassName.get("com.google.gson", "Gson");

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        Set<String> annotations = new LinkedHashSet<>();
        annotations.add(ThingModels.class.getCanonicalName());
        return annotations;
    }

    @Override
    public synchronized void init(ProcessingEnvironment processingEnv) {
        super.init(processingEnv);
        messager = processingEnv.getMessager();
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnv) {
        Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(ThingModels.class);
        for (Element element : elements) {
            if (ElementKind.CLASS == element.getKind()) {
                try {
                    processThingModel(element);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    private void processThingModel(Element element) {
        ThingModels thingModels = element.getAnnotation(ThingModels.class);
        ThingModel[] thingModelValue = thingModels.value();
        if (thingModelValue == null) {
            return;
        }
        for (ThingModel thingModel : thingModelValue) {
            String path = thingModel.path();
            String productId = thingModel.productId();
            String productName = thingModel.productName();
            String productKey = thingModel.productKey();
            boolean subDevice = thingModel.subDevice();

            messageReceiver = ClassName.get("com.pritania.onenet.studio.mqtt", "MessageReceiver" + (subDevice ? productId : ""));

            if (path == null || productId == null) {
                continue;
            }
            String json = readFileToString(path);
            ThingModelObject thingModelObject = new Gson().fromJson(json, ThingModelObject.class);
            generateClassMqttClientHelper(thingModelObject, productId, productName, productKey, subDevice);
            generateMessageReceiver(thingModelObject, productId, subDevice);
        }
    }

    // ==================================生成类相关的代码==========================================
    private void generateClassMqttClientHelper(ThingModelObject thingModelObject, String productId, String productName, String productKey, boolean isSubDevice) {
        TypeSpec mqttClientHelper = TypeSpec.classBuilder("MqttClientHelper" + (isSubDevice ? productId : ""))
                .addModifiers(Modifier.PUBLIC)
                .addMethod(generateMqttClientHelperConstructor()) // 构造方法

                .addMethod(generateMqttClientHelperBindMethod(productId, isSubDevice)) // 绑定设备
                .addMethod(generateAddMessageReceiverMethod()) // 注册平台消息接收者
                .addMethod(generateRemoveMessageReceiverMethod()) // 去掉平台消息接收者

                .addMethods(generateUploadMethods(thingModelObject)) // 上报方法
                .addMethod(generateOnReceiveMessage(thingModelObject, isSubDevice, productId)) // 接收所有消息

                // 用户调用方法
                .addMethods(generateGetAllDesiredPropertiesMethod(thingModelObject.properties)) // 获取所有期望值

                .addField(generatePublicStaticFinalField(String.class, "PRODUCT_ID", productId))
                .addField(generatePublicStaticFinalField(String.class, "PRODUCT_NAME", productName))
                .addField(generatePublicStaticFinalField(String.class, "PRODUCT_KEY", productKey))
                .addField(mqttClient, "mqttClient", Modifier.PRIVATE, Modifier.FINAL)
                .addField(generateReceiversField())
                .build();
        JavaFile javaFile = JavaFile.builder("com.pritania.onenet.studio.mqtt", mqttClientHelper)
                .addFileComment("Generated by MqttClient compiler. Do not edit!")
                .indent("    ")
                .build();
        try {
            javaFile.writeTo(processingEnv.getFiler());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private FieldSpec generatePublicStaticFinalField(Type type, String name, String value) {
        return FieldSpec.builder(type, name, Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)
                .initializer("\"" + value + "\"") // 使用双引号包裹，否则编译报错
                .build();
    }

    private FieldSpec generateReceiversField() {
        return FieldSpec.builder(ParameterizedTypeName.get(javaList, messageReceiver), "messageReceivers", Modifier.PRIVATE)
                .initializer("new $T<>()", ArrayList.class)
                .build();
    }

    // 构造方法
    private MethodSpec generateMqttClientHelperConstructor() {
        return MethodSpec.constructorBuilder()
                .addModifiers(Modifier.PRIVATE)
                .addParameter(mqttClient, "mqttClient")
                .addStatement("this.$N = $N", "mqttClient", "mqttClient")
                .build();
    }

    // 绑定设备
    private MethodSpec generateMqttClientHelperBindMethod(String productId, boolean isSubDevice) {
        return MethodSpec.methodBuilder("bind")
                .addJavadoc("绑定 MqttClient 实例")
                .addJavadoc("\n\n@param mqttClient MqttClient实例")
                .addJavadoc("\n@return MqttClientHelper实例")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .addParameter(mqttClient, "mqttClient")
                .returns(ClassName.get("com.pritania.onenet.studio.mqtt", "MqttClientHelper" + (isSubDevice ? productId : "")))
                .addStatement("return new MqttClientHelper" + (isSubDevice ? productId : "") + "(mqttClient)")
                .build();
    }

    // 注册平台消息接收者
    private MethodSpec generateAddMessageReceiverMethod() {
        return MethodSpec.methodBuilder("addMessageReceiver")
                .addModifiers(Modifier.PUBLIC)
                .addJavadoc("注册平台消息接收者")
                .addJavadoc("\n\n@param messageReceiver MessageReceiver实例")
                .addParameter(messageReceiver, "messageReceiver")
                .addStatement("this.messageReceivers.add(messageReceiver)")
                .build();
    }

    // 去掉平台消息接收者
    private MethodSpec generateRemoveMessageReceiverMethod() {
        return MethodSpec.methodBuilder("removeMessageReceiver")
                .addModifiers(Modifier.PUBLIC)
                .addJavadoc("注册平台消息接收者")
                .addJavadoc("\n\n@param messageReceiver MessageReceiver实例")
                .addParameter(messageReceiver, "messageReceiver")
                .addStatement("this.messageReceivers.remove(messageReceiver)")
                .build();
    }

    // 生成所有上报方法的函数
    private List<MethodSpec> generateUploadMethods(ThingModelObject thingModelObject) {
        List<MethodSpec> list = new ArrayList<>();

        list.addAll(generateUploadPropertiesMethods(thingModelObject.properties));
        list.addAll(generateUploadEventsMethods(thingModelObject.events));

        return list;
    }

    // 上报多个属性功能点
    private List<MethodSpec> generateUploadPropertiesMethods(List<Map> properties) {
        List<MethodSpec> list = new ArrayList<>();
        list.add(MethodSpec.methodBuilder("uploadProperties") // 上报多个属性
                .addJavadoc("一次性上报多个属性功能点\n")
                .addJavadoc("\n@param msgId 消息id")
                .addJavadoc("\n@param properties 属性功能点可变参数")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(ArrayTypeName.of(Map.class), "properties", Modifier.FINAL)
                .varargs()
                .addStatement("$T params = new $T()", Map.class, HashMap.class)
                .beginControlFlow("for (Map property : properties)")
                .addStatement("params.putAll(property)")
                .endControlFlow()
                .addStatement("mqttClient.postProperties(msgId, params)")
                .build());
        if (properties == null || properties.isEmpty()) {
            return list;
        }
        for (Map property : properties) {
            String identifier = (String) property.get("identifier");
            String propertyName = (String) property.get("name");
            String identifierCapitalization = identifierUpperCaseCamel(identifier);
            String identifierLowerCaseCamel = identifierLowerCaseCamel(identifier);
            MethodSpec.Builder packPropertyParams = MethodSpec.methodBuilder("packPropertyParams" + identifierCapitalization) // 属性打包
                    .addModifiers(Modifier.PUBLIC)
                    .addJavadoc("组装属性功能点 " + propertyName + "\n")
                    .addJavadoc("\n@param msgId 消息id")
                    .returns(Map.class)
                    .addParameters(getPropertiesParameterSpecs(property, true));
            Map dataType = (Map) property.get("dataType");
            String type = (String) dataType.get("type");
            MethodSpec.Builder uploadPropertyMethod = MethodSpec.methodBuilder("upload" + identifierCapitalization)
                    .addModifiers(Modifier.PUBLIC)
                    .addJavadoc("上报属性功能点 " + propertyName + "\n")
                    .addJavadoc("\n@param msgId 消息id")
                    .addParameter(String.class, "msgId", Modifier.FINAL);
            if ("struct".equals(type)) {
                packPropertyParams.addStatement("$T property" + identifierCapitalization + " = new $T()", Map.class, HashMap.class)
                        .addStatement("Map value" + identifierCapitalization + " = new HashMap()");
                uploadPropertyMethod.addParameters(getPropertiesParameterSpecs(property, false));
                List<Map> specs = (List<Map>) dataType.get("specs");
                StringBuilder params = new StringBuilder(); // 保存参数名
                for (Map spec : specs) {
                    String specIdentifier = (String) spec.get("identifier");
                    String specIdentifierCamelCase = identifierLowerCaseCamel(specIdentifier);
                    uploadPropertyMethod.addJavadoc("\n@param $L $L", specIdentifierCamelCase, spec.get("name"));
                    packPropertyParams.addJavadoc("\n@param $L $L", specIdentifierCamelCase, spec.get("name"))
                            .addStatement("value" + identifierCapitalization + ".put(\"" + specIdentifier + "\", " + specIdentifierCamelCase + ")");
                    params.append(specIdentifierCamelCase);
                    params.append(", ");
                }
                packPropertyParams.addJavadoc("\n@return struct类型属性功能点")
                        .addStatement("property" + identifierCapitalization + ".put(\"value\", value" + identifierCapitalization + ")")
                        .addStatement("property" + identifierCapitalization + ".put(\"time\", $T.currentTimeMillis())", System.class)
                        .addStatement("$T params" + identifierCapitalization + " = new $T()", Map.class, HashMap.class)
                        .addStatement("params" + identifierCapitalization + ".put($S, property" + identifierCapitalization + ")", identifier)
                        .addStatement("return params" + identifierCapitalization);
                uploadPropertyMethod.addStatement("$T params" + identifierCapitalization + " = " +
                        "packPropertyParams" + identifierCapitalization + "(" + (params.length() > 1 ? params.substring(0, params.length() - 2) : params.toString()) + ")", Map.class)
                        .addStatement("mqttClient.postProperties(msgId, params" + identifierCapitalization + ")");
            } else if ("array".equals(type)) {
                packPropertyParams.addStatement("Map value" + identifierCapitalization + " = new HashMap()");
                Map arraySpec = (Map) dataType.get("specs");
                Object specs = arraySpec.get("specs");
                if (specs instanceof List) {
                    // array中元素为struct, 将struct拆散到方法参数中，这样array只是索引从struct到数组的索引，更直观
                    StringBuilder params = new StringBuilder(); // 保存参数名
                    for (Map map : (List<Map>) specs) {
                        uploadPropertyMethod.addParameters(getPropertiesParameterSpecs(map, false));
                        String specIdentifier = (String) map.get("identifier");
                        String specIdentifierCamelCase = identifierLowerCaseCamel(specIdentifier);
                        packPropertyParams.addJavadoc("\n@param $L $L", specIdentifierCamelCase, map.get("name"))
                                .addStatement("value" + identifierCapitalization + ".put(\"" + specIdentifier + "\", " + specIdentifierCamelCase + ")");
                        params.append(specIdentifierCamelCase);
                        params.append(", ");
                    }
                    identifierLowerCaseCamel = (params.length() > 1 ? params.substring(0, params.length() - 2) : params.toString());
                } else { // array中的元素为简单类型
                    uploadPropertyMethod.addParameters(getPropertiesArrayParameterSpecs(arraySpec, identifierLowerCaseCamel));
                    packPropertyParams.addJavadoc("\n@param $L $L", identifierLowerCaseCamel, propertyName)
                            .addStatement("$T property" + identifierCapitalization + " = new $T()", Map.class, HashMap.class)
                            .addStatement("property" + identifierCapitalization + ".put(\"value\", " + identifierLowerCaseCamel + ")")
                            .addStatement("property" + identifierCapitalization + ".put(\"time\", $T.currentTimeMillis())", System.class)
                            .addStatement("value" + identifierCapitalization + ".put($S, property" + identifierCapitalization + ")", identifier);
                }
                packPropertyParams.addJavadoc("\n@return array类型属性功能点")
                        .addStatement("return value" + identifierCapitalization);
                uploadPropertyMethod.addJavadoc("\n@param properties array类型属性数组，数组中元素使用packPropertyParams" + identifierCapitalization + "方法打包")
                        .addStatement("$T params" + identifierCapitalization + " = " +
                                "packPropertyParams" + identifierCapitalization + "(" + identifierLowerCaseCamel + ")", Map.class)
                        .addStatement("mqttClient.postProperties(msgId, params" + identifierCapitalization + ")");
            } else { // 基本类型
                uploadPropertyMethod.addParameters(getPropertiesParameterSpecs(property, false))
                        .addJavadoc("\n@param $L $L", identifierLowerCaseCamel, propertyName);
                packPropertyParams.addJavadoc("\n@param $L $L", identifierLowerCaseCamel, propertyName)
                        .addStatement("$T property" + identifierCapitalization + " = new $T()", Map.class, HashMap.class)
                        .addStatement("property" + identifierCapitalization + ".put(\"value\", " + identifierLowerCaseCamel + ")")
                        .addStatement("property" + identifierCapitalization + ".put(\"time\", $T.currentTimeMillis())", System.class)
                        .addStatement("$T params" + identifierCapitalization + " = new $T()", Map.class, HashMap.class)
                        .addStatement("params" + identifierCapitalization + ".put($S, property" + identifierCapitalization + ")", identifier)
                        .addStatement("return params" + identifierCapitalization);
                uploadPropertyMethod.addStatement("$T params" + identifierCapitalization + " = " +
                        "packPropertyParams" + identifierCapitalization + "(" + identifierLowerCaseCamel + ")", Map.class)
                        .addStatement("mqttClient.postProperties(msgId, params" + identifierCapitalization + ")");
            }
            list.add(packPropertyParams.build()); // 属性打包方法
            list.add(uploadPropertyMethod.build()); // 上报属性方法
        }
        return list;
    }

    // 上报多个事件功能点
    private List<MethodSpec> generateUploadEventsMethods(List<Map> events) {
        List<MethodSpec> list = new ArrayList<>();
        list.add(MethodSpec.methodBuilder("uploadEvents") // 上报多个事件
                .addJavadoc("一次性上报多个事件功能点\n")
                .addJavadoc("\n@param msgId 消息id")
                .addJavadoc("\n@param events 事件功能点可变参数")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(ArrayTypeName.of(Map.class), "events", Modifier.FINAL)
                .varargs()
                .addStatement("$T params = new $T()", Map.class, HashMap.class)
                .beginControlFlow("for (Map event : events)")
                .addStatement("params.putAll(event)")
                .endControlFlow()
                .addStatement("mqttClient.postEvents(msgId, params)")
                .build());
        if (events == null || events.isEmpty()) {
            return list;
        }
        for (Map event : events) {
            String identifier = (String) event.get("identifier");
            String name = (String) event.get("name");
            String identifierCamelCase = identifierUpperCaseCamel(identifier);
            MethodSpec.Builder packEventParams = MethodSpec.methodBuilder("packEventParams" + identifierCamelCase) // 事件打包
                    .addModifiers(Modifier.PUBLIC)
                    .addJavadoc("组装事件功能点 " + name + "\n")
                    .addJavadoc("\n@param msgId 消息id")
                    .returns(Map.class)
                    .addParameters(getEventsParameterSpecs(event, true)) // for packEventParams
                    .addStatement("$T params" + identifierCamelCase + " = new $T()", Map.class, HashMap.class)
                    .addStatement("$T valueMap" + identifierCamelCase + " = new $T()", Map.class, HashMap.class)
                    .addStatement("$T value" + identifierCamelCase + " = new $T()", Map.class, HashMap.class);
            MethodSpec.Builder uploadEventMethod = MethodSpec.methodBuilder("upload" + identifierCamelCase)
                    .addModifiers(Modifier.PUBLIC)
                    .addJavadoc("上报事件功能点 " + name + "\n")
                    .addJavadoc("\n@param msgId 消息id")
                    .addParameter(String.class, "msgId", Modifier.FINAL)
                    .addParameters(getEventsParameterSpecs(event, false));
            StringBuilder params = new StringBuilder();
            List<Map> outputData = (List<Map>) event.get("outputData");
            for (Map output : outputData) {
                Map dataType = (Map) output.get("dataType");
                String type = (String) dataType.get("type");
                String outputIdentifier = (String) output.get("identifier");
                String outputIdentifierCamelCase = identifierLowerCaseCamel(outputIdentifier);
                if ("struct".equals(type)) { // 如果是struct，添加到打包函数中
                    packEventParams.addStatement("$T " + outputIdentifierCamelCase + " = new $T()", Map.class, HashMap.class);
                    List<Map> specs = (List<Map>) dataType.get("specs");
                    StringBuilder spcParams = new StringBuilder();
                    for (Map spec : specs) {
                        String specIdentifier = (String) spec.get("identifier");
                        String specIdentifierCamelCase = identifierLowerCaseCamel(specIdentifier);
                        uploadEventMethod.addJavadoc("\n@param $L $L", specIdentifierCamelCase, spec.get("name"));
                        packEventParams.addJavadoc("\n@param $L $L", specIdentifierCamelCase, spec.get("name"))
                                .addStatement(outputIdentifierCamelCase + ".put(\"" + specIdentifier + "\", " + specIdentifierCamelCase + ")");
                        spcParams.append(specIdentifierCamelCase);
                        spcParams.append(", ");
                        // 参数名保存，在上报方法中，调用打包方法使用
                        params.append(specIdentifierCamelCase);
                        params.append(", ");
                    }
                    packEventParams.addStatement("value" + identifierCamelCase + ".put(\"" + outputIdentifier + "\", " + outputIdentifierCamelCase + ")");
                } else if ("array".equals(type)) {
                    Map arraySpec = (Map) dataType.get("specs");
                    Object specs = arraySpec.get("specs");
                    if (specs instanceof List) {
                        // array中元素为struct, 将struct拆散到方法参数中，这样array只是索引从struct到数组的索引，更直观
                        StringBuilder spcParams = new StringBuilder(); // 保存参数名
                        for (Map map : (List<Map>) specs) {
                            uploadEventMethod.addParameters(getPropertiesParameterSpecs(map, false));
                            String specIdentifier = (String) map.get("identifier");
                            String specIdentifierCamelCase = identifierLowerCaseCamel(specIdentifier);
                            packEventParams.addJavadoc("\n@param $L $L", specIdentifierCamelCase, map.get("name"))
                                    .addStatement("value" + identifierCamelCase + ".put(\"" + specIdentifier + "\", " + specIdentifierCamelCase + ")");
                            spcParams.append(specIdentifierCamelCase);
                            spcParams.append(", ");
                        }
                        outputIdentifierCamelCase = (spcParams.length() > 1 ? spcParams.substring(0, spcParams.length() - 2) : spcParams.toString());
                    } else { // array中的元素为简单类型
                        uploadEventMethod.addJavadoc("\n@param $L $L", outputIdentifierCamelCase, output.get("name"));
                        packEventParams.addJavadoc("\n@param $L $L", outputIdentifierCamelCase, output.get("name"))
                                .addStatement("value" + identifierCamelCase + ".put($S, " + outputIdentifierCamelCase + ")", outputIdentifier);
                    }
                    // 参数名保存，在上报方法中，调用打包方法使用
                    params.append(outputIdentifierCamelCase);
                    params.append(", ");
                } else {
                    String p = identifierLowerCaseCamel(identifier);
                    uploadEventMethod.addJavadoc("\n@param $L $L", p, name);
                    packEventParams.addJavadoc("\n@param $L $L", p, name)
                            .addStatement("value" + identifierCamelCase + ".put(\"" + outputIdentifier + "\", " + outputIdentifierCamelCase + ")");
                    // 参数名保存，在上报方法中，调用打包方法使用
                    params.append(outputIdentifierCamelCase);
                    params.append(", ");
                }
            }
            packEventParams.addJavadoc("\n@return 事件类型功能点")
                    .addStatement("valueMap" + identifierCamelCase + ".put(\"value\", value" + identifierCamelCase + ")")
                    .addStatement("valueMap" + identifierCamelCase + ".put(\"time\", $T.currentTimeMillis())", System.class)
                    .addStatement("params" + identifierCamelCase + ".put(\"" + identifier + "\", valueMap" + identifierCamelCase + ")")
                    .addStatement("return params" + identifierCamelCase);
            uploadEventMethod.addStatement("$T params = " +
                            "packEventParams" + identifierCamelCase + "(" + (params.length() > 1 ? params.substring(0, params.length() - 2) : params.toString()) + ")", Map.class)
                    .addStatement("mqttClient.postEvents(msgId, params)");
            list.add(packEventParams.build()); // 事件打包方法
            list.add(uploadEventMethod.build()); // 上报事件方法
        }
        return list;
    }

    // =================================MqttClientHelper结束===========================================

    // ==================================生成类相关的代码==========================================
    private void generateMessageReceiver(ThingModelObject thingModelObject, String productId, boolean isSubDevice) {
        TypeSpec.Builder messageReceiver = TypeSpec.classBuilder("MessageReceiver" + (isSubDevice ? productId : ""))
                .addModifiers(Modifier.PUBLIC);


        List<MethodSpec> onReceivePropertiesSet = generateOnReceivePropertiesSetMethods(thingModelObject.properties, isSubDevice);
        if (onReceivePropertiesSet != null && !onReceivePropertiesSet.isEmpty()) {
            messageReceiver.addMethods(onReceivePropertiesSet); // 处理属性下发
        }
        List<MethodSpec> onReply = generateOnReplyMethods(thingModelObject); // 接收各种响应
        if (onReply != null && !onReply.isEmpty()) {
            messageReceiver.addMethods(onReply);
        }
        if (!isSubDevice) {
            messageReceiver.addMethods(generateReceiveTopoMethod()); // 网关处理拓扑关系
        }
        List<MethodSpec> onReceiveServicesInvoke = generateReceiveServiceInvokeMethod(thingModelObject.services, isSubDevice);
        if (onReceiveServicesInvoke != null && !onReceiveServicesInvoke.isEmpty()) {
            messageReceiver.addMethods(onReceiveServicesInvoke);
        }

        JavaFile javaFile = JavaFile.builder("com.pritania.onenet.studio.mqtt", messageReceiver.build())
                .addFileComment("Generated by MqttClient compiler. Do not edit!")
                .indent("    ")
                .build();
        try {
            javaFile.writeTo(processingEnv.getFiler());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // 处理属性下发
    private List<MethodSpec> generateOnReceivePropertiesSetMethods(List<Map> properties, boolean isSubDevice) {
        if (properties == null || properties.isEmpty()) {
            return null;
        }
        List<MethodSpec> list = new ArrayList<>();
        for (Map property : properties) {
            Object accessMode = property.get("accessMode");
            if ("r".equals(accessMode)) { // 只读属性，不会触发set消息
                continue;
            }
            MethodSpec.Builder onReceive = MethodSpec.methodBuilder("onReceive" + identifierUpperCaseCamel((String) property.get("identifier")))
                    .addJavadoc("收到下发的 " + property.get("name") + " 属性功能点消息")
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(String.class, "msgId", Modifier.FINAL);
            if (isSubDevice) {
                onReceive.addParameter(String.class, "deviceName", Modifier.FINAL);
            }
            onReceive.addParameters(getPropertiesParameterSpecs(property, false));
            list.add(onReceive.build());
        }
        return list;
    }

    // 属性获取参数方法
    private List<ParameterSpec> getPropertiesParameterSpecs(Map property, boolean arrayAsList) {
        List<ParameterSpec> list = new ArrayList<>();
        String identifier = (String) property.get("identifier");
        String properName = identifierLowerCaseCamel(identifier);
        Map dataType = (Map) property.get("dataType");
        String type = (String) dataType.get("type");
        switch (type) {
            case "int32":
            case "enum":
            case "bitMap":
                list.add(getParameterSpec(Integer.class, properName));
                break;
            case "int64":
            case "date":
                list.add(getParameterSpec(Long.class, properName));
                break;
            case "float":
                list.add(getParameterSpec(Float.class, properName));
                break;
            case "double":
                list.add(getParameterSpec(Double.class, properName));
                break;
            case "bool":
                list.add(getParameterSpec(Boolean.class, properName));
                break;
            case "string":
                list.add(getParameterSpec(String.class, properName));
                break;
            case "struct":
                Object specs = dataType.get("specs");
                if (specs instanceof List) {
                    for (Map map : (List<Map>) specs) {
                        list.addAll(getPropertiesParameterSpecs(map, arrayAsList));
                    }
                } else {
                    list.addAll(getPropertiesParameterSpecs((Map) specs, arrayAsList));
                }
                break;
            case "array":
                Map arraySpec = (Map) dataType.get("specs");
                Object arraySpecs = arraySpec.get("specs");
                if (arraySpecs instanceof List) {
                    if (arrayAsList) { // array中元素为struct, 将struct拆散到方法参数中，这样array只是索引从struct到数组的索引，更直观
                        for (Map map : (List<Map>) arraySpecs) {
                            list.addAll(getPropertiesParameterSpecs(map, true));
                        }
                    } else {
                        list.add(getParameterSpec(ParameterizedTypeName.get(List.class, Map.class), properName));
                    }
                } else { // array中的元素为简单类型
                    // 处理所有数组类型，统一使用list的形式传递参数
                    // 从 array 中获取数组的元素类型
                    list.addAll(getPropertiesArrayParameterSpecs(arraySpec, properName));
                }
                break;
        }
        return list;
    }

    // 属性数组类型
    private List<ParameterSpec> getPropertiesArrayParameterSpecs(Map map, String name) {
        List<ParameterSpec> list = new ArrayList<>();
        String arrayType = (String) map.get("type");
        switch (arrayType) {
            case "int32":
            case "enum":
            case "bitMap":
                list.add(getParameterSpec(ParameterizedTypeName.get(List.class, Integer.class), name));
                break;
            case "int64":
            case "date":
                list.add(getParameterSpec(ParameterizedTypeName.get(List.class, Long.class), name));
                break;
            case "float":
                list.add(getParameterSpec(ParameterizedTypeName.get(List.class, Float.class), name));
                break;
            case "double":
                list.add(getParameterSpec(ParameterizedTypeName.get(List.class, Double.class), name));
                break;
            case "bool":
                list.add(getParameterSpec(ParameterizedTypeName.get(List.class, Boolean.class), name));
                break;
            case "string":
                list.add(getParameterSpec(ParameterizedTypeName.get(List.class, String.class), name));
                break;
        }
        return list;
    }

    // 事件获取参数方法
    private List<ParameterSpec> getEventsParameterSpecs(Map event, boolean arrayAsList) {
        List<ParameterSpec> list = new ArrayList<>();
        List<Map> outputData = (List<Map>) event.get("outputData");
        for (Map output : outputData) {
            Map dataType = (Map) output.get("dataType");
            String properName = identifierLowerCaseCamel((String) output.get("identifier"));
            switch ((String) dataType.get("type")) {
                case "int32":
                case "enum":
                case "bitMap":
                    list.add(getParameterSpec(int.class, properName));
                    break;
                case "int64":
                case "date":
                    list.add(getParameterSpec(long.class, properName));
                    break;
                case "float":
                    list.add(getParameterSpec(float.class, properName));
                    break;
                case "double":
                    list.add(getParameterSpec(double.class, properName));
                    break;
                case "bool":
                    list.add(getParameterSpec(boolean.class, properName));
                    break;
                case "string":
                    list.add(getParameterSpec(String.class, properName));
                    break;
                case "struct":
                    List<Map> structSpecs = (List<Map>) dataType.get("specs");
                    for (Map map : structSpecs) {
                        list.addAll(getPropertiesParameterSpecs(map, arrayAsList));
                    }
                    break;
                case "array":
                    Map arraySpec = (Map) dataType.get("specs");
                    Object listOrAndStruct = arraySpec.get("specs");
                    if (listOrAndStruct instanceof List) { // Array中的值为struct
                        if (arrayAsList) { // array中元素为struct, 将struct拆散到方法参数中，这样array只是索引从struct到数组的索引，更直观
                            for (Map map : (List<Map>) listOrAndStruct) {
                                list.addAll(getPropertiesParameterSpecs(map, true));
                            }
                        } else {
                            list.add(getParameterSpec(ParameterizedTypeName.get(List.class, String.class), properName));
                        }
                    } else { // array中的元素为简单类型
                        // 处理所有数组类型，统一使用list的形式传递参数
                        // 从 array 中获取数组的元素类型
                        list.addAll(getPropertiesArrayParameterSpecs(arraySpec, properName));
                    }
                    break;
            }
        }
        return list;
    }

    private ParameterSpec getParameterSpec(Type type, String name) {
        return ParameterSpec.builder(type, name, Modifier.FINAL).build();
    }

    private ParameterSpec getParameterSpec(TypeName type, String name) {
        return ParameterSpec.builder(type, name, Modifier.FINAL).build();
    }

    private MethodSpec generateOnReceiveMessage(ThingModelObject thingModelObject, boolean isSubDevice, String productId) {
        MethodSpec.Builder onReceiveMessage = MethodSpec.methodBuilder("onReceiveMessage")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "topic")
                .addParameter(byte[].class, "payload")
                .addStatement("$T gson = new Gson()", gson)
                .addStatement("$T json = new String(payload)", String.class)
                .addStatement("$T map = gson.fromJson(json, Map.class)", Map.class);
        CodeBlock codeBlock = generateOnReceiveMessageCodeBlock(thingModelObject, isSubDevice, productId);
        if (codeBlock != null && !codeBlock.isEmpty()) {
            onReceiveMessage.addCode(codeBlock);
        }
        return onReceiveMessage.build();
    }

    private CodeBlock generateOnReceiveMessageCodeBlock(ThingModelObject thingModelObject, boolean isSubDevice, String productId) {
        String messageReceiverClassType = "MessageReceiver" + (isSubDevice ? productId : "");
        CodeBlock.Builder code = CodeBlock.builder()
                .addStatement("String id = (String) map.get(\"id\")");
        if (isSubDevice) {
            code.beginControlFlow("if (mqttClient.topics.subPropertySet().equals(topic))")
                    .addStatement("Map<String, Object> params = (Map<String, Object>) map.get(\"params\")")
                    .addStatement("String deviceName = (String) params.get(\"deviceName\")")
                    .addStatement("params = (Map<String, Object>) params.get(\"params\")");
        } else {
            code.beginControlFlow("if (mqttClient.topics.propertySet().equals(topic))")
                    .addStatement("Map<String, Object> params = (Map<String, Object>) map.get(\"params\")");
        }
        code.beginControlFlow("if (messageReceivers != null)")
                .beginControlFlow("for (String key : params.keySet())");

        boolean first = true;
        for (int i = 0; thingModelObject.properties != null && i < thingModelObject.properties.size(); i++) {
            Map property = thingModelObject.properties.get(i);
            Object accessMode = property.get("accessMode");
            if ("r".equals(accessMode)) { // 只读属性，不会触发set消息
                continue;
            }
            String identifier = (String) property.get("identifier");
            if (!first) { // 不是第一个
                code.nextControlFlow("else if (key.equals($S))", identifier);
            } else {
                code.beginControlFlow("if (key.equals($S))", identifier);
                first = false;
            }
            code.beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                    .addStatement(generateMessageReceiverMethodCallStatement(property, isSubDevice))
                    .endControlFlow();
        }
        if (!first) {
            code.endControlFlow();
        }
        code.endControlFlow()
                .endControlFlow()
                .addStatement("mqttClient.replyPropertiesSet(id, 200, \"success\")");
        if (!isSubDevice) {
            code.nextControlFlow("else if (mqttClient.topics.propertyPostReply().equals(topic))") // 上报属性响应
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("String msg = (String) map.get(\"msg\")")
                    .addStatement("messageReceiver.onUploadPropertiesReply(id, code, msg)")
                    .endControlFlow()
                    .endControlFlow();

            if (thingModelObject.events != null && !thingModelObject.events.isEmpty()) {
                code.nextControlFlow("else if (mqttClient.topics.eventPostReply().equals(topic))") // 上报事件响应
                        .beginControlFlow("if (messageReceivers != null)")
                        .beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                        .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                        .addStatement("String msg = (String) map.get(\"msg\")")
                        .addStatement("messageReceiver.onUploadEventsReply(id, code, msg)")
                        .endControlFlow()
                        .endControlFlow();
            }

            // 请求期望值响应
            code.nextControlFlow("else if (mqttClient.topics.propertyDesiredGetReply().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("Map msg = (Map) map.get(\"msg\")")
                    .addStatement("messageReceiver.onGetPropertyDesiredReply(id, code, msg)")
                    .endControlFlow()
                    .endControlFlow()
                    // 删除期望值响应
                    .nextControlFlow("else if (mqttClient.topics.propertyDesiredDeleteReply().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("String msg = (String) map.get(\"msg\")")
                    .addStatement("messageReceiver.onPropertyDesiredDeleteReply(id, code, msg)")
                    .endControlFlow()
                    .endControlFlow()
                    // 网关增加子设备
                    .nextControlFlow("else if (mqttClient.topics.subTopoAddReply().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("String msg = (String) map.get(\"msg\")")
                    .addStatement("messageReceiver.onBindSubDevice(id, code, msg)")
                    .endControlFlow()
                    .endControlFlow()
                    // 网关删除子设备
                    .nextControlFlow("else if (mqttClient.topics.subTopoDeleteReply().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("String msg = (String) map.get(\"msg\")")
                    .addStatement("messageReceiver.onDeleteSubDevice(id, code, msg)")
                    .endControlFlow()
                    .endControlFlow()
                    // 网关获取子设备信息
                    .nextControlFlow("else if (mqttClient.topics.subTopoGetReply().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("String msg = (String) map.get(\"msg\")")
                    .addStatement("List<Map> data = (List<Map>) map.get(\"data\")")
                    .addStatement("messageReceiver.onGetSubDevices(id, code, msg, data)")
                    .endControlFlow()
                    .endControlFlow()
                    // 网关拓扑结构有变化的通知
                    .nextControlFlow("else if (mqttClient.topics.subTopoChange().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                    .addStatement("Map params = (Map) map.get(\"params\")")
                    .addStatement("List<Map> data = (List<Map>) params.get(\"subList\")")
                    .addStatement("messageReceiver.onSubDevicesChanged(id, data)")
                    .endControlFlow()
                    .endControlFlow()
                    .addStatement("mqttClient.replySubDeviceChange(id, 200, \"success\")");
        } else {
            code.nextControlFlow("else if (mqttClient.topics.propertyPostReply().equals(topic))") // 上报属性响应
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("String msg = (String) map.get(\"msg\")")
                    .addStatement("messageReceiver.onUploadPropertiesReply(id, code, msg)")
                    .endControlFlow()
                    .endControlFlow();
        }

        int index = 0;
        if (thingModelObject.services != null && !thingModelObject.services.isEmpty()) {
            if (isSubDevice) {
                // 网关子设备服务调用
                code.nextControlFlow("else if (mqttClient.topics.subServiceInvoke().equals(topic))")
                        .beginControlFlow("if (messageReceivers != null)")
                        .beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                        .addStatement("String msgId = (String) map.get(\"id\")")
                        .addStatement("$T params = ($T) map.get(\"params\")", Map.class, Map.class)
                        .addStatement("String productId = (String) params.get(\"productID\")")
                        .addStatement("String deviceName = (String) params.get(\"deviceName\")")
                        .addStatement("$T input = ($T) params.get(\"input\")", Map.class, Map.class)
                        .addStatement("String identifier = (String) params.get(\"identifier\")");

                for (Map service : thingModelObject.services) {
                    List<Map> input = (List<Map>) service.get("input");
                    String identifier = (String) service.get("identifier");
                    if (index == 0) {
                        code.beginControlFlow("if (\"" + identifier + "\".equals(identifier))");
                    } else {
                        code.nextControlFlow("else if (\"" + identifier + "\".equals(identifier))");
                    }
                    StringBuilder params = new StringBuilder();
                    if (input != null && !input.isEmpty()) {
                        for (Map in : input) {
                            String inputIdentifier = (String) in.get("identifier");
                            String param = identifierLowerCaseCamel(inputIdentifier);
                            params.append(", ");
                            params.append(param);
                            addOnServiceInvokeStatement(code, inputIdentifier, param, (String) ((Map) in.get("dataType")).get("type"), isSubDevice);
                        }
                    }
                    code.addStatement("messageReceiver.on" + identifierUpperCaseCamel(identifier) + "Invoke(msgId, productId, deviceName" + params.toString() + ")");
                    index++;
                }
                if (index > 0) {
                    code.endControlFlow(); // for subServiceInvoke
                }
                code.endControlFlow()
                        .endControlFlow()
                ;
            } else {
                // 设备服务调用
                for (Map service : thingModelObject.services) {
                    String identifier = (String) service.get("identifier");
                    code.nextControlFlow("else if (mqttClient.topics.serviceInvoke(\"" + identifier + "\").equals(topic))")
                            .beginControlFlow("if (messageReceivers != null)")
                            .beginControlFlow("for (" + messageReceiverClassType + " messageReceiver : messageReceivers)")
                            .addStatement("String msgId = (String) map.get(\"id\")")
                            .addStatement("$T params = ($T) map.get(\"params\")", Map.class, Map.class);
                    List<Map> input = (List<Map>) service.get("input");
                    StringBuilder params = new StringBuilder();
                    if (input != null && !input.isEmpty()) {
                        for (Map in : input) {
                            String inputIdentifier = (String) in.get("identifier");
                            String param = identifierLowerCaseCamel(inputIdentifier);
                            params.append(", ");
                            params.append(param);
                            addOnServiceInvokeStatement(code, inputIdentifier, param, (String) ((Map) in.get("dataType")).get("type"), isSubDevice);
                        }
                    }
                    code.addStatement("messageReceiver.on" + identifierUpperCaseCamel(identifier) + "Invoke(msgId" + params.toString() + ")");
                    code.endControlFlow()
                            .endControlFlow();
                }
            }
        }
        return code.endControlFlow().build();
    }

    private void addOnServiceInvokeStatement(CodeBlock.Builder code, String identifier, String name, String type, boolean isSubDevice) {
        String source = isSubDevice ? "input" : "params";
        switch (type) {
            case "int32":
            case "enum":
            case "bitMap":
                code.addStatement("$T " + name + " = (($T) $L.get(\"" + identifier + "\")).intValue()", Integer.class, Double.class, source);
                break;

            case "int64":
            case "date":
                code.addStatement("$T " + name + " = (($T) $L.get(\"" + identifier + "\")).longValue()", Long.class, Double.class, source);
                break;

            case "float":
                code.addStatement("$T " + name + " = (($T) $L.get(\"" + identifier + "\")).floatValue()", Float.class, Double.class, source);
                break;

            case "double":
                code.addStatement("$T " + name + " = ($T) $L.get(\"" + identifier + "\")", Double.class, Double.class, source);
                break;

            case "bool":
                code.addStatement("$T " + name + " = ($T) $L.get(\"" + identifier + "\")", Boolean.class, Boolean.class, source);
                break;

            case "string":
                code.addStatement("$T " + name + " = ($T) $L.get(\"" + identifier + "\")", String.class, String.class, source);
                break;

            case "struct":
                code.addStatement("$T " + name + " = ($T) $L.get(\"" + identifier + "\")", Map.class, Map.class, source);
                break;

            case "array":
                code.addStatement("$T " + name + " = ($T) $L.get(\"" + identifier + "\")", List.class, List.class, source);
                break;
        }
    }

    // 获取所有属性期望值
    private List<MethodSpec> generateGetAllDesiredPropertiesMethod(List<Map> properties) {
        if (properties == null || properties.isEmpty()) {
            return new ArrayList<>();
        }
        MethodSpec.Builder getAllDesiredProperties = MethodSpec.methodBuilder("getAllDesiredProperties")
                .addJavadoc("获取所有属性期望值")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL);
        StringBuilder params = new StringBuilder();
        for (Map property : properties) {
            String identifier = (String) property.get("identifier");
            if (identifier.startsWith("$")) {
                identifier = "$" + identifier; // 处理 $t$ 这种情况
            }
            params.append("\"");
            params.append(identifier);
            params.append("\"");
            params.append(", ");
        }
        getAllDesiredProperties.addStatement("mqttClient.getDesiredProperties(msgId, "
                + (params.length() > 1 ? params.substring(0, params.length() - 2) : params.toString()) + ")");
        List<MethodSpec> list = new ArrayList<>();
        list.add(getAllDesiredProperties.build());
        return list;
    }

    private String generateMessageReceiverMethodCallStatement(Map property, boolean isSubDevice) {
        StringBuilder sb = new StringBuilder();
        String identifier = (String) property.get("identifier");
        sb.append("messageReceiver.onReceive")
                .append(identifierUpperCaseCamel(identifier))
                .append("(id");
        if (isSubDevice) {
            sb.append(", deviceName");
        }

        List<String> statements = getMessageReceiverMethodCallParams(property, null);
        for (String statement : statements) {
            sb.append(", ")
                    .append(statement);
        }
        sb.append(")");
        return sb.toString();
    }

    private List<String> getMessageReceiverMethodCallParams(Map property, Map parent) {
        List<String> list = new ArrayList<>();
        String identifier = (String) property.get("identifier");
        if (identifier.startsWith("$")) {
            identifier = "$" + identifier; // 处理 $t$ 这种情况
        }
        Map dataType = (Map) property.get("dataType");
        String params = "params";
        if (parent != null) {
            params = "((Map) " + params + ".get(\"" + (String) parent.get("identifier") + "\"))";
        }
        switch ((String) dataType.get("type")) {
            case "int32":
            case "enum":
            case "bitMap":
                list.add("((Double) " + params + ".get(\"" + identifier + "\")).intValue()");
                break;
            case "int64":
            case "date":
                list.add("((Double) " + params + ".get(\"" + identifier + "\")).longValue()");
                break;
            case "float":
                list.add("((Double) " + params + ".get(\"" + identifier + "\")).floatValue()");
                break;
            case "double":
                list.add("(Double) " + params + ".get(\"" + identifier + "\")");
                break;
            case "bool":
                list.add("(boolean) " + params + ".get(\"" + identifier + "\")");
                break;
            case "string":
                list.add("(String) " + params + ".get(\"" + identifier + "\")");
                break;
            case "struct":
                List<Map> structSpec = (List<Map>) dataType.get("specs");
                for (Map map : structSpec) {
                    list.addAll(getMessageReceiverMethodCallParams(map, property));
                }
                break;
            case "array":
                Map arraySpec = (Map) dataType.get("specs");
                Object specs = arraySpec.get("specs");
                if (specs instanceof List) { // 结构体
                    list.add("(List<Map>) " + params + ".get(\"" + identifier + "\")");
                } else { // 普通数组，gson 把数字都读成 Double，按接收方法的参数类型转换
                    list.add("gson.fromJson(gson.toJsonTree(" + params + ".get(\"" + identifier + "\")), new com.google.gson.reflect.TypeToken<"
                            + getPropertiesArrayParameterSpecs(arraySpec, "value").get(0).type + ">() {}.getType())");
                }
                break;
        }
        return list;
    }

    private List<MethodSpec> generateOnReplyMethods(ThingModelObject thingModelObject) {
        List<MethodSpec> methods = new ArrayList<>();
        // 属性上报（uploadProperties）与期望值的响应，没有属性时 onReceiveMessage 也会分发
        methods.add(MethodSpec.methodBuilder("onUploadPropertiesReply")
                .addJavadoc("收到平台的属性上报响应\n")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(int.class, "code", Modifier.FINAL)
                .addParameter(String.class, "msg", Modifier.FINAL)
                .build());

        methods.add(MethodSpec.methodBuilder("onGetPropertyDesiredReply")
                .addJavadoc("收到平台的期望值获取响应\n")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(int.class, "code", Modifier.FINAL)
                .addParameter(Map.class, "msg", Modifier.FINAL)
                .build());

        methods.add(MethodSpec.methodBuilder("onPropertyDesiredDeleteReply")
                .addJavadoc("收到平台的期望值清除响应\n")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(int.class, "code", Modifier.FINAL)
                .addParameter(String.class, "msg", Modifier.FINAL)
                .build());
        if (thingModelObject.events != null && !thingModelObject.events.isEmpty()) {
            methods.add(MethodSpec.methodBuilder("onUploadEventsReply")
                    .addJavadoc("收到平台的事件上报响应\n")
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(String.class, "msgId", Modifier.FINAL)
                    .addParameter(int.class, "code", Modifier.FINAL)
                    .addParameter(String.class, "msg", Modifier.FINAL)
                    .build());
        }
        return methods;
    }

    private List<MethodSpec> generateReceiveTopoMethod() {
        List<MethodSpec> methods = new ArrayList<>();
        methods.add(MethodSpec.methodBuilder("onBindSubDevice")
                .addJavadoc("收到绑定子设备的响应\n")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(int.class, "code", Modifier.FINAL)
                .addParameter(String.class, "msg", Modifier.FINAL)
                .build());
        methods.add(MethodSpec.methodBuilder("onDeleteSubDevice")
                .addJavadoc("收到删除子设备的响应\n")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(int.class, "code", Modifier.FINAL)
                .addParameter(String.class, "msg", Modifier.FINAL)
                .build());
        methods.add(MethodSpec.methodBuilder("onGetSubDevices")
                .addJavadoc("收到获取拓扑关系的响应\n")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(int.class, "code", Modifier.FINAL)
                .addParameter(String.class, "msg", Modifier.FINAL)
                .addParameter(ParameterizedTypeName.get(javaList, javaMap), "data", Modifier.FINAL)
                .build());
        methods.add(MethodSpec.methodBuilder("onSubDevicesChanged")
                .addJavadoc("收到拓扑关系变化通知\n")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(ParameterizedTypeName.get(javaList, javaMap), "data", Modifier.FINAL)
                .build());
        return methods;
    }

    private List<MethodSpec> generateReceiveServiceInvokeMethod(List<Map> services, boolean isSubDevice) {
        if (services == null || services.isEmpty()) {
            return null;
        }
        List<MethodSpec> methods = new ArrayList<>();
        for (Map service : services) {
            String identifier = (String) service.get("identifier");
            String name = (String) service.get("name");
            MethodSpec.Builder onReceiveServiceInvoke = MethodSpec.methodBuilder("on" + identifierUpperCaseCamel(identifier) + "Invoke")
                    .addJavadoc("收到 " + name + " 服务调用\n")
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(String.class, "msgId", Modifier.FINAL);
            if (isSubDevice) {
                onReceiveServiceInvoke.addParameter(String.class, "productId", Modifier.FINAL)
                        .addParameter(String.class, "deviceName", Modifier.FINAL);
            }
            onReceiveServiceInvoke
                    .addParameters(getServicesParameterSpecs(service, onReceiveServiceInvoke));

            methods.add(onReceiveServiceInvoke.build());
        }
        return methods;
    }

    private List<ParameterSpec> getServicesParameterSpecs(Map service, MethodSpec.Builder method) {
        List<ParameterSpec> list = new ArrayList<>();
        List<Map> input = (List<Map>) service.get("input");
        if (input == null || input.isEmpty()) {
            return list;
        }
        for (Map map : input) {
            String properName = identifierLowerCaseCamel((String) map.get("identifier"));
            String name = (String) map.get("name");
            method.addJavadoc("\n@params $L $L", properName, name);
            String type = (String) ((Map) map.get("dataType")).get("type");
            switch (type) {
                case "int32":
                case "enum":
                case "bitMap":
                    list.add(getParameterSpec(Integer.class, properName));
                    break;
                case "int64":
                case "date":
                    list.add(getParameterSpec(Long.class, properName));
                    break;
                case "float":
                    list.add(getParameterSpec(Float.class, properName));
                    break;
                case "double":
                    list.add(getParameterSpec(Double.class, properName));
                    break;
                case "bool":
                    list.add(getParameterSpec(Boolean.class, properName));
                    break;
                case "string":
                    list.add(getParameterSpec(String.class, properName));
                    break;
                case "struct":
                    list.add(getParameterSpec(Map.class, properName));
                    break;
                case "array":
                    list.add(getParameterSpec(List.class, properName));
                    break;
            }
        }
        return list;
    }

    // =================================MessageReceiver结束===========================================

    /*
     * 读取文件到字符串，文件内容在不同操作系统下按行读取，把不影响json格式
     * @param path 物模型文件路径
     * @return json string
     */
    private String readFileToString(String path) {
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            // 按行读取文件内容
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            // 处理异常
            e.printStackTrace();
        } finally {
            // 关闭文件
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    // 将标识符的值转换为小写驼峰命名形式
    private String identifierLowerCaseCamel(String identifier) {
        if (identifier == null) {
            return "";
        }

        if (identifier.startsWith("$")) { // 处理 $t$ 这种一个单词上下两个下划线的情况
            identifier = identifier.substring(1);
        } else if (isNumber(identifier)) { // 处理 5 这种数字的情况
            identifier = "identifier" + identifier;
        }
        String[] words = identifier.toLowerCase().split("_");
        StringBuilder camelCase = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            String firstLetter = word.substring(0, 1);
            if (i == 0) { // 第一个单词首字母小写
                camelCase.append(word.replaceFirst(firstLetter, firstLetter.toLowerCase()));
            } else {
                camelCase.append(word.replaceFirst(firstLetter, firstLetter.toUpperCase()));
            }
        }

        return camelCase.toString();
    }

    // 将标识符的值转换为大写驼峰命名形式
    private String identifierUpperCaseCamel(String identifier) {
        if (identifier == null) {
            return "";
        }

        if (identifier.startsWith("$")) { // 处理 $t$ 这种一个单词上下两个下划线的情况
            identifier = identifier.substring(1);
        } else if (isNumber(identifier)) { // 处理 5 这种数字的情况
            identifier = "identifier" + identifier;
        }
        String[] words = identifier.toLowerCase().split("_");
        StringBuilder upperCamelCase = new StringBuilder();

        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            String firstLetter = word.substring(0, 1);
            upperCamelCase.append(word.replaceFirst(firstLetter, firstLetter.toUpperCase()));
        }

        return upperCamelCase.toString();
    }

    private boolean isNumber(String str) {
        return str.matches("\\d+");
    }
}
