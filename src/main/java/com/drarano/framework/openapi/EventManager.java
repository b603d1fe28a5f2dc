/*
 * Keeps an ordered list of distinct listeners and hands each dispatched event to them in order of
 * registration. Listeners may add or remove listeners inside onEvent, and an exception from one is
 * logged without stopping delivery to the rest.
 */
package com.drarano.framework.openapi;

import android.content.Context;

import com.drarano.framework.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class EventManager {
    /**
     * Static, so setEnabled on any instance changes the flag for every EventManager in the
     * process.
     */
    public static boolean enabled = true;

    protected Context context;

    public List<EventListener> listeners = new ArrayList<EventListener>();

    public EventManager(Context c) {
        this.context = c;
    }

    /**
     * 设置enabled标志
     * @param enable true/false
     */
    public void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * 向事件管理器添加监听器
     * @param listener 事件监听器
     */
    public void addListener(EventListener listener) {
        try {
            boolean exist = false;
            for (EventListener i : listeners) {
                // Duplicates are found with equals, so a listener equal to one already present is
                // not added again.
                if (i.equals(listener)) {
                    exist = true;
                    break;
                }
            }
            if (!exist) {
                listeners.add(listener);
            }
        } catch (Exception e) {
            Logger.error("EventMgr", "regListener (Exception)", e.getMessage());
        }
    }

    /**
     * 从事件管理器移除监听器
     * @param listener 要移除的事件监听器
     */
    public void removeListener(EventListener listener) {
        try {
            int index = listeners.indexOf(listener);
            if (index >= 0) listeners.remove(listener);
        } catch (Exception e) {
            Logger.error("EventMgr", "removeListener (Exception)", e.getMessage());
        }
    }

    /**
     * 通知事件
     * @param event 事件类型
     * @param extra 附加的数据
     */
    public void dispatch(int event, Object extra) {
        try {
            for (int i = 0; i < listeners.size(); i++) {
                EventListener l = listeners.get(i);
                try {
                    l.onEvent(event, extra);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.error("EventMgr", "upateMsg (Exception)", e.getMessage());
                }
                // If the current listener removed itself, the next one has shifted into slot i:
                // with [A,B,C], B removing itself leaves [A,C], get(1) is C, so i steps back to 0
                // and the loop revisits slot 1 to call C.
                if (i >= listeners.size() || listeners.get(i) != l) {
                    i--;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("EventMgr", "upateMsg (Exception)", e.getMessage());
        }
    }
}
