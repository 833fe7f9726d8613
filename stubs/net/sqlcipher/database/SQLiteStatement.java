// Stands in for SQLCipher's net.sqlcipher.database.SQLiteStatement: hands on to the framework's
// android.database.sqlite.SQLiteStatement.
package net.sqlcipher.database;

/**
 * Offers only these binds and executes; SQLCipher's statement also has bindBlob, execute and
 * simpleQueryForLong.
 */
public final class SQLiteStatement implements java.io.Closeable {
    private final android.database.sqlite.SQLiteStatement st;

    SQLiteStatement(android.database.sqlite.SQLiteStatement st) {
        this.st = st;
    }

    public void bindNull(int index) {
        st.bindNull(index);
    }

    public void bindLong(int index, long value) {
        st.bindLong(index, value);
    }

    public void bindDouble(int index, double value) {
        st.bindDouble(index, value);
    }

    public void bindString(int index, String value) {
        st.bindString(index, value);
    }

    public long executeInsert() {
        return st.executeInsert();
    }

    public int executeUpdateDelete() {
        return st.executeUpdateDelete();
    }

    @Override
    public void close() {
        st.close();
    }
}
