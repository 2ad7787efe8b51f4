/*
 * Stand-in for xUtils 2's DbUtils, which no registry serves; does real SQLite work through
 * android.database.sqlite. A model class maps to the table its @Table names, made on first use:
 * an "_id" INTEGER PRIMARY KEY AUTOINCREMENT bound to the class's _id field, plus one column per
 * @Column field (String as TEXT; int, long, boolean and Date as INTEGER, a Date as epoch millis).
 * Values are always bound as parameters.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {

    public interface DbUpgradeListener {
        void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
    }

    private static final String ID = "_id";

    private final SQLiteDatabase db;
    private final Set<String> tables = new HashSet<String>();

    private DbUtils(SQLiteDatabase db) {
        this.db = db;
    }

    /** Opens (creating if needed) the database; on a version change the listener runs first. */
    public static DbUtils create(Context context, String dbName, int dbVersion, final DbUpgradeListener listener) {
        // A lower version makes SQLiteOpenHelper run its default onDowngrade, which throws. xUtils
        // instead calls the listener for any version change. With no listener, an upgrade here
        // leaves the tables as they were, whereas xUtils drops them.
        return new DbUtils(new SQLiteOpenHelper(context, dbName, null, dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                if (listener != null) {
                    listener.onUpgrade(db, oldVersion, newVersion);
                }
            }
        }.getWritableDatabase());
    }

    public void save(Object entity) throws DbException {
        String table = table(entity.getClass());
        try {
            // This save writes the new row id back into _id. xUtils's save leaves the id alone,
            // and its saveBindingId is the call that sets it.
            setId(entity, db.insertOrThrow(table, null, values(entity)));
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Inserts an entity whose _id is unset (0), else replaces the row with its _id. */
    public void saveOrUpdate(Object entity) throws DbException {
        long id = getId(entity);
        if (id <= 0) {
            save(entity);
            return;
        }
        String table = table(entity.getClass());
        ContentValues values = values(entity);
        values.put(ID, id);
        try {
            db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void saveOrUpdateAll(List<?> entities) throws DbException {
        db.beginTransaction();
        try {
            for (Object entity : entities) {
                saveOrUpdate(entity);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public <T> T findFirst(Selector selector) throws DbException {
        List<T> list = findAll(selector.limit(1));
        return list.isEmpty() ? null : list.get(0);
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        Class<T> type = (Class<T>) selector.getEntityType();
        String sql = selector.toSql(table(type));
        List<T> list = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, selector.getArgs());
            while (cursor.moveToNext()) {
                list.add(read(cursor, type));
            }
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    /** Deletes the entity's row by its _id; null deletes nothing. */
    public void delete(Object entity) throws DbException {
        if (entity == null) {
            return;
        }
        String table = table(entity.getClass());
        try {
            db.delete(table, "\"" + ID + "\" = ?", new String[] {String.valueOf(getId(entity))});
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    public void deleteAll(List<?> entities) throws DbException {
        for (Object entity : entities) {
            delete(entity);
        }
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        String table = table(entityType);
        try {
            db.delete(table, null, null);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** A value as bound to SQL: a Date as epoch millis, a boolean as 1/0. */
    public static Object sqlValue(Object value) {
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        return value;
    }

    /** The class's table name, creating the table on its first use. */
    private synchronized String table(Class<?> type) throws DbException {
        Table table = type.getAnnotation(Table.class);
        // A class without @Table throws here, whereas xUtils falls back to a table name built from
        // the class name.
        if (table == null) {
            throw new DbException("No @Table on " + type.getName());
        }
        if (!tables.contains(table.name())) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table.name())
                    .append("\" (\"").append(ID).append("\" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : fields(type)) {
                if (!field.getName().equals(ID)) {
                    sql.append(", \"").append(column(field)).append(field.getType() == String.class ? "\" TEXT" : "\" INTEGER");
                }
            }
            try {
                db.execSQL(sql.append(')').toString());
            } catch (SQLException e) {
                throw new DbException(e);
            }
            tables.add(table.name());
        }
        return table.name();
    }

    /** The @Column fields and the _id field of the class and its superclasses. */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                // Only @Column fields and a field named _id are mapped here. xUtils maps every
                // supported field not marked @Transient, and also takes a field named id, or one
                // marked @Id, as the key.
                if (field.isAnnotationPresent(Column.class) || field.getName().equals(ID)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static String column(Field field) {
        return field.getName().equals(ID) ? ID : field.getAnnotation(Column.class).column();
    }

    private static Field idField(Class<?> type) {
        for (Field field : fields(type)) {
            if (field.getName().equals(ID)) {
                return field;
            }
        }
        return null;
    }

    private static long getId(Object entity) throws DbException {
        Field field = idField(entity.getClass());
        try {
            return field == null ? 0 : ((Number) field.get(entity)).longValue();
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static void setId(Object entity, long id) throws DbException {
        Field field = idField(entity.getClass());
        try {
            if (field == null) {
                return;
            }
            if (field.getType() == long.class || field.getType() == Long.class) {
                field.set(entity, id);
            } else {
                field.set(entity, (int) id);
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private static ContentValues values(Object entity) throws DbException {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(entity.getClass())) {
                if (field.getName().equals(ID)) {
                    continue;
                }
                Object value = sqlValue(field.get(entity));
                if (value instanceof Number) {
                    values.put(column(field), ((Number) value).longValue());
                } else {
                    values.put(column(field), value == null ? null : value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
        return values;
    }

    private static <T> T read(Cursor cursor, Class<T> type) throws DbException {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Field field : fields(type)) {
                int index = cursor.getColumnIndex(column(field));
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Class<?> t = field.getType();
                if (t == String.class) {
                    field.set(entity, cursor.getString(index));
                } else if (t == Date.class) {
                    field.set(entity, new Date(cursor.getLong(index)));
                } else if (t == boolean.class || t == Boolean.class) {
                    field.set(entity, cursor.getLong(index) != 0);
                } else if (t == long.class || t == Long.class) {
                    field.set(entity, cursor.getLong(index));
                } else {
                    field.set(entity, cursor.getInt(index));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        }
    }
}
