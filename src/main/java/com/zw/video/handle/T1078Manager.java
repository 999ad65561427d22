/*
 * Routes audio/video frames from devices to the downstream clients subscribed to them.
 * putClientMap files each client under a key made of the SIM number without leading zeros and the
 * channel, with one entry per remote address. getClientMap and removeClientMap find or drop
 * clients by that address. encapsulation1078Msg turns an RtpDataInfo into a frame and passes it to
 * sendT1078Msg, which writes it to every active client for that key and records the send time in
 * mobileTime. A second cache maps plate keys to devices and calls a database loader on a miss.
 */
package com.zw.video.handle;

import com.alibaba.fastjson.JSON;
import com.zw.video.controller.DbController;
import com.zw.video.domain.rtp.RtpDataInfo;
import com.zw.video.domain.t809.T809WebClient;
import com.zw.video.domain.web.T808Device;
import com.zw.video.util.CoderUtil;
import com.zw.video.util.CommonUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class T1078Manager {
    private static final Logger logger = LoggerFactory.getLogger(T1078Manager.class.getName());

    // sim卡号_通道号 -> 远程地址 -> 客户端
    private Map<String, Map<String, T809WebClient>> clientMap = new ConcurrentHashMap<>();
    /**
     * Keyed by whatever getBrand returns, while getDeviceByBrand looks up plate plus color suffix,
     * so a stored key must use that same form to be found.
     */
    private Map<String, T808Device> licensePlateMap = new ConcurrentHashMap<>();

    /**
     * Last write time in milliseconds per SIM number, keyed by the number exactly as passed to
     * sendT1078Msg, leading zeros included; it is static, so it is shared and readable from other
     * classes.
     */
    public static Map<String, Long> mobileTime = new ConcurrentHashMap<String, Long>();

    @Value("${superiorT1078.checkStatus}")
    private boolean checkStatus;

    /**
     * 按车牌号存储设备
     * @param t808Device
     */
    public void putDevice(T808Device t808Device) {
        // A later device with the same brand replaces the earlier one.
        licensePlateMap.put(t808Device.getBrand(), t808Device);
    }

    /**
     * 加入客户端存储
     *
     * @param webClient
     */
    public void putClientMap(T809WebClient webClient) {
        // The fresh map is used only when the key is new; otherwise the existing inner map is
        // updated in place.
        Map<String, T809WebClient> map = new ConcurrentHashMap<>();
        // Strips every leading zero, so "013912345678" with channel "1" gives the key
        // "13912345678_1"; sendT1078Msg must normalize the same way or frames will not reach this
        // client.
        String mobile = webClient.getDevice().getMobile().replaceFirst("^0*", "");
        String channelId = webClient.getChannelId();
        if (clientMap.containsKey(mobile + "_" + channelId)) {
            map = clientMap.get(mobile + "_" + channelId);
        }
        String address = webClient.getChannel().remoteAddress().toString();
        // If the address is already registered, the earlier client is kept and the new one is
        // ignored.
        if (!map.containsKey(address)) {
            map.put(address, webClient);
            clientMap.put(mobile + "_" + channelId, map);
        }
        logger.info("[{}]==================", mobile + "_" + channelId, clientMap.size());
    }

    /**
     * 根据远程地址获取客户端
     *
     * @param address
     * @return
     */
    public T809WebClient getClientMap(String address) {
        // Scans every key and every address in turn and returns the first client whose remote
        // address string equals the argument, or null when none does; if one address sits under
        // two keys, whichever the iteration meets first wins.
        Iterator<Map.Entry<String, Map<String, T809WebClient>>> clientMapIt = clientMap.entrySet().iterator();
        while (clientMapIt.hasNext()) {
            Map.Entry<String, Map<String, T809WebClient>> clientEntry = clientMapIt.next();
            Iterator<Map.Entry<String, T809WebClient>> addressMapIt = clientEntry.getValue().entrySet().iterator();
            while (addressMapIt.hasNext()) {
                Map.Entry<String, T809WebClient> addressEntry = addressMapIt.next();
                if (address.equals(addressEntry.getKey())) {
                    return addressEntry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * 移除该远程地址的客户端
     *
     * @param address
     */
    public void removeClientMap(String address) {
        // Removes the address from every inner map but leaves emptied inner maps in place;
        // sendT1078Msg treats an empty map the same as a missing key.
        clientMap.values().forEach(map -> map.remove(address));
    }

    /**
     * 向应用服务器发送音视频流
     *
     * @param mobile
     * @param channelId
     * @param msg
     */
    public void sendT1078Msg(String mobile, Integer channelId, ByteBuf msg) {
        String key = mobile.replaceFirst("^0*", "") + "_" + channelId;
        Map<String, T809WebClient> map = clientMap.get(key);
        // This method owns msg: it is released here when no client is subscribed and at the end
        // otherwise, so callers must not release it themselves.
        if (map == null || map.size() == 0) {
            logger.debug("{}未找到推送的信息:{}", key, JSON.toJSONString(map));
            ReferenceCountUtil.release(msg);
            return;
        }
        Iterator<Map.Entry<String, T809WebClient>> addressMapIt = map.entrySet().iterator();
        T809WebClient client = null;
        while (addressMapIt.hasNext()) {
            Map.Entry<String, T809WebClient> addressEntry = addressMapIt.next();
            client = addressEntry.getValue();
            // Every active client gets its own retained view of the buffer, released by its write;
            // null or inactive ones are skipped.
            if (client != null && client.getChannel() != null && client.getChannel().isActive()) {
                client.getChannel().writeAndFlush(msg.retainedDuplicate());
                // Updated only when a write was started, and keyed by the number before its
                // leading zeros are stripped.
                mobileTime.put(mobile, System.currentTimeMillis());
            }
        }
        // Drops the caller's reference after each duplicate has been retained, so the buffer is
        // freed once all writes complete.
        ReferenceCountUtil.release(msg);
    }

    /**
     * 拼装空视频数据包
     *
     * @param mobile
     * @param channId
     * @return
     */
    public byte[] getBytesSendNullMsg(String mobile, Integer channId) {
        // Builds a frame with no payload: fixed header bytes, the BCD SIM number, the channel, a
        // zero talk flag and the current time in seconds. It ends with three zero shorts that sit
        // where encapsulation1078Msg writes the two interval fields and the data length for types
        // below 3. The temporary buffer is copied to an array and then released.
        ByteBuf body = Unpooled.buffer();
        body.writeInt(0x30316364);
        body.writeByte(0x81);
        body.writeByte(0x88);
        body.writeShort(0x01);
        body.writeBytes(CoderUtil.stringToBcd(mobile));
        // 逻辑通道号
        body.writeByte(channId);
        // 对讲标识
        body.writeByte(0x00);
        body.writeLong(System.currentTimeMillis() / 1000);
        body.writeShort(0x00);
        body.writeShort(0x00);
        body.writeShort(0x00);
        byte[] req = new byte[body.readableBytes()];
        body.readBytes(req);
        body.release();
        return req;
    }

    /**
     * Writes the same bytes as getBytesSendNullMsg but returns the buffer itself, which the caller
     * then owns and must release.
     */
    public ByteBuf getByteBufSendNullMsg(String mobile, Integer channId) {
        ByteBuf body = Unpooled.buffer();
        body.writeInt(0x30316364);
        body.writeByte(0x81);
        body.writeByte(0x88);
        body.writeShort(0x01);
        body.writeBytes(CoderUtil.stringToBcd(mobile));
        // 逻辑通道号
        body.writeByte(channId);
        // 对讲标识
        body.writeByte(0x00);
        body.writeLong(System.currentTimeMillis() / 1000);
        body.writeShort(0x00);
        body.writeShort(0x00);
        body.writeShort(0x00);
        return body;
    }

    private T1078Manager() {
    }

    @Autowired
    private DbController dbController;

    /**
     * 根据车牌号和颜色获取设备
     *
     * @param brand      车牌号
     * @param plateColor 颜色
     * @return
     */
    public T808Device getDeviceByBrand(String brand, String plateColor) {
        // Integer.valueOf throws NumberFormatException for a null or non-numeric color; brand
        // "A12345" with color "2" gives the key "A12345-黄".
        String key = getMonitorNameByColor(brand, Integer.valueOf(plateColor));
        if (!licensePlateMap.containsKey(key)) {
            // 若不存在则从数据库拉取存储至缓存
            dbController.getDbType(brand, Integer.valueOf(plateColor));
        }
        // The cache is read again after the loader call and yields null if the loader did not add
        // this key.
        return licensePlateMap.get(key);
    }

    /**
     * Colors 1 to 4 append a suffix; any other value returns the name unchanged, so such devices
     * share the bare plate key.
     */
    private String getMonitorNameByColor(String monitorName, Integer plateColor) {
        switch (plateColor) {
            case 1:
                monitorName = monitorName + "-蓝";
                break;
            case 2:
                monitorName = monitorName + "-黄";
                break;
            case 3:
                monitorName = monitorName + "-黑";
                break;
            case 4:
                monitorName = monitorName + "-白";
                break;
            default:
                break;
        }
        return monitorName;
    }

    /**
     * Copies the header fields from the RTP record in order, then hands the frame to sendT1078Msg,
     * which takes ownership of the buffer.
     */
    public void encapsulation1078Msg(RtpDataInfo original) {
        ByteBuf body = Unpooled.buffer();
        body.writeInt(0x30316364);
        body.writeByte(original.getVpx());
        body.writeByte(original.getMpt());
        body.writeShort(original.getDeviceSubSize());
        // sim卡号后12位
        body.writeBytes(CoderUtil.stringToBcd(original.getSimCardNumber()));
        // 逻辑通道号
        body.writeByte(original.getChannelNumber());
        // 对讲标识
        body.writeByte(original.getType());
        body.writeLong(original.getTimestamp());
        // Data types 3 and above carry no frame interval fields, so their header is four bytes
        // shorter.
        if (original.getDataType() < 0x03) {
            body.writeShort(original.getLastIFrameInterval());
            body.writeShort(original.getLastFrameInterval());
        }
        // 数据长度
        body.writeShort(original.getDataLength());
        // The length field comes from getDataLength rather than from the array written here, so
        // the two must agree for a receiver to parse the frame.
        body.writeBytes(original.getData());
        // Counts the frame before sending, whether or not any client receives it.
        CommonUtil.setRecvCount();
        sendT1078Msg(original.getSimCardNumber(), original.getChannelNumber(), body);
    }
}
