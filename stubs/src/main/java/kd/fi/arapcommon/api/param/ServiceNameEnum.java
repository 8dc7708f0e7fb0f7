/*
 * Stand-in for the shared AR/AP module's service names: the names under which the platform's
 * dispatch finds a service in an app's ServiceFactory.
 */
package kd.fi.arapcommon.api.param;

public enum ServiceNameEnum {

    ARRECSETTLE("arrecsettle"),
    ARSELFSETTLE("arselfsettle"),
    RECSELFSETTLE("recselfsettle"),
    ARAPSETTLE("arapsettle"),
    RECPAYSETTLE("recpaysettle"),
    ARPAYSETTLE("arpaysettle"),
    BADDEBTRECOVERY("baddebtrecovery"),
    PUSHARLIQUIDATION("pusharliquidation"),
    FINARWRITEOFF("finarwriteoff"),
    BUSARWOFF("busarwoff"),
    FINARTRANSFER("finartransfer");

    private final String value;

    ServiceNameEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
