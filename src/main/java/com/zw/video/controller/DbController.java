/*
 * Loads device, SIM card and vehicle rows joined through active config records and caches each one
 * as a T808Device in T1078Manager. The no-argument getDbType runs once after injection and fills
 * the cache with every matching vehicle. The overload reloads only vehicles whose brand contains a
 * given text and whose plate color matches. Both do nothing when checkStatus is false, and both
 * give each device fixed defaults for status, sign, channel and resource type. The display brand
 * is rebuilt from the text before the stored brand's first hyphen, plus a suffix chosen by plate
 * color.
 */
package com.zw.video.controller;

import com.zw.video.domain.web.T808Device;
import com.zw.video.handle.T1078Manager;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Controller;

/**
 * 查询数据库获取设备信息
 **/
@Controller
public class DbController {

    @Autowired
    private JdbcTemplate jdbcTemplate;
    @Autowired
    private T1078Manager t1078Manager;
    /**
     * Bound from configuration; when false, neither loader touches the database or the cache.
     */
    @Value("${superiorT1078.checkStatus}")
    private boolean checkStatus;

    /**
     * Called by the container once dependencies are injected, so the cache is filled before the
     * bean is used. A row is returned only when the config, device, SIM card and vehicle rows all
     * have flag=1, and device types in the listed set are left out.
     */
    @PostConstruct
    public void getDbType(){
        if (!checkStatus){//如果不是查询入网状态的下级平台 则不往缓存放流媒体信息
            return;
        }
        StringBuilder sql = new StringBuilder("select d.id as device_id,");
        sql.append(" d.device_number,s.id,s.simcard_number,v.id as vehicle_id,");
        sql.append(" v.brand,v.plate_color from zw_m_config c ");
        sql.append(" INNER join zw_m_device_info d on d.id=c.device_id and d.flag=1 and d.device_type not in (2,3,5,6,7,8,9,10)");
        sql.append(" INNER JOIN zw_m_sim_card_info s on s.id=c.sim_card_id and s.flag=1");
        sql.append(" INNER join zw_m_vehicle_info v on v.id=c.vehicle_id and v.flag=1");
        sql.append(" where c.flag=1;");
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql.toString());
        for(Map<String, Object> map:list){
            T808Device device = new T808Device();
            device.setStatus(0);//默认下线
            device.setSign(1);//默认在线
            // The color is parsed from its string form, so a null column would fail here; the same
            // number sets both the vehicle color and the brand suffix.
            int plate_color=Integer.valueOf(map.get("plate_color").toString());
            device.setVehicleColor(plate_color);
            device.setDeviceNumber(map.get("device_number").toString());
            device.setDeviceId(map.get("device_id").toString());
            device.setMobile(map.get("simcard_number").toString());
            device.setVehicleId(map.get("vehicle_id").toString());
            // Every device loaded here is registered with channel 1 only.
            device.setChannelNumber(1);
            device.setResourceType(0);//默认都是音视频
            device.setBrand(getMonitorNameByColor(map.get("brand").toString(),plate_color));
            // Devices are handed over one row at a time; how a device already held is treated
            // depends on putDevice.
            t1078Manager.putDevice(device);
        }
    }


    /**
     * Same load, narrowed to one vehicle brand and plate color; the brand is wrapped in % so it
     * matches as a substring, e.g. brand "AB" becomes the LIKE pattern "%AB%".
     */
    public void getDbType(String brand,Integer plate_color){
        if (!checkStatus){//如果不是查询入网状态的下级平台 则不往缓存放流媒体信息
            return;
        }
        StringBuilder sql = new StringBuilder("select d.id as device_id,");
        sql.append(" d.device_number,s.id,s.simcard_number,v.id as vehicle_id,");
        sql.append(" v.brand,v.plate_color from zw_m_config c ");
        sql.append(" INNER join zw_m_device_info d on d.id=c.device_id and d.flag=1 and d.device_type not in (2,3,5,6,7,8,9,10)");
        sql.append(" INNER JOIN zw_m_sim_card_info s on s.id=c.sim_card_id and s.flag=1");
        sql.append(" INNER join zw_m_vehicle_info v on v.id=c.vehicle_id and v.flag=1");
        sql.append(" where c.flag=1 and v.brand like ? and v.plate_color=?;");
        // Values are bound as parameters rather than concatenated into the SQL text.
        List<Map<String, Object>> list = jdbcTemplate.queryForList(sql.toString(), "%"+brand+"%", plate_color);
        for(Map<String, Object> map:list){
            T808Device device = new T808Device();
            device.setStatus(0);//默认下线
            device.setSign(1);//默认在线
            // The parameter is overwritten with each row's own color, which the query already
            // restricts to the requested value.
            plate_color=Integer.valueOf(map.get("plate_color").toString());
            device.setVehicleColor(plate_color);
            device.setDeviceNumber(map.get("device_number").toString());
            device.setDeviceId(map.get("device_id").toString());
            device.setMobile(map.get("simcard_number").toString());
            device.setVehicleId(map.get("vehicle_id").toString());
            device.setChannelNumber(1);
            device.setResourceType(0);//默认都是音视频
            device.setBrand(getMonitorNameByColor(map.get("brand").toString(),plate_color));
            t1078Manager.putDevice(device);
        }
    }

    /**
     * Keeps only the text before the first hyphen, then appends a hyphen and a color word for
     * plate colors 1 to 4; e.g. "X-old" with color 2 gives "X-黄". Any other color returns the bare
     * prefix, and a null plateColor would throw when the switch unboxes it.
     */
    private String getMonitorNameByColor(String monitorName,Integer plateColor) {
        // With no hyphen present, split returns the whole string, so "X" stays "X".
        monitorName=monitorName.split("-")[0];
        switch (plateColor){
            case 1:
                monitorName+="-蓝";
                break;
            case 2:
                monitorName+="-黄";
                break;
            case 3:
                monitorName+="-黑";
                break;
            case 4:
                monitorName+="-白";
                break;
        }
        return monitorName;
    }

}
