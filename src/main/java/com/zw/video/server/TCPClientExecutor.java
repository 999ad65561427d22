/*
 * Keeps one outbound TCP connection to a stored host and port, and retries ten seconds after it
 * drops or fails to open. start records the target and, unless a channel is already active, calls
 * executor, which hands the connect to a single-thread executor. That thread builds a fresh event
 * loop group, connects and blocks until the channel closes. Its finally block shuts the group down
 * and calls reConnectServer, which sleeps and re-enters executor, so retries chain until
 * setActive(false) makes executor return. channel is written by the connect thread and read by
 * started and getChannel.
 */
package com.zw.video.server;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * netty客户端
 */
public class TCPClientExecutor {

	private final static Logger LOG = LoggerFactory.getLogger(TCPClientExecutor.class);
	
	// 发送缓冲区64k
	private final static int SO_SNDBUF = 64 * 1024;
	// 接收缓冲区64k
	private final static int SO_RCVBUF = 64 * 1024;
	// netty服务器连接超时时间
	private final static int CONNECT_TIMEOUT_MILLIS = 10000;
	// 写缓冲区低/高水位
	private final static int WRITE_BUFFER_LOW_WATER_MARK = 8 * 1024;
	private final static int WRITE_BUFFER_HIGH_WATER_MARK = 32 * 1024;
	private Channel channel;
	/**
	 * Checked only at the top of executor; clearing it stops the next retry but leaves an open
	 * channel connected.
	 */
	private volatile boolean active = true;
	private String host;
	private Integer port;
	private ChannelInitializer channelInitializer;

	public Channel getChannel() { return channel; }

	public void setActive(boolean active) { this.active = active; }

	/**
	 * start客户端服务
	 *
	 * @param host
	 * @param port
	 * @param channelInitializer
	 * @throws Exception
	 */
	public void start(String host, int port, ChannelInitializer channelInitializer) throws Exception {
		this.host = host;
		this.port = port;
		this.channelInitializer = channelInitializer;
		if (started()) {
			return;
		}
		executor();
	}

	/**
	 * 连接nettyServer
	 *
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */
	private void executor() throws ExecutionException, InterruptedException {
		if (active == false) {
			return;
		}
		if (channel == null || channel.isActive() == false) {
			// Thread count is cores divided by three: 8 cores give 2 threads, while 1 or 2 cores
			// give 0, which makes Netty use its default count.
			EventLoopGroup group = new NioEventLoopGroup(Runtime.getRuntime().availableProcessors() / 3);
			ExecutorService connectExecutor = Executors.newSingleThreadExecutor();
			connectExecutor.submit(new Callable<Object>() {
				@Override
				public Object call() throws Exception {
					try {
						Bootstrap client = new Bootstrap();
						client.group(group)
								.channel(NioSocketChannel.class)
								.option(ChannelOption.TCP_NODELAY, true)
								.option(ChannelOption.SO_KEEPALIVE, true)
								.option(ChannelOption.SO_SNDBUF, SO_SNDBUF)
								.option(ChannelOption.SO_RCVBUF, SO_RCVBUF)
								.option(ChannelOption.RCVBUF_ALLOCATOR, AdaptiveRecvByteBufAllocator.DEFAULT)
								.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, CONNECT_TIMEOUT_MILLIS)
								.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT)
								.option(ChannelOption.WRITE_BUFFER_LOW_WATER_MARK, WRITE_BUFFER_LOW_WATER_MARK)
								.option(ChannelOption.WRITE_BUFFER_HIGH_WATER_MARK, WRITE_BUFFER_HIGH_WATER_MARK)
								.handler(new LoggingHandler(LogLevel.INFO))
								.handler(channelInitializer);
						// sync throws if the connect fails or runs past the 10-second timeout,
						// which skips to catch and then to the retry in finally.
						ChannelFuture channelFuture = client.connect(host, port).sync();
						channel = channelFuture.channel();
						// Blocks this thread for the life of the connection, so the finally block,
						// and with it the reconnect, runs only after the channel closes.
						channelFuture.channel().closeFuture().sync();
					} catch (Exception e) {
						// A refused connection logs the message only, without a stack trace, which
						// keeps repeated retry failures short.
						if (e.getMessage() != null && e.getMessage().contains("Connection refused: no further information")) {
							LOG.error("Client executor exception" + e.getMessage());
						} else {
							LOG.error("Client executor exception", e);
						}
					} finally {
						// A new group is built on every attempt, so the old one is shut down
						// before retrying.
						group.shutdownGracefully().sync();
						reConnectServer();
					}
					return null;
				}
			});
			// The thread ends once this attempt is over; the retry runs on a new executor.
			connectExecutor.shutdown();
		}
	}

	/**
	 * 判断服务是否准备就绪
	 *
	 * @return
	 */
	public boolean started() {
		return channel != null && channel.isActive();
	}

	/**
	 * 10秒后服务再重连
	 */
	private void reConnectServer() {
		try {
			TimeUnit.MILLISECONDS.sleep(10000);
			LOG.info("客户端进行断线重连");
			executor();
		} catch (Exception e) {
			LOG.error("客户端重连失败" + e.getMessage(), e);
		}
	}
}
