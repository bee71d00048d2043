// Stands in for the smart-control relay server, which commands other machines and can't be had.
// A WebSocket server on 127.0.0.1 that slaves join (path /slave/<masterUuid>). The start program
// and tests play the master with sendFromMaster and read what slaves report through the listener
// or takeReport.
package com.melmelor.host;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RelayStandIn extends WebSocketServer {

    public interface ReportListener {
        /** Called on the relay's thread for each message a slave sends. */
        void onReport(String masterUuid, String json);
    }

    private final Map<String, WebSocket> slaves = new ConcurrentHashMap<>();
    private final BlockingQueue<String> reports = new LinkedBlockingQueue<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile ReportListener listener;

    public RelayStandIn() {
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
    }

    /** Starts a relay on a free loopback port and waits until it listens. */
    public static RelayStandIn startOnLoopback() throws InterruptedException {
        RelayStandIn relay = new RelayStandIn();
        relay.start();
        if (!relay.started.await(10, TimeUnit.SECONDS)) {
            throw new IllegalStateException("relay did not start");
        }
        return relay;
    }

    /** Base URL for the app's "smartControlRelayUrl" preference. */
    public String getUrl() {
        return "ws://127.0.0.1:" + getPort() + "/";
    }

    public void setReportListener(ReportListener listener) {
        this.listener = listener;
    }

    /** Next slave report (JSON text), or null after timeoutMs. */
    public String takeReport(long timeoutMs) throws InterruptedException {
        return reports.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public boolean hasSlave(String masterUuid) {
        WebSocket slave = slaves.get(masterUuid);
        return slave != null && slave.isOpen();
    }

    /** Sends a master command to every slave. */
    public void sendFromMaster(String json) {
        for (WebSocket slave : slaves.values()) {
            if (slave.isOpen()) {
                slave.send(json);
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String[] parts = handshake.getResourceDescriptor().replaceFirst("^/", "").split("/", 2);
        if (parts.length != 2 || parts[1].isEmpty() || !parts[0].equals("slave")) {
            conn.close(1008, "path must be /slave/<uuid>");
            return;
        }
        String uuid = URLDecoder.decode(parts[1], StandardCharsets.UTF_8);
        conn.setAttachment(uuid);
        slaves.put(uuid, conn);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        String uuid = conn.getAttachment();
        if (uuid == null) {
            return;
        }
        reports.add(message);
        ReportListener l = listener;
        if (l != null) {
            l.onReport(uuid, message);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        String uuid = conn.getAttachment();
        if (uuid != null) {
            slaves.remove(uuid, conn);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("relay: " + ex);
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
