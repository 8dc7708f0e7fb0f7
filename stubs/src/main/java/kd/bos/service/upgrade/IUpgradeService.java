/*
 * Stand-in for the platform's upgrade step: the hooks run before and after the upgrade SQL; a
 * step overrides the ones it needs, the others succeed doing nothing.
 */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    default UpgradeResult beforeExecuteSqlWithResult(String dbRoute, String appId, String section, String script) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }

    default UpgradeResult afterExecuteSqlWithResult(String dbRoute, String appId, String section, String script) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
