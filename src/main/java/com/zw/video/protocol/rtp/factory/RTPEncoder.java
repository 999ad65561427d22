package com.zw.video.protocol.rtp.factory;

public class RTPEncoder {

    protected RTPEnCodeBody convertBodyById(Object body, Integer msgID){
        switch (msgID.intValue()){
            default:
                return null;
        }


    }
}
