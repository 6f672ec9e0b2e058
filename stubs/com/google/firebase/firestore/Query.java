// Stand-in for the Firebase Firestore SDK (not served): filters and order over one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds immutable queries over the direct documents of one collection in the in-memory store;
 * unlike Firestore, get() and listeners here never report an error, so a query that would need a
 * composite index still succeeds.
 */
public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    /** Path of the collection whose direct documents are queried. */
    final String path;
    /** Pairs {field, value} of whereEqualTo. */
    private final List<Object[]> filters;
    /** Pairs {field, Direction} of orderBy. */
    private final List<Object[]> orders;

    Query(String path) {
        this(path, Collections.<Object[]>emptyList(), Collections.<Object[]>emptyList());
    }

    private Query(String path, List<Object[]> filters, List<Object[]> orders) {
        this.path = path;
        this.filters = filters;
        this.orders = orders;
    }

    public Query whereEqualTo(String field, Object value) {
        return new Query(path, plus(filters, field, Store.copy(value)), orders);
    }

    /** Documents lacking the field are left out. */
    public Query orderBy(String field, Direction direction) {
        return new Query(path, filters, plus(orders, field, direction));
    }

    private static List<Object[]> plus(List<Object[]> list, String field, Object value) {
        List<Object[]> copy = new ArrayList<>(list);
        copy.add(new Object[] {field, value});
        return copy;
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = Store.get().run(this);
        return Store.task(new QuerySnapshot(docs,
                Store.diff(Collections.<QueryDocumentSnapshot>emptyList(), docs, this)), null);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return addSnapshotListener(MetadataChanges.EXCLUDE, listener);
    }

    public ListenerRegistration addSnapshotListener(MetadataChanges metadataChanges,
                                                    EventListener<QuerySnapshot> listener) {
        return Store.get().listen(path, this, listener);
    }

    boolean matches(Map<String, Object> data) {
        for (Object[] f : filters) {
            if (!data.containsKey(f[0]) || !Store.same(data.get(f[0]), f[1])) {
                return false;
            }
        }
        for (Object[] o : orders) {
            if (!data.containsKey(o[0])) {
                return false;
            }
        }
        return true;
    }

    /** Result order: the orderBy fields, then the document id (in the last direction given). */
    int compare(DocumentSnapshot a, DocumentSnapshot b) {
        boolean descending = false;
        for (Object[] o : orders) {
            descending = o[1] == Direction.DESCENDING;
            int c = Store.compare(a.data.get(o[0]), b.data.get(o[0]));
            if (c != 0) {
                return descending ? -c : c;
            }
        }
        int c = a.path.compareTo(b.path);
        return descending ? -c : c;
    }
}
