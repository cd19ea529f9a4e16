/*
 * Stand-in for the app's API server (it can't be had), JDK only. From a data folder (settings.json,
 * servers/*.ovpn, ad.png) it answers "command=initialize" with settings.json, "{base}" in it replaced
 * by this server's address, plus a server_list: each config encoded as get_one_config undoes it
 * (reversed, encrypted as EasyAES reads it for the posted package, reversed) with its remote host
 * as "ip". It also accepts the TCP connections that the configs' loopback remotes name, standing in
 * for the VPN servers. Run: java -cp target/classes com.xd.vpn.ApiServer [port] [data folder]
 */
package com.xd.vpn;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer {
    private final HttpServer http;
    private final List<ServerSocket> vpnServers = new ArrayList<>();
    private final List<Thread> acceptors = new ArrayList<>();

    public ApiServer(int port, File data) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        List<String[]> configs = new ArrayList<>();
        for (File file : new File(data, "servers").listFiles((dir, name) -> name.endsWith(".ovpn"))) {
            String config = Files.readString(file.toPath());
            for (String line : config.split("\n")) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("remote") && words.length >= 3) {
                    configs.add(new String[]{config, words[1]});
                    if (InetAddress.getByName(words[1]).isLoopbackAddress()) {
                        listen(new ServerSocket(Integer.parseInt(words[2]), 50, InetAddress.getByName(words[1])));
                    }
                    break;
                }
            }
        }
        String settings = Files.readString(new File(data, "settings.json").toPath())
                .replace("{base}", "http://127.0.0.1:" + http.getAddress().getPort());
        http.createContext("/ad.png", exchange -> reply(exchange, Files.readAllBytes(new File(data, "ad.png").toPath())));
        http.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String answer = "{\"result\":\"error\"}";
            if ("initialize".equals(form.get("command"))) {
                StringBuilder list = new StringBuilder();
                for (String[] config : configs) {
                    list.append(list.length() == 0 ? "" : ",").append("{\"config\":\"")
                            .append(reverse(encrypt(reverse(config[0]), form.get("package")))).append("\",\"ip\":\"").append(config[1]).append("\"}");
                }
                answer = settings.replaceFirst("\\{", "{\"result\":\"success\",\"server_list\":[" + list + "],");
            }
            reply(exchange, answer.getBytes(StandardCharsets.UTF_8));
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Returns once the VPN ports refuse connections: a closed socket listens on until its accept returns. */
    public void stop() throws IOException, InterruptedException {
        http.stop(0);
        for (ServerSocket server : vpnServers) {
            server.close();
        }
        for (Thread acceptor : acceptors) {
            acceptor.join();
        }
    }

    private void listen(ServerSocket server) {
        vpnServers.add(server);
        acceptors.add(daemon(() -> {
            while (true) {
                Socket tunnel = server.accept();
                daemon(() -> {
                    try (Socket open = tunnel) {
                        open.getInputStream().transferTo(OutputStream.nullOutputStream());
                    }
                });
            }
        }));
    }

    private interface Job {
        void run() throws IOException;
    }

    private static Thread daemon(Job job) {
        Thread thread = new Thread(() -> {
            try {
                job.run();
            } catch (IOException closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String reverse(String text) {
        return new StringBuilder(text).reverse().toString();
    }

    private static String encrypt(String plain, String packageName) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest(packageName.getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] data = new byte[16 + sealed.length];
            System.arraycopy(iv, 0, data, 0, 16);
            System.arraycopy(sealed, 0, data, 16, sealed.length);
            return Base64.getEncoder().encodeToString(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, new File(args.length > 1 ? args[1] : "stubs/api"));
        System.out.println("API stand-in at http://127.0.0.1:" + server.port() + "/");
    }
}
