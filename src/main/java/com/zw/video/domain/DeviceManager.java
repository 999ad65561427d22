/*
 * Caches live media streams per device in memory, keyed by mobile, channel number and request type
 * joined by underscores, with a second map from remote address plus request type back to that key.
 * put writes both maps and drops the address entry of any stream it replaces. The remove methods
 * clear both maps, and removeByDeviceStream also closes the stream's channel. Lookups go by the
 * composite key or, for traffic on a connection, by remote address. Both maps are concurrent, but
 * each method's steps are separate calls rather than one atomic update.
 */
package com.zw.video.domain;

import com.zw.video.domain.rtp.DeviceStream;
import com.zw.video.domain.web.VideoNotice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DeviceManager {

    private Logger log = LoggerFactory.getLogger(DeviceManager.class.getName());

    /**
     * Key is mobile_channel_requestType, e.g. mobile 123, channel 1, request type 0 gives
     * "123_1_0".
     */
    private Map<String, DeviceStream> deviceMap = new ConcurrentHashMap<>();

    private Map<String, VideoNotice> videoNoticeMap;

    /**
     * Maps remoteAddress_requestType to the deviceMap key of the stream on that connection, so one
     * connection can be listed under several request types.
     */
    private Map<String,String> channelMap =new ConcurrentHashMap<>();



    private DeviceManager(){}

    /**
     * 添加tcp连接对应的设备
     * @param deviceStream
     */
    public void put(DeviceStream deviceStream){
        String key=deviceStream.getMobile()+"_"+deviceStream.getChannelNumber()+"_"+deviceStream.getRequestType();
        DeviceStream replaced = deviceMap.put(key, deviceStream);
        // The replaced stream's address entry goes, so its old address no longer finds this key.
        if(replaced!=null && replaced.getChannelAddress()!=null){
            // The two-argument remove deletes the entry only if it still points at this key, so an
            // address already taken over by another device stays mapped.
            channelMap.remove(replaced.getChannelAddress().remoteAddress().toString()+"_"+replaced.getRequestType(), key);
        }
        // A stream without a channel can be found only by its key.
        if(deviceStream.getChannelAddress()!=null){
            String remoteAddress = deviceStream.getChannelAddress().remoteAddress().toString();
            channelMap.put(remoteAddress+"_"+deviceStream.getRequestType(),key);
        }

        log.debug("device缓存写入 key:"+key+" device:"+deviceStream.getMobile()+"_"+deviceStream.getChannelNumber());
    }

    /**
     * 获取设备的channel
     * @param mobile
     * @return
     */
    public DeviceStream getDevice(String mobile,Integer channel,int requestType){
        String key=mobile+"_"+channel+"_"+requestType;
        return deviceMap.get(key);
    }

    /**
     * 查看是否存在
     * @param mobile
     * @return
     */
    public boolean containsDeviceByKey(String mobile,Integer channel,int requestType){
        String key=mobile+"_"+channel+"_"+requestType;
        return deviceMap.containsKey(key);
    }

    public boolean containsDeviceByKey(String key){
        return deviceMap.containsKey(key);
    }

    public DeviceStream getDevice(String key){
        return deviceMap.get(key);
    }

    /**
     * 移除设备
     * @param mobile
     */
    public void removeDevice(String mobile,Integer channel,int requestType){
       // Unlike removeByDeviceStream, this leaves the stream's channel open.
       String key=mobile+"_"+channel+"_"+requestType;
        if(deviceMap.containsKey(key) && deviceMap.get(key).getChannelAddress()!=null){
            DeviceStream device = deviceMap.get(key);
            // The address entry is built from the stored stream; a stream without a channel has none.
            channelMap.remove(device.getChannelAddress().remoteAddress().toString()+"_"+requestType);
        }
        deviceMap.remove(key);
    }

    /**
     * 获取device
     * @param clientAddress
     * @return
     */
    public DeviceStream getDevice(String clientAddress,int requestType){
        // Returns null for an unknown address; if the address entry outlives its key,
        // deviceMap.get also yields null.
        if(channelMap.containsKey(clientAddress+"_"+requestType)){
            String key = channelMap.get(clientAddress + "_" + requestType);
            return deviceMap.get(key);
        }
        return null;
    }

    /**
     * 根据 设备，关闭channel，并清除缓存
     * @param device
     * @param requestType
     */
    public void removeByDeviceStream(DeviceStream device,int requestType){
        // The key is rebuilt from the argument with the passed requestType, so the stream removed
        // and closed is the cached one under that key, not necessarily the argument itself.
        String key=device.getMobile()+"_"+device.getChannelNumber()+"_"+requestType;
        if(deviceMap.containsKey(key)){
            device=deviceMap.get(key);
            deviceMap.remove(key);
            if(device.getChannelAddress()!=null){
                channelMap.remove(device.getChannelAddress().remoteAddress().toString()+"_"+requestType);
                device.getChannelAddress().close();
            }
            log.debug("device缓存移除 key:"+key+" device:"+device.getMobile()+"_"+device.getChannelNumber());
        }

    }

    /**
     * 根据远程地址移除设备
     * @param remoteAddress
     * @param requestType
     */
    public void removeByRemoteAddress(String remoteAddress,int requestType){
        // Clears both maps but leaves the channel as it is.
        if(channelMap.containsKey(remoteAddress+"_"+requestType)){
            String key = channelMap.get(remoteAddress + "_" + requestType);
            deviceMap.remove(key);
            channelMap.remove(remoteAddress+"_"+requestType);
        }
    }


    /**
     * Each subclass instance adds itself to the shared ManagerList in this constructor, before the
     * subclass constructor body runs; cacheUselessClear is the hook invoked on listed managers.
     */
    public static abstract class Manager {
        protected Manager(){
            ManagerList.getInstance().add(this);
        }
        public abstract  void cacheUselessClear();
    }

    public static class ManagerList{
        /**
         * Created on the first getInstance call, which is synchronized so concurrent first calls
         * share one instance.
         */
        public static ManagerList list;
        private List<Manager> managers = Collections.synchronizedList(new ArrayList<>());
        private ManagerList(){}
        public synchronized static ManagerList getInstance(){
            if(list == null){
                list = new ManagerList();
            }
            return list;
        }
        public void add(Manager manager){
            this.managers.add(manager);
        }
        /**
         * Returns the synchronized list itself, not a copy; iterating it requires holding the
         * list's lock to avoid concurrent modification.
         */
        public List<Manager> getManagers(){
            return this.managers;
        }
    }

}
