/*
 * STAND-IN MESSAGE QUEUE, not the cloud queue service. A tiny HTTP server on 127.0.0.1 (port chosen
 * at run time) that answers the SQS query API as the served AWS SQS client (aws-android-sdk-sqs)
 * sends it: form-encoded POSTs to a queue URL with Action=ReceiveMessage, DeleteMessage,
 * SendMessage (also ChangeMessageVisibility and GetQueueUrl), answered in the SQS XML the client
 * parses, with MD5 digests its checksum handler verifies. Request signatures are not checked. Each
 * queue is an in-memory list; a received message is hidden for its visibility timeout until it is
 * deleted. Long polls (WaitTimeSeconds) wait at most maxWaitMillis, so tests stay quick.
 *
 * The client sends every request to the host of the queue URL it is given, so nothing but that URL
 * has to change: queueUrl(name) is "http://127.0.0.1:<port>/queues/<name>". start() publishes the
 * base "http://127.0.0.1:<port>/queues" in the system property velnovex.sqs_url, for the backend
 * stand-in to hand out as "queueUrl" (GET /queues/{configUid}).
 */
package com.velnovex.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public final class SqsStandIn {

    public static final String URL_PROPERTY = "velnovex.sqs_url";

    /** One queued message; a test may read them through messages(queue). */
    public static final class Message {
        public final String id = UUID.randomUUID().toString();
        public final String body;
        public volatile String receiptHandle;
        public volatile long visibleAt;
        public volatile int receiveCount;

        Message(String body) {
            this.body = body;
        }
    }

    private final HttpServer server;
    private final Map<String, List<Message>> queues = new HashMap<>();
    /** Every Action the server was asked for, in order ("ReceiveMessage", "DeleteMessage", ...). */
    public final List<String> actions = new CopyOnWriteArrayList<>();
    /** Bodies of messages deleted through DeleteMessage, in order. */
    public final List<String> deleted = new CopyOnWriteArrayList<>();
    public volatile long maxWaitMillis = 1000;
    public volatile int visibilityTimeoutSeconds = 30;

    private SqsStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "sqs-stand-in");
            t.setDaemon(true);
            return t;
        }));
    }

    public static SqsStandIn start() throws IOException {
        SqsStandIn sqs = new SqsStandIn();
        sqs.server.start();
        System.setProperty(URL_PROPERTY, sqs.baseUrl());
        return sqs;
    }

    /** "http://127.0.0.1:<port>/queues"; a queue's URL is this plus "/" and its name. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/queues";
    }

    public String queueUrl(String queue) {
        return baseUrl() + "/" + queue;
    }

    /** Puts a message on a queue, as another phone or the cloud would. */
    public synchronized Message enqueue(String queue, String body) {
        Message m = new Message(body);
        // A queue comes into being when its first message is put on it, and actions on a name
        // never used act on an empty list. SQS instead answers a queue that was never created with
        // a NonExistentQueue error.
        queues.computeIfAbsent(queue, k -> new ArrayList<>()).add(m);
        notifyAll();
        return m;
    }

    /** The messages still on a queue (received or not). */
    public synchronized List<Message> messages(String queue) {
        return new ArrayList<>(queues.getOrDefault(queue, new ArrayList<>()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String queue = path.startsWith("/queues/") ? path.substring("/queues/".length()) : "";
        Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (ex.getRequestURI().getRawQuery() != null) form.putAll(form(ex.getRequestURI().getRawQuery()));
        String action = form.getOrDefault("Action", "");
        actions.add(action);
        String xml;
        int status = 200;
        try {
            switch (action) {
                case "ReceiveMessage": xml = receive(queue, form); break;
                case "DeleteMessage": xml = delete(queue, form.get("ReceiptHandle")); break;
                case "SendMessage": {
                    Message m = enqueue(queue, form.getOrDefault("MessageBody", ""));
                    xml = "<SendMessageResult><MD5OfMessageBody>" + md5(m.body) + "</MD5OfMessageBody><MessageId>" + m.id
                            + "</MessageId></SendMessageResult>";
                    break;
                }
                case "ChangeMessageVisibility": xml = visibility(queue, form); break;
                // Any QueueName gets a URL here, whether or not that queue has ever held a
                // message. SQS answers an unknown name with a NonExistentQueue error.
                case "GetQueueUrl": xml = "<GetQueueUrlResult><QueueUrl>" + queueUrl(form.get("QueueName")) + "</QueueUrl></GetQueueUrlResult>"; break;
                default: throw new IllegalArgumentException("InvalidAction:" + action);
            }
            xml = "<" + action + "Response xmlns=\"http://queue.amazonaws.com/doc/2012-11-05/\">" + xml
                    + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>";
        } catch (IllegalArgumentException e) {
            String[] codeMessage = e.getMessage().split(":", 2);
            status = 400;
            xml = "<ErrorResponse><Error><Type>Sender</Type><Code>" + codeMessage[0] + "</Code><Message>" + escape(codeMessage[1])
                    + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            status = 500;
            xml = "<ErrorResponse><Error><Type>Receiver</Type><Code>InternalError</Code></Error></ErrorResponse>";
        }
        byte[] out = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "text/xml");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private synchronized String receive(String queue, Map<String, String> form) throws InterruptedException {
        // An out-of-range MaxNumberOfMessages is clamped to 1..10, so 25 yields at most 10 and 0
        // yields 1. SQS rejects such a value with an InvalidParameterValue error.
        int max = Math.max(1, Math.min(10, Integer.parseInt(form.getOrDefault("MaxNumberOfMessages", "1"))));
        long waitMillis = Math.min(maxWaitMillis, 1000L * Integer.parseInt(form.getOrDefault("WaitTimeSeconds", "0")));
        int hideSeconds = Integer.parseInt(form.getOrDefault("VisibilityTimeout", String.valueOf(visibilityTimeoutSeconds)));
        long end = System.currentTimeMillis() + waitMillis;
        List<Message> out = new ArrayList<>();
        while (true) {
            long now = System.currentTimeMillis();
            for (Message m : queues.getOrDefault(queue, new ArrayList<>())) {
                if (out.size() < max && m.visibleAt <= now) out.add(m);
            }
            if (!out.isEmpty() || now >= end) break;
            wait(Math.max(1, end - now));
        }
        StringBuilder xml = new StringBuilder("<ReceiveMessageResult>");
        for (Message m : out) {
            m.receiptHandle = UUID.randomUUID().toString();
            m.visibleAt = System.currentTimeMillis() + hideSeconds * 1000L;
            m.receiveCount++;
            // ApproximateReceiveCount is sent with every message, whereas SQS returns message
            // attributes only when the request names them.
            xml.append("<Message><MessageId>").append(m.id).append("</MessageId><ReceiptHandle>").append(m.receiptHandle)
                    .append("</ReceiptHandle><MD5OfBody>").append(md5(m.body)).append("</MD5OfBody><Body>").append(escape(m.body))
                    .append("</Body><Attribute><Name>ApproximateReceiveCount</Name><Value>").append(m.receiveCount)
                    .append("</Value></Attribute></Message>");
        }
        return xml.append("</ReceiveMessageResult>").toString();
    }

    private synchronized String delete(String queue, String receipt) {
        List<Message> list = queues.getOrDefault(queue, new ArrayList<>());
        for (Message m : list) {
            if (receipt != null && receipt.equals(m.receiptHandle)) {
                list.remove(m);
                deleted.add(m.body);
                break;
            }
        }
        return "";   // SQS answers a stale handle with success too
    }

    private synchronized String visibility(String queue, Map<String, String> form) {
        for (Message m : queues.getOrDefault(queue, new ArrayList<>())) {
            // An unknown or stale receipt handle changes nothing and still gets a success answer.
            // SQS rejects it with a ReceiptHandleIsInvalid error.
            if (m.receiptHandle != null && m.receiptHandle.equals(form.get("ReceiptHandle"))) {
                m.visibleAt = System.currentTimeMillis() + 1000L * Integer.parseInt(form.getOrDefault("VisibilityTimeout", "0"));
            }
        }
        notifyAll();
        return "";
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
