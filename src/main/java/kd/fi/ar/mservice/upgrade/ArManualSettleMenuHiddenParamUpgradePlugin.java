/*
 * Before the upgrade SQL runs, adds the isHiddenManualSettle switch set to 'true' to
 * t_ap_stdconfig under a fixed id, with a localized description. It runs only when both
 * ArApHelper.queryArIsNotInit and queryApIsNotInit return true. Otherwise it reports success with
 * an "is not need Upgrade" note.
 */
package kd.fi.ar.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.arapcommon.db.DbMocker;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * @description 新手工结算菜单升级隐藏参数
 */
public class ArManualSettleMenuHiddenParamUpgradePlugin implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String dbRoute, String appId, String section, String script) {
        if(ArApHelper.queryArIsNotInit() && ArApHelper.queryApIsNotInit()) {
            boolean success = true;
            String log = "newManualSettleEnableParam Upgrade SUCCESS!";
            try {
                String desc = ResManager.loadKDString("true隐藏手工结算，false打开手工结算", "ArManualSettleMenuHiddenParamUpgradePlugin_0", "fi-ar-mservice", new Object[0]);
                // IF NOT EXISTS on the fixed id turns a repeated run into a no-op once the row
                // exists; the description is placed in the SQL text between single quotes.
                String insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 1890551997686400000) "
                                        + "INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1890551997686400000,'true','isHiddenManualSettle','"+desc+"');";
                DbMocker.execute(new DBRoute("ap"), insertSql);
            } catch (Exception e) {
               // A failure reports no success and replaces the log with the stack trace; the result
               // map then carries that text in both log and info.
               success = false;
               log = ArApHelper.getStackTraceMessage(e);
            }
            Map<String, Object> resultMap = new HashMap<>(8);
            resultMap.put("success", success);
            resultMap.put("log", log);
            resultMap.put("el", "");
            resultMap.put("info", log);
            return new UpgradeResult(resultMap);
        }else {
            // Skipped branch: no insert is made, and only info and success are set.
            Map<String, Object> resultMap = new HashMap<>(8);
            resultMap.put("info", "is not need Upgrade");
            resultMap.put("success", Boolean.TRUE);
            return new UpgradeResult(resultMap);
        }
    }
}
