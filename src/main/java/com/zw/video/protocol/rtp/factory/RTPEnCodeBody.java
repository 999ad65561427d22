/*
 * Base for encodable message bodies: a Lombok-accessed protocol version plus an abstract ByteBuf
 * producer.
 */
package com.zw.video.protocol.rtp.factory;

import io.netty.buffer.ByteBuf;
import lombok.Data;

@Data
public abstract class RTPEnCodeBody {

    protected Integer protocolVersions;

    public abstract ByteBuf getBuf();
}
