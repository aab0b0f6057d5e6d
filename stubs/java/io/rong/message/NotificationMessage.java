// Stand-in for the IM SDK's base of notice contents (grey centred lines), written from this app's
// calls.
package io.rong.message;

import io.rong.imlib.model.MessageContent;

public abstract class NotificationMessage extends MessageContent {
}
