/*
 * Spring component that, on injection, opens the RTP server port with a pipeline for each
 * connection: RTPDecoder, then an all-idle timeout, then RTPMsgHandler. Port, buffer sizes and
 * timeout come from configuration.
 */
package com.zw.video.server.rtp;

import com.zw.video.handle.T1078Manager;
import com.zw.video.protocol.rtp.RTPMsgHandler;
import com.zw.video.protocol.rtp.factory.RTPDecoder;
import com.zw.video.server.TCPServerExecutor;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 启动netty服务
 */
@Component
public class RTPServerStart {
    @Value("${rtp.realTimePort}")
    private Integer port;

    @Value("${rtp.soSndbuf}")
    private Integer soSndbuf;

    @Value("${rtp.soRcvbuf}")
    private Integer soRcvbuf;

    @Value("${rtp.netty.allIdleTimeSeconds}")
    private Integer allIdleTimeSeconds;

    @Autowired
    public T1078Manager t1078Manager;
    
    @Value("${superiorT1078.checkStatus}")
    private boolean checkStatus;
    
    /**
     * Spring calls this no-argument method during injection, and it needs the configured fields
     * and t1078Manager to be set already.
     */
    @Autowired
    public void init() {
        ChannelInitializer channelInitializer = null;
        try {
            channelInitializer = new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel channel) throws Exception {
                    // Runs for each accepted socket, so every connection gets its own decoder and
                    // handler. Reader and writer idle times are 0, so only an all-idle event
                    // fires.
                    channel.pipeline()
                            .addLast(new RTPDecoder(t1078Manager, checkStatus))
                            .addLast("idleStateHandler", new IdleStateHandler(0, 0, allIdleTimeSeconds))
                            .addLast(new RTPMsgHandler());
                }
            };
            // start blocks until the bind completes. A failure is only printed here, so the
            // application keeps running without this server.
            new TCPServerExecutor().start(port, soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
