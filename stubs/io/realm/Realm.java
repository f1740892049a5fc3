// Stand-in for Realm (its native libraries and bytecode transformer don't run here): rows per model
// class, kept in memory and written as JSON to default.realm in the app's files folder on each commit,
// read back by init. Queries hand out the stored rows; copyToRealm stores a copy of what it is given,
// copyFromRealm hands out a copy of a row.
package io.realm;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.realm.annotations.PrimaryKey;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm {
    private static final Gson GSON = new Gson();
    private static Realm sDefault;
    private final Map<Class<?>, List<RealmObject>> mTables = new LinkedHashMap<>();
    private final File mFile;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(File file) {
        mFile = file;
    }

    public static synchronized void init(Context context) {
        sDefault = new Realm(new File(context.getFilesDir(), "default.realm"));
        if (!sDefault.mFile.exists()) return;
        try (Reader in = new FileReader(sDefault.mFile)) {
            JsonObject tables = JsonParser.parseReader(in).getAsJsonObject();
            for (String name : tables.keySet()) {
                Class<? extends RealmObject> type = Class.forName(name).asSubclass(RealmObject.class);
                for (JsonElement row : tables.getAsJsonArray(name)) {
                    sDefault.table(type).add(GSON.fromJson(row, type));
                }
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot read " + sDefault.mFile, e);
        }
    }

    /**
     * Returns the same instance each time, with no reference count or close, unlike Realm.
     */
    public static synchronized Realm getDefaultInstance() {
        if (sDefault == null) throw new IllegalStateException("Call Realm.init(Context) first");
        return sDefault;
    }

    List<RealmObject> table(Class<?> type) {
        return mTables.computeIfAbsent(type, t -> new ArrayList<>());
    }

    static Object field(Object row, String name) {
        try {
            Field field = row.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + name + " in " + row.getClass(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(table(type));
    }

    /**
     * Does nothing here; Realm takes the write lock and throws if a transaction is already open on
     * the thread.
     */
    public void beginTransaction() {
    }

    public void commitTransaction() {
        JsonObject tables = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmObject>> table : mTables.entrySet()) {
            tables.add(table.getKey().getName(), GSON.toJsonTree(table.getValue()));
        }
        try (Writer out = new FileWriter(mFile)) {
            GSON.toJson(tables, out);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + mFile, e);
        }
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        transaction.execute(this);
        commitTransaction();
    }

    public <E extends RealmObject> E copyFromRealm(E object) {
        return (E) GSON.fromJson(GSON.toJson(object), object.getClass());
    }

    /**
     * A second row with the same primary key is simply added here; Realm throws for it.
     */
    public <E extends RealmObject> E copyToRealm(E object) {
        E copy = copyFromRealm(object);
        table(object.getClass()).add(copy);
        return copy;
    }

    /**
     * A class with no PrimaryKey field just gets the row added here; Realm throws
     * IllegalArgumentException.
     */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        for (Field key : object.getClass().getDeclaredFields()) {
            if (key.isAnnotationPresent(PrimaryKey.class)) {
                Object value = field(object, key.getName());
                table(object.getClass()).removeIf(row -> Objects.equals(field(row, key.getName()), value));
            }
        }
        return copyToRealm(object);
    }
}
