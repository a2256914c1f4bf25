// Stand-in for the app's backend (the real server cannot be had): the request handler of the
// stand-in API server. It serves the REST API under /api, the web pages the app opens, a PDF,
// images, and a stand-in for the RunKeeper token and user calls under /runkeeper. Not part of the app.
package standin.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Router implements HttpHandler {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGOYCQAAmwCarS5ItAAAAABJRU5ErkJggg==");

    private final StandInServer server;

    Router(StandInServer server) {
        this.server = server;
    }

    /** One request: method, path segments, query and form parameters, JSON body. */
    private static class Call {
        HttpExchange ex;
        String method;
        String[] p;
        Map<String, List<String>> q = new LinkedHashMap<>();
        JSONObject json = new JSONObject();
        Map<String, byte[]> files = new LinkedHashMap<>();

        String param(String key) {
            List<String> v = q.get(key);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        Long number(String key) {
            String v = param(key);
            return v == null || !v.trim().matches("-?\\d+") ? null : Long.valueOf(v.trim());
        }

        int count(String key) {
            Long n = number(key);
            return n == null ? 0 : n.intValue();
        }

        List<Long> ids(String key) {
            List<String> values = new ArrayList<>();
            if (q.containsKey(key)) values.addAll(q.get(key));
            if (q.containsKey(key + "[]")) values.addAll(q.get(key + "[]"));
            if (values.isEmpty()) return null;
            List<Long> ids = new ArrayList<>();
            for (String v : values) for (String s : v.split("[^0-9]+")) if (!s.isEmpty()) ids.add(Long.valueOf(s));
            return ids;
        }

        /** The body's fields: JSON (unwrapped from wrapper when that holds an object) or form params. */
        JSONObject input(String wrapper) {
            if (!json.isEmpty()) return json.get(wrapper) instanceof JSONObject ? json.getJSONObject(wrapper) : json;
            JSONObject o = new JSONObject(true);
            for (Map.Entry<String, List<String>> e : q.entrySet()) {
                String k = e.getKey(), v = e.getValue().get(0);
                if (k.startsWith(wrapper + "[") && k.endsWith("]")) k = k.substring(wrapper.length() + 1, k.length() - 1);
                o.put(k, v.equals("true") || v.equals("false") ? (Object) Boolean.valueOf(v) : v);
            }
            return o;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Store store = server.store;
            synchronized (StandInServer.LOCK) {
                route(ex, store);
            }
        } catch (Exception e) {
            json(ex, 500, message(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, Store s) throws IOException {
        Call c = new Call();
        c.ex = ex;
        c.method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        parse(ex.getRequestURI().getRawQuery(), c.q);
        byte[] raw = readAll(ex.getRequestBody());
        String body = new String(raw, StandardCharsets.UTF_8).trim();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.startsWith("{")) {
            try {
                c.json = JSON.parseObject(body);
            } catch (JSONException e) {
                json(ex, 400, message("Malformed JSON: " + e.getMessage()));
                return;
            }
        } else if (type != null && type.contains("x-www-form-urlencoded")) {
            parse(body, c.q);
        } else if (type != null && type.startsWith("multipart/form-data")) {
            multipart(raw, type.substring(type.indexOf("boundary=") + 9), c);
        }
        if (path.equals("/standin/reset") && c.method.equals("POST")) {
            server.reload();
            json(ex, 200, new JSONObject());
        } else if (path.startsWith("/api/")) {
            c.p = path.substring(5).split("/");
            api(c, s);
        } else if (path.startsWith("/runkeeper/")) {
            runkeeper(c, s, path.substring(11));
        } else if (path.startsWith("/resources/pdf/") && c.method.equals("GET")) {
            send(ex, 200, "application/pdf", pdf(path.substring(15).replace(".pdf", "")));
        } else if (path.startsWith("/images/") && c.method.equals("GET")) {
            byte[] image = s.images.get(path.substring(8));
            send(ex, 200, image == null ? "image/png" : "image/jpeg", image == null ? PNG : image);
        } else if (c.method.equals("GET")) {
            web(c, s, path);
        } else {
            json(ex, 404, message("Not found"));
        }
    }

    // REST API (api.md §1)

    private void api(Call c, Store s) throws IOException {
        HttpExchange ex = c.ex;
        String[] p = c.p;
        String a = p[0], b = p.length > 1 ? p[1] : null;
        int n = p.length;
        boolean get = c.method.equals("GET"), post = c.method.equals("POST"), put = c.method.equals("PUT"),
                delete = c.method.equals("DELETE");
        JSONObject u = s.userByToken(ex.getRequestHeaders().getFirst("API-TOKEN"));

        // Public content and sign-in
        if (get && a.equals("settings") && n == 1) {
            json(ex, 200, s.settings);
        } else if (get && a.equals("exercises") && n == 1) {
            List<Long> ids = c.ids("with_ids");
            JSONArray list = new JSONArray();
            for (JSONObject e : s.exercises) {
                if (ids != null && !ids.contains(e.getLongValue("id"))) continue;
                list.add("true".equals(c.param("summary")) ? s.exerciseSummary(e) : e);
            }
            json(ex, 200, list);
        } else if (get && a.equals("exercises") && n == 2) {
            found(ex, s.exercise(b));
        } else if (get && a.equals("workout-plans") && n == 1) {
            List<Long> ids = c.ids("with_ids");
            JSONArray list = new JSONArray();
            for (JSONObject plan : s.plans) {
                if (ids != null && !ids.contains(plan.getLongValue("id"))) continue;
                list.add("true".equals(c.param("summary_only")) ? s.planSummary(plan) : plan);
            }
            json(ex, 200, list);
        } else if (get && a.equals("workout-plans") && n == 2) {
            found(ex, s.plan(b));
        } else if (get && a.equals("plan_workouts") && n == 2 && b.matches("\\d+")) {
            found(ex, s.planWorkout(Long.parseLong(b)));
        } else if (get && a.equals("badges") && n == 1) {
            List<Long> ids = c.ids("with_ids");
            JSONArray list = new JSONArray();
            for (JSONObject badge : s.badges) if (ids == null || ids.contains(badge.getLongValue("id"))) list.add(badge);
            json(ex, 200, list);
        } else if (get && a.equals("sm") && "search".equals(b)) {
            List<String> types = new ArrayList<>();
            if (c.q.containsKey("types[]")) types.addAll(c.q.get("types[]"));
            if (c.q.containsKey("types")) types.addAll(c.q.get("types"));
            json(ex, 200, s.search(types, c.param("term"), c.count("limit")));
        } else if (post && a.equals("users") && "sign_in".equals(b)) {
            JSONObject in = c.input("user");
            JSONObject user = s.signIn(in.getString("email"), in.getString("password"));
            if (user == null) json(ex, 401, message("Invalid email or password."));
            else json(ex, 200, s.me(user));
        } else if (get && a.equals("users") && "register_device".equals(b)) {
            JSONObject device = new JSONObject(true);
            device.put("user_id", u == null ? 0 : u.get("id"));
            device.put("device_token", c.param("device_token"));
            device.put("platform", c.param("platform"));
            s.devices.add(device);
            json(ex, 200, device);
        } else if (u == null) {
            json(ex, 401, message("Please sign in."));
        } else {
            userApi(c, s, u, a, b, n, get, post, put, delete);
        }
    }

    /** Endpoints for the signed-in user (API-TOKEN checked). */
    private void userApi(Call c, Store s, JSONObject u, String a, String b, int n,
                         boolean get, boolean post, boolean put, boolean delete) throws IOException {
        HttpExchange ex = c.ex;
        long me = u.getLongValue("id");
        Long id = b != null && b.matches("\\d+") ? Long.valueOf(b) : null;
        if (get && a.equals("sync") && n == 1) {
            Long since = c.number("if-modified-since");
            String header = ex.getRequestHeaders().getFirst("If-Modified-Since");
            if (since == null && header != null && header.trim().matches("\\d+")) since = Long.valueOf(header.trim());
            json(ex, 200, s.sync(since == null ? 0 : since));
        } else if (get && a.equals("workouts") && n == 1) {
            json(ex, 200, s.workouts(me, c.number("start_date"), c.number("end_date"), c.ids("with_ids"), c.count("per")));
        } else if (post && a.equals("workouts") && n == 1) {
            json(ex, 200, s.saveWorkout(u, c.json, null));
        } else if ((get || put) && a.equals("workouts") && n == 2 && id != null) {
            JSONObject w = s.workout(u, id);
            if (w != null && put) w = s.saveWorkout(u, c.json, w);
            found(ex, w);
        } else if (get && a.equals("users") && n == 3 && id != null && p(c, 2).equals("workout_exercises")) {
            String sort = c.param("q[s]");
            json(ex, 200, s.workoutExercises(id, c.count("exercise_id"), c.count("per"), sort != null && sort.endsWith(" asc")));
        } else if (get && a.equals("calendar") && n == 1) {
            json(ex, 200, s.calendar(me, c.number("start"), c.number("end"), c.param("object_type")));
        } else if (get && a.equals("favorites") && n == 1) {
            json(ex, 200, s.favorites(me, c.param("type")));
        } else if (post && a.equals("favorites") && n == 1) {
            JSONObject in = c.input("favorite");
            String type = in.containsKey("favoriteable_type") ? in.getString("favoriteable_type") : in.getString("type");
            long target = in.containsKey("favoriteable_id") ? in.getLongValue("favoriteable_id") : in.getLongValue("id");
            if (type == null || target == 0) {
                json(ex, 422, message("favoriteable_type and favoriteable_id are needed."));
                return;
            }
            JSONObject result = new JSONObject(true);
            result.put("favorite", Store.pick(s.addFavorite(u, type, target), "id", "favoriteable_type", "favoriteable_id"));
            json(ex, 200, result);
        } else if (delete && a.equals("favorites") && n == 2 && id != null) {
            if (s.deleteFavorite(u, id, c.param("type")) == 0) json(ex, 404, message("Favorite not found."));
            else json(ex, 200, new JSONObject());
        } else if (get && a.equals("conversations") && n == 1) {
            json(ex, 200, s.conversations(me));
        } else if ((get || delete) && a.equals("conversations") && n == 2 && id != null) {
            JSONObject conversation = s.conversation(me, id);
            if (conversation != null && delete) s.conversations.remove(conversation);
            found(ex, conversation);
        } else if (put && a.equals("conversations") && n == 3 && id != null && p(c, 2).equals("reply_to")) {
            JSONObject conversation = s.conversation(me, id);
            String text = c.input("message").getString("message");
            if (conversation == null) json(ex, 404, message("Conversation not found."));
            else if (text == null || text.trim().isEmpty()) json(ex, 422, message("The message is empty."));
            else json(ex, 200, s.reply(u, conversation, text));
        } else if (post && a.equals("messages") && n == 1) {
            JSONObject in = c.input("message");
            String text = in.containsKey("body") ? in.getString("body") : in.getString("message");
            JSONObject conversation = s.ask(u, in.getString("subject"), text, in.getLongValue("receiver_id"));
            if (conversation == null) json(ex, 422, message("There is no trainer to ask."));
            else json(ex, 200, conversation);
        } else if (get && a.equals("users") && n == 1) {
            List<Long> ids = c.ids("with_ids");
            JSONArray list = new JSONArray();
            for (JSONObject user : s.users) if (ids == null || ids.contains(user.getLongValue("id"))) list.add(s.publicUser(user));
            json(ex, 200, list);
        } else if (get && a.equals("users") && "settings".equals(b) && n == 2) {
            json(ex, 200, u.getJSONObject("settings"));
        } else if (post && a.equals("users") && "update_settings".equals(b) && n == 2) {
            JSONObject in = c.input("settings");
            u.getJSONObject("settings").putAll(in.get("user") instanceof JSONObject ? in.getJSONObject("user") : in);
            json(ex, 200, u.getJSONObject("settings"));
        } else if (post && a.equals("users") && "start_trial".equals(b) && n == 2) {
            if (!u.containsKey("trial_started_at")) u.put("trial_started_at", Store.now());
            json(ex, 200, s.me(u));
        } else if (get && a.equals("users") && n == 2 && id != null) {
            JSONObject user = s.user(id);
            found(ex, user == null ? null : user == u ? s.me(u) : s.publicUser(user));
        } else if (put && a.equals("users") && n == 2 && id != null) {
            if (id != me) {
                json(ex, 403, message("You can only change your own profile."));
                return;
            }
            JSONObject in = c.input("user");
            if (c.files.containsKey("user[profile_image]")) in.put("profile_image", s.putImage(me, c.files.get("user[profile_image]")));
            for (String key : new String[]{"id", "auth_token", "password", "settings", "is_trainer"}) in.remove(key);
            for (Map.Entry<String, Object> e : in.entrySet()) {
                String v = String.valueOf(e.getValue());
                u.put(e.getKey(), v.matches("-?\\d+(\\.\\d+)?") ? (Object) Double.valueOf(v) : e.getValue());
            }
            json(ex, 200, s.me(u));
        } else if (get && a.equals("user_plans") && n == 1) {
            Long userId = c.number("user_id");
            json(ex, 200, s.userPlans(userId == null ? me : userId));
        } else if (get && a.equals("notifications") && n == 1) {
            json(ex, 200, s.notifications(me));
        } else if (get && a.equals("notifications") && "mark_read".equals(b)) {
            Long from = c.number("timestamp"), to = c.number("end");
            JSONObject result = new JSONObject();
            result.put("marked", from == null ? 0 : s.markRead(me, from, to == null ? from : to));
            json(ex, 200, result);
        } else if (get && a.equals("clients") && n == 1) {
            json(ex, 200, s.clients(u));
        } else if (get && a.equals("questions") && n == 1) {
            JSONArray list = new JSONArray();
            for (JSONObject q : s.questions) if (q.getLongValue("user_id") == me) list.add(q);
            json(ex, 200, list);
        } else if (post && a.equals("questions") && (n == 1 || id != null)) {
            found(ex, s.addQuestion(u, id == null ? 0 : id, c.input("question")));
        } else {
            json(ex, 404, message("Not found"));
        }
    }

    private static String p(Call c, int i) {
        return c.p.length > i ? c.p[i] : "";
    }

    // RunKeeper stand-in: authorize (redirects with a code), token exchange, user

    private void runkeeper(Call c, Store s, String what) throws IOException {
        HttpExchange ex = c.ex;
        JSONObject rk = s.runkeeper;
        if (what.equals("authorize") && c.method.equals("GET")) {
            String redirect = c.param("redirect_uri");
            if (redirect == null || !rk.getString("client_id").equals(c.param("client_id"))) {
                send(ex, 400, "text/html", page("RunKeeper", "Unknown client.").getBytes(StandardCharsets.UTF_8));
                return;
            }
            ex.getResponseHeaders().set("Location", redirect + (redirect.contains("?") ? "&" : "?") + "code=" + s.runkeeperCode());
            send(ex, 302, "text/html", new byte[0]);
        } else if (what.equals("callback")) {
            send(ex, 200, "text/html", page("RunKeeper", "RunKeeper is connected.").getBytes(StandardCharsets.UTF_8));
        } else if (what.equals("token") && c.method.equals("POST")) {
            String code = c.param("code");
            if (!"authorization_code".equals(c.param("grant_type"))
                    || !rk.getString("client_id").equals(c.param("client_id"))
                    || !rk.getString("client_secret").equals(c.param("client_secret")) || !s.useRunkeeperCode(code)) {
                JSONObject error = new JSONObject();
                error.put("error", "invalid_grant");
                json(ex, 400, error);
                return;
            }
            JSONObject token = new JSONObject(true);
            token.put("access_token", s.runkeeperToken());
            token.put("token_type", "Bearer");
            json(ex, 200, token);
        } else if (what.equals("user") && c.method.equals("GET")) {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Long userId = auth == null ? null : s.rkTokens.get(auth.replaceFirst("^Bearer ", ""));
            if (userId == null) {
                JSONObject error = new JSONObject();
                error.put("error", "invalid token");
                json(ex, 401, error);
                return;
            }
            JSONObject user = new JSONObject(true);
            user.put("userID", userId);
            user.put("profile", "/profile");
            user.put("fitness_activities", "/fitnessActivities");
            send(ex, 200, "application/vnd.com.runkeeper.user+json", user.toJSONString().getBytes(StandardCharsets.UTF_8));
        } else {
            json(ex, 404, message("Not found"));
        }
    }

    // Web pages the app opens in its WebView ({web}/...)

    private void web(Call c, Store s, String path) throws IOException {
        HttpExchange ex = c.ex;
        String token = c.param("auth_token");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (token != null) ex.getResponseHeaders().add("Set-Cookie", "auth_token=" + token + "; Path=/");
        else if (cookie != null && cookie.matches(".*auth_token=[^;]+.*")) token = cookie.replaceFirst(".*auth_token=([^;]+).*", "$1");
        JSONObject u = s.userByToken(token);
        String[] p = path.substring(1).split("/");
        String a = p[0], b = p.length > 1 ? p[1] : "";
        String title = a.isEmpty() ? "Home" : a.substring(0, 1).toUpperCase() + a.substring(1).replace('-', ' ');
        StringBuilder html = new StringBuilder();
        int status = 200;
        if (a.equals("activity")) {
            if (u == null) html.append("<p>Sign in to see your activity.</p>");
            else for (Object o : s.workouts(u.getLongValue("id"), null, null, null, 30)) {
                JSONObject w = (JSONObject) o;
                html.append(link("/workouts/" + w.get("id"), u.getString("nickname") + " logged " + w.getString("name")));
            }
        } else if (a.equals("groups")) {
            html.append("<p>Train together with others in groups.</p>");
        } else if (a.equals("workouts") && b.matches("\\d+")) {
            JSONObject w = Store.byId(s.workouts, Long.parseLong(b));
            if (w == null) status = 404;
            else {
                title = w.getString("name");
                for (Object o : s.workoutExercises(w.getLongValue("user_id"), 0, 0, false)) {
                    JSONObject e = (JSONObject) o;
                    if (e.getLongValue("workout_id") == w.getLongValue("id")) html.append("<p>").append(esc(e.getString("name"))).append("</p>");
                }
            }
        } else if (a.equals("exercises") && !b.isEmpty()) {
            JSONObject e = s.exercise(b);
            if (e == null) status = 404;
            else {
                title = e.getString("name");
                for (Object step : e.getJSONArray("steps")) html.append("<p>").append(esc(String.valueOf(step))).append("</p>");
            }
        } else if (a.equals("workout-plans") && !b.isEmpty()) {
            JSONObject plan = s.plan(b);
            if (plan == null) status = 404;
            else {
                title = plan.getString("name");
                html.append("<p>").append(esc(plan.getString("plan_description"))).append("</p>");
                html.append(link(s.web.replace("127.0.0.1", "localhost") + "/resources/pdf/" + plan.getString("slug") + ".pdf", "Download the plan (PDF)"));
            }
        } else if (a.isEmpty()) {
            html.append(link("/activity", "Activity")).append(link("/groups", "Groups"));
            for (JSONObject plan : s.plans) html.append(link("/workout-plans/" + plan.get("slug"), plan.getString("name")));
            for (JSONObject e : s.exercises) html.append(link("/exercises/" + e.get("cached_slug"), e.getString("name")));
        }
        if (status == 404) title = "Not found";
        if (u != null) html.append("<p>Signed in as ").append(esc(u.getString("nickname"))).append("</p>");
        send(ex, status, "text/html; charset=utf-8", page(title, html.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String link(String href, String text) {
        return "<p><a href=\"" + esc(href) + "\">" + esc(text) + "</a></p>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A one-page PDF saying name. */
    static byte[] pdf(String name) {
        String text = "(" + name.replaceAll("[()\\\\]", "") + ")";
        String stream = "BT /F1 24 Tf 72 720 Td " + text + " Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = pdf.length();
        pdf.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // HTTP helpers

    private static JSONObject message(String text) {
        JSONObject o = new JSONObject();
        o.put("message", text);
        return o;
    }

    private static void found(HttpExchange ex, Object body) throws IOException {
        if (body == null) json(ex, 404, message("Not found"));
        else json(ex, 200, body);
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", JSON.toJSONString(body, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A multipart body: its fields into q, its file parts into files. */
    private static void multipart(byte[] raw, String boundary, Call c) throws IOException {
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start < 0 || !part.endsWith("\r\n")) continue;
            String head = part.substring(0, start);
            String name = head.replaceFirst("(?s).*?; name=\"([^\"]*)\".*", "$1");
            byte[] value = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=")) c.files.put(name, value);
            else c.q.computeIfAbsent(name, k -> new ArrayList<String>()).add(new String(value, StandardCharsets.UTF_8));
        }
    }

    private static void parse(String raw, Map<String, List<String>> into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (!into.containsKey(k)) into.put(k, new ArrayList<String>());
            into.get(k).add(v);
        }
    }
}
