// Stand-in for the app's backend (the real server cannot be had): the in-memory store of the
// stand-in API server, filled from standin/api/data.json. Not part of the app.
package standin.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {
    public final String web;
    public final JSONObject settings;
    public final JSONObject runkeeper;
    public final List<JSONObject> users, exercises, plans, userPlans, events, favorites, gyms, conversations,
            notifications, badges;
    public final List<JSONObject> workouts = new ArrayList<>(), devices = new ArrayList<>(), questions = new ArrayList<>();
    final Map<String, Long> rkTokens = new HashMap<>();
    private final Set<String> rkCodes = new HashSet<>();
    /** Uploaded pictures, served under {web}/images/. */
    final Map<String, byte[]> images = new HashMap<>();
    private long nextId = 1000;
    private long lastNotification;

    /** host is "127.0.0.1:port"; {web} and {host} in the data file are replaced with it. */
    public Store(String host) {
        web = "http://" + host;
        JSONObject data = JSON.parseObject(readData().replace("{web}", web).replace("{host}", host), Feature.OrderedField);
        settings = data.getJSONObject("settings");
        runkeeper = data.getJSONObject("runkeeper");
        users = list(data, "users");
        exercises = list(data, "exercises");
        plans = list(data, "plans");
        userPlans = list(data, "user_plans");
        events = list(data, "events");
        favorites = list(data, "favorites");
        gyms = list(data, "gyms");
        conversations = list(data, "conversations");
        notifications = list(data, "notifications");
        badges = list(data, "badges");
        for (JSONObject p : plans) {
            for (JSONObject w : objects(p.getJSONArray("workouts"))) w.put("workout_plan_id", p.get("id"));
        }
        for (JSONObject e : events) e.put("date", day(e.getIntValue("days_from_today")));
        for (JSONObject up : userPlans) up.put("start_date", day(up.getIntValue("start_days_from_today")));
        for (JSONObject w : list(data, "workouts")) {
            JSONObject body = w.getJSONObject("workout");
            body.put("workout_date", day(w.getIntValue("days_from_today")));
            saveWorkout(user(w.getLongValue("user_id")), body, null);
        }
    }

    private static String readData() {
        try (InputStream in = Store.class.getResourceAsStream("/standin/api/data.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static List<JSONObject> list(JSONObject data, String key) {
        return data.containsKey(key) ? objects(data.getJSONArray(key)) : new ArrayList<JSONObject>();
    }

    static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.size(); i++) result.add(array.getJSONObject(i));
        return result;
    }

    public static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** UTC midnight, in Unix seconds, of today plus offset days. */
    public static long day(int offset) {
        return LocalDate.now(ZoneOffset.UTC).plusDays(offset).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
    }

    static JSONObject byId(Collection<JSONObject> rows, long id) {
        for (JSONObject r : rows) if (r.getLongValue("id") == id) return r;
        return null;
    }

    static boolean has(JSONArray ids, long id) {
        for (int i = 0; ids != null && i < ids.size(); i++) if (ids.getLongValue(i) == id) return true;
        return false;
    }

    static JSONObject pick(JSONObject from, String... keys) {
        JSONObject to = new JSONObject(true);
        for (String k : keys) if (from.get(k) != null) to.put(k, from.get(k));
        return to;
    }

    /** Numbers without a fraction are written as integers. */
    static Object num(double d) {
        return d == Math.rint(d) ? (Object) (long) d : (Object) d;
    }

    // Users

    public JSONObject user(long id) {
        return byId(users, id);
    }

    public JSONObject userByToken(String token) {
        for (JSONObject u : users) if (token != null && token.equals(u.getString("auth_token"))) return u;
        return null;
    }

    public JSONObject signIn(String email, String password) {
        for (JSONObject u : users) {
            if (u.getString("email").equalsIgnoreCase(email == null ? "" : email.trim())
                    && u.getString("password").equals(password)) return u;
        }
        return null;
    }

    public JSONObject publicUser(JSONObject u) {
        JSONObject o = pick(u, "id", "nickname", "first_name", "last_name", "profile_image", "is_trainer", "trainer_id");
        o.put("display_name", u.getString("first_name") + " " + u.getString("last_name"));
        o.put("image_url", u.getString("profile_image"));
        return o;
    }

    /** The signed-in user's own record, with auth_token. */
    public JSONObject me(JSONObject u) {
        JSONObject o = new JSONObject(true);
        o.putAll(u);
        o.remove("password");
        o.remove("settings");
        o.putAll(publicUser(u));
        return o;
    }

    public JSONArray clients(JSONObject trainer) {
        JSONArray a = new JSONArray();
        for (JSONObject u : users) {
            if (u.getLongValue("trainer_id") != trainer.getLongValue("id")) continue;
            JSONObject c = pick(u, "first_name", "last_name");
            c.put("client_id", u.get("id"));
            c.put("user_id", u.get("id"));
            c.put("client_name", u.getString("first_name") + " " + u.getString("last_name"));
            a.add(c);
        }
        return a;
    }

    // Exercises and plans (public content)

    public JSONObject exercise(String idOrSlug) {
        for (JSONObject e : exercises) {
            if (idOrSlug.equals(e.getString("id")) || idOrSlug.equals(e.getString("cached_slug"))) return e;
        }
        return null;
    }

    public JSONObject exerciseSummary(JSONObject e) {
        return pick(e, "id", "name", "other_names", "cached_slug", "muscle_groups", "types", "difficulty_level",
                "thumbnail", "reps", "weight", "time", "distance", "public", "updated_at");
    }

    public JSONObject plan(String idOrSlug) {
        for (JSONObject p : plans) {
            if (idOrSlug.equals(p.getString("id")) || idOrSlug.equals(p.getString("slug"))) return p;
        }
        return null;
    }

    public JSONObject planSummary(JSONObject p) {
        JSONObject o = new JSONObject(true);
        o.putAll(p);
        o.remove("workouts");
        return o;
    }

    public JSONObject planWorkout(long id) {
        for (JSONObject p : plans) {
            JSONObject w = byId(objects(p.getJSONArray("workouts")), id);
            if (w != null) return w;
        }
        return null;
    }

    /** Ids of the exercises and plans changed after since (seconds). */
    public JSONObject sync(long since) {
        JSONObject o = new JSONObject(true);
        o.put("exercises", changed(exercises, since));
        o.put("plans", changed(plans, since));
        return o;
    }

    private static JSONArray changed(List<JSONObject> rows, long since) {
        JSONArray ids = new JSONArray();
        for (JSONObject r : rows) if (r.getLongValue("updated_at") > since) ids.add(r.get("id"));
        return ids;
    }

    public JSONArray userPlans(long userId) {
        JSONArray a = new JSONArray();
        for (JSONObject up : userPlans) {
            if (up.getLongValue("user_id") != userId) continue;
            JSONObject o = pick(up, "id", "user_id", "workout_plan_id", "active", "start_date");
            JSONArray ids = new JSONArray();
            JSONObject plan = plan(up.getString("workout_plan_id"));
            if (plan != null) for (JSONObject w : objects(plan.getJSONArray("workouts"))) ids.add(w.get("id"));
            o.put("plan_workout_ids", ids);
            a.add(o);
        }
        return a;
    }

    // Workouts

    private static JSONArray first(JSONObject o, String... keys) {
        for (String k : keys) if (o.get(k) instanceof JSONArray) return o.getJSONArray(k);
        return new JSONArray();
    }

    /** Stores a workout submission ({"workout":{...}}) as new, or in place of old. */
    public JSONObject saveWorkout(JSONObject user, JSONObject body, JSONObject old) {
        JSONObject in = body.get("workout") instanceof JSONObject ? body.getJSONObject("workout") : body;
        long id = old == null ? nextId++ : old.getLongValue("id"), t = now();
        JSONObject w = pick(in, "name", "notes", "via_logger", "completed", "provider", "body_weight",
                "total_workout_time", "mood", "workout_date");
        w.put("id", id);
        w.put("user_id", user.get("id"));
        if (!w.containsKey("workout_date")) w.put("workout_date", day(0));
        JSONArray buddys = new JSONArray();
        for (Object b : first(in, "buddys")) if (String.valueOf(b).matches("\\d+")) buddys.add(Long.valueOf(String.valueOf(b)));
        w.put("buddys", buddys);
        JSONObject pw = planWorkout(in.getLongValue("plan_workout_id"));
        if (pw != null) {
            JSONObject plan = plan(pw.getString("workout_plan_id"));
            w.put("plan_workout_id", pw.get("id"));
            w.put("workout_plan_id", plan.get("id"));
            w.put("workout_name", pw.get("name"));
            w.put("workout_plan_name", plan.get("name"));
            w.put("image_url", plan.get("large_plan_image"));
        }
        if (in.getLongValue("user_plan_id") > 0) w.put("user_plan_id", in.getLongValue("user_plan_id"));
        JSONObject gym = byId(gyms, in.getLongValue("gym_id"));
        if (gym != null) {
            w.put("gym_id", gym.get("id"));
            w.put("gym", gym);
        }
        boolean favorite = in.getBooleanValue("favorite");
        w.put("favorite", favorite);
        setFavorite(user, "Workout", id, favorite);

        double weight = 0, distance = 0, calories = 0, points = 0;
        JSONArray blocks = new JSONArray();
        int sortOrder = 0;
        for (JSONObject b : objects(first(in, "blocks_attributes", "blocks"))) {
            JSONObject block = pick(b, "name", "block_type", "rounds", "time");
            block.put("id", nextId++);
            block.put("created_at", t);
            block.put("updated_at", t);
            JSONArray exs = new JSONArray();
            for (JSONObject e : objects(first(b, "workout_exercises_attributes", "exercises_attributes", "exercises"))) {
                JSONObject ex = exercise(e.getString("exercise_id"));
                JSONObject we = pick(e, "exercise_id", "notes", "rest", "fields");
                long weId = nextId++;
                we.put("id", weId);
                we.put("workout_id", id);
                we.put("name", ex == null ? "" : ex.getString("name"));
                if (ex != null) we.put("difficulty", ex.get("difficulty_level"));
                if (ex != null) we.put("ex_type", ex.get("ex_type"));
                we.put("sort_order", ++sortOrder);
                we.put("superset", false);
                we.put("pr", false);
                we.put("sr", false);
                double reps = 0, kg = 0, secs = 0, dist = 0;
                JSONArray sets = new JSONArray();
                for (JSONObject s : objects(first(e, "workout_exercise_sets_attributes", "sets"))) {
                    double r = s.getDoubleValue("reps"), wt = s.getDoubleValue("weight");
                    JSONObject set = new JSONObject(true);
                    set.put("id", nextId++);
                    set.put("workout_exercise_id", weId);
                    set.put("reps", num(r));
                    set.put("weight", num(wt));
                    set.put("time", num(s.getDoubleValue("time")));
                    set.put("distance", num(s.getDoubleValue("distance")));
                    set.put("distance_measurement", s.getString("distance_measurement") == null ? "miles" : s.getString("distance_measurement"));
                    set.put("total_points", num(r));
                    set.put("total_weight", num(r * wt));
                    set.put("pr", false);
                    set.put("sr", false);
                    set.put("created_at", t);
                    set.put("updated_at", t);
                    sets.add(set);
                    reps += r;
                    kg += r * wt;
                    secs += s.getDoubleValue("time");
                    dist += s.getDoubleValue("distance");
                }
                we.put("total_reps", num(reps));
                we.put("total_weight", num(kg));
                we.put("total_time", num(secs));
                we.put("distance", num(dist));
                we.put("total_calories", num(e.getDoubleValue("calories")));
                we.put("total_points", num(reps));
                we.put("hours", (long) secs / 3600);
                we.put("minutes", (long) secs / 60 % 60);
                we.put("seconds", (long) secs % 60);
                we.put("created_at", t);
                we.put("updated_at", t);
                we.put("workout_exercise_sets", sets);
                exs.add(we);
                weight += kg;
                distance += dist;
                calories += e.getDoubleValue("calories");
                points += reps;
            }
            block.put("exercises", exs);
            blocks.add(block);
        }
        w.put("blocks", blocks);
        w.put("total_weight", num(weight));
        w.put("total_distance", num(distance));
        w.put("total_calories", num(calories));
        w.put("total_points", num(points));
        w.put("url", web + "/workouts/" + id);
        w.put("created_at", old == null ? t : old.getLongValue("created_at"));
        w.put("updated_at", t);
        if (old == null) workouts.add(w); else workouts.set(workouts.indexOf(old), w);
        return w;
    }

    public JSONObject workout(JSONObject user, long id) {
        JSONObject w = byId(workouts, id);
        return w != null && w.getLongValue("user_id") == user.getLongValue("id") ? w : null;
    }

    /** The user's workouts, newest first; start/end (seconds) bound workout_date, ids filter, per limits. */
    public JSONArray workouts(long userId, Long start, Long end, List<Long> ids, int per) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject w : workouts) {
            long date = w.getLongValue("workout_date");
            if (w.getLongValue("user_id") != userId || (start != null && date < start) || (end != null && date > end)
                    || (ids != null && !ids.contains(w.getLongValue("id")))) continue;
            rows.add(w);
        }
        rows.sort(Comparator.comparingLong((JSONObject w) -> w.getLongValue("workout_date"))
                .thenComparingLong(w -> w.getLongValue("id")).reversed());
        JSONArray a = new JSONArray();
        for (JSONObject w : rows) if (per <= 0 || a.size() < per) a.add(w);
        return a;
    }

    /** The workout exercises a user logged for one exercise (0: all), newest workout first. */
    public JSONArray workoutExercises(long userId, long exerciseId, int per, boolean oldestFirst) {
        JSONArray a = new JSONArray();
        for (Object o : workouts(userId, null, null, null, 0)) {
            for (JSONObject b : objects(((JSONObject) o).getJSONArray("blocks"))) {
                for (JSONObject e : objects(b.getJSONArray("exercises"))) {
                    if (exerciseId == 0 || e.getLongValue("exercise_id") == exerciseId) a.add(e);
                }
            }
        }
        if (oldestFirst) java.util.Collections.reverse(a);
        while (per > 0 && a.size() > per) a.remove(a.size() - 1);
        return a;
    }

    public JSONArray calendar(long userId, Long start, Long end, String type) {
        JSONArray a = new JSONArray();
        for (JSONObject e : events) {
            long date = e.getLongValue("date");
            if (e.getLongValue("user_id") != userId || (start != null && date < start) || (end != null && date > end)
                    || (type != null && !type.equals(e.getString("object_type")))) continue;
            a.add(pick(e, "id", "object_id", "object_type", "text", "image", "date"));
        }
        return a;
    }

    // Favorites

    static String favoriteType(String type) {
        return type == null || type.isEmpty() ? "" : type.substring(0, 1).toUpperCase() + type.substring(1).toLowerCase();
    }

    public JSONArray favorites(long userId, String type) {
        JSONArray a = new JSONArray();
        for (JSONObject f : favorites) {
            if (f.getLongValue("user_id") == userId && (type == null || favoriteType(type).equals(f.getString("favoriteable_type")))) {
                a.add(pick(f, "id", "favoriteable_type", "favoriteable_id"));
            }
        }
        return a;
    }

    public JSONObject addFavorite(JSONObject user, String type, long favoriteableId) {
        for (JSONObject f : favorites) {
            if (f.getLongValue("user_id") == user.getLongValue("id") && f.getLongValue("favoriteable_id") == favoriteableId
                    && favoriteType(type).equals(f.getString("favoriteable_type"))) return f;
        }
        JSONObject f = new JSONObject(true);
        f.put("id", nextId++);
        f.put("user_id", user.get("id"));
        f.put("favoriteable_type", favoriteType(type));
        f.put("favoriteable_id", favoriteableId);
        favorites.add(f);
        return f;
    }

    /** Removes the user's favourites of x (the favourited thing's id), or else the favourite with id x. */
    public int deleteFavorite(JSONObject user, long x, String type) {
        int removed = removeFavorites(user, "favoriteable_id", x, type);
        return removed > 0 ? removed : removeFavorites(user, "id", x, null);
    }

    private int removeFavorites(JSONObject user, String key, long x, String type) {
        int removed = 0;
        for (Iterator<JSONObject> it = favorites.iterator(); it.hasNext(); ) {
            JSONObject f = it.next();
            if (f.getLongValue("user_id") == user.getLongValue("id") && f.getLongValue(key) == x
                    && (type == null || favoriteType(type).equals(f.getString("favoriteable_type")))) {
                it.remove();
                removed++;
            }
        }
        return removed;
    }

    void setFavorite(JSONObject user, String type, long id, boolean on) {
        if (on) addFavorite(user, type, id); else removeFavorites(user, "favoriteable_id", id, type);
    }

    // Conversations and messages

    public JSONArray conversations(long userId) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject c : conversations) if (has(c.getJSONArray("participants"), userId)) rows.add(c);
        rows.sort(Comparator.comparingLong((JSONObject c) -> c.getLongValue("updated_at")).reversed());
        return new JSONArray(new ArrayList<Object>(rows));
    }

    public JSONObject conversation(long userId, long id) {
        JSONObject c = byId(conversations, id);
        return c != null && has(c.getJSONArray("participants"), userId) ? c : null;
    }

    /** Appends a message from the user to the other participant, and tells that one. */
    public JSONObject reply(JSONObject user, JSONObject c, String body) {
        long me = user.getLongValue("id"), peer = 0, t = now();
        JSONArray participants = c.getJSONArray("participants");
        for (int i = 0; i < participants.size() && peer == 0; i++) if (participants.getLongValue(i) != me) peer = participants.getLongValue(i);
        JSONObject m = new JSONObject(true);
        m.put("id", nextId++);
        m.put("sender_id", me);
        m.put("receiver_id", peer);
        m.put("subject", c.get("subject"));
        m.put("body", body);
        m.put("created_at", t);
        m.put("updated_at", t);
        c.getJSONArray("messages").add(m);
        c.put("updated_at", t);
        String text = user.getString("nickname") + " wrote: " + c.getString("subject");
        notify(peer, "message", "wtcom://conversations/" + c.get("id"), "New message", text, user.getString("profile_image"));
        return c;
    }

    /** A new conversation with the receiver (0: the user's trainer), null when there is none. */
    public JSONObject ask(JSONObject user, String subject, String body, long receiverId) {
        JSONObject receiver = user(receiverId > 0 ? receiverId : user.getLongValue("trainer_id"));
        if (receiver == null || receiver == user) return null;
        long t = now();
        JSONObject c = new JSONObject(true);
        c.put("id", nextId++);
        c.put("subject", subject == null ? "" : subject);
        JSONArray participants = new JSONArray();
        participants.add(user.get("id"));
        participants.add(receiver.get("id"));
        c.put("participants", participants);
        c.put("messages", new JSONArray());
        c.put("created_at", t);
        conversations.add(c);
        return reply(user, c, body == null ? "" : body);
    }

    // Notifications

    public void notify(long userId, String type, String link, String header, String text, String image) {
        JSONObject n = new JSONObject(true);
        lastNotification = Math.max(now(), lastNotification + 1);
        n.put("user_id", userId);
        n.put("time", lastNotification);
        n.put("read", false);
        n.put("type", type);
        n.put("link", link);
        n.put("string", text);
        n.put("display", text);
        n.put("header", header);
        n.put("awardtext", "");
        n.put("level", 0);
        n.put("userimage", image == null ? "" : image.replace("http:", ""));
        notifications.add(n);
    }

    public JSONArray notifications(long userId) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject n : notifications) if (n.getLongValue("user_id") == userId) rows.add(n);
        rows.sort(Comparator.comparingLong((JSONObject n) -> n.getLongValue("time")).reversed());
        return new JSONArray(new ArrayList<Object>(rows));
    }

    public int markRead(long userId, long from, long to) {
        int marked = 0;
        for (JSONObject n : notifications) {
            long time = n.getLongValue("time");
            if (n.getLongValue("user_id") == userId && time >= from && time <= to) {
                n.put("read", true);
                marked++;
            }
        }
        return marked;
    }

    // Search

    public JSONObject search(List<String> types, String term, int limit) {
        String t = term == null ? "" : term.toLowerCase();
        JSONObject results = new JSONObject(true);
        if (types.isEmpty() || types.contains("user")) {
            JSONArray a = new JSONArray();
            for (JSONObject u : users) {
                JSONObject p = publicUser(u);
                if (!(p.getString("nickname") + " " + p.getString("display_name")).toLowerCase().contains(t)) continue;
                JSONObject json = new JSONObject(true);
                json.put("slug", u.get("nickname"));
                json.put("image", u.getString("profile_image").replace("http:", ""));
                json.put("name", p.get("display_name"));
                a.add(hit(u.get("id"), u.getString("nickname"), json));
            }
            results.put("user", limit(a, limit));
        }
        if (types.isEmpty() || types.contains("gym")) {
            JSONArray a = new JSONArray();
            for (JSONObject g : gyms) {
                if ((g.getString("name") + " " + g.getString("city")).toLowerCase().contains(t)) a.add(hit(g.get("id"), g.getString("name"), g));
            }
            results.put("gym", limit(a, limit));
        }
        JSONObject o = new JSONObject(true);
        o.put("term", term);
        o.put("results", results);
        return o;
    }

    private static JSONObject hit(Object id, String term, JSONObject json) {
        JSONObject h = new JSONObject(true);
        h.put("id", id);
        h.put("term", term);
        h.put("score", 1);
        JSONObject data = new JSONObject(true);
        data.put("json", json);
        h.put("data", data);
        return h;
    }

    private static JSONArray limit(JSONArray a, int limit) {
        while (limit > 0 && a.size() > limit) a.remove(a.size() - 1);
        return a;
    }

    // Questions, devices, RunKeeper

    public JSONObject addQuestion(JSONObject user, long questionId, JSONObject input) {
        JSONObject q = new JSONObject(true);
        q.putAll(input);
        q.put("id", nextId++);
        q.put("user_id", user.get("id"));
        q.put("created_at", now());
        if (questionId == 0) {
            q.put("comments", new JSONArray());
            questions.add(q);
            return q;
        }
        JSONObject parent = byId(questions, questionId);
        if (parent == null) return null;
        parent.getJSONArray("comments").add(q);
        return parent;
    }

    /** Keeps an uploaded picture of the user; returns its address. */
    public String putImage(long userId, byte[] data) {
        String name = "user_" + userId + "_" + (nextId++) + ".jpg";
        images.put(name, data);
        return web + "/images/" + name;
    }

    /** A code that the authorize step issues; the token exchange takes it once. */
    public String runkeeperCode() {
        String code = Long.toHexString(System.nanoTime());
        rkCodes.add(code);
        return code;
    }

    public boolean useRunkeeperCode(String code) {
        return rkCodes.remove(code);
    }

    public String runkeeperToken() {
        String token = "rk-" + UUID.randomUUID();
        rkTokens.put(token, runkeeper.getLong("user_id"));
        return token;
    }
}
