/*
 * Handles channel-level events for the RTP server and does nothing with the decoded messages
 * themselves. A connection forcibly closed by the remote host is only logged. Any other exception
 * is logged with its stack trace and closes the channel. An all-idle timeout also closes the
 * channel. Inactivity is logged and then passed on down the pipeline.
 */
package com.zw.video.protocol.rtp;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;

import java.io.IOException;
import java.net.SocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 前置服务器消息处理器
 */
public class RTPMsgHandler extends ChannelInboundHandlerAdapter {

    private static Logger logger = LoggerFactory.getLogger(RTPMsgHandler.class);

    /**
     * Received objects are dropped without processing.
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception{
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext context, Throwable cause) throws Exception {
        // Matches the text of the system message for a connection reset by the remote host. That
        // case is logged briefly and returns without closing the context.
        if(cause.getMessage() != null && cause.getMessage().contains("远程主机强迫关闭了一个现有的连")){
            logger.error("RTP-服务器未知异常, cause="+cause.getMessage());
            return;
        }
        logger.error("RTP-服务器未知异常, " + cause.getMessage(), cause);
        if (cause instanceof IOException) {
            logger.warn("Channel is closed, remote address="+getRemoteAddress(context));
        }
		context.close();
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        Channel channel = ctx.channel();

        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            // Only ALL_IDLE closes the channel. Read-only or write-only idle states are ignored.
            if (e.state() == IdleState.ALL_IDLE) {
                channel.close();
                if(logger.isDebugEnabled()){
                    logger.debug(channel.remoteAddress() + "---No data was received for a while ,read time out... ...");
                }
            }
        }
    }

    public SocketAddress getRemoteAddress(ChannelHandlerContext context){
        return context.channel().remoteAddress();
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        logger.info("实时-设备断开连接:{}", ctx.channel().remoteAddress().toString());
        ctx.close();
        // Forwarding the event lets later handlers in the pipeline see that the channel went
        // inactive.
        ctx.fireChannelInactive();
    }
}
