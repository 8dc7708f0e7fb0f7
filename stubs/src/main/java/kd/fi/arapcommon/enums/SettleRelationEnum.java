/*
 * Stand-in for the shared AR/AP module's settle relations: the lower-case words the journals use.
 */
package kd.fi.arapcommon.enums;

public enum SettleRelationEnum {

    RECSETTLE("recsettle"),
    ARSELF("arself"),
    RECSELF("recself"),
    ARAPSETTLE("arapsettle"),
    RECPAYSETTLE("recpaysettle"),
    ARPAYSETTLE("arpaysettle"),
    BADDEBTRECOVERY("baddebtrecovery"),
    ARLIQUIDATIONSETTLE("arliquidationsettle"),
    RECCLEARINGSETTLE("recclearingsettle"),
    ARWRITEOFF("arwriteoff");

    private final String value;

    SettleRelationEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
