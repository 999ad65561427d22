package com.zw.video.domain.web;

import lombok.Data;

/**
 * 监控对象(车辆)的设备信息, 按车牌号缓存于 T1078Manager
 */
@Data
public class T808Device {

    /** 设备状态 **/
    private Integer status;

    /** 标识 **/
    private Integer sign;

    /** 车牌颜色 **/
    private Integer vehicleColor;

    /** 终端编号 **/
    private String deviceNumber;

    /** 终端id **/
    private String deviceId;

    /** sim卡号 **/
    private String mobile;

    /** 车辆id **/
    private String vehicleId;

    /** 逻辑通道号 **/
    private Integer channelNumber;

    /** 资源类型 0音视频 **/
    private Integer resourceType;

    /** 车牌号(带颜色后缀) **/
    private String brand;

    /** 请求类型 **/
    private Integer requestType;
}
