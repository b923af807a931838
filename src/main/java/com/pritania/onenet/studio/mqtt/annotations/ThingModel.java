/*
 * Declares the metadata placed on a type to describe one product's thing model: its identifiers,
 * name, definition path and sub-device flag.
 */
package com.pritania.onenet.studio.mqtt.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * CLASS retention keeps it in the class file but not visible through runtime reflection.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface ThingModel {
    /**
     * @return 产品密钥
     */
    String productKey() default "";

    String productId();

    String productName();

    /**
     * @return 如com/pritania/onenet/studio/mqtt/annotations/product.json
     */
    String path();

    /**
     * 是否为子设备（网关）
     *
     * @return 默认为false
     */
    boolean subDevice() default false;
}
