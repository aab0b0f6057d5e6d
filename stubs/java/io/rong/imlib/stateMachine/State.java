// Stand-in for the IM SDK's state of a hierarchical state machine, written from this app's calls.
package io.rong.imlib.stateMachine;

import android.os.Message;

public class State {
    public void enter() {
    }

    public void exit() {
    }

    /** True when the message is handled; false hands it to the parent state. */
    public boolean processMessage(Message msg) {
        return false;
    }

    public String getName() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('$') + 1);
    }
}
