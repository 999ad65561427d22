/*
 * Marker type for message bodies; it declares no methods.
 */
package com.zw.video.domain;

public interface MsgBody {

}
