/*
 * Wraps either Android's built-in SQLite helper or an SQLCipher helper, chosen once in the
 * constructor by useAndroidSqLite(), and routes opening, closing, creation and upgrades through
 * whichever one was built. Only one of the two inner helper fields is ever set, and every public
 * method branches on whether the Android one is non-null. Create and upgrade callbacks from the
 * inner helper are wrapped in the adapter SQLiteDatabase and handed to the subclass's abstract
 * onCreate and onUpgrade. On the cipher path, getCipherPassword() supplies the key on each open,
 * and migrationToCipher rewrites an existing plain database file into an encrypted one under the
 * same name.
 */
package cn.rongcloud.rce.lib.db.adapter;

import android.content.Context;

import cn.rongcloud.rce.lib.log.RceLog;

import java.io.File;
import java.io.IOException;

/**
 * 对 SQLiteOpenHelper 的封装，使用 SQLCipher 实现 sqlite 数据库的加密操作。
 */
public abstract class SQLiteOpenHelper {

    protected static final String TAG = "SQLiteOpenHelper";

    /**
     * Set only when useAndroidSqLite() returned true at construction; whether it is null is how
     * every other method picks the backend.
     */
    private android.database.sqlite.SQLiteOpenHelper sqLiteOpenHelper;
    /**
     * Set only on the SQLCipher path, so it is non-null exactly when sqLiteOpenHelper is null.
     */
    private net.sqlcipher.database.SQLiteOpenHelper cipherSqLiteOpenHelper;

    /**
     * Create a helper object to create, open, and/or manage a database. The
     * database is not actually created or opened until getWritableDatabase()
     * or getReadableDatabase() is called.
     *
     * @param context to use to open or create the database
     * @param name    of the database file
     * @param version number of the database (starting at 1)
     */
    public SQLiteOpenHelper(Context context, String name, int version) {
        // useAndroidSqLite() is called from inside this constructor, before any subclass field
        // initializers have run, so its answer must not depend on subclass instance state.
        if (useAndroidSqLite()) {
            sqLiteOpenHelper = new android.database.sqlite.SQLiteOpenHelper(
                    context, name, null, version) {
                @Override
                public void onCreate(android.database.sqlite.SQLiteDatabase sqLiteDatabase) {
                    // Each callback wraps the raw platform database in a new adapter
                    // SQLiteDatabase before passing it to the subclass, so subclasses only ever
                    // see the adapter type.
                    SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(sqLiteDatabase));
                }

                @Override
                public void onUpgrade(android.database.sqlite.SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                    SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(sqLiteDatabase), oldVersion, newVersion);
                }
            };
        } else {
            // The SQLCipher native libraries are loaded before the cipher helper is created,
            // because cipher databases cannot be opened until they are loaded.
            net.sqlcipher.database.SQLiteDatabase.loadLibs(context);
            cipherSqLiteOpenHelper = new net.sqlcipher.database.SQLiteOpenHelper(
                    context, name, null, version) {
                @Override
                public void onCreate(net.sqlcipher.database.SQLiteDatabase sqLiteDatabase) {
                    SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(sqLiteDatabase));
                }

                @Override
                public void onUpgrade(net.sqlcipher.database.SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                    SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(sqLiteDatabase), oldVersion, newVersion);
                }
            };
        }
    }

    /**
     * Read in the constructor and again in migrationToCipher, so the answer should stay the same
     * for the helper's whole lifetime.
     */
    protected abstract boolean useAndroidSqLite();

    /**
     * Called on every open on the cipher path and never on the Android path; it must return the
     * key the file was encrypted with, such as the password given to migrationToCipher.
     */
    protected abstract String getCipherPassword();

    /**
     * 参见：SQLiteOpenHelper#getWritableDatabase()
     */
    public SQLiteDatabase getWritableDatabase() {
        if (sqLiteOpenHelper != null) {
            return new SQLiteDatabase(sqLiteOpenHelper.getWritableDatabase());
        } else {
            // The password is fetched again on each call rather than stored in this helper.
            return new SQLiteDatabase(cipherSqLiteOpenHelper.getWritableDatabase(getCipherPassword()));
        }
    }

    /**
     * 参见：SQLiteOpenHelper#getReadableDatabase()
     */
    public SQLiteDatabase getReadableDatabase() {
        if (sqLiteOpenHelper != null) {
            return new SQLiteDatabase(sqLiteOpenHelper.getReadableDatabase());
        } else {
            return new SQLiteDatabase(cipherSqLiteOpenHelper.getReadableDatabase(getCipherPassword()));
        }
    }

    /**
     * 参见: SQLiteOpenHelper#close()
     */
    public void close() {
        if (sqLiteOpenHelper != null) {
            sqLiteOpenHelper.close();
        } else {
            cipherSqLiteOpenHelper.close();
        }
    }

    /**
     * 参见: SQLiteOpenHelper#onCreate(SQLiteDatabase)
     */
    public abstract void onCreate(SQLiteDatabase db);

    /**
     * 参见：SQLiteOpenHelper#onUpgrade(SQLiteDatabase, int, int)
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * 将旧的非加密数据库迁移到 SQLCipher 数据库。
     *
     * @param dbName 要迁移数据库名称。
     * @param password 加密秘钥。
     */
    public void migrationToCipher(Context context, String dbName, String password) throws IOException{
        // Returns early on the Android backend, or when needMigration finds no file that opens
        // with an empty password.
        if(useAndroidSqLite() || !needMigration(context, dbName)){
            return;
        }

        File oldFile = context.getDatabasePath(dbName);
        if(!oldFile.exists()){
            return;
        }

        // 创建临时数据库文件用于加密同步使用。
        File encryptedFile = File.createTempFile("sqlCipherUtils", "tmp", context.getCacheDir());
        String oldPath = oldFile.getAbsolutePath();
        String newPath = encryptedFile.getAbsolutePath();
        // The plain file is opened through SQLCipher with an empty password, so an encrypted copy
        // can be attached to it and exported into.
        net.sqlcipher.database.SQLiteDatabase plainDB = net.sqlcipher.database.SQLiteDatabase.openDatabase(oldPath, "", null, net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE);
        // Single quotes in the password are doubled so the key stays inside its SQL string
        // literal; for example, a key of ab'c is written as 'ab''c'.
        plainDB.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", newPath, password.replace("'", "''")));
        // sqlcipher_export copies the main database's schema and data into the attached encrypted
        // database.
        plainDB.rawExecSQL("SELECT sqlcipher_export('encrypted')");
        plainDB.rawExecSQL("DETACH DATABASE encrypted;");

        // The schema version is read from the plain file and then set on the encrypted file below,
        // so the helper compares against the same version after the swap and does not run onCreate
        // or onUpgrade again.
        int version = plainDB.getVersion();
        plainDB.close();

        // Reopening the new file with the password lets the version be written into the encrypted
        // database.
        net.sqlcipher.database.SQLiteDatabase cipherDB = net.sqlcipher.database.SQLiteDatabase.openDatabase(newPath, password, null, net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE);
        cipherDB.setVersion(version);
        cipherDB.close();

        // The original is deleted first, and the encrypted temp file is then moved onto its path,
        // so later opens find the encrypted database under the same name.
        oldFile.delete();
        encryptedFile.renameTo(oldFile);
    }

    /**
     * 判断指定数据库是否需要迁移
     */
    private boolean needMigration(Context context, String dbName){
        // The result is true only for a file that exists and opens with an empty password; any
        // exception from that open is logged and leaves the result false.
        boolean needMigration = false;
        File oldFile = context.getDatabasePath(dbName);
        if(oldFile.exists()){
            try {
                net.sqlcipher.database.SQLiteDatabase.openDatabase(oldFile.getAbsolutePath(), "", null, net.sqlcipher.database.SQLiteDatabase.OPEN_READWRITE).close();
                // 打开成功，表示需要进行数据迁移。
                needMigration = true;
            }catch (Exception e) {
                RceLog.e(TAG, e.toString());
            }
        }

        RceLog.d(TAG, "needMigration = "+needMigration);
        return needMigration;
    }
}
