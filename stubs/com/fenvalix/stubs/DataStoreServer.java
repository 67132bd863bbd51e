/*
 * Stand-in for the remote data store server (also the version server) that GaeDataStore talks to,
 * which cannot be had here. A plain JDK HTTP server on 127.0.0.1 answering the two calls that the
 * library makes, from the users and records of a data file:
 *   GET /user/auth?login=..&password=..  a UserDTO for a known pair, else a String message;
 *   GET /data/get-last?scope=..          the newest RecordDTO of the scope, else a String message.
 * Bodies are java.beans XML (XMLEncoder), gzipped when the request accepts gzip; other paths 404.
 * The data file is java.beans XML too: a map of login to password, then a list of RecordDTOs.
 * Start: java -cp target/classes com.fenvalix.stubs.DataStoreServer <port> <data file>
 */
package com.fenvalix.stubs;

import com.fenvalix.common.datastore.serialization.RecordDTO;
import com.fenvalix.common.datastore.serialization.UserDTO;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class DataStoreServer {

    private final Map<String, String> users;
    private final List<RecordDTO> records;
    private final HttpServer server;

    /** Port 0 takes a free port; getPort tells which. */
    @SuppressWarnings("unchecked")
    public DataStoreServer(int port, File dataFile) throws IOException {
        try (XMLDecoder decoder = new XMLDecoder(new FileInputStream(dataFile), null, null,
                RecordDTO.class.getClassLoader())) {
            users = (Map<String, String>) decoder.readObject();
            records = (List<RecordDTO>) decoder.readObject();
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Object answer;
        switch (exchange.getRequestURI().getPath()) {
            case "/user/auth":
                answer = authenticate(query.get("login"), query.get("password"));
                break;
            case "/data/get-last":
                answer = lastRecord(query.get("scope"));
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        boolean gzip = acceptEncoding != null && acceptEncoding.contains("gzip");
        try (XMLEncoder encoder = new XMLEncoder(gzip ? new GZIPOutputStream(body) : body)) {
            encoder.writeObject(answer);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        if (gzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }

    private Object authenticate(String login, String password) {
        if (login == null || password == null || !password.equals(users.get(login))) {
            return "Invalid login or password";
        }
        UserDTO user = new UserDTO();
        user.setName(login);
        return user;
    }

    private Object lastRecord(String scope) {
        RecordDTO last = null;
        for (RecordDTO record : records) {
            if (record.getScope().equals(scope)
                    && (last == null || record.getPostedDate() > last.getPostedDate())) {
                last = record;
            }
        }
        return last != null ? last : "No record in scope " + scope;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        DataStoreServer server = new DataStoreServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Data store stand-in listening on 127.0.0.1:" + server.getPort());
    }
}
