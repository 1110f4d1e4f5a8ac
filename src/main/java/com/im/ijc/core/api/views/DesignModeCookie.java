package com.im.ijc.core.api.views;

/**
 * Cookie kept by topcomponent to let invokers know
 * that it is in design mode.
 */
public class DesignModeCookie {
}
