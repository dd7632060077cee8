// Stand-in for the version server, on 127.0.0.1.
package com.lanlanix.device;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class VersionServer {
    public VersionServer(String version, byte[] firmware) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String address = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestMethod().equals("GET") ? firmware
                    : (new String(exchange.getRequestBody().readAllBytes()).contains("firmware_version=" + version + "&") ? "{}"
                    : "{\"version\":\"" + version + "\",\"url\":\"" + address + "/firmware.bin\"}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        DeviceManager.versionServerUrl = address + "/api/version/get";
    }
}
