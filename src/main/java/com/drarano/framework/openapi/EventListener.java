/*
 * Callback that EventManager.dispatch invokes with an integer event code and a payload of any
 * type.
 */
package com.drarano.framework.openapi;

/**
 * 事件接口
 */
public interface EventListener {
    void onEvent(int event, Object extra);
}
