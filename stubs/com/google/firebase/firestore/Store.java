// Stand-in for the Firebase Firestore SDK (not served): the in-memory documents and listeners.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

/**
 * Documents by full path, each a map that is replaced, never changed in place, on every write.
 * Writes apply at once; Tasks and listener snapshots are delivered later on the main thread.
 */
final class Store {
    private static final Random RANDOM = new Random();
    private static Store instance;

    private final Map<String, Map<String, Object>> docs = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    /** The process-wide store, loading the seed file on first use. */
    static synchronized Store get() {
        if (instance == null) {
            Store store = new Store();
            String seed = System.getProperty("stub.firestore.seed");
            if (seed != null) {
                store.load(seed);
            }
            instance = store;
        }
        return instance;
    }

    static synchronized void reset() {
        if (instance != null) {
            for (Registration r : instance.registrations) {
                r.active = false;
            }
        }
        instance = null;
    }

    // ---- reads and writes ----

    synchronized Map<String, Object> read(String path) {
        return docs.get(path);
    }

    synchronized void set(String path, Map<String, Object> data) {
        Map<String, Object> doc = new HashMap<>();
        put(doc, data);
        docs.put(path, doc);
        changed(path);
    }

    /** Returns false (and changes nothing) if the document does not exist. */
    synchronized boolean update(String path, Map<String, Object> data) {
        Map<String, Object> old = docs.get(path);
        if (old == null) {
            return false;
        }
        Map<String, Object> doc = new HashMap<>(old);
        put(doc, data);
        docs.put(path, doc);
        changed(path);
        return true;
    }

    synchronized void delete(String path) {
        if (docs.remove(path) != null) {
            changed(path);
        }
    }

    /** Documents directly in the query's collection that match it, in query order. */
    synchronized List<QueryDocumentSnapshot> run(final Query query) {
        List<QueryDocumentSnapshot> result = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
            if (parent(e.getKey()).equals(query.path) && query.matches(e.getValue())) {
                result.add(new QueryDocumentSnapshot(e.getKey(), e.getValue()));
            }
        }
        Collections.sort(result, query::compare);
        return result;
    }

    /** Stores each field as a copy; an increment adds to the current number (missing counts as 0). */
    private static void put(Map<String, Object> doc, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            Object old = doc.get(e.getKey());
            if (v instanceof FieldValue && ((FieldValue) v).increment != null && old instanceof Number) {
                Number add = ((FieldValue) v).increment;
                if (old instanceof Long && add instanceof Long) {
                    v = (Long) old + (Long) add;
                } else {
                    v = ((Number) old).doubleValue() + add.doubleValue();
                }
            }
            doc.put(e.getKey(), copy(v));
        }
    }

    /**
     * A value as Firestore stores it: whole numbers as Long, other numbers as Double, lists as
     * ArrayList and maps as HashMap (deep copies), Date and serverTimestamp() as Timestamp.
     */
    static Object copy(Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return ((Number) v).longValue();
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof Date) {
            return new Timestamp((Date) v);
        }
        if (v instanceof FieldValue) {
            Number add = ((FieldValue) v).increment;
            // serverTimestamp() takes the device clock at once, while the SDK uses the server's
            // time.
            return add == null ? Timestamp.now() : copy(add);
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) v) {
                list.add(copy(o));
            }
            return list;
        }
        if (v instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                map.put(String.valueOf(e.getKey()), copy(e.getValue()));
            }
            return map;
        }
        return v;
    }

    /** whereEqualTo equality: numbers by value (1 == 1.0), anything else with equals. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number && !(a instanceof Long && b instanceof Long)) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return Objects.equals(a, b);
    }

    /** orderBy order: null, booleans, numbers, timestamps, strings, then other values (as equal). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        int c = rank(a) - rank(b);
        if (c != 0 || a == null) {
            return c;
        }
        if (a instanceof Number && !(a instanceof Long && b instanceof Long)) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        // Rank 5 values (lists, maps, GeoPoint and others) tie here, while Firestore orders them
        // by type and then by value.
        return rank(a) < 5 ? ((Comparable) a).compareTo(b) : 0;
    }

    private static int rank(Object v) {
        return v == null ? 0 : v instanceof Boolean ? 1 : v instanceof Number ? 2
                : v instanceof Timestamp ? 3 : v instanceof String ? 4 : 5;
    }

    // ---- listeners ----

    private final class Registration implements ListenerRegistration {
        final String path;
        final Query query;
        final EventListener<Object> listener;
        /** Last computed result: document fields, or the query's document list. */
        Object last;
        volatile boolean active = true;

        Registration(String path, Query query, EventListener<Object> listener) {
            this.path = path;
            this.query = query;
            this.listener = listener;
        }

        @Override
        public void remove() {
            active = false;
            synchronized (Store.this) {
                registrations.remove(this);
            }
        }
    }

    /** Listens to the document at path (query null) or to the query over collection path. */
    @SuppressWarnings("unchecked")
    synchronized ListenerRegistration listen(String path, Query query, EventListener<?> listener) {
        Registration r = new Registration(path, query, (EventListener<Object>) listener);
        r.last = query == null ? null : Collections.<QueryDocumentSnapshot>emptyList();
        registrations.add(r);
        refresh(r, true);
        return r;
    }

    private void changed(String path) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.query == null ? r.path.equals(path) : r.path.equals(parent(path))) {
                refresh(r, false);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void refresh(final Registration r, boolean first) {
        final Object snapshot;
        if (r.query == null) {
            Map<String, Object> doc = docs.get(r.path);
            if (!first && Objects.equals(doc, r.last)) {
                return;
            }
            r.last = doc;
            snapshot = new DocumentSnapshot(r.path, doc);
        } else {
            List<QueryDocumentSnapshot> docs = run(r.query);
            List<DocumentChange> changes = diff((List<QueryDocumentSnapshot>) r.last, docs, r.query);
            if (!first && changes.isEmpty()) {
                return;
            }
            r.last = docs;
            snapshot = new QuerySnapshot(docs, changes);
        }
        post(() -> {
            if (r.active) {
                r.listener.onEvent(snapshot, null);
            }
        });
    }

    /**
     * Changes turning the old result into the new one: removals first, then additions and
     * modifications in new order. Each index counts the list as left by the changes before it,
     * so applying them one by one (remove at oldIndex, insert at newIndex) yields the new list.
     */
    static List<DocumentChange> diff(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after,
                                     Query query) {
        Map<String, QueryDocumentSnapshot> old = new HashMap<>();
        Map<String, QueryDocumentSnapshot> now = new HashMap<>();
        for (QueryDocumentSnapshot d : before) {
            old.put(d.path, d);
        }
        for (QueryDocumentSnapshot d : after) {
            now.put(d.path, d);
        }
        List<DocumentChange> changes = new ArrayList<>();
        List<QueryDocumentSnapshot> list = new ArrayList<>(before);
        for (QueryDocumentSnapshot d : before) {
            if (!now.containsKey(d.path)) {
                int i = indexOf(list, d.path);
                list.remove(i);
                changes.add(new DocumentChange(DocumentChange.Type.REMOVED, d, i, -1));
            }
        }
        for (QueryDocumentSnapshot d : after) {
            QueryDocumentSnapshot o = old.get(d.path);
            if (o != null && o.data.equals(d.data)) {
                continue;
            }
            int from = -1;
            if (o != null) {
                from = indexOf(list, d.path);
                list.remove(from);
            }
            int to = 0;
            while (to < list.size() && query.compare(list.get(to), d) < 0) {
                to++;
            }
            list.add(to, d);
            changes.add(new DocumentChange(o == null ? DocumentChange.Type.ADDED
                    : DocumentChange.Type.MODIFIED, d, from, to));
        }
        return changes;
    }

    private static int indexOf(List<QueryDocumentSnapshot> list, String path) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).path.equals(path)) {
                return i;
            }
        }
        throw new IllegalStateException(path);
    }

    // ---- paths, ids, tasks ----

    /** Joins base and relative path; the result must have an odd (parity 1) or even number of segments. */
    static String path(String base, String relative, int parity) {
        if (relative == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        String path = base == null ? relative : base + "/" + relative;
        String[] segments = path.split("/", -1);
        boolean valid = segments.length % 2 == parity;
        for (String s : segments) {
            valid &= !s.isEmpty();
        }
        if (!valid) {
            throw new IllegalArgumentException("Invalid " + (parity == 0 ? "document" : "collection")
                    + " path: " + path);
        }
        return path;
    }

    private static String parent(String path) {
        return path.substring(0, path.lastIndexOf('/'));
    }

    static String newId() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            id.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return id.toString();
    }

    /** A Task completed later on the main thread, with the result or else the error. */
    static <T> Task<T> task(final T result, final Exception error) {
        final TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            if (error != null) {
                source.setException(error);
            } else {
                source.setResult(result);
            }
        });
        return source.getTask();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // ---- seed ----

    /** Loads {"full/document/path": {fields}, ...}; see json() for the value forms. */
    @SuppressWarnings("unchecked")
    private void load(String file) {
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(Paths.get(file)),
                    StandardCharsets.UTF_8));
            for (Iterator<String> it = root.keys(); it.hasNext(); ) {
                String path = it.next();
                docs.put(path(null, path, 0), (Map<String, Object>) json(root.getJSONObject(path)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot load Firestore seed " + file, e);
        }
    }

    /** JSON value to stored value; {"$geopoint": [lat, lng]} and {"$timestamp": "ISO-8601"} are special. */
    private static Object json(Object v) throws JSONException {
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(json(array.get(i)));
            }
            return list;
        }
        if (v instanceof JSONObject) {
            JSONObject o = (JSONObject) v;
            if (o.length() == 1 && o.has("$geopoint")) {
                JSONArray p = o.getJSONArray("$geopoint");
                return new GeoPoint(p.getDouble(0), p.getDouble(1));
            }
            if (o.length() == 1 && o.has("$timestamp")) {
                Instant t = Instant.parse(o.getString("$timestamp"));
                return new Timestamp(t.getEpochSecond(), t.getNano());
            }
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String key = it.next();
                map.put(key, json(o.get(key)));
            }
            return map;
        }
        return v == JSONObject.NULL ? null : copy(v);
    }
}
