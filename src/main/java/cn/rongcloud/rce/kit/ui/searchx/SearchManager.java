/*
 * Keeps a single search coordinator that fans one keyword out to every registered module and
 * gathers their results for one listener. setupSearch registers the modules, stamps a new tag and
 * calls each module's onInit. search copies the module list and runs each module's search on a
 * background HandlerThread. Modules report back through onModuleSearchComplete, which drops stale
 * results, forwards fresh ones to the listener on the handler's thread, and counts down a latch
 * until all modules have answered. setupSearch and setSearchListener must both come before search,
 * or search throws.
 */
package cn.rongcloud.rce.kit.ui.searchx;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 搜索管理类
 * 调度各可搜索模块完成全局搜索，并把结果转发给搜索监听类
 *
 */
public class SearchManager {

    private String currentKeyword;
    private CountDownLatch countDownLatch;
    private List<SearchableModule> searchableModules;
    /**
     * Latch count used until setupSearch sets the real module count.
     */
    private int searchableModulesSize = 1;
    private SearchListener searchListener;
    /**
     * Timestamp of the last setupSearch; results from a module whose attach tag differs are
     * dropped.
     */
    private long tag;
    private static SearchManager searchManager;
    private Handler workHandler;
    private Handler handler;
    HandlerThread handlerThread;

    private SearchManager() {
    }

    private void init() {
        handlerThread = new HandlerThread("searchManager");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        // The no-argument Handler binds to the looper of the thread that first calls getInstance,
        // so that thread must have a Looper; results are delivered there.
        handler = new Handler();
        searchableModules = new ArrayList<>();
    }

    /**
     * Synchronized so that concurrent first calls create and init only one instance and one
     * HandlerThread.
     */
    public synchronized static SearchManager getInstance() {
        if (searchManager == null) {
            searchManager = new SearchManager();
            searchManager.init();
        }
        return searchManager;
    }

    /**
     * 设置可搜索模块
     *
     * @param context 参数context
     * @param searchableModule 可搜索模块
     *
     */
    public void setupSearch(Context context, SearchableModule searchableModule) {
        List<SearchableModule> list = new ArrayList<>(1);
        list.add(searchableModule);
        setupSearch(context, list);
    }

    /**
     * 设置可搜索模块
     *
     * @param context 参数context
     * @param searchableModule 可搜索模块
     *
     */
    public void setupSearch(Context context, List<SearchableModule> searchableModule) {
        if (context == null || searchableModule == null || searchableModule.isEmpty()) {
            throw new IllegalArgumentException("all args must not be null");
        }
        // A new setupSearch makes results from modules attached under the previous tag fail the
        // tag check in onModuleSearchComplete.
        tag = System.currentTimeMillis();
        searchableModulesSize = searchableModule.size();
        // One count per module: with three modules the third completion triggers the all-complete
        // callback.
        countDownLatch = new CountDownLatch(searchableModulesSize);
        searchableModules.clear();
        searchableModules.addAll(searchableModule);
        for (SearchableModule module:searchableModule) {
            module.onInit(this, context);
        }
    }

    /**
     * 设置搜索监听类 监听结果的返回
     * 搜索前必须设置,否则搜索时会抛出异常
     *
     * @param searchListener 搜索结果监听类
     *
     */
    public void setSearchListener(final SearchListener searchListener) {
        this.searchListener = searchListener;
    }

    /**
     * 结束搜索服务
     *
     */
    public void shutdownSearch() {
        // Cleared first so results arriving during or after shutdown hit the null checks and are
        // not delivered; a later search throws.
        searchListener = null;
        for (SearchableModule module:searchableModules) {
            module.onDeInit();
        }
        searchableModules.clear();
    }

    public List<SearchableModule> getSearchableModules() {
        return searchableModules;
    }

    /**
     * 按列表顺序获取前n个SearchableModule
     *
     * @param topAmount 获取前几个SearchableModule
     * @return 前n个SearchableModule
     */
    public List<SearchableModule> getTopPriorityModules(int topAmount) {
        List<SearchableModule> topList = new ArrayList<>();
        if (searchableModules != null) {
            // Bounded by both limits: topAmount 2 with five modules gives the first two, and zero
            // or a negative value gives an empty list.
            for (int i = 0; i < topAmount && i < searchableModules.size(); i++) {
                topList.add(searchableModules.get(i));
            }
        }
        return topList;
    }

    /**
     * 只搜索指定模块
     *
     * @param searchableModule 可搜索模块
     * @param keyword 搜索关键词
     *
     */
    public void searchByModule(final SearchableModule searchableModule, final String keyword) {
        if (searchListener == null) {
            throw new IllegalStateException("searchListener is null");
        }
        currentKeyword = keyword;
        // Runs on the caller's thread, not the worker thread, and does not reset the latch.
        searchableModule.search(keyword);
    }

    /**
     * 全搜索模式。以关键字keyword搜索
     *
     * @param keyword 搜索关键词
     *
     */
    public void search(final String keyword) {
        if (searchListener == null) {
            throw new IllegalStateException("searchListener is null");
        }
        currentKeyword = keyword;
        // Fresh latch per search so counts left by an earlier, unfinished search do not carry
        // over.
        countDownLatch = new CountDownLatch(searchableModulesSize);
        // Snapshot so the background loop is not affected if the shared list is cleared or
        // refilled meanwhile.
        final List<SearchableModule> modules = new ArrayList<>(searchableModules);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                for (SearchableModule module:modules) {
                    module.search(keyword);
                }
            }
        });

    }

    /**
     * 取消搜索
     *
     */
    public void cancelSearch() {
        // With the keyword null, every later module completion fails the first check and is
        // ignored.
        currentKeyword = null;
        for (SearchableModule module:searchableModules) {
            module.cancelSearch();
        }
    }

    /**
     * module完成搜索
     *
     * @param module 完成搜索排序模块
     * @param keyword 搜索关键词
     * @param results 结果
     */
    public void onModuleSearchComplete(final SearchableModule module, final String keyword, final List<?> results) {
        // Example: results for "a" arriving after search("ab") are dropped because the keyword no
        // longer matches.
        if (currentKeyword == null || !currentKeyword.equals(keyword) || tag != module.getAttachTag()) {
            return;
        }
        Looper looper = Looper.myLooper();
        // Off the handler's looper the callback is posted; on the main looper it is called
        // directly.
        if (Looper.getMainLooper() != looper) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (searchListener != null) {
                        searchListener.onModuleSearchComplete(module, keyword, results);
                    }
                }
            });
        } else {
            if (searchListener != null) {
                searchListener.onModuleSearchComplete(module, keyword, results);
            }
        }
        // Counted down on the calling thread, so the all-complete callback can run before posted
        // per-module callbacks reach the listener.
        countDownLatch.countDown();
        if (countDownLatch.getCount() == 0) {
            onAllModuleSearchComplete(keyword);
            // Re-armed so a later completion round starts from the full module count.
            countDownLatch = new CountDownLatch(searchableModulesSize);
        }
    }

    /**
     * 全模块完成搜索时触发
     *
     * @param keyword 搜索关键词
     */
    public void onAllModuleSearchComplete(String keyword) {
        if (searchListener != null) {
            searchListener.onAllModulesSearchComplete(keyword);
        }
    }

    /**
     * 触发子模块搜索
     *
     * @param current 当前模块
     * @param target 目标子模块
     * @param keyword 搜索关键词
     */
    public void startSubSearch(SearchableModule current, SearchableModule target, String keyword) {
        if (searchListener != null) {
            searchListener.onStartSubSearch(current, target, keyword);
        }
    }

    /**
     * 模块内容更新了
     *
     * @param module 模块
     */
    public void onSearchResultUpdate(SearchableModule module) {
        if (searchListener != null) {
            searchListener.onModuleSearchResultUpdate(module);
        }
    }

    /**
     * 移除指定模块中的某个条目
     *
     * @param module 模块
     * @param item 被移除的条目
     */
    public void onSearchResultItemRemoved(SearchableModule module, Object item) {
        if (searchListener != null) {
            searchListener.onModuleSearchResultRemoved(module, item);
        }
    }

    /**
     * Tag that modules compare against via getAttachTag.
     */
    public long getAttachTag() {
        return tag;
    }
}
