package com.dalvinix.homebrite.sim;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dalvinix.homebrite.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Stands in for the MTOne cloud account server that MTOneApiController talks to (it can't be had).
 * Listens on this machine at the app's mtone_api_url; when that port is taken (another test run), on
 * a free port that it sets as the app's mtoneApiUrl preference. Keeps in memory: accounts (email, password),
 * API tokens, one stored configuration per account, the last mail sent to each address (a reset
 * password is "mailed" there and printed). Serves the firmware list built from the *.properties files
 * in stubs/mtone/firmware and the image files they name.
 */
public class MTOneServer implements HttpHandler {
    private static MTOneServer running;

    private String base;
    private final String path;
    private final File firmware = new File("stubs/mtone/firmware");
    private final Map<String, String> passwords = new HashMap<>(), tokens = new HashMap<>();
    private final Map<String, byte[]> configs = new HashMap<>();
    public final Map<String, String> mail = new HashMap<>();

    private MTOneServer(String base) {
        this.base = base;
        this.path = URI.create(base).getPath();
    }

    /** Starts the server once per JVM at the app's configured address. */
    public static synchronized MTOneServer start(Context context) throws IOException {
        String url = context.getString(R.string.mtone_api_url);
        if (running == null) {
            running = new MTOneServer(url);
            URI uri = URI.create(url);
            HttpServer server;
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), uri.getPort()), 0);
            } catch (java.net.BindException taken) {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                running.base = url.replace(":" + uri.getPort() + "/", ":" + server.getAddress().getPort() + "/");
            }
            server.createContext(running.path, running);
            server.start();
        }
        if (!running.base.equals(url)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("mtoneApiUrl", running.base).commit();
        }
        return running;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String route = ex.getRequestURI().getPath().substring(path.length());
        byte[] body = read(ex.getRequestBody());
        Map<String, String> form = fields(ex.getRequestURI().getRawQuery());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            form.putAll(fields(new String(body, StandardCharsets.UTF_8)));
        }
        Map<String, byte[]> parts = type != null && type.startsWith("multipart/form-data") ? multipart(body, type) : new HashMap<String, byte[]>();
        if (parts.containsKey("api_token")) form.put("api_token", new String(parts.get("api_token"), StandardCharsets.UTF_8));
        String user = tokens.get(form.get("api_token"));
        try {
            switch (route) {
                case "account/register": register(ex, form); return;
                case "account/login": login(ex, form); return;
                case "account/reset_password": reset(ex, form); return;
                case "account/update": update(ex, form, user); return;
                case "config":
                    if (user == null) { send(ex, 401, answer("Not logged in")); }
                    else if ("POST".equals(ex.getRequestMethod())) {
                        if (!parts.containsKey("config")) { send(ex, 200, answer("No configuration sent")); return; }
                        configs.put(user, parts.get("config"));
                        send(ex, 200, answer(null));
                    }
                    else if (!configs.containsKey(user)) { send(ex, 404, answer("No configuration stored")); }
                    else { send(ex, 200, configs.get(user)); }
                    return;
                case "firmware":
                    if (user == null) send(ex, 401, answer("Not logged in")); else send(ex, 200, firmwareList());
                    return;
                default:
                    File image = new File(firmware, new File(route).getName());
                    if (route.startsWith("firmware/") && image.isFile()) send(ex, 200, Files.readAllBytes(image.toPath()));
                    else send(ex, 404, answer("Not found"));
            }
        } catch (Exception e) {
            send(ex, 500, answer(String.valueOf(e)));
        }
    }

    private void register(HttpExchange ex, Map<String, String> f) throws Exception {
        String email = f.get("email"), pwd = f.get("password");
        String error = email == null || email.isEmpty() ? "Email is required"
                : passwords.containsKey(email) ? "An account with this email already exists"
                : pwd == null || pwd.isEmpty() ? "Password is required"
                : !pwd.equals(f.get("password_confirm")) ? "Passwords do not match" : null;
        if (error != null) { send(ex, 200, answer(error)); return; }
        passwords.put(email, pwd);
        send(ex, 200, answer(null).put("api_token", newToken(email)));
    }

    private void login(HttpExchange ex, Map<String, String> f) throws Exception {
        String email = f.get("email");
        if (!passwords.containsKey(email)) send(ex, 200, answer("No account with this email"));
        else if (!passwords.get(email).equals(f.get("password"))) send(ex, 200, answer("Wrong password"));
        else send(ex, 200, answer(null).put("api_token", newToken(email)));
    }

    private void reset(HttpExchange ex, Map<String, String> f) throws Exception {
        String email = f.get("email");
        if (!passwords.containsKey(email)) { send(ex, 200, answer("No account with this email")); return; }
        String pwd = UUID.randomUUID().toString().substring(0, 8);
        passwords.put(email, pwd);
        tokens.values().removeAll(Arrays.asList(email));
        mail.put(email, "Your new MTOne password: " + pwd);
        System.out.println("MTOne mail to " + email + ": " + mail.get(email));
        send(ex, 200, answer(null));
    }

    private void update(HttpExchange ex, Map<String, String> f, String user) throws Exception {
        String email = f.get("email"), pwd = f.get("password");
        String error = user == null ? "Not logged in"
                : email != null && !email.equals(user) && passwords.containsKey(email) ? "An account with this email already exists"
                : pwd != null && (pwd.isEmpty() || !pwd.equals(f.get("password_confirm"))) ? "Passwords do not match" : null;
        if (error != null) { send(ex, 200, answer(error)); return; }
        if (email != null && !email.equals(user)) {
            passwords.put(email, passwords.remove(user));
            if (configs.containsKey(user)) configs.put(email, configs.remove(user));
            for (Map.Entry<String, String> t : tokens.entrySet()) if (t.getValue().equals(user)) t.setValue(email);
            user = email;
        }
        if (pwd != null) passwords.put(user, pwd);
        send(ex, 200, answer(null));
    }

    private String newToken(String email) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, email);
        return token;
    }

    /** {"response":{"data":[{"updates":[...]}]}} from each firmware/*.properties whose image exists. */
    private JSONObject firmwareList() throws Exception {
        JSONArray updates = new JSONArray();
        File[] files = firmware.listFiles();
        for (File file : files == null ? new File[0] : files) {
            if (!file.getName().endsWith(".properties")) continue;
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(file)) { p.load(in); }
            if (!new File(firmware, p.getProperty("image")).isFile()) continue;
            updates.put(new JSONObject().put("type", p.getProperty("type"))
                    .put("target_hardware", p.getProperty("target_hardware"))
                    .put("firmware_version", p.getProperty("firmware_version"))
                    .put("uri", base + "firmware/" + p.getProperty("image"))
                    .put("user_keys", new JSONArray(Arrays.asList(p.getProperty("user_keys").split(",")))));
        }
        return new JSONObject().put("response", new JSONObject().put("data",
                new JSONArray().put(new JSONObject().put("updates", updates))));
    }

    private static JSONObject answer(String error) {
        try {
            JSONObject o = new JSONObject().put("success", error == null);
            return error == null ? o : o.put("message", error);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int status, Object body) throws IOException {
        boolean json = body instanceof JSONObject;
        byte[] bytes = json ? body.toString().getBytes(StandardCharsets.UTF_8) : (byte[]) body;
        ex.getResponseHeaders().set("Content-Type", json ? "application/json; charset=UTF-8" : "application/octet-stream");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> fields(String encoded) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return map;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    /** Splits a multipart/form-data body into its named parts. */
    private static Map<String, byte[]> multipart(byte[] body, String type) {
        Map<String, byte[]> parts = new HashMap<>();
        String boundary = type.replaceAll(".*boundary=\"?([^;\"]+)\"?.*", "$1").trim();
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, delim, 0);
        while (at >= 0 && at + delim.length + 1 < data.length && data[at + delim.length] != '-') {
            int start = at + delim.length + 2, next = indexOf(data, delim, start);
            if (next < 0) break;
            String part = new String(data, start, next - start, StandardCharsets.ISO_8859_1);
            int headEnd = part.indexOf("\r\n\r\n");
            String name = part.substring(0, headEnd).replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            parts.put(name, Arrays.copyOfRange(data, start + headEnd + 4, next));
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) if (data[i + j] != what[j]) continue outer;
            return i;
        }
        return -1;
    }
}
