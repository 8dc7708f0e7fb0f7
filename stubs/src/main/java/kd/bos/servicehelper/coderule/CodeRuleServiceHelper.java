/*
 * Stand-in for the platform's code-rule service: hands out ENTITY-000001-style numbers per entity.
 */
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> NEXT = new HashMap<>();

    /**
     * The bill and orgId are ignored here, unlike the platform, where the entity's configured code
     * rule shapes each number.
     */
    public static synchronized String[] getBatchNumber(String entity, DynamicObject bill, String orgId, int count) {
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            int n = NEXT.merge(entity, 1, Integer::sum);
            numbers[i] = String.format("%s-%06d", entity.toUpperCase(Locale.ROOT), n);
        }
        return numbers;
    }
}
