/*
 * Keeps a local copy of public service (app) profiles and menus, answers lookups from it, and
 * falls back to the server when a profile is missing. Post-login sync fetches the subscription
 * list and writes it in one transaction. A single profile fetched from the server is written the
 * same way, so the next lookup for that id is served from the database. Each profile spans two
 * tables joined by uid: the main row, and a menu row holding the menu and the menu and input
 * flags. Incoming PublicServiceInfoUpdateMessage content triggers a server refetch, and the result
 * is reported as a PublicServiceDisabledEvent on EventBus.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.rongcloud.rce.lib.db.DbHelper;
import cn.rongcloud.rce.lib.db.adapter.SQLiteDatabase;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.log.RceLog;
import cn.rongcloud.rce.lib.message.PublicServiceInfoUpdateMessage;
import cn.rongcloud.rce.lib.model.Event;
import cn.rongcloud.rce.lib.model.PublicServiceInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.InternalPublicServiceSubscriptionsList;
import cn.rongcloud.rce.lib.net.HttpClientHelper;
import cn.rongcloud.rce.lib.utils.SearchUtils;

import io.rong.eventbus.EventBus;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.PublicServiceProfile;

import java.util.ArrayList;
import java.util.List;

/**
 * 公众号（应用号）：订阅的公众号同步到 t_public_service，菜单与输入开关存于 t_public_service_menu。
 */
public class PublicServiceTask extends ITask {
    private static final String SUBSCRIPTIONS = "/apps/subscriptions";
    private static final String APP_INFO = "/apps/%s";
    /**
     * Server state value compared against PublicServiceInfo.getState() when deciding the flag
     * carried by PublicServiceDisabledEvent.
     */
    private static final int STATE_DISABLED = 1;

    private static class SingleTonHolder {
        private static PublicServiceTask sIns = new PublicServiceTask();
    }

    public static PublicServiceTask getInstance() {
        return SingleTonHolder.sIns;
    }

    private PublicServiceTask() {
    }

    @Override
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        super.onInit(context, dispatcher);
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                if (message.getContent() instanceof PublicServiceInfoUpdateMessage) {
                    final PublicServiceInfoUpdateMessage update = (PublicServiceInfoUpdateMessage) message.getContent();
                    // The id comes from the message body when it is non-empty, otherwise from the
                    // conversation's target id.
                    final String id = TextUtils.isEmpty(update.getPublicServiceId()) ? message.getTargetId() : update.getPublicServiceId();
                    getPublicServiceInfoFromServer(id, new Callback<PublicServiceInfo>() {
                        @Override
                        public void onSuccess(PublicServiceInfo result) {
                            // The flag is true only when the message says enabled and the
                            // refreshed state is not STATE_DISABLED; for example isEnable() true
                            // with state 1 gives false. The refetch also rewrites the local rows.
                            EventBus.getDefault().post(new Event.PublicServiceDisabledEvent(id,
                                    update.isEnable() && result.getState() != STATE_DISABLED));
                        }

                        @Override
                        public void onFail(RceErrorCode errorCode) {
                            // When the refetch fails, only the message's own enable flag decides
                            // the event.
                            EventBus.getDefault().post(new Event.PublicServiceDisabledEvent(id, update.isEnable()));
                        }
                    });
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onPrepareSyncData(UserType userType, SyncDataResultCallback callback) {
        // Only a non-null list is saved; a failed request is logged and the local tables are left
        // as they were.
        taskDispatcher.getHttpClientHelper().get(SUBSCRIPTIONS, new HttpClientHelper.Callback<InternalPublicServiceSubscriptionsList>() {
            @Override
            public void onSuccess(InternalPublicServiceSubscriptionsList result) {
                if (result != null && result.getPublicServiceInfoList() != null) {
                    savePublicServices(result.getPublicServiceInfoList());
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                RceLog.e(TAG, "sync public services failed: " + errorCode);
            }
        });
    }

    /**
     * 公众号资料：本地有时直接返回，否则从服务器取。
     */
    public void getPublicServiceInfo(final String id, final SimpleResultCallback<PublicServiceInfo> callback) {
        // The database read runs on the work handler, so a local hit calls back on that thread; a
        // miss calls back later from the HTTP callback.
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                PublicServiceInfo info = getPublicServiceInfoFromDb(id);
                if (info != null) {
                    if (callback != null) {
                        callback.onSuccess(info);
                    }
                    return;
                }
                // A local miss, including a null id or no open database, falls through to the
                // server. The server request rejects an empty id with ARGUMENT_ERROR before any
                // network call.
                getPublicServiceInfoFromServer(id, callback);
            }
        });
    }

    /**
     * 从服务器取公众号资料并写入本地。
     */
    public void getPublicServiceInfoFromServer(String id, final Callback<PublicServiceInfo> callback) {
        // A null or empty id fails at once, without sending a request.
        if (TextUtils.isEmpty(id)) {
            if (callback != null) {
                callback.onFail(RceErrorCode.ARGUMENT_ERROR);
            }
            return;
        }
        taskDispatcher.getHttpClientHelper().get(String.format(APP_INFO, id), new HttpClientHelper.Callback<PublicServiceInfo>() {
            @Override
            public void onSuccess(PublicServiceInfo result) {
                // A null body is reported as UNKNOWN, so onSuccess is only ever called with a
                // non-null profile.
                if (result == null) {
                    if (callback != null) {
                        callback.onFail(RceErrorCode.UNKNOWN);
                    }
                    return;
                }
                List<PublicServiceInfo> list = new ArrayList<>();
                list.add(result);
                // Saved before the callback, so a later getPublicServiceInfo for the same id finds
                // it locally.
                savePublicServices(list);
                if (callback != null) {
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        });
    }

    /**
     * 一组公众号的资料：本地没有的逐个从服务器取。
     */
    public void getPublicServiceInfoList(final List<String> ids, final Callback<List<PublicServiceInfo>> callback) {
        taskDispatcher.getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Local hits go into result in input order, and server fetches are appended
                // afterwards. The output order can therefore differ from ids; for example [a, b,
                // c] with b missing gives [a, c, b].
                final List<PublicServiceInfo> result = new ArrayList<>();
                final List<String> missing = new ArrayList<>();
                // A null ids list produces an empty result through fetchMissing.
                if (ids != null) {
                    for (String id : ids) {
                        PublicServiceInfo info = getPublicServiceInfoFromDb(id);
                        if (info != null) {
                            result.add(info);
                        } else {
                            missing.add(id);
                        }
                    }
                }
                fetchMissing(missing, result, callback);
            }
        });
    }

    /**
     * Fetches the missing ids one at a time. Each server reply, success or failure, recurses with
     * the rest of the list, so requests never overlap, and ids that fail are left out of result.
     * The callback fires exactly once, when missing becomes empty. The missing list is consumed by
     * remove(0).
     */
    private void fetchMissing(final List<String> missing, final List<PublicServiceInfo> result,
                              final Callback<List<PublicServiceInfo>> callback) {
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onSuccess(result);
            }
            return;
        }
        String id = missing.remove(0);
        getPublicServiceInfoFromServer(id, new Callback<PublicServiceInfo>() {
            @Override
            public void onSuccess(PublicServiceInfo info) {
                // info is non-null here, because getPublicServiceInfoFromServer reports a null
                // body as a failure.
                result.add(info);
                fetchMissing(missing, result, callback);
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                fetchMissing(missing, result, callback);
            }
        });
    }

    /**
     * 会话界面需要的公众号资料（名称、头像）。
     */
    public void getPublicServiceProfile(Conversation.PublicServiceType type, String id, final SimpleResultCallback<PublicServiceProfile> callback) {
        // The inner SimpleResultCallback already delivers on the main thread, so the outer
        // callback's UiThread methods are called directly instead of its onSuccess or onFail.
        getPublicServiceInfo(id, new SimpleResultCallback<PublicServiceInfo>() {
            @Override
            public void onSuccessOnUiThread(PublicServiceInfo info) {
                if (callback != null) {
                    // An empty portrait URL becomes a null Uri instead of an empty one.
                    callback.onSuccessOnUiThread(info == null ? null : new PublicServiceProfile(info.getId(), info.getName(),
                            TextUtils.isEmpty(info.getPortraitUrl()) ? null : Uri.parse(info.getPortraitUrl())));
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFailOnUiThread(errorCode);
                }
            }
        });
    }

    /**
     * 该公众号的会话是否显示输入栏（本地记录，没有记录时显示）。
     */
    public boolean isExtensionEnable(String id) {
        // Input stays enabled when there is no database, the id is null, or the service has no
        // menu row. Only a stored input_enable other than 1 turns it off.
        if (taskDispatcher.getDbHelper() == null || id == null) {
            return true;
        }
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT input_enable FROM " + DbHelper.TABLE_NAME_PUBLIC_SERVICE_MENU + " WHERE uid = ?", new String[]{id});
        // Example: no row means moveToFirst is false, giving true; a row holding 0 gives false.
        boolean enable = !cursor.moveToFirst() || cursor.getInt(0) == 1;
        cursor.close();
        return enable;
    }

    private PublicServiceInfo getPublicServiceInfoFromDb(String id) {
        if (taskDispatcher.getDbHelper() == null || id == null) {
            return null;
        }
        // The LEFT JOIN lets a service without a menu row still load; its menu columns then read
        // as NULL.
        Cursor cursor = taskDispatcher.getDbHelper().getReadableDatabase().rawQuery(
                "SELECT p.uid, p.name, p.portrait_url, p.description, p.state, p.create_dt, p.update_dt, p.type, "
                        + "p.home_page_url, m.menu, m.menu_enable, m.input_enable FROM " + DbHelper.TABLE_NAME_PUBLIC_SERVICE
                        + " p LEFT JOIN " + DbHelper.TABLE_NAME_PUBLIC_SERVICE_MENU + " m ON m.uid = p.uid WHERE p.uid = ?",
                new String[]{id});
        PublicServiceInfo info = null;
        if (cursor.moveToFirst()) {
            info = new PublicServiceInfo();
            info.setId(cursor.getString(0));
            info.setName(cursor.getString(1));
            info.setPortraitUrl(cursor.getString(2));
            info.setDescription(cursor.getString(3));
            info.setState(cursor.getInt(4));
            info.setCreateDt(cursor.getLong(5));
            info.setUpdateDt(cursor.getLong(6));
            info.setType(cursor.getInt(7));
            info.setHomePageUrl(cursor.getString(8));
            info.setMenu(cursor.getString(9));
            // NULL flag columns, meaning there is no menu row, count as enabled, matching
            // isExtensionEnable.
            info.setMenuEnable(cursor.isNull(10) || cursor.getInt(10) == 1);
            info.setInputEnable(cursor.isNull(11) || cursor.getInt(11) == 1);
        }
        cursor.close();
        return info;
    }

    /**
     * Writes each profile into both tables inside one transaction, so an exception before
     * setTransactionSuccessful rolls back the whole batch. Does nothing when no database is open.
     */
    private void savePublicServices(List<PublicServiceInfo> list) {
        if (taskDispatcher.getDbHelper() == null) {
            return;
        }
        SQLiteDatabase db = taskDispatcher.getDbHelper().getWritableDatabase();
        db.beginTransaction();
        try {
            // Both statements are compiled once per batch and rebound for each item.
            SQLiteStatement info = db.compileStatement("INSERT OR REPLACE INTO " + DbHelper.TABLE_NAME_PUBLIC_SERVICE
                    + " (uid, name, portrait_url, description, state, create_dt, update_dt, type, home_page_url, "
                    + "name_pinyin_initial, name_pinyin_full) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            SQLiteStatement menu = db.compileStatement("INSERT OR REPLACE INTO " + DbHelper.TABLE_NAME_PUBLIC_SERVICE_MENU
                    + " (uid, menu, menu_enable, input_enable, update_dt) VALUES (?, ?, ?, ?, ?)");
            for (PublicServiceInfo item : list) {
                // Null items and items without an id are skipped, because the id is the join key
                // between the two tables.
                if (item == null || item.getId() == null) {
                    continue;
                }
                // clearBindings resets every parameter, so no value from the previous item carries
                // over.
                info.clearBindings();
                info.bindString(1, item.getId());
                info.bindString(2, item.getName());
                info.bindString(3, item.getPortraitUrl());
                info.bindString(4, item.getDescription());
                info.bindLong(5, item.getState());
                info.bindLong(6, item.getCreateDt());
                info.bindLong(7, item.getUpdateDt());
                info.bindLong(8, item.getType());
                info.bindString(9, item.getHomePageUrl());
                // Searchable initial and full forms of the name are stored next to it, in the
                // name_pinyin_initial and name_pinyin_full columns.
                info.bindString(10, SearchUtils.initialSearchableString(item.getName()));
                info.bindString(11, SearchUtils.fullSearchableString(item.getName()));
                info.executeInsert();
                menu.clearBindings();
                menu.bindString(1, item.getId());
                menu.bindString(2, item.getMenu());
                menu.bindLong(3, item.isMenuEnable() ? 1 : 0);
                menu.bindLong(4, item.isInputEnable() ? 1 : 0);
                // The menu row takes the profile's own update time.
                menu.bindLong(5, item.getUpdateDt());
                menu.executeInsert();
            }
            info.close();
            menu.close();
            // Reached only when every insert succeeded; endTransaction in the finally block then
            // commits, and otherwise rolls back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
