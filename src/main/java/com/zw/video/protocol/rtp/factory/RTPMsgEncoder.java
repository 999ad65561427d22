/*
 * Empty class with no fields or methods, so it encodes nothing.
 */
package com.zw.video.protocol.rtp.factory;

public class RTPMsgEncoder {}
