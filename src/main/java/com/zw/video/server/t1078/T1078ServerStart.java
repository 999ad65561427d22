/*
 * Spring component that, when the check flag is on, starts a Netty TCP listener on the configured
 * port with the configured send and receive buffer sizes. Each accepted connection gets a pipeline
 * that decodes inbound HTTP requests, encodes outbound data with T10781Encoder, watches for
 * idleness, and hands messages to a T1078ServerHandler sharing the injected T1078Manager. Startup
 * exceptions are printed and not rethrown, so the application keeps running without the listener.
 */
package com.zw.video.server.t1078;

import com.zw.video.handle.T1078Manager;
import com.zw.video.handle.t1078.T1078ServerHandler;
import com.zw.video.protocol.t1078.T10781Encoder;
import com.zw.video.server.TCPServerExecutor;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class T1078ServerStart {
    @Value("${rtp.soSndbuf}")
    private Integer soSndbuf;
    @Value("${rtp.soRcvbuf}")
    private Integer soRcvbuf;
    @Value("${superiorT1078.checkPort}")
    private Integer port;
    @Value("${superiorT1078.checkStatus}")
    private boolean checkStatus;

    @Autowired
    public T1078Manager t1078Manager;

    @Autowired
    public void init() {
        try {
            // When disabled, no server or channel initializer is created at all.
            if (!checkStatus){
                return;
            }

            ChannelInitializer channelInitializer = new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    ch.pipeline().addLast("http-decoder", new HttpRequestDecoder());
                    ch.pipeline().addLast("http-encoder", new T10781Encoder());
                    // Zero reader and writer times turn those checks off, so an event fires only
                    // after five seconds with neither reads nor writes.
                    ch.pipeline().addLast("idleStateHandler", new IdleStateHandler(0, 0, 5));//通过IdleStateHandler并设置触发间隔，会在间隔触发相应事件
                    // Added last so it sees decoded requests and the idle events; each channel
                    // gets its own handler instance.
                    ch.pipeline().addLast(new T1078ServerHandler(t1078Manager, 0));
                }
            };

            TCPServerExecutor server = new TCPServerExecutor();
            server.start(port, soSndbuf, soRcvbuf, channelInitializer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
