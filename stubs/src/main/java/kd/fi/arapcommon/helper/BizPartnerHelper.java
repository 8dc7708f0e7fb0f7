/*
 * Stand-in for the shared AR/AP module's BizPartnerHelper: between customers/suppliers
 * (bd_customer, bd_supplier) and the business partner (bd_bizpartner) they belong to.
 */
package kd.fi.arapcommon.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BizPartnerHelper {

    private static final String[] PARTNER_ENTITIES = {"bd_customer", "bd_supplier"};

    /** The ids of the customers and suppliers of these partners; empty when partners is null or empty. */
    public static List<Long> getCusAndSupPksByPartners(DynamicObjectCollection partners) {
        List<Long> ids = new ArrayList<>();
        if (partners == null || partners.isEmpty()) {
            return ids;
        }
        QFilter[] filters = {new QFilter("bizpartner", "in", DynamicObjectHelper.getLongIds(partners))};
        for (String entity : PARTNER_ENTITIES) {
            ids.addAll(DynamicObjectHelper.getLongIds(QueryServiceHelper.query(entity, "id", filters)));
        }
        return ids;
    }

    /**
     * The DataSet selected by selects, with each asstact (customer or supplier id) replaced by its
     * business partner's id; a value that is no customer or supplier with a partner stays as it is.
     * Customers and suppliers are not kept per org here, so orgIds does not narrow the look-up.
     */
    public static DataSet convertAsstactToBizPartner(DataSet dataSet, String[] selects, List<Long> orgIds) {
        DataSet selected = dataSet.select(selects);
        int index = selected.getRowMeta().getFieldIndex("asstact");
        if (index < 0) {
            return selected;
        }
        Set<Long> asstacts = new HashSet<>();
        for (Object[] row : selected.getRows()) {
            if (row[index] != null) {
                asstacts.add(((Number) row[index]).longValue());
            }
        }
        Map<Long, Long> partnerOf = new HashMap<>();
        QFilter[] filters = {new QFilter("id", "in", asstacts)};
        for (String entity : PARTNER_ENTITIES) {
            for (DynamicObject obj : QueryServiceHelper.query(entity, "id, bizpartner", filters)) {
                if (obj.get("bizpartner") != null) {
                    partnerOf.put(obj.getLong("id"), obj.getLong("bizpartner"));
                }
            }
        }
        List<Object[]> rows = new ArrayList<>(selected.getRows().size());
        for (Object[] row : selected.getRows()) {
            Object[] copy = row.clone();
            if (row[index] != null && partnerOf.containsKey(((Number) row[index]).longValue())) {
                copy[index] = partnerOf.get(((Number) row[index]).longValue());
            }
            rows.add(copy);
        }
        return new DataSet(selected.getRowMeta(), rows);
    }
}
