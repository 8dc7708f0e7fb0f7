/*
 * Stand-in for the shared AR/AP module's BalJouMapper: maps a balance field to the journal field it
 * is read from. Balances are computed from the journals here, so each field maps to its own name.
 */
package kd.fi.arapcommon.balance;

public class BalJouMapper {

    private static final BalJouMapper MAPPER = new BalJouMapper();

    /** The flag chooses among the platform's mapping sets; the one set here needs no choice. */
    public static BalJouMapper getMapper(boolean bizPartner) {
        return MAPPER;
    }

    public String getJournalField(String balanceField) {
        return balanceField;
    }
}
