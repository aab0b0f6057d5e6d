// Stand-in for the IM SDK's hierarchical state machine, written from this app's calls: messages
// are handled on the machine's own thread by the current state, then by its parents in turn; a
// transition exits up to the common parent and enters down to the new state (a state that is
// already active is exited and entered again).
package io.rong.imlib.stateMachine;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateMachine {
    private final HandlerThread thread;
    private final Handler handler;
    private final Map<State, State> parents = new HashMap<>();
    private State initialState;
    private State currentState;
    private State destState;

    protected StateMachine(String name) {
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                processMessage(msg);
            }
        };
    }

    protected void addState(State state) {
        addState(state, null);
    }

    protected void addState(State state, State parent) {
        parents.put(state, parent);
    }

    protected void setInitialState(State state) {
        initialState = state;
    }

    /** Enters the initial state and its parents, then starts taking messages. */
    public void start() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (State state : chain(initialState, null)) {
                    state.enter();
                }
                currentState = initialState;
                performTransition();
            }
        });
    }

    public Handler getHandler() {
        return handler;
    }

    public void sendMessage(Message msg) {
        handler.sendMessage(msg);
    }

    protected void transitionTo(State state) {
        destState = state;
    }

    private void processMessage(Message msg) {
        State state = currentState;
        while (state != null && !state.processMessage(msg)) {
            state = parents.get(state);
        }
        performTransition();
    }

    private void performTransition() {
        while (destState != null && currentState != null) {
            State dest = destState;
            destState = null;
            List<State> active = chain(currentState, null);
            // The nearest active parent of dest stays; dest itself is left and entered again.
            State common = parents.get(dest);
            while (common != null && !active.contains(common)) {
                common = parents.get(common);
            }
            for (int i = active.size() - 1; i >= 0 && active.get(i) != common; i--) {
                active.get(i).exit();
            }
            for (State state : chain(dest, common)) {
                state.enter();
            }
            currentState = dest;
        }
    }

    /** The states from the top (below stop) down to state. */
    private List<State> chain(State state, State stop) {
        List<State> list = new ArrayList<>();
        for (State s = state; s != null && s != stop; s = parents.get(s)) {
            list.add(0, s);
        }
        return list;
    }
}
