// Part of the stand-in backend (stubs/server): an error answer, sent as {"code":code,"result":result}.
package stubserver;

public class ApiException extends Exception {
    public final int code;
    public final Object result;

    public ApiException(int code, String message) {
        this(code, message, null);
    }

    public ApiException(int code, String message, Object result) {
        super(message);
        this.code = code;
        this.result = result;
    }
}
