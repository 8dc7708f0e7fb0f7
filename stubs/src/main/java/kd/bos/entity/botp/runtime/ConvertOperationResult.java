/*
 * Stand-in for the platform's bill conversion (push) result: why source bills could not be pushed.
 */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class ConvertOperationResult {

    private final List<String> billReports = new ArrayList<>();

    public List<String> getBillReports() {
        return billReports;
    }
}
