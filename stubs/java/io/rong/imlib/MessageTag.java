// Stand-in for the IM SDK's message type annotation, written from this app's calls: value is the
// object name sent on the wire, flag says whether the client stores (ISPERSISTED) and counts as
// unread (ISCOUNTED) a message of the type; STATUS messages are neither.
package io.rong.imlib;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageTag {
    int NONE = 0;
    int ISPERSISTED = 1;
    int ISCOUNTED = 2;
    int STATUS = 16;

    String value();

    int flag() default NONE;
}
