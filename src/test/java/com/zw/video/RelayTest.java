/*
 * Starts the whole application on an in-memory H2 database in MySQL mode, with the terminal-facing
 * RTP port and the platform-facing subscription port set to free ports found before the context
 * starts, and drives both over plain sockets. A platform subscribes with an HTTP GET whose path
 * holds plate, colour and channel. The relay answers with a 200 header and a 30-byte empty packet,
 * then forwards the terminal's packets to each subscriber of that channel. On each platform
 * socket, subscribe, readHead and read must run in that order, because each one consumes exactly
 * the bytes the server sends next.
 */
package com.zw.video;

import com.zw.video.domain.web.T808Device;
import com.zw.video.handle.T1078Manager;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The relay as VideoApplication joins it, on an H2 database made from schema.sql and the test rows of
 * data.sql: a terminal and platforms talk to it over TCP on 127.0.0.1.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:h2:mem:video;MODE=MySQL;DB_CLOSE_DELAY=-1",
        "rtp.netty.allIdleTimeSeconds=1"})
class RelayTest {

    // Both ports are found by binding port 0 and closing the socket again; the static block runs
    // before Spring reads them through ports().
    private static final int RTP_PORT;
    private static final int CHECK_PORT;
    /** BCD of SIM 13800138000, the SIM of 京A12345 in data.sql */
    private static final byte[] SIM_A = {0x01, 0x38, 0x00, 0x13, (byte) 0x80, 0x00};

    static {
        try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
            RTP_PORT = a.getLocalPort();
            CHECK_PORT = b.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Registered before the context starts, so the RTP and subscription servers bind the ports
    // found above and not the configured ones.
    @DynamicPropertySource
    static void ports(DynamicPropertyRegistry registry) {
        registry.add("rtp.realTimePort", () -> RTP_PORT);
        registry.add("superiorT1078.checkPort", () -> CHECK_PORT);
    }

    @Autowired
    private T1078Manager t1078Manager;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    @SuppressWarnings("unchecked")
    void startupCachesActiveVehiclesUnderPlateAndColour() {
        // Reads the private plate cache directly; a key is the plate, a '-' and the colour name.
        Map<String, T808Device> cache = (Map<String, T808Device>) ReflectionTestUtils.getField(t1078Manager, "licensePlateMap");
        assertEquals("13800138000", cache.get("京A12345-黄").getMobile());
        assertEquals("013700137000", cache.get("沪C33333-蓝").getMobile());
        assertFalse(cache.containsKey("京B22222-蓝"), "device type 2 is left out");
        assertFalse(cache.containsKey("京D44444-黄"), "config flag 0 is left out");
    }

    @Test
    void relaysTerminalPacketsByteForByte() throws Exception {
        // Plate URL-encoded once, plate colour 2, channel 1.
        try (Socket platform = subscribe(URLEncoder.encode("京A12345", "UTF-8"), 2, 1)) {
            String head = readHead(platform);
            assertTrue(head.startsWith("HTTP/1.1 200"), head);
            assertTrue(head.contains("Content-Type: application/octet-stream"), head);
            // The empty packet lays out as: tag at 0-3, SIM BCD at 8-13, channel at 14, and the
            // zero data length in the last two bytes, 28-29.
            byte[] empty = read(platform, 30);
            assertEquals("01cd", new String(empty, 0, 4, StandardCharsets.US_ASCII));
            assertArrayEquals(SIM_A, Arrays.copyOfRange(empty, 8, 14));
            assertEquals(1, empty[14]);
            assertEquals(0, empty[28] | empty[29]);

            byte[] a = packet(SIM_A, 1, 0, 0, 100);
            byte[] b = packet(SIM_A, 1, 1, 3, 40);
            byte[] c = packet(SIM_A, 1, 2, 1, 1000);
            try (Socket terminal = new Socket("127.0.0.1", RTP_PORT)) {
                OutputStream out = terminal.getOutputStream();
                // Junk before the first tag and a packet cut after 10 bytes, then a pause so the
                // rest arrives in a later read; the relay has to drop the junk and wait for the
                // tail before it forwards anything.
                out.write(concat("junk".getBytes(StandardCharsets.US_ASCII), Arrays.copyOf(a, 10)));
                out.flush();
                Thread.sleep(200);
                out.write(Arrays.copyOfRange(a, 10, a.length));
                out.write(concat(b, c));
                // The platform must receive the three packets unchanged and in order, with none of
                // the junk.
                assertArrayEquals(concat(a, b, c), read(platform, a.length + b.length + c.length));
            }
        }
    }

    @Test
    void headTagIsFoundWhereverItStarts() throws Exception {
        try (Socket platform = subscribe(URLEncoder.encode("京A12345", "UTF-8"), 2, 4);
             Socket terminal = new Socket("127.0.0.1", RTP_PORT)) {
            readHead(platform);
            read(platform, 30);
            byte[] a = packet(SIM_A, 4, 0, 0, 50);
            byte[] b = packet(SIM_A, 4, 1, 0, 50);
            OutputStream out = terminal.getOutputStream();
            // one '0' right before the tag, then junk and a tag cut between two reads
            out.write(concat("0".getBytes(StandardCharsets.US_ASCII), a));
            // Thirty zero bytes, then only the first two bytes of b's tag, so the tag is split
            // across two reads.
            out.write(concat(new byte[30], Arrays.copyOf(b, 2)));
            out.flush();
            Thread.sleep(200);
            out.write(Arrays.copyOfRange(b, 2, b.length));
            assertArrayEquals(concat(a, b), read(platform, a.length + b.length));
            // the tag after junk, with fewer header bytes behind it than the header needs
            byte[] c = packet(SIM_A, 4, 2, 0, 50);
            // c has data type 0, so its header is 30 bytes; only 16 arrive after the junk, and
            // nothing may be forwarded before the remaining bytes.
            out.write(concat(new byte[10], Arrays.copyOf(c, 16)));
            out.flush();
            Thread.sleep(200);
            out.write(Arrays.copyOfRange(c, 16, c.length));
            assertArrayEquals(c, read(platform, c.length));
        }
    }

    @Test
    void everySubscriberOfAChannelGetsEveryPacket() throws Exception {
        // Three subscribers to channel 3; each has its header and empty packet read before the
        // terminal writes, so every byte read after that is a relayed packet.
        Socket[] platforms = new Socket[3];
        try (Socket terminal = new Socket("127.0.0.1", RTP_PORT)) {
            for (int i = 0; i < platforms.length; i++) {
                platforms[i] = subscribe(URLEncoder.encode("京A12345", "UTF-8"), 2, 3);
                readHead(platforms[i]);
                read(platforms[i], 30);
            }
            ByteArrayOutputStream sent = new ByteArrayOutputStream();
            // Each packet is 30 header bytes plus 200 data bytes, so 300 of them make 69,000
            // bytes, written without pauses.
            for (int sequence = 0; sequence < 300; sequence++) {
                byte[] packet = packet(SIM_A, 3, sequence, 0, 200);
                terminal.getOutputStream().write(packet);
                sent.writeBytes(packet);
            }
            for (Socket platform : platforms) {
                assertArrayEquals(sent.toByteArray(), read(platform, sent.size()));
            }
        } finally {
            for (Socket platform : platforms) {
                if (platform != null) {
                    platform.close();
                }
            }
        }
    }

    @Test
    void keepAliveCarriesTheSubscribersOwnChannel() throws Exception {
        try (Socket channel5 = subscribe(URLEncoder.encode("京A12345", "UTF-8"), 2, 5)) {
            readHead(channel5);
            read(channel5, 30);
            try (Socket channel6 = subscribe(URLEncoder.encode("京A12345", "UTF-8"), 2, 6)) {
                readHead(channel6);
                // The second subscription's empty packet names its own channel, 6.
                assertEquals(6, read(channel6, 30)[14]);
                // nothing written for 5 s: an empty packet as keep-alive
                byte[] keepAlive = read(channel5, 30);
                assertArrayEquals(SIM_A, Arrays.copyOfRange(keepAlive, 8, 14));
                assertEquals(5, keepAlive[14]);
            }
        }
    }

    @Test
    void disconnectedSubscriberIsForgotten() throws Exception {
        String address;
        try (Socket platform = subscribe(URLEncoder.encode("京A12345", "UTF-8"), 2, 7)) {
            readHead(platform);
            address = "/127.0.0.1:" + platform.getLocalPort();
            assertNotNull(t1078Manager.getClientMap(address));
        }
        // Removal follows the server noticing the close, so the test polls for up to 5 s instead
        // of checking once.
        for (long deadline = System.currentTimeMillis() + 5000; t1078Manager.getClientMap(address) != null
                && System.currentTimeMillis() < deadline; ) {
            Thread.sleep(50);
        }
        assertNull(t1078Manager.getClientMap(address));
    }

    @Test
    void silentTerminalIsDisconnected() throws Exception {
        try (Socket terminal = new Socket("127.0.0.1", RTP_PORT)) {
            // rtp.netty.allIdleTimeSeconds=1
            terminal.setSoTimeout(5000);
            // A result of -1 is the server closing the connection; if the connection stayed open,
            // the 5 s socket timeout would end the read with an exception.
            assertEquals(-1, terminal.getInputStream().read());
        }
    }

    @Test
    void unknownPlateGetsNoAnswer() throws Exception {
        try (Socket platform = subscribe(URLEncoder.encode("京Z99999", "UTF-8"), 2, 1)) {
            platform.setSoTimeout(1000);
            // No header and no packet are written for a plate found neither in the cache nor in
            // the database, so a one-second read timeout is the expected outcome.
            assertThrows(SocketTimeoutException.class, () -> platform.getInputStream().read());
        }
    }

    @Test
    void plateMissingFromCacheIsLoadedFromDatabase() throws Exception {
        // These rows are added after startup, so the plate is missing from the startup cache and
        // the subscription has to find it in the database; the config row links the device, SIM
        // and vehicle ids.
        jdbcTemplate.update("INSERT INTO zw_m_device_info (id, device_number, device_type, flag) VALUES (?, ?, ?, ?)", "d5", "T005", 1, 1);
        jdbcTemplate.update("INSERT INTO zw_m_sim_card_info (id, simcard_number, flag) VALUES (?, ?, ?)", "s5", "15500155000", 1);
        jdbcTemplate.update("INSERT INTO zw_m_vehicle_info (id, brand, plate_color, flag) VALUES (?, ?, ?, ?)", "v5", "粤E55555", 3, 1);
        jdbcTemplate.update("INSERT INTO zw_m_config (id, device_id, sim_card_id, vehicle_id, flag) VALUES (?, ?, ?, ?, ?)", "c5", "d5", "s5", "v5", 1);
        // the plate URL-encoded twice
        try (Socket platform = subscribe(URLEncoder.encode(URLEncoder.encode("粤E55555", "UTF-8"), "UTF-8"), 3, 2)) {
            assertTrue(readHead(platform).startsWith("HTTP/1.1 200"));
            byte[] empty = read(platform, 30);
            // SIM 15500155000 padded to 015500155000 and packed as BCD.
            assertArrayEquals(new byte[]{0x01, 0x55, 0x00, 0x15, 0x50, 0x00}, Arrays.copyOfRange(empty, 8, 14));
            assertEquals(2, empty[14]);
        }
    }

    // The path is plate.colour.channel.1.T001.epochSeconds.pw; the 8 s timeout set here limits
    // every later read on this socket.
    private static Socket subscribe(String encodedPlate, int plateColor, int channel) throws IOException {
        Socket socket = new Socket("127.0.0.1", CHECK_PORT);
        socket.setSoTimeout(8000);
        String uri = "/" + encodedPlate + "." + plateColor + "." + channel + ".1.T001." + System.currentTimeMillis() / 1000 + ".pw";
        socket.getOutputStream().write(("GET " + uri + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    private static String readHead(Socket socket) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Reads one byte at a time up to the blank line, so no byte after the header is consumed;
        // ISO-8859-1 maps each byte to one char.
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            head.write(socket.getInputStream().read());
        }
        return head.toString("ISO-8859-1");
    }

    private static byte[] read(Socket socket, int length) throws IOException {
        byte[] bytes = new byte[length];
        // TCP may deliver fewer bytes than asked for, so this loops until exactly length bytes
        // have arrived, and fails on close or after 10 s.
        long deadline = System.currentTimeMillis() + 10000;
        for (int n = 0; n < length; ) {
            assertTrue(System.currentTimeMillis() < deadline, "only " + n + " of " + length + " bytes arrived");
            int count = socket.getInputStream().read(bytes, n, length - n);
            assertTrue(count > 0, "connection closed");
            n += count;
        }
        return bytes;
    }

    /** A JT/T 1078 RTP packet; data types below 3 carry the two frame interval fields. */
    private static byte[] packet(byte[] sim, int channel, int sequence, int dataType, int dataLength) {
        // Layout: tag, two fixed bytes, 2-byte sequence, 6-byte BCD SIM, channel, data type in the
        // high nibble, 8-byte timestamp, the two 2-byte intervals, 2-byte length, then the body;
        // that gives a 30-byte header for types 0-2 and 26 bytes otherwise.
        ByteBuf buf = Unpooled.buffer();
        buf.writeBytes("01cd".getBytes(StandardCharsets.US_ASCII));
        buf.writeByte(0x81).writeByte(0x62).writeShort(sequence).writeBytes(sim);
        buf.writeByte(channel).writeByte(dataType << 4).writeLong(1700000000000L + sequence);
        if (dataType < 3) {
            buf.writeShort(40).writeShort(40);
        }
        buf.writeShort(dataLength);
        for (int i = 0; i < dataLength; i++) {
            // Body bytes start from the sequence number, so packets with different sequences
            // differ; the values wrap at 256.
            buf.writeByte(sequence + i);
        }
        return ByteBufUtil.getBytes(buf);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            all.writeBytes(part);
        }
        return all.toByteArray();
    }
}
