/*
 * Streams the current USB printer map to Dart through one shared stream handler. On each listen it
 * stores the sink and sends the map from ZebraUsbManager. If the lookup fails, it sends an error
 * event followed by an empty map.
 */
package com.zebra.channelaps.channel;

import com.zebra.channelaps.managers.ZebraUsbManager;

import io.flutter.plugin.common.EventChannel;

import java.util.HashMap;
import java.util.Map;

public class ZebraUsbDiscoveryChannel implements EventChannel.StreamHandler {
    private EventChannel.EventSink usbEventSink;
    private static ZebraUsbDiscoveryChannel usbChannel;

    private ZebraUsbDiscoveryChannel(){}

    public static ZebraUsbDiscoveryChannel getInstance() {
        if(usbChannel == null){
            usbChannel = new ZebraUsbDiscoveryChannel();
        }
        return usbChannel;
    }

    /**
     * Returns the sink from the latest listen, or null before any listen. onCancel leaves it set.
     */
    public EventChannel.EventSink getUsbEventSink() {
        return this.usbEventSink;
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        usbEventSink = events;
        Map<String, String> list = new HashMap<>();
        try {
            list = ZebraUsbManager.getInstance().getUsbDiscoveryMap();
        } catch (Exception ex) {
            usbEventSink.error("USB_DISCOVERY_ERROR", ex.getMessage(), null);
        }
        usbEventSink.success(list);
    }

    @Override
    public void onCancel(Object arguments) {
    }
}
