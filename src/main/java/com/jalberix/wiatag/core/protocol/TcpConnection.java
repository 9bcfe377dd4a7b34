/*
 * Runs a request-reply client over one TCP socket. All socket work goes through a single-thread
 * executor, so the connect and then each send run strictly one after another. Results go back to
 * the listeners through a main-thread Handler. The closed flag, which disconnect sets on the
 * caller's thread, stops queued work and suppresses late callbacks.
 */
package com.jalberix.wiatag.core.protocol;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Connects, writes and reads on one worker thread, in call order, and posts every callback to the
 * main thread; after disconnect() no callback but onDisconnected runs. Each sent packet is
 * answered by the server's commands, if any, and one reply; the reply timeout starts once the
 * packet is written.
 */
public class TcpConnection implements Connection {
    /** Connect and reply timeout of connect(). */
    public static final int DEFAULT_TIMEOUT_MS = 10000;

    private static final Logger LOG = LoggerFactory.getLogger(TcpConnection.class.getSimpleName());

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread with an unbounded queue; allowCoreThreadTimeOut lets that thread end after one
     * idle second, and a new one starts for the next task.
     */
    private final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private volatile boolean closed;
    private volatile Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private ConnectionListener listener;
    private CommandListener commandListener;
    /**
     * Used both as the connect timeout and as SO_TIMEOUT for replies; the lambda reads the field,
     * which is set before the task is queued.
     */
    private int timeoutMs;

    public TcpConnection() {
        worker.allowCoreThreadTimeOut(true);
    }

    @Override
    public void connect(String host, int port, ConnectionListener listener, CommandListener commandListener) {
        connectWithTimeout(host, port, DEFAULT_TIMEOUT_MS, listener, commandListener);
    }

    @Override
    public void connectWithTimeout(final String host, final int port, int timeoutMs,
                                   ConnectionListener listener, CommandListener commandListener) {
        this.listener = listener;
        this.commandListener = commandListener;
        this.timeoutMs = timeoutMs;
        worker.execute(() -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), this.timeoutMs);
                in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
                out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                socket = s;
                // disconnect may have run during the connect, while socket was still null; closing
                // here releases the new socket, and post drops onConnected.
                if (closed) {
                    close(s);
                }
                post(() -> this.listener.onConnected());
            } catch (IOException | IllegalArgumentException e) {
                LOG.warn("connect to " + host + ":" + port + " failed: " + e);
                close(s);
                post(() -> this.listener.onConnectFailed());
            }
        });
    }

    @Override
    public void send(final Packet packet) {
        worker.execute(() -> {
            // A send queued behind a failed connect finds socket null and is dropped with no
            // callback.
            Socket s = socket;
            if (s == null || closed) {
                return;
            }
            try {
                packet.write(out);
                // SO_TIMEOUT bounds each blocking read, not the whole exchange, so a slow trickle
                // of bytes can take longer than timeoutMs in total.
                s.setSoTimeout(timeoutMs);
                Packet reply = Packet.read(in);
                // Commands may arrive before the reply; each is posted to commandListener in
                // order, and the first packet of any other type is taken as the reply.
                while (reply.getType() == Packet.TYPE_COMMAND) {
                    final String command = reply.getCommand();
                    post(() -> commandListener.onCommand(command));
                    reply = Packet.read(in);
                }
                final Packet received = reply;
                post(() -> listener.onPacketReceived(received));
            } catch (IOException e) {
                LOG.warn("no reply: " + e);
                post(() -> listener.onTimeout());
            }
        });
    }

    @Override
    public void disconnect() {
        if (closed) {
            return;
        }
        closed = true;
        // Closing the socket from this thread makes a read that is blocked on the worker fail at
        // once.
        close(socket);
        // Queued tasks still run but return early; the executor takes no new tasks, so this object
        // can't connect again.
        worker.shutdown();
        if (listener != null) {
            // Posted directly and not through post, because closed is already true and post would
            // drop the callback.
            handler.post(() -> listener.onDisconnected());
        }
    }

    /**
     * The closed check runs on the main thread just before the callback would run, not when it is
     * posted.
     */
    private void post(final Runnable callback) {
        handler.post(() -> {
            if (!closed) {
                callback.run();
            }
        });
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }
}
