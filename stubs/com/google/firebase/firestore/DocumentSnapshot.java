// Stand-in for the Firebase Firestore SDK (not served): a document as read at one moment.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {
    final String path;
    /** Fields as stored (never changed in place by the store), null if the document is missing. */
    final Map<String, Object> data;

    DocumentSnapshot(String path, Map<String, Object> data) {
        this.path = path;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public DocumentReference getReference() {
        return new DocumentReference(path);
    }

    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }

    /** A copy of the fields, or null if the document is missing. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getData() {
        return (Map<String, Object>) Store.copy(data);
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    /**
     * A dotted name is one plain key here, but the SDK reads "a.b" as a nested field.
     */
    public Object get(String field) {
        return data == null ? null : Store.copy(data.get(field));
    }

    public String getString(String field) {
        return typed(field, String.class);
    }

    public Double getDouble(String field) {
        Number n = typed(field, Number.class);
        return n == null ? null : n.doubleValue();
    }

    public Date getDate(String field) {
        Timestamp t = typed(field, Timestamp.class);
        return t == null ? null : t.toDate();
    }

    public GeoPoint getGeoPoint(String field) {
        return typed(field, GeoPoint.class);
    }

    private <T> T typed(String field, Class<T> type) {
        Object v = data == null ? null : data.get(field);
        if (v != null && !type.isInstance(v)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return type.cast(v);
    }

    /**
     * Builds the class with its no-arg constructor and sets each field named like a document field;
     * Timestamps go into Date fields. Null if the document is missing.
     */
    public <T> T toObject(Class<T> type) {
        if (data == null) {
            return null;
        }
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Field f : type.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers()) && data.containsKey(f.getName())) {
                    Object v = Store.copy(data.get(f.getName()));
                    f.setAccessible(true);
                    // Apart from Timestamp to Date, values go in unconverted, but the SDK converts
                    // numbers and maps to the field's type.
                    f.set(object, v instanceof Timestamp && f.getType() == Date.class ? ((Timestamp) v).toDate() : v);
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object of class " + type.getName(), e);
        }
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{key=" + path + ", data=" + data + "}";
    }
}
