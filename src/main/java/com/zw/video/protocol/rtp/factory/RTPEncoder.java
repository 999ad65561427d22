/*
 * Maps a message ID to an encodable body; with only a default branch, every ID gives null.
 */
package com.zw.video.protocol.rtp.factory;

public class RTPEncoder {

    protected RTPEnCodeBody convertBodyById(Object body, Integer msgID){
        switch (msgID){
            default:
                return null;
        }


    }
}
