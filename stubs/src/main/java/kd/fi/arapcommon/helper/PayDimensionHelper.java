/*
 * Stand-in for the shared AR/AP module's PayDimensionHelper: only its field-mapping result, which
 * maps a dimension's field keys to the entry fields a bill holds them in.
 */
package kd.fi.arapcommon.helper;

import java.util.Map;

public class PayDimensionHelper {

    public static class DimFieldMappingResult {

        private final Map<String, String> matEntryMapping;
        private final Map<String, String> planEntryMapping;

        public DimFieldMappingResult(Map<String, String> matEntryMapping, Map<String, String> planEntryMapping) {
            this.matEntryMapping = matEntryMapping;
            this.planEntryMapping = planEntryMapping;
        }

        /** Dimension field key to detail-entry (entry) field. */
        public Map<String, String> getMatEntryMapping() {
            return matEntryMapping;
        }

        /** Dimension field key to plan-entry (planentity) field. */
        public Map<String, String> getPlanEntryMapping() {
            return planEntryMapping;
        }
    }
}
