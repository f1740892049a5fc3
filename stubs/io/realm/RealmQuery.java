// Stand-in for Realm's RealmQuery: filters the stored rows of one class by field values (see Realm).
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final List<E> mRows;

    @SuppressWarnings("unchecked")
    RealmQuery(List<RealmObject> table) {
        mRows = new ArrayList<>((List<E>) (List<?>) table);
    }

    public RealmQuery<E> equalTo(String fieldName, Object value) {
        mRows.removeIf(row -> !Objects.equals(Realm.field(row, fieldName), value));
        return this;
    }

    public long count() {
        return mRows.size();
    }

    public E findFirst() {
        return mRows.isEmpty() ? null : mRows.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(mRows);
    }
}
