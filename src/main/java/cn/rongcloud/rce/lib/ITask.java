/*
 * Base class for tasks, holding the context and dispatcher that onInit stores, plus event hooks
 * for subclasses to override. It also has three helpers: booleanResult adapts an HTTP callback to
 * a success flag, onUpdateStatus ties server update commands to an action, and execSql writes to
 * the dispatcher's database. execSql reads taskDispatcher, so it needs onInit to have run first.
 */
package cn.rongcloud.rce.lib;

import android.content.Context;

import cn.rongcloud.rce.lib.config.ConfigInfo;
import cn.rongcloud.rce.lib.db.adapter.SQLiteStatement;
import cn.rongcloud.rce.lib.message.UpdateStatusMessage;
import cn.rongcloud.rce.lib.model.LoginInfo;
import cn.rongcloud.rce.lib.model.StaffInfo;
import cn.rongcloud.rce.lib.model.UserType;
import cn.rongcloud.rce.lib.model.internal.GsonBaseInfo;
import cn.rongcloud.rce.lib.net.HttpClientHelper;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

/**
 * 所有 Task 的基类。TaskDispatcher 在初始化时调用 onInit，之后把登录、连接、重新登录、注销等事件分发给
 * 每个已注册的 Task；各事件钩子默认不做任何事。
 */
public abstract class ITask {
    /**
     * Set per instance from the runtime class, so each subclass logs under its own simple name,
     * not ITask.
     */
    protected String TAG = getClass().getSimpleName();
    protected TaskDispatcher taskDispatcher;
    protected Context context;

    public ITask() {
    }

    /**
     * Every later use of taskDispatcher, such as execSql, depends on these fields being set here.
     */
    protected void onInit(Context context, TaskDispatcher dispatcher) {
        this.context = context;
        this.taskDispatcher = dispatcher;
    }

    /**
     * @param token IM 的 token
     */
    protected void onLoginSuccess(String token, StaffInfo staffInfo) {
    }

    protected void onLoginFail(RceErrorCode code, LoginInfo loginInfo) {
    }

    protected void onConnectSuccess(String userId) {
    }

    protected void onConnectFail(RongIMClient.ErrorCode errorCode) {
    }

    protected void onReLogin(ReLoginType type) {
    }

    protected void onInactive() {
    }

    protected void onLogout() {
    }

    protected void onRefreshFeatureConfig(ConfigInfo configInfo) {
    }

    /**
     * 登录后需要同步的数据项数量，0 表示此 Task 不参与同步。
     */
    public int onSyncDataCount(UserType userType) {
        return 0;
    }

    /**
     * 开始同步数据，完成后经 callback（或 taskDispatcher.handleSyncResult）报告结果。
     */
    public void onPrepareSyncData(UserType userType, SyncDataResultCallback callback) {
    }

    /**
     * 只关心成败的请求的回调：成功时（在网络线程）先执行 local 再回调 true，失败时回调错误码。
     */
    protected static HttpClientHelper.Callback<GsonBaseInfo> booleanResult(final Runnable local,
                                                                          final BooleanResultCallback callback) {
        return new HttpClientHelper.Callback<GsonBaseInfo>() {
            @Override
            public void onSuccess(GsonBaseInfo result) {
                // local runs before the callback, so whoever gets true already sees the local
                // change applied; on failure local is never run.
                if (local != null) {
                    local.run();
                }
                if (callback != null) {
                    callback.onSuccess(true);
                }
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
                if (callback != null) {
                    callback.onFail(errorCode);
                }
            }
        };
    }

    /**
     * 收到服务器的 UpdateStatusMessage（某类数据有变化）且指令为 type 时执行 action；消息不被截留。
     */
    protected static void onUpdateStatus(final UpdateStatusMessage.CommandType type, final Runnable action) {
        // Each call adds another router and nothing here removes it, so calling this twice for the
        // same type runs the action twice per message.
        IMTask.getInstance().addReceiveMessageRouter(new IMTask.ReceiveMessageRouter() {
            @Override
            public boolean onReceived(Message message, int left) {
                if (message.getContent() instanceof UpdateStatusMessage
                        && ((UpdateStatusMessage) message.getContent()).getCommandType() == type) {
                    action.run();
                }
                return false;
            }
        });
    }

    /**
     * 在当前用户的数据库上执行一条带字符串参数的写语句（UPDATE / DELETE）；数据库未打开时不做任何事。
     */
    protected void execSql(String sql, String... args) {
        if (taskDispatcher.getDbHelper() == null) {
            return;
        }
        SQLiteStatement statement = taskDispatcher.getDbHelper().getWritableDatabase().compileStatement(sql);
        // Statement parameters are 1-based, so args[i] binds to i + 1: for "DELETE FROM t WHERE
        // a=? AND b=?" with "x", "y", x goes to 1 and y to 2.
        for (int i = 0; i < args.length; i++) {
            statement.bindString(i + 1, args[i]);
        }
        statement.executeUpdateDelete();
        statement.close();
    }

    /**
     * 需要重新登录的原因。
     */
    public enum ReLoginType {
        TYPE_NOT_LOGIN,
        TYPE_ACCOUNT_DISABLE,
        TYPE_PASSWORD_CHANGED
    }

    /**
     * Declares nothing of its own; it is a subtype of the top-level ITaskObserver, so it can be
     * used wherever that interface is expected.
     */
    public interface ITaskObserver extends cn.rongcloud.rce.lib.ITaskObserver {
    }
}
