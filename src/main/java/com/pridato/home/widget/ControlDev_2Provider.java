/*
 * Reuses BaseControlDevProvider unchanged as a second widget provider, sharing its static caches.
 */
package com.pridato.home.widget;

public class ControlDev_2Provider extends BaseControlDevProvider {
}
