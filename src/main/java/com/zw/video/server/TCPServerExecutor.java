/*
 * Starts a Netty TCP server on a given port and keeps its listening channel and event loop groups
 * for later shutdown. start does nothing if the server channel is already active. Otherwise
 * executor builds the groups, binds on a helper thread, waits for the result and stores channel
 * and channelFuture on success. Send and receive buffer sizes arrive in KiB and are scaled to
 * bytes here. shutdownServer releases both groups and needs a prior successful start.
 */
package com.zw.video.server;

import com.zw.video.handle.T1078Manager;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * netty服务端
 */
public class TCPServerExecutor {

    private static final Logger logger = LoggerFactory.getLogger(T1078Manager.class.getName());

    private Channel channel;
    private EventLoopGroup bossGroup;
    private EventLoopGroup workerGroup;
    private ChannelFuture channelFuture;

    public Channel getChannel() {return this.channel; }

    /**
     * Returns this, so the caller can keep the instance for a later shutdownServer call.
     */
    public TCPServerExecutor start(int port, int soSndbuf, int soRcvbuf, ChannelInitializer channelInitializer)
            throws Exception {
        if (started()) {
            return this;
        }
        executor(port, soSndbuf, soRcvbuf, channelInitializer);
        logger.info("TCP server started, port=" + port);
        return this;
    }

    private void executor(int port, int soSndbuf, int soRcvbuf, ChannelInitializer channelInitializer) throws ExecutionException, InterruptedException {
        bossGroup = new NioEventLoopGroup(1);
        // Workers get twice the core count, never fewer than 4: 1 core gives 4 threads, and 8
        // cores give 16.
        workerGroup = new NioEventLoopGroup(2 * Math.max(2, Runtime.getRuntime().availableProcessors()));
        // The bind runs on another thread, but get() blocks the caller until it finishes. A bind
        // failure shuts both groups down and reaches start() as an ExecutionException.
        ExecutorService bindExecutor = Executors.newSingleThreadExecutor();
        Future<ChannelFuture> bindFuture = bindExecutor.submit(new Callable<ChannelFuture>() {
            @Override
            public ChannelFuture call() throws Exception {
                ServerBootstrap server = new ServerBootstrap();
                server
                		.group(bossGroup, workerGroup)
						.channel(NioServerSocketChannel.class)
						.childOption(ChannelOption.TCP_NODELAY, true)
                        .childOption(ChannelOption.SO_KEEPALIVE, true)
                        .childOption(ChannelOption.SO_SNDBUF, soSndbuf * 1024)
                        .option(ChannelOption.SO_RCVBUF, soRcvbuf * 1024)
                        .option(ChannelOption.RCVBUF_ALLOCATOR, AdaptiveRecvByteBufAllocator.DEFAULT)
                        .option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                        .childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
                        .childOption(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, 32 * 1024)
                        .childOption(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, 64 * 1024)
                        .option(ChannelOption.SO_BACKLOG, 128)
                        .handler(new LoggingHandler(LogLevel.INFO))
                        .childHandler(channelInitializer);
                ChannelFuture channelFuture = server.bind(port).sync();
                // The qualified name is needed because the local variable shadows the field.
                TCPServerExecutor.this.channelFuture = channelFuture;
                channel = channelFuture.channel();
                logger.info("Server has started with port=" + port + " successfully");
                return channelFuture;
            }
        });
        bindExecutor.shutdown();
        try {
            bindFuture.get();
        } catch (ExecutionException e) {
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
            throw e;
        }
    }

    public boolean started() {
        return channel != null && channel.isActive();
    }

    /**
     * Throws NullPointerException if start never bound, because channelFuture is then null.
     * Shutting down the boss group closes the listening channel registered on it, and each sync
     * waits for its group to terminate, boss first.
     */
    public void shutdownServer() throws InterruptedException {
        channelFuture.channel().closeFuture();
        bossGroup.shutdownGracefully().sync();
        workerGroup.shutdownGracefully().sync();
    }
}
