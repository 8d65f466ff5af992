// Stand-in for the MMAP cell-location server that CellTracker.requestMmapLocation posts to
// (mapUrl). It reads the binary request field by field, looks the cell up in a CSV table and
// answers in the binary format the app reads back.
package com.example.myandroid.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MmapServer {
    // Result code for a cell missing from the table ("NOT FOUND" in the app's status names).
    public static final int NOT_FOUND = 1;

    // Key "mcc:mnc:area:cell" to {micro-latitude, micro-longitude, accuracy in metres}.
    private final Map<String, int[]> cells = new HashMap<>();
    private HttpServer server;

    /**
     * Reads the table: a header line, then mcc,mnc,area,cell,latitude,longitude,accuracy per
     * line (latitude and longitude in degrees, accuracy in metres; later columns are ignored).
     */
    public MmapServer(File table) throws IOException {
        List<String> lines = Files.readAllLines(table.toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            String[] f = line.split(",");
            if (f.length < 7) {
                continue;
            }
            String key = f[0].trim() + ":" + f[1].trim() + ":" + f[2].trim() + ":" + f[3].trim();
            cells.put(key, new int[] {
                (int) Math.round(Double.parseDouble(f[4].trim()) * 1.0E6D),
                (int) Math.round(Double.parseDouble(f[5].trim()) * 1.0E6D),
                Integer.parseInt(f[6].trim())});
        }
    }

    /** Starts on 127.0.0.1 and a free port; returns the URL for the app's mapUrl field. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/glm/mmap", this::answer);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/glm/mmap";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        // Header, in the order requestMmapLocation writes it.
        short requestLimit = in.readShort();
        in.readLong();
        in.readUTF();   // country
        in.readUTF();   // device
        in.readUTF();   // version
        in.readUTF();   // platform
        byte level = in.readByte();
        in.readInt();
        in.readInt();
        in.readInt();   // 4 for CDMA, else 0
        in.readUTF();
        // Cell: cid (BID for CDMA), area (LAC, TAC or NID), mnc (SID for CDMA), mcc.
        int cell = in.readInt();
        int area = in.readInt();
        int mnc = in.readInt();
        int mcc = in.readInt();
        in.readInt();
        in.readInt();

        int[] found = cells.get(mcc + ":" + mnc + ":" + area + ":" + cell);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(requestLimit);
        out.writeByte(level);
        if (found == null) {
            out.writeInt(NOT_FOUND);
        } else {
            out.writeInt(0);
            out.writeInt(found[0]);
            out.writeInt(found[1]);
            out.writeInt(found[2]);
            out.writeInt(0);
            out.writeUTF("");
        }
        out.flush();
        exchange.getResponseHeaders().set("Content-Type", "application/binary");
        exchange.sendResponseHeaders(200, bytes.size());
        try (OutputStream body = exchange.getResponseBody()) {
            bytes.writeTo(body);
        }
    }
}
