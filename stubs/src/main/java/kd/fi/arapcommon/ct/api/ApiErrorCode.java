/*
 * Stand-in for the shared AR/AP module's OpenAPI error codes: a code and its message.
 */
package kd.fi.arapcommon.ct.api;

public enum ApiErrorCode {

    AP_RECEIVE_CONFIRM_WRITEOFF_FAILED("revcfm_writeoff_failed", "Writing off the revenue confirmation bills failed: "),
    AP_RECEIVE_CONFIRM_UNAUDIT_FAILED("revcfm_unaudit_failed", "Un-auditing the write-off bills failed: ");

    private final String code;
    private final String errorMsg;

    ApiErrorCode(String code, String errorMsg) {
        this.code = code;
        this.errorMsg = errorMsg;
    }

    public String getCode() {
        return code;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
