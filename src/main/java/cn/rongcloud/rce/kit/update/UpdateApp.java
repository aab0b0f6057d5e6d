/*
 * Asks the server, through ThemeTask, whether a newer build exists for the installed version code,
 * and shows an update prompt from the answer. The first successful answer is kept in a static
 * field, so later calls hand it straight to the callback without asking again or showing a dialog.
 * When the user taps update, UpdateService is built for the download URL. Its progress listener
 * posts START, UPDATE, DONE or ERROR messages to one shared Handler, which drives a
 * non-cancellable loading dialog and, on error, a dialog whose only button ends the process. All
 * state is static and shared by every call.
 */
package cn.rongcloud.rce.kit.update;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.utils.Utils;
import cn.rongcloud.rce.kit.ui.widget.LoadingDialog;
import cn.rongcloud.rce.lib.Callback;
import cn.rongcloud.rce.lib.RceErrorCode;
import cn.rongcloud.rce.lib.SimpleResultCallback;
import cn.rongcloud.rce.lib.ThemeTask;
import cn.rongcloud.rce.lib.model.AppVersionInfo;

public class UpdateApp {

  /**
   * Set by the first successful check and never cleared here, so every later checkUpdate takes the
   * early-return path for the rest of the process.
   */
  private static AppVersionInfo appVersionInfo;
  /**
   * Created when the user taps update; the handler's UPDATE and DONE cases read it, so it must be
   * set before any progress message is handled.
   */
  private static LoadingDialog loadingDialog;
  /**
   * Replaced on each successful check; the cancel and update buttons dismiss whichever instance
   * the field holds when they are tapped.
   */
  private static AlertDialog alertDialog;

  /**
   * Appended after the release note so the note's text ends with a line break.
   */
  public static final String NEW_LINE_CONST = "\n";
  /**
   * Message codes the progress listener posts to the handler; START has no case in the switch, so
   * it is ignored.
   */
  private static final int START = 0;
  private static final int UPDATE = 1;
  private static final int DONE = 2;
  private static final int ERROR = 3;

  /**
   * Held only from checkUpdate until a DONE message, a cancel or a failed check of its own clears
   * it. ERROR leaves it set so the exit dialog and its button can still use it.
   */
  private static Context context;

  /**
   * Built without a Looper argument, so it binds to the Looper of the thread that first
   * initializes this class; the listener callbacks only post messages, which moves all dialog work
   * onto that thread.
   */
  private static Handler handler = new Handler(
      new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
          switch (msg.what) {
            case UPDATE:
              // msg.arg1 carries the progress value, which is formatted into rce_updating_txt
              // before the rce_updating_rate text is appended; for example, progress 42 puts 42
              // into the format.
              loadingDialog.updateDetailLabel(
                  String.format(
                      context.getString(R.string.rce_updating_txt),
                      msg.arg1) +
                      context.getString(R.string.rce_updating_rate));
              break;
            case DONE:
              loadingDialog.dismiss();
              // The download has finished, so the stored context is released here.
              context = null;
              break;
            case ERROR:
              // Built on the stored context, which ERROR does not clear; setCancelable(false)
              // leaves the button as the only way out.
              new AlertDialog.Builder(context)
                  .setTitle(R.string.update_app_error)
                  .setMessage(R.string.update_app_exit)
                  .setPositiveButton(R.string.rce_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      // Removes the notification with id 1 before the process is killed, and then
                      // System.exit is also called.
                      NotificationManager
                          notificationManager =
                          (NotificationManager) context
                              .getSystemService(Context.NOTIFICATION_SERVICE);
                      notificationManager.cancel(1);
                      android.os.Process.killProcess(android.os.Process.myPid());
                      System.exit(0);
                    }
                  }).setCancelable(false)
                  .show();
              break;
          }
          // Returning false also lets Handler.handleMessage run, which does nothing by default.
          return false;
        }
      });

  /**
   * A null callback is allowed. When a cached result exists, the callback is called synchronously
   * and no dialog appears. Otherwise the context is stored and the request runs asynchronously,
   * with results delivered on the UI thread.
   */
  public static void checkUpdate(final Context appContext, final Callback<AppVersionInfo> callback) {
    if (null != appVersionInfo) {
      if (null != callback) {
        callback.onSuccess(appVersionInfo);
      }
      return;
    }
    // Stored in the static field because the success branch, both buttons and the handler all read
    // it rather than appContext.
    context = appContext;
    int vcode = Utils.getVersionCode(context);
    ThemeTask.getInstance().getAppVersion(vcode, new SimpleResultCallback<AppVersionInfo>() {

      @Override
      public void onSuccessOnUiThread(final AppVersionInfo info) {
        appVersionInfo = info;
        // A getForceUpgrade value of 0 gives the optional prompt, which shows the cancel button
        // and calls the callback first. Any other value gives the forced prompt: the cancel button
        // is hidden and the callback is never called.
        if (0 == appVersionInfo.getForceUpgrade()) {
          if (null != callback) {
            callback.onSuccess(info);
          }
          alertDialog = new AlertDialog.Builder(context).create();
          // setContentView comes after show() because an AlertDialog installs its own content when
          // first shown, which would replace a layout set earlier.
          alertDialog.show();
          // Back presses and outside taps cannot close the prompt, so only its buttons end it.
          alertDialog.setCancelable(false);
          alertDialog.getWindow().setContentView(R.layout.update_dialog);
          TextView releaseNote = (TextView) alertDialog.getWindow()
              .findViewById(R.id.dialog_release_note);
          TextView title = (TextView) alertDialog.getWindow()
              .findViewById(R.id.dialog_update_title);
          // Formats the server's version name into rce_update_introduction for the title.
          title.setText(String.format(
              context.getString(R.string.rce_update_introduction),
              appVersionInfo.getVersionName()));
          releaseNote.setText(appVersionInfo.getReleaseNote() + NEW_LINE_CONST);
          alertDialog.getWindow().findViewById(R.id.dialog_cancle)
              .setVisibility(View.VISIBLE);
          alertDialog.getWindow().findViewById(R.id.dialog_cancle)
              .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  alertDialog.dismiss();
                  // This is the only place where declining the optional update releases the stored
                  // context.
                  context = null;
                }
              });
          alertDialog.getWindow().findViewById(R.id.dialog_update)
              .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  // Builds the download service for the server-supplied URL, using the stored
                  // context.
                  UpdateService
                      .Builder
                      .create(appVersionInfo.getDownloadUrl())
                      .build(context);
                  UpdateService.setUpdateProgressListener(new UpdateProgressListener() {

                    @Override
                    public void start() {
                      Message message = Message.obtain();
                      message.what = START;
                      handler.sendMessage(message);
                    }

                    @Override
                    public void update(int progress) {
                      Message message = Message.obtain();
                      message.what = UPDATE;
                      message.arg1 = progress;
                      handler.sendMessage(message);
                    }

                    @Override
                    public void success() {
                      Message message = Message.obtain();
                      message.what = DONE;
                      handler.sendMessage(message);
                    }

                    @Override
                    public void error() {
                      Message message = Message.obtain();
                      message.what = ERROR;
                      handler.sendMessage(message);
                    }
                  });
                  // The label starts at progress 0 in the same format the UPDATE case uses later.
                  loadingDialog =
                      LoadingDialog
                          .create(context)
                          .setCancellable(false)
                          .setDetailLabel(
                              String.format(
                                  context.getString(R.string.rce_updating_txt),
                                  0) +
                                  context.getString(R.string.rce_updating_rate));
                  loadingDialog.show();
                  // The prompt is dismissed only after the loading dialog is shown, so some dialog
                  // stays on screen throughout.
                  alertDialog.dismiss();
                }
              });
        } else {
          // Forced path: same layout, but the cancel button is GONE, so the update button is the
          // only way to close the prompt.
          alertDialog = new AlertDialog.Builder(context).create();
          alertDialog.show();
          alertDialog.setCancelable(false);
          alertDialog.getWindow().setContentView(R.layout.update_dialog);
          TextView releaseNote = (TextView) alertDialog.getWindow()
              .findViewById(R.id.dialog_release_note);
          TextView title = (TextView) alertDialog.getWindow()
              .findViewById(R.id.dialog_update_title);
          title.setText(
              String.format(context.getString(
                  R.string.rce_update_introduction),
                  appVersionInfo.getVersionName()));
          releaseNote.setText(appVersionInfo.getReleaseNote() + NEW_LINE_CONST);
          alertDialog.getWindow().findViewById(R.id.dialog_cancle)
              .setVisibility(View.GONE);
          alertDialog.getWindow().findViewById(R.id.dialog_update)
              .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                  UpdateService
                      .Builder
                      .create(appVersionInfo.getDownloadUrl())
                      .build(context);
                  UpdateService.setUpdateProgressListener(new UpdateProgressListener() {

                    @Override
                    public void start() {
                      Message message = Message.obtain();
                      message.what = START;
                      handler.sendMessage(message);
                    }

                    @Override
                    public void update(int progress) {
                      Message message = Message.obtain();
                      message.what = UPDATE;
                      message.arg1 = progress;
                      handler.sendMessage(message);
                    }

                    @Override
                    public void success() {
                      Message message = Message.obtain();
                      message.what = DONE;
                      handler.sendMessage(message);
                    }

                    @Override
                    public void error() {
                      Message message = Message.obtain();
                      message.what = ERROR;
                      handler.sendMessage(message);
                    }
                  });

                  loadingDialog =
                      LoadingDialog
                          .create(context)
                          .setCancellable(false)
                          .setDetailLabel(
                              String.format(
                                  context.getString(R.string.rce_updating_txt),
                                  0) +
                                  context.getString(R.string.rce_updating_rate));
                  loadingDialog.show();
                  alertDialog.dismiss();
                }
              });
        }
      }

      @Override
      public void onFailOnUiThread(RceErrorCode errorCode) {
        super.onFailOnUiThread(errorCode);
        // If another checkUpdate has stored a different context in the meantime, the comparison
        // fails and that newer context is kept.
        if (appVersionInfo == null && context == appContext) {
          context = null;
        }
        if (null != callback) {
          callback.onFail(errorCode);
        }
      }
    });
  }

}
