/*
 * Runs one remote-desktop control session at a time as a state machine. Local actions, signalling
 * messages exchanged with the peer over private IM conversations, desktop-link results and a 60 s
 * timeout all reach it as events. A session starts in idle. It moves to outgoing when we send a
 * request, or to incoming when an invite arrives. Acceptance moves it to connecting, and a
 * reported desktop link moves it to connected; every teardown path leads back to idle, which
 * clears the session and all timers. The states share one session record, one engine, one
 * no-response timer keyed by the local user id, and listener wrappers that post callbacks to the
 * main thread, and init must run before any event is sent.
 */
package io.rong.wrapper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import io.rong.common.RLog;
import io.rong.engine.oray.OrayEngine;
import io.rong.engine.oray.OrayRemoteDesktopListener;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.stateMachine.State;
import io.rong.imlib.stateMachine.StateMachine;
import io.rong.message.RemoteControlAcceptMessage;
import io.rong.message.RemoteControlCofigMessage;
import io.rong.message.RemoteControlHangupMessage;
import io.rong.message.RemoteControlInviteMessage;
import io.rong.message.RemoteControlRequestMessage;
import io.rong.message.RemoteControlRingingMessage;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton state machine. Each event arrives as a handler message whose what is one of the codes
 * below. Its obj holds whatever the handling state casts it to: an IM message, a session, or a
 * user id string.
 */
public class RongRemoteControlManager extends StateMachine {
    private static final String TAG = RongRemoteControlManager.class.getSimpleName();
    private static RongRemoteControlManager sInstance = null;
    /**
     * 60 * 1000 = 60000 ms. The timer starts when an invite is taken or a request is sent, and is
     * cancelled only when the desktop connects or the session is torn down, so it bounds the whole
     * setup phase.
     */
    private static final int REMOTE_CONTROL_TIMEOUT_INTERVAL = 60 * 1000;

    // Event codes processed by the state machine
    private static final int ACTION_START_CONTROL = 101;
    /**
     * The 1xx codes are local actions: 101 carries a prepared session, 102 carries the peer's user
     * id, and 103 carries nothing.
     */
    private static final int ACTION_ACCEPT_CONTROL = 102;
    private static final int REMOTE_CONTROL_CANCEL = 103;
    /**
     * The 2xx codes mirror the peer's signalling messages. Every state reads their obj as an IM
     * message, except RINGING, whose obj is read as a user id string.
     */
    private static final int REMOTE_CONTROL_INVITE = 201;
    private static final int REMOTE_CONTROL_ACCEPT = 202;
    private static final int REMOTE_CONTROL_RINGING = 203;
    private static final int REMOTE_CONTROL_HANGUP = 204;
    /**
     * Code 301 carries the peer's config message with the media address and id; 304 and 305 say
     * whether the desktop link came up, and only connecting and connected act on them.
     */
    private static final int REMOTE_CONTROL_CONFIG = 301;
    private static final int DESKTOP_CONNECTED = 304;
    private static final int DESKTOP_CONNECT_FAILED = 305;
    /**
     * The 4xx codes are raised internally: 401 by a failed signalling send, and 402 by the timeout
     * task, whose obj is the user id.
     */
    private static final int CONTROL_INTERNAL_ERROR = 401;
    private static final int CONTROL_NO_RESPONSE = 402;

    /**
     * init adds the four non-idle states as children of idle. Every processMessage here returns
     * true, though, so no event is ever handed up to the parent.
     */
    private State mIdleState = new IdleState();
    private State mIncomingState = new IncomingState();
    private State mOutgoingState = new OutgoingState();
    private State mConnectingState = new ConnectingState();
    private State mConnectedState = new ConnectedState();

    private Context context;
    /**
     * The live session. It is null while idle, is set by ACTION_START_CONTROL or by an accepted
     * invite, and every non-idle state reads it without a null check.
     */
    private RemoteControlSessionImp remoteControlSessionImp;
    /**
     * Created by startEngine and nulled by stopEngine, so at most one engine exists at a time.
     */
    private IRongRemoteControlEngine remoteControlEngine;
    /**
     * Static so the static setter can fill it. Its wrapper drops the event when no instance exists
     * yet.
     */
    private static IRongReceivedRemoteControlListener receivedRemoteControlListener;
    /**
     * Holds the main-thread wrapper built by setRemoteControlListener, not the caller's object.
     * While it is null, getRemoteControlListener hands out a do-nothing proxy instead.
     */
    private IRongRemoteControlListener remoteControlListener;

    /**
     * Main-looper handler, so every listener callback runs on the UI thread whatever thread the
     * machine itself runs on.
     */
    private Handler uiHandler;

    /**
     * Replaced by resetTimer on each entry to idle, because a java.util.Timer that has been
     * cancelled rejects any further schedule calls.
     */
    private Timer timer;
    /**
     * Pending timeout tasks keyed by user id. Every caller passes getMyUserId(), so a later setup
     * for the same user overwrites the entry.
     */
    private Map<String, TimerTask> timerTasks;

    /**
     * The name is handed to the StateMachine base. Construction alone builds no states, timer or
     * handler; init does that.
     */
    private RongRemoteControlManager(String name) {
        super(name);
    }

    /**
     * Lazily creates the single instance named after the class. The instance handles nothing until
     * init has built its states and started it.
     */
    public static RongRemoteControlManager getInstance() {
        if (sInstance == null) {
            sInstance = new RongRemoteControlManager(TAG);
        }
        return sInstance;
    }

    /**
     * Must run before any event is sent or any listener fires. runOnUiThread, setupTimerTask and
     * the states all rely on the handler, timer and map created here.
     */
    void init(Context context) {
        this.timer = new Timer();
        this.timerTasks = new HashMap<>();
        // Keeping the application context rather than the caller's lets the long-lived singleton
        // read preferences without holding on to a shorter-lived context.
        this.context = context.getApplicationContext();
        this.uiHandler = new Handler(Looper.getMainLooper());
        // Idle is the root. The other four states are registered under it, so the machine can only
        // be in idle or in one child.
        addState(mIdleState);
        addState(mIncomingState, mIdleState);
        addState(mOutgoingState, mIdleState);
        addState(mConnectingState, mIdleState);
        addState(mConnectedState, mIdleState);

        // The initial state has to be set before start(); start then enters idle, whose enter
        // clears the session and replaces the timer.
        setInitialState(mIdleState);
        start();
    }

    /**
     * Wraps the caller's listener so each incoming-session notice is re-posted to the main thread
     * through the singleton's UI handler.
     */
    static void setReceivedRemoteControlListener(final IRongReceivedRemoteControlListener listener) {
        receivedRemoteControlListener = new IRongReceivedRemoteControlListener() {
            @Override
            public void onReceivedRemoteControl(final RongRemoteControlSession callSession) {
                // Without an instance there is no UI handler to post through, so the notice is
                // silently dropped.
                if (sInstance == null) return;

                sInstance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onReceivedRemoteControl(callSession);
                    }
                });
            }
        };
    }

    /**
     * Stores a wrapper, not the caller's listener. Each callback hops to the main thread, then
     * forwards only if the captured listener is non-null, so passing null yields a wrapper that
     * swallows every event.
     */
    void setRemoteControlListener(final IRongRemoteControlListener remoteControlListener) {
        this.remoteControlListener = new IRongRemoteControlListener() {
            @Override
            public void onRemoteControlOutgoing(final RongRemoteControlSession session) {
                // The parameter shadows the field inside this anonymous class, so each null check
                // below tests the caller's listener rather than the wrapper.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteControlListener != null) {
                            remoteControlListener.onRemoteControlOutgoing(session);
                        }
                    }
                });
            }

            @Override
            public void onRemoteControlledRinging(final String userId) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteControlListener != null) {
                            remoteControlListener.onRemoteControlledRinging(userId);
                        }
                    }
                });
            }

            @Override
            public void onRemoteControlAccept(final RongRemoteControlSession session) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteControlListener != null) {
                            remoteControlListener.onRemoteControlAccept(session);
                        }
                    }
                });
            }

            @Override
            public void onRemoteControlDisconnected(final RongRemoteControlSession session, final RongRemoteControlCommon.DisconnectedReason reason) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteControlListener != null) {
                            remoteControlListener.onRemoteControlDisconnected(session, reason);
                        }
                    }
                });
            }

            @Override
            public void onError(final RongRemoteControlCommon.ErrorCode errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteControlListener != null) {
                            remoteControlListener.onError(errorCode);
                        }
                    }
                });
            }

            @Override
            public void onRemoteControlConnected(final RongRemoteControlSession session) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (remoteControlListener != null) {
                            remoteControlListener.onRemoteControlConnected(session);
                        }
                    }
                });
            }
        };
    }

    /**
     * Lets the states call listener methods without null checks. When no wrapper is set, a dynamic
     * proxy returns null from every method, which suits the void callbacks the states invoke; a
     * new proxy is built on each such call.
     */
    private IRongRemoteControlListener getRemoteControlListener() {
        if (remoteControlListener == null) {
            return (IRongRemoteControlListener) Proxy.newProxyInstance(
                IRongRemoteControlListener.class.getClassLoader(), new Class[]{IRongRemoteControlListener.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        return null;
                    }
                });
        }
        return remoteControlListener;
    }

    /**
     * Requires init to have run, since uiHandler is created there.
     */
    private void runOnUiThread(Runnable runnable) {
        uiHandler.post(runnable);
    }

    /**
     * Turns a reason the peer sent from its own point of view into the local one. For example, a
     * peer's REJECT becomes REMOTE_REJECT and its BUSY_LINE becomes REMOTE_BUSY_LINE. Any other
     * value, such as DESKTOP_CONNECT_FAILED or REMOTE_NETWORK_ERROR, becomes NETWORK_ERROR, and
     * reason must be non-null because equals is called on it.
     */
    private RongRemoteControlCommon.DisconnectedReason transferRemoteReason(RongRemoteControlCommon.DisconnectedReason reason) {
        if (reason.equals(RongRemoteControlCommon.DisconnectedReason.CANCEL)) {
            return RongRemoteControlCommon.DisconnectedReason.REMOTE_CANCEL;
        } else if (reason.equals(RongRemoteControlCommon.DisconnectedReason.REJECT)) {
            return RongRemoteControlCommon.DisconnectedReason.REMOTE_REJECT;
        } else if (reason.equals(RongRemoteControlCommon.DisconnectedReason.HANGUP)) {
            return RongRemoteControlCommon.DisconnectedReason.REMOTE_HANGUP;
        } else if (reason.equals(RongRemoteControlCommon.DisconnectedReason.BUSY_LINE)) {
            return RongRemoteControlCommon.DisconnectedReason.REMOTE_BUSY_LINE;
        } else if (reason.equals(RongRemoteControlCommon.DisconnectedReason.NO_RESPONSE)) {
            return RongRemoteControlCommon.DisconnectedReason.REMOTE_NO_RESPONSE;
        } else {
            return RongRemoteControlCommon.DisconnectedReason.NETWORK_ERROR;
        }
    }

    /**
     * Resting state that owns no session. It reacts only to an invite from someone else or to a
     * local start request.
     */
    private class IdleState extends State {
        @Override
        public void enter() {
            RLog.i(TAG, "[" + getName() + "] enter");
            remoteControlSessionImp = null;
            // Cancels any timeout still queued, which also covers a task whose entry was
            // overwritten in the map.
            resetTimer();
        }

        @Override
        public boolean processMessage(android.os.Message msg) {
            RLog.i(TAG, "[" + getName() + "] processMessage : " + msg.what);

            // Stale hangups, timeouts, engine results and other events that reach idle are
            // consumed and ignored, since true is returned.
            switch (msg.what) {
                case REMOTE_CONTROL_INVITE:
                    io.rong.imlib.model.Message message = (io.rong.imlib.model.Message) msg.obj;
                    // An invite whose sender is this same account is not one to answer, so the
                    // machine stays in idle.
                    if (message.getSenderUserId().equals(getMyUserId())) {
                        transitionTo(mIdleState);
                    } else {
                        // The timeout is armed before the session is built. If nothing cancels it
                        // within 60 s, it posts CONTROL_NO_RESPONSE, which incoming turns into a
                        // NO_RESPONSE teardown.
                        setupTimerTask(getMyUserId(), CONTROL_NO_RESPONSE, REMOTE_CONTROL_TIMEOUT_INTERVAL);
                        // The session has to exist first, because sendRingingMessage reads its
                        // session id and target.
                        initSessionFromInvite(message);
                        sendRingingMessage(remoteControlSessionImp.getTargetId(), new SignalCallback() {
                            @Override
                            public void onSuccess(String targetId) {

                            }

                            @Override
                            public void onError() {
                                // A failed ringing send becomes event 401, handled by whatever
                                // state is current when it arrives, normally incoming.
                                getHandler().sendEmptyMessage(CONTROL_INTERNAL_ERROR);
                            }
                        });
                        transitionTo(mIncomingState);
                        if (receivedRemoteControlListener != null) {
                            // The notice is queued on the machine's handler rather than made here,
                            // so it runs after this event is finished. The static wrapper then
                            // posts it again to the main thread.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    // A hangup handled in between has already ended the session.
                                    RongRemoteControlSession session = getRemoteControlSession();
                                    if (session != null) {
                                        receivedRemoteControlListener.onReceivedRemoteControl(session);
                                    }
                                }
                            });
                        }
                    }
                    break;
                case ACTION_START_CONTROL:
                    // The caller's session in msg.obj must already hold the target and session id.
                    // Only the inviter field and, on entry to outgoing, the start time are filled
                    // in here.
                    setupTimerTask(getMyUserId(), CONTROL_NO_RESPONSE, REMOTE_CONTROL_TIMEOUT_INTERVAL);
                    remoteControlSessionImp = (RemoteControlSessionImp) msg.obj;
                    remoteControlSessionImp.setInviterUserId(getMyUserId());
                    // Sends the request to the target in a private conversation; only failure
                    // matters, and it is turned into event 401.
                    sendRequestMessage(remoteControlSessionImp.getTargetId(), new SignalCallback() {
                        @Override
                        public void onSuccess(String targetId) {

                        }

                        @Override
                        public void onError() {
                            getHandler().sendEmptyMessage(CONTROL_INTERNAL_ERROR);
                        }
                    });
                    // Entering outgoing starts the engine and reports onRemoteControlOutgoing, so
                    // the request send runs before that notice.
                    transitionTo(mOutgoingState);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Bridges IM send results back into the machine. onSuccess receives the sent message's sender
     * id, which is the local user, and every callback here ignores it.
     */
    private interface SignalCallback {
        void onSuccess(String targetId);

        void onError();
    }

    /**
     * Builds the incoming session. The invite's sender becomes both target and inviter, and the
     * local user becomes both control id and self. The message content must be a
     * RemoteControlInviteMessage, or the cast fails.
     */
    private void initSessionFromInvite(io.rong.imlib.model.Message message) {
        RemoteControlInviteMessage remoteControlInviteMessage = (RemoteControlInviteMessage) message.getContent();
        remoteControlSessionImp = new RemoteControlSessionImp();
        remoteControlSessionImp.setSessionId(remoteControlInviteMessage.getSessionId());
        remoteControlSessionImp.setTargetId(message.getSenderUserId());
        remoteControlSessionImp.setControlId(getMyUserId());
        remoteControlSessionImp.setSelfUserId(getMyUserId());
        remoteControlSessionImp.setInviterUserId(message.getSenderUserId());
        remoteControlSessionImp.setControlAction(RongRemoteControlCommon.ControlAction.ACTION_INCOMING_CONTROL);
        remoteControlSessionImp.setControlType(RongRemoteControlCommon.ControlType.INVITE_CONTROL);
    }

    /**
     * Sends the outgoing control request under the current session id, so a session must already
     * be set. A null callback is allowed and means results are ignored.
     */
    private void sendRequestMessage(String targetId, final SignalCallback callback) {
        RemoteControlRequestMessage requestMessage = new RemoteControlRequestMessage();
        requestMessage.setSessionId(remoteControlSessionImp.getSessionId());
        io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(targetId, Conversation.ConversationType.PRIVATE, requestMessage);
        RongIMClient.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(io.rong.imlib.model.Message message) {

            }

            @Override
            public void onSuccess(io.rong.imlib.model.Message message) {
                if (callback != null) {
                    callback.onSuccess(message.getSenderUserId());
                }
            }

            @Override
            public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    /**
     * Sends the ringing message under the current session id. Its only effect in this code is that
     * the inviter side reports onRemoteControlledRinging.
     */
    private void sendRingingMessage(String targetId, final SignalCallback callback) {
        RemoteControlRingingMessage ringingMessage = new RemoteControlRingingMessage();
        ringingMessage.setSessionId(remoteControlSessionImp.getSessionId());
        io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(targetId, Conversation.ConversationType.PRIVATE, ringingMessage);
        RongIMClient.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(io.rong.imlib.model.Message message) {

            }

            @Override
            public void onSuccess(io.rong.imlib.model.Message message) {
                if (callback != null) {
                    callback.onSuccess(message.getSenderUserId());
                }
            }

            @Override
            public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    /**
     * Sends the accept message under the current session id to the user id the caller passed in
     * with ACTION_ACCEPT_CONTROL.
     */
    private void sendAcceptMessage(String targetId, final SignalCallback callback) {
        RemoteControlAcceptMessage acceptMessage = new RemoteControlAcceptMessage();
        acceptMessage.setSessionId(remoteControlSessionImp.getSessionId());
        io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(targetId, Conversation.ConversationType.PRIVATE, acceptMessage);
        RongIMClient.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(io.rong.imlib.model.Message message) {

            }

            @Override
            public void onSuccess(io.rong.imlib.model.Message message) {
                if (callback != null) {
                    callback.onSuccess(message.getSenderUserId());
                }
            }

            @Override
            public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }

    /**
     * Sends a hangup carrying the local reason; the receiving side maps it through
     * transferRemoteReason. Every caller passes a null callback, so a failed hangup send is not
     * reported. Busy replies to a third party also carry the current session's id.
     */
    private void sendHangupMessage(String targetId, RongRemoteControlCommon.DisconnectedReason reason, final SignalCallback callback) {
        RemoteControlHangupMessage hangupMessage = new RemoteControlHangupMessage();
        hangupMessage.setSessionId(remoteControlSessionImp.getSessionId());
        hangupMessage.setHangupReason(reason);
        io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(targetId, Conversation.ConversationType.PRIVATE, hangupMessage);
        RongIMClient.getInstance().sendMessage(message, null, null, new IRongCallback.ISendMessageCallback() {
            @Override
            public void onAttached(io.rong.imlib.model.Message message) {

            }

            @Override
            public void onSuccess(io.rong.imlib.model.Message message) {
                if (callback != null) {
                    callback.onSuccess(message.getSenderUserId());
                }
            }

            @Override
            public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                if (callback != null) {
                    callback.onError();
                }
            }
        });
    }


    /**
     * We received an invite and are ringing. The user can accept or reject here, or the peer, this
     * account or the timeout can end it.
     */
    private class IncomingState extends State {
        @Override
        public void enter() {
            RLog.i(TAG, "[" + getName() + "] enter");
            startEngine();
            remoteControlSessionImp.setStartTime(System.currentTimeMillis());
        }

        @Override
        public boolean processMessage(android.os.Message msg) {
            RLog.i(TAG, "[" + getName() + "] processMessage : " + msg.what);
            Message message;
            String targetId;

            switch (msg.what) {
                // The listener hears of the accept at once, without waiting for the send result.
                // The 60 s timer keeps running into connecting, where it still ends the attempt if
                // no desktop link appears.
                case ACTION_ACCEPT_CONTROL:
                    targetId = (String) msg.obj;
                    sendAcceptMessage(targetId, new SignalCallback() {
                        @Override
                        public void onSuccess(String targetId) {

                        }

                        @Override
                        public void onError() {
                            getHandler().sendEmptyMessage(CONTROL_INTERNAL_ERROR);
                        }
                    });
                    getRemoteControlListener().onRemoteControlAccept(getRemoteControlSession());
                    transitionTo(mConnectingState);
                    break;
                // A local cancel while ringing is a rejection. The peer receives REJECT and
                // reports REMOTE_REJECT.
                case REMOTE_CONTROL_CANCEL:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.REJECT, null);
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.REJECT);
                    transitionTo(mIdleState);
                    break;
                // The end time is stamped before the snapshot is taken, so the reported session
                // carries it. The peer receives NO_RESPONSE and maps it to REMOTE_NO_RESPONSE.
                case CONTROL_NO_RESPONSE:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    remoteControlSessionImp.setEndTime(System.currentTimeMillis());
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.NO_RESPONSE);
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.NO_RESPONSE, null);
                    transitionTo(mIdleState);
                    break;
                // No hangup is sent on this path, because event 401 arises from a failed
                // signalling send.
                case CONTROL_INTERNAL_ERROR:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.NETWORK_ERROR);
                    transitionTo(mIdleState);
                    break;
                // Unlike the other signalling events, this obj is read as the ringing user's id
                // string.
                case REMOTE_CONTROL_RINGING:
                    targetId = (String) msg.obj;
                    getRemoteControlListener().onRemoteControlledRinging(targetId);
                    break;
                // A third party's invite gets a BUSY_LINE hangup, which that sender reports as
                // REMOTE_BUSY_LINE. A repeat invite from the current peer is ignored.
                case REMOTE_CONTROL_INVITE:
                    message = (Message) msg.obj;
                    if (!message.getSenderUserId().equals(remoteControlSessionImp.getTargetId())) {
                        sendHangupMessage(message.getSenderUserId(), RongRemoteControlCommon.DisconnectedReason.BUSY_LINE, null);
                    }
                    break;
                // Only an accept sent by this same account matters here: this instance stops
                // ringing and reports OTHER_DEVICE_HAD_ACCEPTED. Accepts from anyone else are
                // ignored.
                case REMOTE_CONTROL_ACCEPT:
                    message = (Message) msg.obj;
                    if (message.getSenderUserId().equals(getMyUserId())) {
                        cancelTimerTask(getMyUserId());
                        stopEngine();
                        getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.OTHER_DEVICE_HAD_ACCEPTED);
                        transitionTo(mIdleState);
                    }
                    break;
                // A hangup from this account is reported like an accept elsewhere. Any other
                // sender's hangup ends the session with its mapped reason, and session ids are not
                // compared.
                case REMOTE_CONTROL_HANGUP:
                    message = (Message) msg.obj;
                    if (message.getSenderUserId().equals(getMyUserId())) {
                        cancelTimerTask(getMyUserId());
                        stopEngine();
                        getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.OTHER_DEVICE_HAD_ACCEPTED);
                        transitionTo(mIdleState);
                    } else {
                        RemoteControlHangupMessage hangupMessage = (RemoteControlHangupMessage) message.getContent();
                        RongRemoteControlCommon.DisconnectedReason remoteReason = hangupMessage.getHangupReason();
                        RongRemoteControlCommon.DisconnectedReason reason = transferRemoteReason(remoteReason);
                        cancelTimerTask(getMyUserId());
                        stopEngine();
                        getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), reason);
                        transitionTo(mIdleState);
                    }
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * We sent a request and are waiting. The peer's accept moves on to connecting, while a cancel,
     * hangup, timeout or send failure returns to idle.
     */
    private class OutgoingState extends State {
        @Override
        public void enter() {
            // The engine starts, the start time is stamped, and the UI is told the request is out,
            // all before any peer reply can be handled.
            RLog.i(TAG, "[" + getName() + "] enter");
            startEngine();
            remoteControlSessionImp.setStartTime(System.currentTimeMillis());
            getRemoteControlListener().onRemoteControlOutgoing(getRemoteControlSession());
        }

        @Override
        public boolean processMessage(android.os.Message msg) {
            RLog.i(TAG, "[" + getName() + "] processMessage : " + msg.what);

            Message message;
            switch (msg.what) {
                // The peer receives CANCEL and maps it to REMOTE_CANCEL; the local side reports
                // plain CANCEL.
                case REMOTE_CONTROL_CANCEL:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.CANCEL, null);
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.CANCEL);
                    transitionTo(mIdleState);
                    break;
                // The accept is taken from any sender without comparing session ids. The timer
                // keeps running, so connecting still times out after 60 s in total.
                case REMOTE_CONTROL_ACCEPT:
                    getRemoteControlListener().onRemoteControlAccept(getRemoteControlSession());
                    transitionTo(mConnectingState);
                    break;
                // The peer's reason is mapped before reporting. For example, a peer REJECT is
                // reported as REMOTE_REJECT and a BUSY_LINE reply as REMOTE_BUSY_LINE.
                case REMOTE_CONTROL_HANGUP:
                    message = (Message) msg.obj;
                    RemoteControlHangupMessage hangupMessage = (RemoteControlHangupMessage) message.getContent();
                    RongRemoteControlCommon.DisconnectedReason remoteReason = hangupMessage.getHangupReason();
                    RongRemoteControlCommon.DisconnectedReason reason = transferRemoteReason(remoteReason);
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), reason);
                    transitionTo(mIdleState);
                    break;
                case CONTROL_NO_RESPONSE:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    // After the 60 s timeout the initiator sends NO_RESPONSE to the peer, which maps
                    // it to REMOTE_NO_RESPONSE, and reports REMOTE_NO_RESPONSE locally.
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.NO_RESPONSE, null);
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.REMOTE_NO_RESPONSE);
                    transitionTo(mIdleState);
                    break;
                // As in incoming, no hangup is sent after a failed signalling send.
                case CONTROL_INTERNAL_ERROR:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.NETWORK_ERROR);
                    transitionTo(mIdleState);
                    break;
                case REMOTE_CONTROL_RINGING:
                    String targetId = (String) msg.obj;
                    getRemoteControlListener().onRemoteControlledRinging(targetId);
                    break;
                // Busy handling matches incoming: only an invite from a third party gets a
                // BUSY_LINE hangup.
                case REMOTE_CONTROL_INVITE:
                    message = (Message) msg.obj;
                    if (!message.getSenderUserId().equals(remoteControlSessionImp.getTargetId())) {
                        sendHangupMessage(message.getSenderUserId(), RongRemoteControlCommon.DisconnectedReason.BUSY_LINE, null);
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Accepted on both sides and waiting for the peer's config message, then for the engine to
     * report whether the desktop link came up.
     */
    private class ConnectingState extends State {
        @Override
        public void enter() {
            RLog.i(TAG, "[" + getName() + "] enter");
            super.enter();
        }

        @Override
        public boolean processMessage(android.os.Message msg) {
            RLog.i(TAG, "[" + getName() + "] processMessage : " + msg.what);

            Message message;
            switch (msg.what) {
                // The failure is sent to the peer as DESKTOP_CONNECT_FAILED. The peer's
                // transferRemoteReason has no case for it, so the peer reports NETWORK_ERROR.
                case DESKTOP_CONNECT_FAILED:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.DESKTOP_CONNECT_FAILED, null);
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.DESKTOP_CONNECT_FAILED);
                    transitionTo(mIdleState);
                    break;
                // This is the only place the timeout is cancelled without tearing down, so the 60
                // s limit spans invite or request through to the link coming up.
                case DESKTOP_CONNECTED:
                    cancelTimerTask(getMyUserId());
                    getRemoteControlListener().onRemoteControlConnected(getRemoteControlSession());
                    transitionTo(mConnectedState);
                    break;
                // Any sender's hangup ends the attempt with its mapped reason, for example a peer
                // HANGUP reported as REMOTE_HANGUP.
                case REMOTE_CONTROL_HANGUP:
                    message = (Message) msg.obj;
                    RemoteControlHangupMessage hangupMessage = (RemoteControlHangupMessage) message.getContent();
                    RongRemoteControlCommon.DisconnectedReason remoteReason = hangupMessage.getHangupReason();
                    RongRemoteControlCommon.DisconnectedReason reason = transferRemoteReason(remoteReason);
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), reason);
                    transitionTo(mIdleState);
                    break;
                case REMOTE_CONTROL_INVITE:
                    message = (Message) msg.obj;
                    if (!message.getSenderUserId().equals(remoteControlSessionImp.getTargetId())) {
                        sendHangupMessage(message.getSenderUserId(), RongRemoteControlCommon.DisconnectedReason.BUSY_LINE, null);
                    }
                    break;
                // Both the local report and the peer hangup use CANCEL here. The listener is told
                // before the hangup is sent, the reverse of the outgoing order.
                case REMOTE_CONTROL_CANCEL:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.CANCEL);
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.CANCEL, null);
                    transitionTo(mIdleState);
                    break;
                // Unlike incoming and outgoing, this state also tells the peer, which reports the
                // NETWORK_ERROR via the default mapping branch.
                case CONTROL_INTERNAL_ERROR:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.NETWORK_ERROR, null);
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.NETWORK_ERROR);
                    transitionTo(mIdleState);
                    break;
                // Reached when the 60 s started in idle runs out before a link is reported.
                case CONTROL_NO_RESPONSE:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.NO_RESPONSE, null);
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.NO_RESPONSE);
                    transitionTo(mIdleState);
                    break;
                // Config is honoured only from the current peer; a null sender or any other user's
                // config is ignored.
                case REMOTE_CONTROL_CONFIG:
                    message = (Message) msg.obj;
                    if (message.getSenderUserId() == null
                        || !message.getSenderUserId().equals(remoteControlSessionImp.getTargetId())) {
                        break;
                    }
                    RemoteControlCofigMessage configMessage = (RemoteControlCofigMessage) message.getContent();
                    // An empty media address or id ends the attempt. Both sides see a network
                    // error: locally REMOTE_NETWORK_ERROR, and at the peer NETWORK_ERROR from the
                    // default mapping.
                    if (TextUtils.isEmpty(configMessage.getMediaAddress())
                        || TextUtils.isEmpty(configMessage.getMediaId())) {
                        cancelTimerTask(getMyUserId());
                        stopEngine();
                        sendHangupMessage(message.getSenderUserId(), RongRemoteControlCommon.DisconnectedReason.REMOTE_NETWORK_ERROR, null);
                        getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.REMOTE_NETWORK_ERROR);
                        transitionTo(mIdleState);
                    } else {
                        // The address and id go both to the engine and into the session, so later
                        // snapshots expose them. getEngine creates an engine if none exists, and
                        // this state then waits for event 304 or 305.
                        RemoteDesktopInfo info = new RemoteDesktopInfo();
                        info.setMediaAddress(configMessage.getMediaAddress());
                        info.setMediaSessionId(configMessage.getMediaId());
                        remoteControlSessionImp.setMediaAddress(configMessage.getMediaAddress());
                        remoteControlSessionImp.setMediaSessionId(configMessage.getMediaId());
                        remoteControlSessionImp.setPlatform(configMessage.getPlatform());
                        IRongRemoteControlEngine engine = getEngine();
                        engine.connect(info);
                    }
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * The desktop link is up. The timeout was cancelled on the way in, and only a hangup, a local
     * cancel or a link failure ends the session.
     */
    private class ConnectedState extends State {
        @Override
        public void enter() {
            RLog.i(TAG, "[" + getName() + "] enter");
            // The active time marks when the link came up, as distinct from the start time stamped
            // in incoming or outgoing.
            remoteControlSessionImp.setActiveTime(System.currentTimeMillis());
        }

        @Override
        public boolean processMessage(android.os.Message msg) {
            RLog.i(TAG, "[" + getName() + "] processMessage : " + msg.what);
            Message message;
            switch (msg.what) {
                // Unlike the earlier states, a hangup here must carry the current session id, so
                // one left over from another session is ignored. A match maps the reason, for
                // example peer HANGUP to REMOTE_HANGUP.
                case REMOTE_CONTROL_HANGUP:
                    message = (Message) msg.obj;
                    RemoteControlHangupMessage hangupMessage = (RemoteControlHangupMessage) message.getContent();
                    if (hangupMessage.getSessionId().equals(remoteControlSessionImp.getSessionId())) {
                        cancelTimerTask(getMyUserId());
                        stopEngine();
                        RongRemoteControlCommon.DisconnectedReason remoteReason = hangupMessage.getHangupReason();
                        RongRemoteControlCommon.DisconnectedReason reason = transferRemoteReason(remoteReason);
                        remoteControlSessionImp.setEndTime(System.currentTimeMillis());
                        getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), reason);
                        transitionTo(mIdleState);
                    }
                    break;
                case REMOTE_CONTROL_INVITE:
                    message = (Message) msg.obj;
                    // As in the other states, this test sends a BUSY_LINE hangup only when the
                    // invite comes from someone other than the current peer; a re-invite from the
                    // current peer is ignored while connected.
                    if (!message.getSenderUserId().equals(remoteControlSessionImp.getTargetId())) {
                        sendHangupMessage(message.getSenderUserId(), RongRemoteControlCommon.DisconnectedReason.BUSY_LINE, null);
                    }
                    break;
                // A local cancel while connected is a hangup, and the peer reports REMOTE_HANGUP.
                // The timeout was already cancelled on connecting, so no timer call is made.
                case REMOTE_CONTROL_CANCEL:
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.HANGUP, null);
                    remoteControlSessionImp.setEndTime(System.currentTimeMillis());
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.HANGUP);
                    stopEngine();
                    transitionTo(mIdleState);
                    break;
                // A link failure after connecting is handled as in connecting, and the peer
                // reports NETWORK_ERROR.
                case DESKTOP_CONNECT_FAILED:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.DESKTOP_CONNECT_FAILED, null);
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.DESKTOP_CONNECT_FAILED);
                    transitionTo(mIdleState);
                    break;
                case CONTROL_INTERNAL_ERROR:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.NETWORK_ERROR, null);
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.NETWORK_ERROR);
                    transitionTo(mIdleState);
                    break;
                case CONTROL_NO_RESPONSE:
                    cancelTimerTask(getMyUserId());
                    stopEngine();
                    sendHangupMessage(remoteControlSessionImp.getTargetId(), RongRemoteControlCommon.DisconnectedReason.NO_RESPONSE, null);
                    getRemoteControlListener().onRemoteControlDisconnected(getRemoteControlSession(), RongRemoteControlCommon.DisconnectedReason.NO_RESPONSE);
                    transitionTo(mIdleState);
                    break;
                default:
                    break;
            }
            return true;
        }
    }

    /**
     * Prefers the IM client's current user id. When that is empty, it falls back to the "userId"
     * default preference, and to an empty string when that is unset too. The result keys the
     * timeout and is compared with message senders.
     */
    private String getMyUserId() {
        String imUserId = RongIMClient.getInstance().getCurrentUserId();
        if (!TextUtils.isEmpty(imUserId)) {
            return imUserId;
        }
        return PreferenceManager.getDefaultSharedPreferences(context).getString("userId", "");
    }

    /**
     * The task runs on the Timer's thread and only posts a message, so the event is handled on the
     * machine's own handler like every other. A second setup for the same user overwrites the map
     * entry.
     */
    private void setupTimerTask(final String userId, final int event, int interval) {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                android.os.Message message = android.os.Message.obtain();
                message.what = event;
                message.obj = userId;
                getHandler().sendMessage(message);
            }
        };
        // The entry is keyed by user id so cancelTimerTask can find and remove it later.
        timerTasks.put(userId, timerTask);
        timer.schedule(timerTask, interval);
    }

    /**
     * Cancels and forgets the task for this user. A missing entry or an empty map makes it do
     * nothing, so repeated teardown calls need no guard.
     */
    private void cancelTimerTask(String userId) {
        if (timerTasks.size() > 0) {
            TimerTask timerTask = timerTasks.get(userId);
            if (timerTask != null) {
                timerTask.cancel();
                timerTasks.remove(userId);
            }
        }
    }

    /**
     * Cancels every pending task at once and starts a fresh Timer, because a cancelled Timer
     * cannot schedule again. The first entry to idle also replaces the Timer created in init.
     */
    private void resetTimer() {
        if (timer != null) {
            timer.cancel();
            timerTasks.clear();
        }
        timer = new Timer();
    }

    /**
     * Returns a new copy of the live session on each call, or null while idle. A copy already
     * handed to a listener does not see later changes such as a stamped end time.
     */
    public RongRemoteControlSession getRemoteControlSession() {
        if (remoteControlSessionImp == null) {
            return null;
        }

        RongRemoteControlSession session = new RongRemoteControlSession();
        session.setSessionId(remoteControlSessionImp.getSessionId());
        session.setTargetId(remoteControlSessionImp.getTargetId());
        session.setControlId(remoteControlSessionImp.getControlId());
        session.setSelfUserId(remoteControlSessionImp.getSelfUserId());
        session.setInviterUserId(remoteControlSessionImp.getInviterUserId());
        session.setActiveTime(remoteControlSessionImp.getActiveTime());
        session.setEndTime(remoteControlSessionImp.getEndTime());
        session.setStartTime(remoteControlSessionImp.getStartTime());
        session.setMediaAddress(remoteControlSessionImp.getMediaAddress());
        session.setMediaSessionId(remoteControlSessionImp.getMediaSessionId());
        session.setControlAction(remoteControlSessionImp.getControlAction());
        session.setPlatform(remoteControlSessionImp.getPlatform());
        session.setControlType(remoteControlSessionImp.getControlType());
        return session;
    }

    /**
     * Builds the engine once, handing it a listener constructed with this machine's handler, and
     * otherwise returns the existing one. The enter methods ignore the return value.
     */
    private IRongRemoteControlEngine startEngine() {
        if (remoteControlEngine == null) {
            OrayRemoteDesktopListener listener = new OrayRemoteDesktopListener(getHandler());
            remoteControlEngine = new OrayEngine(listener);
        }
        return remoteControlEngine;
    }

    /**
     * Used when connecting, where the engine may have been stopped since incoming or outgoing
     * entry; in that case a new one is built.
     */
    private IRongRemoteControlEngine getEngine() {
        if (remoteControlEngine == null) {
            return startEngine();
        }
        return remoteControlEngine;
    }

    /**
     * Destroys the engine and clears the field, so the next startEngine builds a fresh one and a
     * second stopEngine does nothing.
     */
    private void stopEngine() {
        if (remoteControlEngine != null) {
            remoteControlEngine.destroy();
            remoteControlEngine = null;
        }
    }
}
