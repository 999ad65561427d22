/*
 * Encodes outbound messages for an HTTP-based stream: HttpMessage objects go through Netty's
 * standard response encoding, and raw ByteBuf chunks pass through unchanged after the send counter
 * is bumped and logged.
 */
package com.zw.video.protocol.t1078;

import com.zw.video.util.CommonUtil;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMessage;
import io.netty.handler.codec.http.HttpResponseEncoder;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T10781Encoder extends HttpResponseEncoder {
	private static final Logger logger = LoggerFactory.getLogger(T10781Encoder.class);

	@Override
	protected void encode(ChannelHandlerContext ctx, Object msg, List<Object> out) throws Exception {
		// Messages of any other type add nothing to out.
		if (msg instanceof HttpMessage) {
			super.encode(ctx, msg, out);
			return;
		} else if (msg instanceof ByteBuf) {
			CommonUtil.setSendCount();
			out.add(msg);
			logger.debug("{}流数据>接收数据:{}; 发送数据:{}", ctx.channel().toString(), CommonUtil.getRecvCount(), CommonUtil.getSendCount());
		}
	}
}
