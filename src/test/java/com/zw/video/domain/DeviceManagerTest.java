/*
 * Unit tests for DeviceManager, which indexes DeviceStream objects in two ways: by a key of
 * mobile, channel and request type, and by the channel's remote address with the request type. The
 * tests check which indexes each removal method clears and whether it closes the stream's channel.
 */
package com.zw.video.domain;

import com.zw.video.domain.rtp.DeviceStream;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.channel.local.LocalAddress;

import java.net.SocketAddress;

import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanUtils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DeviceManagerTest {

    @Test
    void findsAndRemovesStreamsByKeyAndByRemoteAddress() {
        // instantiateClass calls the constructor reflectively, with no Spring context.
        DeviceManager manager = BeanUtils.instantiateClass(DeviceManager.class);
        EmbeddedChannel channel = new EmbeddedChannel();
        String address = channel.remoteAddress().toString();
        DeviceStream stream = stream(channel);

        manager.put(stream);
        assertSame(stream, manager.getDevice("13800138000", 1, 0));
        // The string form of the key joins mobile, channel and request type with underscores.
        assertSame(stream, manager.getDevice("13800138000_1_0"));
        assertSame(stream, manager.getDevice(address, 0));
        assertTrue(manager.containsDeviceByKey("13800138000", 1, 0));
        assertFalse(manager.containsDeviceByKey("13800138000", 1, 1));

        // Removing by address clears both indexes and leaves the channel open; removeDevice does
        // the same by key, while removeByDeviceStream also closes the channel.
        manager.removeByRemoteAddress(address, 0);
        assertFalse(manager.containsDeviceByKey("13800138000_1_0"));
        assertNull(manager.getDevice(address, 0));
        assertTrue(channel.isOpen());

        manager.put(stream);
        manager.removeDevice("13800138000", 1, 0);
        assertNull(manager.getDevice(address, 0));
        assertTrue(channel.isOpen());

        manager.put(stream);
        manager.removeByDeviceStream(stream, 0);
        assertNull(manager.getDevice("13800138000_1_0"));
        assertNull(manager.getDevice(address, 0));
        assertFalse(channel.isOpen());
    }

    @Test
    void removesStreamsWithoutAChannelAndForgetsAReplacedStreamsAddress() {
        DeviceManager manager = BeanUtils.instantiateClass(DeviceManager.class);
        // A stream with no channel has no address to index, and removal by key or by stream must
        // still work.
        manager.put(stream(null));
        manager.removeDevice("13800138000", 1, 0);
        assertFalse(manager.containsDeviceByKey("13800138000_1_0"));
        manager.put(stream(null));
        // A separate DeviceStream with equal fields still removes the entry.
        manager.removeByDeviceStream(stream(null), 0);
        assertFalse(manager.containsDeviceByKey("13800138000_1_0"));

        // the same device and channel back from a new address
        manager.put(stream(from("old")));
        DeviceStream live = stream(from("new"));
        manager.put(live);
        // Putting the same key from a new address drops the old address entry, so removing by the
        // stale address leaves the live stream in place.
        assertNull(manager.getDevice("local:old", 0));
        manager.removeByRemoteAddress("local:old", 0);
        assertSame(live, manager.getDevice("local:new", 0));
    }

    private static DeviceStream stream(Channel channel) {
        DeviceStream stream = new DeviceStream();
        stream.setMobile("13800138000");
        stream.setChannelNumber(1);
        stream.setRequestType(0);
        stream.setChannelAddress(channel);
        return stream;
    }

    /**
     * An EmbeddedChannel with its remote address overridden, so two channels can report different
     * addresses such as "local:old" and "local:new".
     */
    private static Channel from(String address) {
        return new EmbeddedChannel() {
            @Override
            public SocketAddress remoteAddress() {
                return new LocalAddress(address);
            }
        };
    }
}
