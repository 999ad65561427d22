/*
 * Handles an HTTP stream request whose path carries dot-separated fields: plate, plate color,
 * channel, content type, and a password as the last field. It looks up the device by plate and
 * color, stores a T809WebClient built from those fields with T1078Manager, and answers with an
 * octet-stream response that holds the manager's null-message bytes and stays open. Unknown plates
 * get no response. Later, each idle event sends another null message to the client found by the
 * channel's remote address, and channel inactivity removes that client from the manager.
 */
package com.zw.video.handle.t1078;

import com.zw.video.domain.t809.T809WebClient;
import com.zw.video.domain.web.T808Device;
import com.zw.video.handle.T1078Manager;
import com.zw.video.util.CommonUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.timeout.IdleStateEvent;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class T1078ServerHandler extends ChannelInboundHandlerAdapter {

    private static Logger log = LoggerFactory.getLogger(T1078ServerHandler.class);
    private HttpRequest request;
    private T1078Manager t1078Manager;
    /**
     * Copied into every T809WebClient this handler builds.
     */
    private int requestType;

    public T1078ServerHandler(T1078Manager t1078Manager, int requestType) {
        this.t1078Manager = t1078Manager;
        this.requestType = requestType;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Any other message object, such as HTTP body content, is ignored.
        if (msg instanceof HttpRequest) {
            // 请求，解码器将请求转换成HttpRequest对象
            request = (HttpRequest) msg;
            //URI是 http://ip:port/plate.plateColor.channelId.protocolType.deviceId.时间戳.s
            String uri = request.getUri();
            log.info("request: " + request);
            // Example: "/AB1.2.3.1.x.pw" splits into "/AB1", "2", "3", "1", "x", "pw". A path with
            // fewer than four fields throws, and exceptionCaught then closes the channel.
            String[] params = uri.split("\\.");
            // Drops the leading slash and URL-decodes twice, so a plate that was encoded twice
            // comes back as plain text.
            String brand = URLDecoder.decode(URLDecoder.decode(params[0].substring(1), "UTF-8"), "UTF-8");
            String plateColor = params[1];
            String channelId = params[2];
            String contentType = params[3];
            //当前时间（秒）
            Long startTime = System.currentTimeMillis() / 1000;
            //最后一个参数为密码字段
            String password = params[params.length - 1].trim();
            T809WebClient webClient = new T809WebClient();
            webClient.setBrand(brand);
            webClient.setChannel(ctx.channel());
            webClient.setChannelId(channelId);
            webClient.setContentType(contentType);
            webClient.setPassword(password);
            webClient.setStartTime(startTime);
            webClient.setRequestType(this.requestType);
            webClient.setPlateColor(plateColor);
            // The lookup uses plate and color only. The channel and password fields play no part
            // in choosing the device.
            T808Device device = t1078Manager.getDeviceByBrand(brand, plateColor);
            if (device != null) {
                log.info("[{}-{}{}]音视频过检_URL:{}", device.getBrand(), device.getMobile(), ctx.channel().remoteAddress().toString(), uri);
                // Throws NumberFormatException if the channel field is not numeric. The channel
                // number is written onto the device object that the manager returned.
                device.setChannelNumber(Integer.valueOf(channelId));
                webClient.setDevice(device);
                t1078Manager.putClientMap(webClient);
            } else {
                log.info(brand + "未知设备:" + uri);
                return;
            }
            //发送空数据包
            byte[] bytes = t1078Manager.getBytesSendNullMsg(device.getMobile(), Integer.valueOf(channelId));
            FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
            response.setStatus(HttpResponseStatus.OK);
            response.headers().set("Content-Type", "application/octet-stream");
            response.content().writeBytes(bytes);
            //得到设置内容的长度
            response.headers().set("Content-Length", Integer.MAX_VALUE);
            response.headers().set("Connection", "keep-alive");
            // 将响应返回客户端
            ctx.writeAndFlush(response);
            CommonUtil.clear();
        }
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        ctx.flush();
    }


    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            // Clients are looked up by the remote address string, the same key that
            // channelInactive removes.
            T809WebClient client = t1078Manager.getClientMap(ctx.channel().remoteAddress().toString());
            if (client != null && client.getChannel() != null && client.getChannel().isActive()) {
                client.getChannel().writeAndFlush(t1078Manager.getByteBufSendNullMsg(client.getDevice().getMobile(), Integer.valueOf(client.getChannelId())));
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        String address = ctx.channel().remoteAddress().toString();
        T809WebClient client = t1078Manager.getClientMap(address);
        log.info("T809断开连接:{};车牌号:{}", address, (client == null ? "" : client.getBrand()));
        // Removal comes after the log line so the plate can still be read from the client.
        t1078Manager.removeClientMap(address);
    }

    /**
     * 工程出现异常的时候调用
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        log.error("http exception: " + cause);
        ctx.close();
    }

}
