/*
 * Sends one data packet that carries every kind of message field to a local TrackerServer over a
 * real TCP connection. It then checks both the line the server decodes and what the client gets
 * back. The "locate" entry can only arrive through got::add, and the result through
 * onPacketReceived. The server writes queued commands before the result frame, so the list must
 * read the command first and Success second.
 */
package com.jalberix.wiatag.core.protocol;

import com.jalberix.stubs.TrackerServer;
import com.jalberix.testutil.Wait;
import java.nio.ByteBuffer;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {
  @Test
  public void dataPacketRoundTrip() throws Exception {
    TrackerServer server = new TrackerServer(0, 0).addUnit("7", "pw").addCommand("7", "locate").start();
    List<Object> got = new ArrayList<>();
    // 2+2+4+4+2 = 14 bytes, the exact length the server splits into mcc, mnc, lac, cell and
    // signal; any other length is logged only as a byte count.
    byte[] lbs = ByteBuffer.allocate(14).putShort((short) 250).putShort((short) 1).putInt(77)
        .putInt(12345).putShort((short) -70).array();
    TcpConnection c = new TcpConnection();
    c.connect("localhost", server.getPort(), new ConnectionListener() {
      public void onConnected() {
        // The 70000-byte attachment is larger than the 65535 an unsigned short holds, and "Ä"
        // takes two UTF-8 bytes. Accuracy 200 and battery -1 check that an unsigned and a signed
        // byte both come through unchanged.
        c.send(new Packet.DataBuilder().setCredentials("7", "pw").setData(new MessageBuilder()
            .setTime(1700000000).setPosition(new Position(13.4, -52.5, 35, (short) 40, (short) 90, (byte) 200))
            .addLbs(new LbsData(lbs)).addProvider("gps").addAccuracy(3.5f).addBattery((byte) -1)
            .addTextParam("qr", "Ä").addIntParam("mc", 1).addBinaryParam("a.jpg", new byte[70000])
            .setPriorityFlag().build()).build());
      }
      public void onDisconnected() {}
      public void onConnectFailed() { got.add("failed"); }
      public void onTimeout() { got.add("timeout"); }
      // Disconnecting on the first reply keeps the list at exactly the two entries the wait
      // expects.
      public void onPacketReceived(Packet p) { got.add(p.getResult()); c.disconnect(); }
    }, got::add);
    Wait.until(() -> got.size() == 2);
    server.stop();
    assertEquals(Arrays.asList("locate", Packet.Result.Success), got);
    assertTrue(server.messages().contains("unit 7 ok: data time=2023-11-14T22:13:20Z flags=priority"
        + " lon=13.4 lat=-52.5 alt=35 speed=40 course=90 accuracy=200 lbs mcc=250 mnc=1 lac=77"
        + " cell=12345 signal=-70 provider=gps accuracy_m=3.5 battery=-1 text qr=Ä int mc=1"
        + " binary a.jpg=70000 bytes crc32=a6a9c8dc"));
  }
}
