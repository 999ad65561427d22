/*
 * Writes outbound T1078 stream data to the socket from either a ByteBuf, which is copied into the
 * output buffer, or a byte array.
 */
package com.zw.video.protocol.t1078;

import com.zw.video.util.ConverUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T1078Encoder extends MessageToByteEncoder<Object>{

	private static final Logger logger = LoggerFactory.getLogger(T1078Encoder.class);
	
	@Override
	protected void encode(ChannelHandlerContext ctx, Object msg, ByteBuf out){
		try
		{
			if (msg instanceof ByteBuf){
				out.writeBytes((ByteBuf)msg);
				return;
			}
			// Any other type fails this cast; the exception is logged and nothing is written.
			byte[] bytes = (byte[])msg;
			// A 1000-byte array is logged in hex at info level; a 970-byte one is not.
			if(bytes.length > 970) {
				logger.info(ctx.channel().remoteAddress().toString()+";["+bytes.length+"]发送消息："+ConverUtil.getHexBytes(bytes));
			}
			out.writeBytes(bytes);
		}catch(Exception e){
			logger.error("T1078发送流失败:{}", e.getMessage(), e);
		}
	}
}
