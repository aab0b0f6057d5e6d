/*
 * Keeps the signed-in user's session data in the private SharedPreferences file RceSp, and keyword
 * search history in two tables of the per-user database reached through the TaskDispatcher. It is
 * a lazily created singleton. onInit must run first, because nearly every method reads the
 * preferences it opens and the userId it loads. Cache validity needs a stored token, a cached
 * appkey that matches the configured one, an opened user database and a current user record;
 * non-visitor users also need a synced staff version. A JSON list stored under loginlist records
 * which user ids have logged in.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rce.lib.config.FeatureConfigManager;
import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.VersionHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CacheTask extends ITask {

  /**
   * Holder idiom: the JVM creates sIns when getInstance first touches this class, which makes
   * creation lazy and thread-safe.
   */
  private static class SingleTonHolder {

    private static CacheTask sIns = new CacheTask();
  }

  private CacheTask() {
  }

  public static CacheTask getInstance() {
    return SingleTonHolder.sIns;
  }

  /**
   * Keys in the RceSp file; renaming one leaves any value already stored under the old key unread.
   */
  private static final String SP_USERID = "userId";
  private static final String SP_ACCOUNT = "account";
  private static final String SP_APPKEY = "appkey";
  private static final String SP_TOKEN = "token";
  private static final String SP_DEVICEID = "deviceId";
  private static final String SP_PWD_SECURITY = "pwdSecurity";
  private static final String SP_DEBUG_MODE = "debugMode";
  private static final String SP_APK_VERSION_CODE = "versionCode";
  private static final String SP_IS_FIRST_RESET_PWD = "isFirstResetPwd";
  private static final String SP_MOBILE_ACCESS = "mobileAccess";
  private static final String SP_LAST_LOGIN_TIME = "lastLoginTime";
  public static final String RCE_SP = "RceSp";
  private static final String SP_CODE = "code";
  private static final String SP_FILE_ASSISTANT = "fileAssistant";
  private static final String SP_REFRESH_TIME = "refresh_time";
  /**
   * In-memory copy of the stored user id, loaded in onInit and updated by cacheLoginInfo and
   * getMyStaffInfo; the login-record methods compare against this copy, not the stored value.
   */
  private String userId;
  private SharedPreferences preferences;

  private static final String SP_LOGIN_LIST = "loginlist";

  @Override
  public void onInit(Context context, TaskDispatcher taskDispatcher) {
    super.onInit(context, taskDispatcher);
    preferences = context.getSharedPreferences(RCE_SP, Context.MODE_PRIVATE);
    userId = preferences.getString(SP_USERID, null);
  }

  /**
   * The in-memory id is updated first so that later login-record calls see it. commit() writes
   * synchronously, so the whole session is on disk before this returns, and the login time is
   * stamped with the current clock.
   */
  public void cacheLoginInfo(@NonNull String userId, @NonNull String account,
      @NonNull String token, String deviceId,
      int pwdSecurity, boolean mobileAccess) {
    this.userId = userId;
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(SP_USERID, userId);
    editor.putString(SP_ACCOUNT, account);
    editor.putString(SP_TOKEN, token);
    editor.putString(SP_DEVICEID, deviceId);
    editor.putInt(SP_PWD_SECURITY, pwdSecurity);
    editor.putBoolean(SP_MOBILE_ACCESS, mobileAccess);
    editor.putLong(SP_LAST_LOGIN_TIME, System.currentTimeMillis());
    editor.commit();
  }

  public void cacheToken(@NonNull String token) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(SP_TOKEN, token);
    editor.commit();
  }

  /**
   * apply() writes in the background, unlike the commit() used for the session fields.
   */
  public void cacheVersionCode(int code) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putInt(SP_APK_VERSION_CODE, code);
    editor.apply();
  }

  public void cacheAppKey(@NonNull String appkey) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(SP_APPKEY, appkey);
    editor.commit();
  }

  public String getCacheAppkey() {
    return preferences.getString(SP_APPKEY, null);
  }

  public long getLoginLastTime() {
    // 0 means no login time has been stored.
    return preferences.getLong(SP_LAST_LOGIN_TIME, 0);
  }

  public void cacheDebugMode(@NonNull boolean isDebug) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(SP_DEBUG_MODE, isDebug);
    editor.commit();
  }

  /**
   * Opens the preferences through the inherited context if onInit has not set them yet, and reads
   * the stored id rather than the field.
   */
  public String getUserId() {
    if (preferences == null) {
      preferences = context.getSharedPreferences(RCE_SP, Context.MODE_PRIVATE);
    }
    return preferences.getString(SP_USERID, null);
  }

  public String getCookie() {
    return taskDispatcher.getHttpClientHelper().getCookie();
  }

  public void cacheCode(String code) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putString(SP_CODE, code);
    editor.commit();
  }

  /**
   * Only ever writes false. getFileAssistant defaults to true, so it returns true until this
   * method has run once.
   */
  public void cacheFileAssistant() {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(SP_FILE_ASSISTANT, false);
    editor.commit();
  }

  public boolean getFileAssistant() {
    return preferences.getBoolean(SP_FILE_ASSISTANT, true);
  }

  public String getCode() {
    return preferences.getString(SP_CODE, null);
  }

  public String getToken() {
    return preferences.getString(SP_TOKEN, null);
  }

  /**
   * Synchronous check. It returns true only when the appkey test passes, initDB succeeds and a
   * current user exists. A non-visitor also needs isSyncDataEffective. For example, a visitor with
   * a matching token and appkey passes without the sync test. initDB runs even when the appkey
   * test has already failed, so the database is opened either way.
   */
  public boolean isCacheValid() {
    if (null == preferences) {
      return false;
    }
    String cacheAppKey = preferences.getString(SP_APPKEY, null);
    String token = getToken();
    boolean appKeyValid =
        !TextUtils.isEmpty(token) && !TextUtils.isEmpty(cacheAppKey) && cacheAppKey.equals(
            FeatureConfigManager.getInstance().getRongIMInfo().getAppKey());

    String cacheUserId = preferences.getString(SP_USERID, null);
    boolean isDbInit = taskDispatcher.initDB(cacheUserId);
    boolean dbValid = isDbInit;
    boolean isMe = false;
    if (isDbInit) {
      isMe = taskDispatcher.getCurrentUserInfo() != null;
      if (isMe && !UserType.VISITOR.equals(taskDispatcher.getCurrentUserInfo().getUserType())) {
        dbValid = isSyncDataEffective();
      }
      RceLog.d(TAG, "isSyncDataEffective()=" + dbValid);
    }
    return appKeyValid && dbValid && isMe;
  }

  /**
   * Applies the same rules as the synchronous check. A null preferences field or a failed initDB
   * answers false at once on the caller's thread; otherwise the rest runs on the work handler and
   * the answer is delivered from there. callback must not be null.
   */
  public void isCacheValid(final SimpleResultCallback<Boolean> callback) {
    if (null == preferences) {
      callback.onSuccess(false);
      return;
    }
    String cacheUserId = preferences.getString(SP_USERID, null);
    boolean isDbInit = taskDispatcher.initDB(cacheUserId);
    if (isDbInit) {
      taskDispatcher.getWorkHandler().post(new Runnable() {
        @Override
        public void run() {
          boolean isMe = taskDispatcher.getCurrentUserInfo() != null;
          String cacheAppKey = preferences.getString(SP_APPKEY, null);
          String token = getToken();
          boolean appKeyValid =
              !TextUtils.isEmpty(token) && !TextUtils.isEmpty(cacheAppKey) && cacheAppKey.equals(
                  FeatureConfigManager.getInstance().getRongIMInfo().getAppKey());
          RceLog.d(TAG, "isSyncDataEffective()=" + isSyncDataEffective());
          boolean result;
          result = appKeyValid && isMe;
          if (isMe && !UserType.VISITOR.equals(taskDispatcher.getCurrentUserInfo().getUserType())) {
            result = result && isSyncDataEffective();
          }
          callback.onSuccess(result);
        }
      });
    } else {
      callback.onSuccess(false);
    }
  }

  public String getDeviceId() {
    return preferences.getString(SP_DEVICEID, null);
  }

  /**
   * With no current user, it reloads the id from preferences and asks the dispatcher to open that
   * user's database, then reads the current user again; the result can still be null.
   */
  public StaffInfo getMyStaffInfo() {
    StaffInfo staff = taskDispatcher.getCurrentUserInfo();
    Log.e(TAG, "getMyStaffInfo: -->" + taskDispatcher + taskDispatcher.getCurrentUserInfo());
    if (staff == null) {
      userId = getUserId();
      taskDispatcher.initDBIfNeed(userId);
    }
    return taskDispatcher.getCurrentUserInfo();
  }


  public String getAccount() {
    return preferences.getString(SP_ACCOUNT, null);
  }


  public int getVersionCode() {
    return preferences.getInt(SP_APK_VERSION_CODE, -1);
  }

  public boolean isDebugMode() {
    return preferences.getBoolean(SP_DEBUG_MODE, false);
  }

  public int getPwdSecurity() {
    return preferences.getInt(SP_PWD_SECURITY, -1);
  }

  public boolean getMobileAccess() {
    return preferences.getBoolean(SP_MOBILE_ACCESS, true);
  }

  public void setFirstResetPwdSuccess(boolean isFirst) {
    // A null preferences field, meaning onInit has not run, is logged here instead of thrown.
    try {
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean(SP_IS_FIRST_RESET_PWD, isFirst);
      editor.apply();
    } catch (NullPointerException exception) {
      Log.e("setFirstResetPwdSuccess", "NullPointerException", exception);
    }
  }

  public void setMobileAccess(boolean access) {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putBoolean(SP_MOBILE_ACCESS, access);
    editor.commit();
  }

  /**
   * Removes the session keys but keeps account, versionCode, lastLoginTime, code, fileAssistant,
   * refresh_time and loginlist. It also drops the HTTP cookies and cancels pending requests.
   */
  public void clearAllCache() {
    RceLog.d(TAG, "clearAllCache");
    preferences.edit()
        .remove(SP_USERID)
        .remove(SP_TOKEN)
        .remove(SP_APPKEY)
        .remove(SP_DEVICEID)
        .remove(SP_DEBUG_MODE)
        .remove(SP_PWD_SECURITY)
        .remove(SP_IS_FIRST_RESET_PWD)
        .remove(SP_MOBILE_ACCESS)
        .apply();
    taskDispatcher.getHttpClientHelper().clearAllCookie();
    taskDispatcher.getHttpClientHelper().cancelAllRequest();
  }

  public void clearAccountCache() {
    // The account is cleared only here, so it survives clearAllCache.
    preferences.edit().remove(SP_ACCOUNT).apply();
  }

  /**
   * Does nothing without an open database. Each keyword is stamped with the current time, and the
   * readers sort on that time to put the newest first.
   */
  public void saveToPinSearchHistoryDb(String keyWord) {
    if (taskDispatcher.getDbHelper() != null) {
      SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
      database.beginTransaction();
      SQLiteStatement statement =
          database
              .compileStatement(
                  "INSERT OR REPLACE INTO t_pin_search_record (key_word, create_time) values(?, ?)");
      statement.bindString(1, keyWord);
      statement.bindLong(2, System.currentTimeMillis());
      statement.executeInsert();
      statement.close();
      database.setTransactionSuccessful();
      database.endTransaction();
    }
  }

  /**
   * The query and the callback both run on the work handler's thread; a null callback skips the
   * query.
   */
  public void getPinSearchHistory(final int limit, final SimpleResultCallback<List<String>> callback) {
    taskDispatcher.getWorkHandler().post(new Runnable() {
      @Override
      public void run() {
        if (null != callback) {
          List<String> result = getPinSearchHistoryFromDb(limit);
          callback.onSuccess(result);
        }
      }
    });
  }

  /**
   * Returns distinct keywords, newest first, with limit appended as a number; for example, limit 5
   * gives at most five words. Returns an empty list when no database is open.
   */
  private List<String> getPinSearchHistoryFromDb(int limit) {
    List<String> list = new ArrayList<>();
    if (taskDispatcher.getDbHelper() != null) {
      SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
      Cursor cursor = database.rawQuery(
          "select distinct key_word from t_pin_search_record order by create_time desc limit "
              + limit,
          null);
      try {
        while (cursor.moveToNext()) {
          String keyWord = cursor.getString(0);
          list.add(keyWord);
        }
      } finally {
        // Closing in finally releases the cursor even when a read throws.
        cursor.close();
      }
    }
    return list;
  }

  /**
   * Same as the pin version, but writes to t_search_record.
   */
  public void saveToSearchHistoryDb(String keyWord) {
    if (taskDispatcher.getDbHelper() != null) {
      SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
      database.beginTransaction();
      SQLiteStatement statement =
          database
              .compileStatement(
                  "INSERT OR REPLACE INTO t_search_record (key_word, create_time) values(?, ?)");
      statement.bindString(1, keyWord);
      statement.bindLong(2, System.currentTimeMillis());
      statement.executeInsert();
      statement.close();
      database.setTransactionSuccessful();
      database.endTransaction();
    }
  }

  /**
   * Logs and returns when no database is open; otherwise it deletes every row of the pin history
   * table in one transaction.
   */
  public void clearPinSearchHistory() {
    if (taskDispatcher.getDbHelper() == null) {
      RceLog.e(TAG, "clearPinSearchHistory db is not init");
      return;
    }

    SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
    database.beginTransaction();
    SQLiteStatement statement =
        database.compileStatement("DELETE FROM t_pin_search_record");
    statement.executeUpdateDelete();
    statement.close();
    database.setTransactionSuccessful();
    database.endTransaction();
  }

  public void getSearchHistory(final int limit, final SimpleResultCallback<List<String>> callback) {
    taskDispatcher.getWorkHandler().post(new Runnable() {
      @Override
      public void run() {
        if (null != callback) {
          List<String> result = getSearchHistoryFromDb(limit);
          callback.onSuccess(result);
        }
      }
    });
  }

  /**
   * Reads t_search_record the same way the pin reader reads its table.
   */
  private List<String> getSearchHistoryFromDb(int limit) {
    List<String> list = new ArrayList<>();
    if (taskDispatcher.getDbHelper() != null) {
      SQLiteDatabase database = taskDispatcher.getDbHelper().getWritableDatabase();
      Cursor cursor = database.rawQuery(
          "select distinct key_word from t_search_record order by create_time desc limit " + limit,
          null);
      try {
        while (cursor.moveToNext()) {
          String keyWord = cursor.getString(0);
          list.add(keyWord);
        }
      } finally {
        cursor.close();
      }
    }
    return list;
  }

  /**
   * apply() stores the current time without waiting for the write.
   */
  public void cacheRefreshTime() {
    SharedPreferences.Editor editor = preferences.edit();
    editor.putLong(SP_REFRESH_TIME, System.currentTimeMillis());
    editor.apply();
  }

  public Long getRefreshTime() {
    // Returns 0, boxed as a Long, when no refresh time has been stored.
    return preferences.getLong(SP_REFRESH_TIME, 0);
  }

  /**
   * A staff version of -1 from VersionHelper is treated as never synced, so any other value counts
   * as valid; returns false when no database is open.
   */
  public boolean isSyncDataEffective() {
    DbHelper dbHelper = taskDispatcher.getDbHelper();
    if (dbHelper != null) {
      return VersionHelper
          .getVersion(taskDispatcher.getDbHelper(), VersionHelper.ServiceType.STAFF) != -1;
    } else {
      return false;
    }
  }

  /**
   * Reads the JSON list, adds the in-memory userId if it is absent so ids are never duplicated,
   * and writes the list back with apply().
   */
  public void saveLoginRecord() {
    List<String> loginList = new ArrayList<>();
    String loginListJson = preferences.getString(SP_LOGIN_LIST, null);
    SharedPreferences.Editor editor = preferences.edit();
    Gson gson = new Gson();
    if (loginListJson != null) {
      loginList = gson.fromJson(loginListJson, new TypeToken<List<String>>() {
      }.getType());
    }
    if (!loginList.contains(userId)) {
      loginList.add(userId);
    }

    editor.putString(SP_LOGIN_LIST, gson.toJson(loginList));
    editor.apply();
  }

  /**
   * Returns false when no list is stored; otherwise it returns true if any entry equals the
   * in-memory userId.
   */
  public boolean isLoginRecord() {
    List<String> loginList = new ArrayList<>();
    String loginListJson = preferences.getString(SP_LOGIN_LIST, null);
    Gson gson = new Gson();
    if (loginListJson != null) {
      loginList = gson.fromJson(loginListJson, new TypeToken<List<String>>() {
      }.getType());
    }
    for (String id : loginList) {
      if (id.equals(userId)) {
        return true;
      }
    }
    return false;
  }

  public void cleanCurrentLoginRecord() {
    List<String> loginList = new ArrayList<>();
    String loginListJson = preferences.getString(SP_LOGIN_LIST, null);
    SharedPreferences.Editor editor = preferences.edit();
    Gson gson = new Gson();
    if (loginListJson != null) {
      loginList = gson.fromJson(loginListJson, new TypeToken<List<String>>() {
      }.getType());
    }
    // iterator.remove() deletes every match; removing through the list inside a for-each would
    // throw ConcurrentModificationException.
    for (Iterator<String> iterator = loginList.iterator(); iterator.hasNext(); ) {
      if (iterator.next().equals(userId)) {
        iterator.remove();
      }
    }
    // The list is written back even when nothing was removed.
    editor.putString(SP_LOGIN_LIST, gson.toJson(loginList));
    editor.apply();
  }
}
