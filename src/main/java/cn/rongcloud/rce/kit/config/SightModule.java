/*
 * Gives the app access to short-video messages without a compile-time dependency on the video
 * module. The message class, its item provider and the viewer fragment are looked up by name, and
 * their getters are called by reflection. Each content helper requires the content's exact class
 * to be the video message class, so subclasses and other types get the default result. Lookup and
 * invocation failures are logged and become a neutral value instead of propagating. Saved copies
 * go under external storage and are passed to the media scanner.
 */
package cn.rongcloud.rce.kit.config;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.log.RceLog;

import io.rong.common.FileUtils;
import io.rong.imkit.utils.SystemUtils;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.io.File;

public class SightModule {

    private static final String TAG = SightModule.class.getSimpleName();

    private static final String SightTask = "cn.calvalix.kxyj.SightTask";

    public static final String sightMessageObjectName = "RC:SightMsg";

    private static final String SIGHT_MESSAGE_ITEM_PROVIDER = "io.rong.imkit.widget.provider.SightMessageItemProvider";

    private static final String SIGHT_MESSAGE = "io.rong.message.SightMessage";

    private static final String sightViewPagerFragment = "io.rong.sight.SightViewPagerFragment";

    public static boolean isMounted() {
        try {
            Class<?> cl = Class.forName(SightTask);
            return cl != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static ITask getTask() {
        try {
            Class<?> cl = Class.forName(SightTask);
            return (ITask) cl.getConstructor().newInstance();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isSightDownloaded(MessageContent messageContent) {
        String localPath;
        if (messageContent != null) {
            try {
                Class<?> sightClass = Class.forName(SIGHT_MESSAGE);
                if (messageContent.getClass().equals(sightClass)) {
                    localPath = messageContent.getClass().getMethod("getLocalPath").invoke(messageContent).toString();
                    if (localPath.startsWith("file://")) {
                        localPath = localPath.substring(7);
                    }
                    File file = new File(localPath);
                    return file.exists();
                }
            } catch (Exception e) {
                RceLog.e(TAG, "isSightDownloaded Exception: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Returns null when the class is missing; the unchecked cast cannot fail at runtime because of
     * generic erasure.
     */
    public static Class<? extends MessageContent> getSightMessageClass() {
        Class<?> sightClass = null;
        try {
            sightClass = Class.forName(SIGHT_MESSAGE);
        } catch (Exception e) {
            RceLog.e(TAG, "isSightDownloaded Exception: " + e.getMessage());
        }
        return (Class<? extends MessageContent>) sightClass;
    }

    /**
     * Builds a new provider per call; returns null if the class is absent or is not a
     * MessageProvider.
     */
    public static IContainerItemProvider.MessageProvider getSightMessageItemProvider() {
        IContainerItemProvider.MessageProvider itemProvider = null;
        try {
            itemProvider = (IContainerItemProvider.MessageProvider) Class.forName(SIGHT_MESSAGE_ITEM_PROVIDER).getConstructor().newInstance();
        } catch (Exception e) {
            RceLog.e(TAG, "getSightMessageItemProviderClass Exception: " + e.getMessage());
        }
        return itemProvider;
    }

    public static void copySightFile(MessageContent content, Activity activity) {
        copySightFile(content, null, activity);
    }

    /**
     * With a null file, the copy goes to the default save directory. It is named from the current
     * time in milliseconds plus .mp4.
     */
    public static void copySightFile(MessageContent content, File file, Activity activity) {
        String localPath = null;
        if (content != null) {
            try {
                Class<?> sightClass = Class.forName(SIGHT_MESSAGE);
                if (content.getClass().equals(sightClass)) {
                    localPath = content.getClass().getMethod("getLocalPath").invoke(content).toString();
                    if (localPath.startsWith("file://")) {
                        localPath = localPath.substring(7);
                    }
                    File srcFile = new File(localPath);
                    if (file == null) {
                        file = getSightSavePath(activity);
                    }

                    String name = System.currentTimeMillis() + ".mp4";

                    // The directory is passed with a trailing separator and the file name
                    // separately.
                    File resultFile = FileUtils.copyFile(srcFile, file.getPath() + File.separator, name);

                    // The media scanner is told about the file only once the copy exists, so a
                    // failed copy is never indexed.
                    if (resultFile != null && resultFile.exists()) {
                        MediaScannerConnection.scanFile(activity, new String[]{file.getPath() + File.separator + name}, null, null);
                    }

                }
            } catch (Exception e) {
                RceLog.e(TAG, "copySightFile Exception: " + e.getMessage());
            }
        }
    }

    /**
     * Builds <external storage>/<default saved path><app name>/ and creates any missing
     * directories. The app-name segment is skipped when the name cannot be read.
     */
    private static File getSightSavePath(Context context) {
        File path = Environment.getExternalStorageDirectory();
        String defaultSavePath = context.getString(R.string.rc_image_default_saved_path);
        StringBuilder stringBuilder = new StringBuilder(defaultSavePath);
        String appname = SystemUtils.getAppName(context);
        if (appname != null) {
            stringBuilder.append(appname);
            stringBuilder.append(File.separator);
        }

        File filePath = new File(path, stringBuilder.toString());
        if (!filePath.exists()) {
            filePath.mkdirs();
        }
        return filePath;
    }

    public static int getSightDuration(MessageContent messageContent) {
        int duration = 0;
        if (messageContent != null) {
            try {
                Class<?> sightClass = Class.forName(SIGHT_MESSAGE);
                if (messageContent.getClass().equals(sightClass)) {
                    // The result is unboxed to int; a null or non-Integer result throws, is
                    // caught, and leaves duration at 0.
                    duration = (Integer) messageContent.getClass().getMethod("getDuration").invoke(messageContent);
                }
            } catch (Exception e) {
                RceLog.e(TAG, "isSightDownloaded Exception: " + e.getMessage());
            }
        }
        return duration;
    }

    public static Uri getSightThumbUri(MessageContent messageContent) {
        // This value is returned for null content, other message types, or a reflection failure.
        Uri uri = Uri.parse("");
        if (messageContent != null) {
            try {
                Class<?> sightClass = Class.forName(SIGHT_MESSAGE);
                if (messageContent.getClass().equals(sightClass)) {
                    uri = (Uri) messageContent.getClass().getMethod("getThumbUri").invoke(messageContent);
                }
            } catch (Exception e) {
                RceLog.e(TAG, "isSightDownloaded Exception: " + e.getMessage());
            }
        }

        return uri;
    }

    /**
     * Calls the fragment's static newInstance(int, Message) factory; invoke ignores its receiver
     * argument for a static method. Returns null when the class or factory is absent.
     */
    public static Fragment getSightViewPagerFragment(int initType, Message currentMessage) {
        try {
            Class<?> cl = Class.forName(sightViewPagerFragment);
            return (Fragment) cl.getMethod("newInstance", new Class[]{int.class, Message.class})
                    .invoke(cl, initType, currentMessage);
        } catch (Exception e) {
            RceLog.e(TAG, "getSightViewPagerFragment Exception: " + e.getMessage());
            return null;
        }
    }
}
