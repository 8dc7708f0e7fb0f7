/*
 * Stand-in for the platform's upgrade result: success, log, el and info, from a map or setters.
 */
package kd.bos.service.upgrade;

import java.util.HashMap;
import java.util.Map;

public class UpgradeResult {

    private final Map<String, Object> values;

    public UpgradeResult() {
        this(new HashMap<String, Object>(4));
    }

    public UpgradeResult(Map<String, Object> values) {
        this.values = new HashMap<>(values);
    }

    public boolean isSuccess() {
        return Boolean.TRUE.equals(values.get("success"));
    }

    public void setSuccess(boolean success) {
        values.put("success", success);
    }

    public String getLog() {
        return (String) values.get("log");
    }

    public void setLog(String log) {
        values.put("log", log);
    }

    public String getInfo() {
        return (String) values.get("info");
    }
}
