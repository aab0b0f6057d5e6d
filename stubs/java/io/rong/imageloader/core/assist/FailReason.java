// Stand-in for the IM SDK's image load failure, written from this app's calls; wraps
// Universal-Image-Loader's.
package io.rong.imageloader.core.assist;

public class FailReason {
    private final FailType type;
    private final Throwable cause;

    public FailReason(com.nostra13.universalimageloader.core.assist.FailReason reason) {
        this.type = reason == null ? FailType.UNKNOWN : FailType.valueOf(reason.getType().name());
        this.cause = reason == null ? null : reason.getCause();
    }

    public FailType getType() {
        return type;
    }

    public Throwable getCause() {
        return cause;
    }

    public enum FailType {
        IO_ERROR, DECODING_ERROR, NETWORK_DENIED, OUT_OF_MEMORY, UNKNOWN
    }
}
