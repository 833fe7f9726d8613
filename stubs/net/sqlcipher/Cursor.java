// Stands in for SQLCipher's net.sqlcipher.Cursor: the framework Cursor, with the column-type
// constants the app reads through this name.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
    int FIELD_TYPE_NULL = android.database.Cursor.FIELD_TYPE_NULL;
    int FIELD_TYPE_INTEGER = android.database.Cursor.FIELD_TYPE_INTEGER;
    int FIELD_TYPE_FLOAT = android.database.Cursor.FIELD_TYPE_FLOAT;
    int FIELD_TYPE_STRING = android.database.Cursor.FIELD_TYPE_STRING;
    int FIELD_TYPE_BLOB = android.database.Cursor.FIELD_TYPE_BLOB;
}
