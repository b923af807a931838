/*
 * Lets one type carry several ThingModel descriptions through the value array.
 */
package com.pritania.onenet.studio.mqtt.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface ThingModels {
    ThingModel[] value();
}
