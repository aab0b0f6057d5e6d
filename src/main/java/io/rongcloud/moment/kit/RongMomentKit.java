/*
 * Process-wide singleton that the host app configures and the moment UI calls into. init starts
 * the moment client, loads emoji data and subscribes this instance to the event bus. User info
 * lookups check an in-memory LRU cache first and fall back to the host's UserInfoProvider, caching
 * what it returns. Incoming UserInfo events refresh that cache. The remaining setters store host
 * listeners that the kit calls back later, and each forwarding method does nothing when its
 * listener is unset.
 */
package io.rongcloud.moment.kit;

import android.content.Context;
import android.text.TextUtils;
import android.util.LruCache;

import io.rong.common.RLog;
import io.rong.eventbus.EventBus;
import io.rong.imlib.model.UserInfo;
import io.rongcloud.moment.kit.listener.OnClearMomentUpdateListener;
import io.rongcloud.moment.kit.listener.OnDeptSelectListener;
import io.rongcloud.moment.kit.listener.OnMomentClickListener;
import io.rongcloud.moment.kit.utils.EmojiUtil;
import io.rongcloud.moment.lib.RongMomentClient;
import io.rongcloud.moment.lib.executor.UiThreadExecutor;
import io.rongcloud.moment.lib.net.callback.MomentCallback;

import java.util.List;

public class RongMomentKit {
    private static final String TAG = RongMomentKit.class.getSimpleName();
    /**
     * Default capacity of the user info cache; static so setUserInfoCacheSize can change it.
     */
    private static int mMaxUserInfoCacheSize = 150;
    /**
     * Built once when the eagerly created singleton is constructed during class initialization, so
     * it takes the capacity held at that moment (150 unless changed earlier); a later
     * setUserInfoCacheSize only updates the static field.
     */
    private LruCache<String, UserInfo> mUserInfoCache = new LruCache(mMaxUserInfoCacheSize);
    private ContextProvider mContextProvider;
    private UserInfoProvider mUserInfoProvider;
    private OnDeptSelectListener onDeptSelectListener;
    private OnMomentClickListener onMomentClick;
    private OnClearMomentUpdateListener onClearMomentUpdateListener;

    /**
     * Lets the host replace the Context that kit activities attach to; see
     * createConfigurationContext.
     */
    public interface ContextProvider {
        Context onCreateConfigurationContext(Context context);
    }

    public interface UserInfoProvider {
        void getUserInfo(String userId, UserInfoCallback callback);

        public interface UserInfoCallback {
            void getUserInfoCallback(UserInfo userInfo);
        }
    }

    /**
     * Created eagerly at class load, so getInstance never returns null and needs no locking.
     */
    public final static RongMomentKit instance = new RongMomentKit();

    public static RongMomentKit getInstance() {
        return instance;
    }


    private RongMomentKit() {
    }

    /**
     * Call once before other kit methods; the isRegistered check keeps repeated init calls from
     * registering this instance on the event bus more than once.
     */
    public void init(Context context, String appKey) {
        RongMomentClient.getInstance().init(context, appKey);
        EmojiUtil.init(context);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void loginSuccess(String userId) {
        RongMomentClient.getInstance().loginSuccess(userId);
    }

    public void logout() {
        RongMomentClient.getInstance().closeMomentDb();
    }

    public void clearMomentUpdate() {
        if (null != onClearMomentUpdateListener) {
            onClearMomentUpdateListener.onClearMomentUpdate();
        }
    }

    /**
     * Returns the given context unchanged when no ContextProvider has been set.
     */
    public Context createConfigurationContext(Context context) {
        if (null != mContextProvider) {
            return mContextProvider.onCreateConfigurationContext(context);
        }

        return context;
    }

    public void setContextProvider(ContextProvider contextProvider) {
        this.mContextProvider = contextProvider;
    }

    public void setUserInfoProvider(UserInfoProvider provider) {
        this.mUserInfoProvider = provider;
    }

    public static void setUserInfoCacheSize(int maxSize) {
        mMaxUserInfoCacheSize = maxSize;
    }

    /**
     * Keyed by the user id carried in the UserInfo itself; the Android LruCache rejects null keys
     * and values.
     */
    public void refreshUserInfoCache(UserInfo userInfo) {
        mUserInfoCache.put(userInfo.getUserId(), userInfo);
    }

    /**
     * Event bus subscriber: any posted UserInfo event overwrites the cached entry for that user.
     */
    public void onEventMainThread(UserInfo userInfo) {
        refreshUserInfoCache(userInfo);
    }

    /**
     * Resolution order: an empty id calls back with null at once; a cache hit calls back
     * synchronously on the caller's thread; without a provider the callback is never invoked;
     * otherwise the provider is asked, and only a non-null result is cached and delivered on the
     * UI thread, so a null from the provider leaves the callback uncalled.
     */
    public void getUserInfo(final String userId, final UserInfoProvider.UserInfoCallback callback) {
        if (TextUtils.isEmpty(userId)) {
            RLog.e(TAG, "The first parameter of getUserInfo() is illegal. ");
            callback.getUserInfoCallback(null);
            return;
        }

        final UserInfo mUserInfoFromCache = getUserInfoFromCache(userId);
        if (mUserInfoFromCache != null) {
            callback.getUserInfoCallback(mUserInfoFromCache);
            return;
        }

        if (mUserInfoProvider == null) {
            RLog.d(TAG, "mUserInfoProvider == null");
            return;
        }

        mUserInfoProvider.getUserInfo(userId, new UserInfoProvider.UserInfoCallback() {
            @Override
            public void getUserInfoCallback(final UserInfo userInfo) {
                if (userInfo != null) {
                    mUserInfoCache.put(userId, userInfo);
                    UiThreadExecutor.runTask(new Runnable() {
                        @Override
                        public void run() {
                            callback.getUserInfoCallback(userInfo);
                        }
                    });
                }
            }
        });
    }

    /**
     * Cache-only lookup with no provider fallback; returns null for an empty id or a miss.
     */
    public UserInfo getUserInfoFromCache(String userId) {
        if (TextUtils.isEmpty(userId)) return null;
        return mUserInfoCache.get(userId);
    }

    public OnMomentClickListener getOnMomentClick() {
        return onMomentClick;
    }

    public void setOnMomentClick(OnMomentClickListener onMomentClick) {
        this.onMomentClick = onMomentClick;
    }


    public void setOnDeptSelectListener(OnDeptSelectListener onSelectDeptListener) {
        this.onDeptSelectListener = onSelectDeptListener;
    }

    /**
     * With no OnDeptSelectListener set, the callback is never invoked.
     */
    public void getDeptList(MomentCallback<List<String>> callback) {
        if (null != onDeptSelectListener) {
            onDeptSelectListener.getDeptList(callback);
        }
    }

    public void setOnClearMomentUpdateListener(OnClearMomentUpdateListener onClearMomentUpdateListener) {
        this.onClearMomentUpdateListener = onClearMomentUpdateListener;
    }
}
