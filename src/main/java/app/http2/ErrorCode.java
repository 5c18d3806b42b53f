/*
 * Defines HTTP/2 error codes as enum constants carrying their numeric wire values, and fromCode
 * turns a received number back into a constant.
 */
package app.http2;

public enum ErrorCode {
    NO_ERROR(0x0),
    PROTOCOL_ERROR(0x1),
    INTERNAL_ERROR(0x2),
    FLOW_CONTROL_ERROR(0x3),
    REFUSED_STREAM(0x7),
    CANCEL(0x8),
    COMPRESSION_ERROR(0x9),
    CONNECT_ERROR(0xA),
    ENHANCE_YOUR_CALM(0xB),
    INADEQUATE_SECURITY(0xC),
    HTTP_1_1_REQUIRED(0xD),;

    public final int code;

    ErrorCode(int code) {
        this.code=code;
    }

    public static ErrorCode fromCode(int code){
        for (ErrorCode e : values()){
            if (e.code==code){
                return e;
            }
        }
        // Any number not listed here yields null, so callers must check for it.
        return null;
    }

}
