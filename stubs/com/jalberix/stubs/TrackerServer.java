/*
 * Reads frames from loopback TCP, one daemon thread per connection; each frame is a 4-byte length
 * counting the type byte, then the type, then the body. Every body starts with unit id and
 * password, judged as result 0 (ok), 1 (no such unit) or 2 (incorrect password). Packets of type
 * 1, 2 and 3 become log lines, and messages() returns a copy of that log. An unreadable packet
 * gets a type 5 reply holding 3. For a type 1 or 2 packet with result 0, queued commands go out as
 * type 4 frames before the reply and are then dropped. Type 1 replies are type 7, carrying the
 * result and the CRC32 of the unit's config. All other replies are type 5.
 */
package com.jalberix.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the real tracking server (not the product's server): it speaks the app's own wire
 * format (see core.protocol.Packet and MessageBuilder) on localhost, answers logins, data and
 * remote-control packets with real results, prints every decoded message and serves config link
 * JSON over HTTPS at /l/NAME (404 otherwise), with the stand-in certificate for tracker.example and
 * localhost in stubs/tracker.p12 (password changeit; read from the working directory, the project's
 * root). A client trusts it with -Djavax.net.ssl.trustStore=stubs/tracker.p12.
 *
 * <pre>
 * java stubs/com/jalberix/stubs/TrackerServer.java [options | FILE]
 *   --port N           TCP port (default 20000; 0 = any free one)
 *   --http-port N      HTTPS port for the config links (default 8080)
 *   --unit UID:PASS    a unit and its password (repeatable)
 *   --config UID:FILE  the unit's config text; its CRC32 goes in every login reply
 *   --command UID:TEXT a command handed to the unit on its next login or data packet (repeatable)
 *   --link NAME:FILE   JSON served at https://tracker.example:PORT/l/NAME (repeatable)
 * FILE holds such options, one "--option value" a line; blank lines and # comments are skipped.
 * e.g. java stubs/com/jalberix/stubs/TrackerServer.java --unit 123:secret --link demo:demo.json
 * </pre>
 */
public class TrackerServer {
    private final int port;
    private final int httpPort;
    private final Map<String, String> units = new ConcurrentHashMap<>();
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final Map<String, List<String>> commands = new ConcurrentHashMap<>();
    private final Map<String, String> links = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;
    private HttpsServer httpServer;

    public TrackerServer(int port, int httpPort) {
        this.port = port;
        this.httpPort = httpPort;
    }

    public TrackerServer addUnit(String uid, String password) {
        units.put(uid, password);
        return this;
    }

    public TrackerServer setConfig(String uid, String configText) {
        configs.put(uid, configText);
        return this;
    }

    public TrackerServer addCommand(String uid, String command) {
        commands.computeIfAbsent(uid, k -> new CopyOnWriteArrayList<>()).add(command);
        return this;
    }

    public TrackerServer addLink(String name, String json) {
        links.put(name, json);
        return this;
    }

    public TrackerServer start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        serverSocket = new ServerSocket(port, 50, loopback);
        httpServer = HttpsServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        httpServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String json = path.startsWith("/l/") ? links.get(path.substring(3)) : null;
            byte[] body = (json == null ? "not found" : json).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", json == null ? "text/plain" : "application/json");
            exchange.sendResponseHeaders(json == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            print("http GET " + path + " -> " + (json == null ? 404 : 200));
        });
        httpServer.start();
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread handler = new Thread(() -> serve(socket));
                    handler.setDaemon(true);
                    handler.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        print("tracker server on localhost:" + getPort() + ", config links on https://tracker.example:" + getHttpPort() + "/l/");
        return this;
    }

    private static SSLContext sslContext() throws IOException {
        char[] password = "changeit".toCharArray();
        try (InputStream in = Files.newInputStream(Path.of("stubs/tracker.p12"))) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        httpServer.stop(0);
    }

    public List<String> messages() {
        return new ArrayList<>(messages);
    }

    private void print(String line) {
        messages.add(line);
        System.out.println(line);
    }

    private void serve(Socket socket) {
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                byte[] frame = new byte[length];
                in.readFully(frame);
                handle(new DataInputStream(new java.io.ByteArrayInputStream(frame)), out);
                out.flush();
            }
        } catch (IOException e) {
            print("connection error: " + e);
        }
    }

    private void handle(DataInputStream in, DataOutputStream out) throws IOException {
        int type = in.readUnsignedByte();
        String uid;
        int result;
        try {
            uid = readString(in);
            String password = readString(in);
            result = !units.containsKey(uid) ? 1 : units.get(uid).equals(password) ? 0 : 2;
            String head = "unit " + uid + " " + new String[]{"ok", "no such unit", "incorrect password"}[result] + ": ";
            if (type == 1) {
                print(head + "login" + (in.readUnsignedByte() == 1 ? " with login data" : ""));
            } else if (type == 2) {
                print(head + "data " + readMessage(in));
            } else if (type == 3) {
                StringBuilder line = new StringBuilder(head + "remote control");
                for (int count = in.readUnsignedByte(); count > 0; count--) {
                    int kind = in.readUnsignedByte();
                    line.append(kind == 1 ? " remote_control=" : kind == 2 ? " chat=" : " state" + kind + "=")
                            .append(in.readUnsignedByte() == 1 ? "on" : "off")
                            .append(" package=").append(readString(in))
                            .append(" device_event_id=").append(readString(in))
                            .append(" push_token=").append(readString(in)).append(';');
                }
                print(line.toString());
            } else {
                throw new IOException("unknown packet type " + type);
            }
        } catch (IOException e) {
            print("bad packet: " + e);
            write(out, 5, new byte[]{3});
            return;
        }
        if (result == 0 && type != 3) {
            List<String> pending = commands.remove(uid);
            for (String command : pending == null ? List.<String>of() : pending) {
                print("unit " + uid + " <- command " + command);
                write(out, 4, command.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (type == 1) {
            CRC32 crc = new CRC32();
            crc.update(result == 0 ? configs.getOrDefault(uid, "").getBytes(StandardCharsets.UTF_8) : new byte[0]);
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            new DataOutputStream(reply).writeByte(result);
            new DataOutputStream(reply).writeInt((int) crc.getValue());
            write(out, 7, reply.toByteArray());
        } else {
            write(out, 5, new byte[]{(byte) result});
        }
    }

    private static String readMessage(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder("time=" + Instant.ofEpochSecond(in.readInt() & 0xffffffffL));
        line.append((in.readUnsignedByte() & 1) != 0 ? " flags=priority" : " flags=none");
        int tag;
        while ((tag = in.read()) != -1) {
            switch (tag) {
                case 1:
                    line.append(" lon=").append(in.readInt() / 1e7).append(" lat=").append(in.readInt() / 1e7)
                            .append(" alt=").append(in.readShort()).append(" speed=").append(in.readShort())
                            .append(" course=").append(in.readShort()).append(" accuracy=").append(in.readUnsignedByte());
                    break;
                case 2:
                    byte[] lbs = new byte[in.readUnsignedByte()];
                    in.readFully(lbs);
                    DataInputStream cell = new DataInputStream(new java.io.ByteArrayInputStream(lbs));
                    line.append(lbs.length != 14 ? " lbs=" + lbs.length + " bytes" : " lbs mcc=" + cell.readShort()
                            + " mnc=" + cell.readShort() + " lac=" + cell.readInt() + " cell=" + cell.readInt()
                            + " signal=" + cell.readShort());
                    break;
                case 3:
                    line.append(" provider=").append(readString(in));
                    break;
                case 4:
                    line.append(" accuracy_m=").append(in.readFloat());
                    break;
                case 5:
                    line.append(" battery=").append(in.readByte());
                    break;
                case 6:
                    line.append(" text ").append(readString(in)).append('=').append(readString(in));
                    break;
                case 7:
                    line.append(" int ").append(readString(in)).append('=').append(in.readInt());
                    break;
                case 8:
                    String name = readString(in);
                    byte[] value = new byte[in.readInt()];
                    in.readFully(value);
                    CRC32 crc = new CRC32();
                    crc.update(value);
                    line.append(" binary ").append(name).append('=').append(value.length).append(" bytes crc32=")
                            .append(Long.toHexString(crc.getValue()));
                    break;
                default:
                    throw new IOException("unknown field " + tag);
            }
        }
        return line.toString();
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readUnsignedShort()];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static void write(DataOutputStream out, int type, byte[] payload) throws IOException {
        out.writeInt(payload.length + 1);
        out.writeByte(type);
        out.write(payload);
    }

    public static void main(String[] args) throws Exception {
        List<String> options = new ArrayList<>(List.of(args));
        if (options.size() == 1 && !options.get(0).startsWith("--")) {
            options.clear();
            for (String line : Files.readAllLines(Path.of(args[0]))) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    options.addAll(List.of(line.split("\\s+", 2)));
                }
            }
        }
        int port = 20000;
        int httpPort = 8080;
        List<String[]> rest = new ArrayList<>();
        for (int i = 0; i + 1 < options.size(); i += 2) {
            String option = options.get(i);
            String value = options.get(i + 1);
            if (option.equals("--port")) {
                port = Integer.parseInt(value);
            } else if (option.equals("--http-port")) {
                httpPort = Integer.parseInt(value);
            } else {
                rest.add(new String[]{option, value});
            }
        }
        TrackerServer server = new TrackerServer(port, httpPort);
        for (String[] option : rest) {
            String[] pair = option[1].split(":", 2);
            switch (option[0]) {
                case "--unit" -> server.addUnit(pair[0], pair[1]);
                case "--config" -> server.setConfig(pair[0], Files.readString(Path.of(pair[1])));
                case "--command" -> server.addCommand(pair[0], pair[1]);
                case "--link" -> server.addLink(pair[0], Files.readString(Path.of(pair[1])));
                default -> throw new IllegalArgumentException("unknown option " + option[0]);
            }
        }
        server.start();
        Thread.currentThread().join();
    }
}
