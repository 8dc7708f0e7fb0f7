/*
 * Upgrade step that adds the calculate-tax permission item to the ar_busbill and ar_finarbill
 * entities by appending authorisation for it based on an existing permission item.
 * afterExecuteSqlWithResult passes the mapping rows to
 * PermissionServiceHelper.appendPermItemAuthUpgrade and reports the outcome in the result map.
 */
package kd.fi.ar.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.arapcommon.helper.ArApHelper;

/**
 * @description 计算税额权限项升级服务
 */
public class ArCalcTaxPermissionUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(ArCalcTaxPermissionUpgradeService.class);

    /**
     * Id of the permission item being added; it is the target item in every mapping row.
     */
    private static final  String CALC_TAX_PERM_ITEM = "5LRJPR7C5WW4";

    /**
     * 升级后，执行完自定义sql再执行的动作
     * @return UpgradeResult 升级结果对象
     */
    public UpgradeResult afterExecuteSqlWithResult(String dbRoute, String appId, String section, String script) {
        // success starts true and switches to false only when an exception is thrown.
        Map<String, Object> resultMap = new HashMap<String, Object>(4);
        String log = "ArCalcTaxPermissionUpgradeService Upgrade SUCCESS.";
        resultMap.put("success", Boolean.valueOf(true));
        resultMap.put("el", "");
        try {
            logger.info("ArCalcTaxPermissionUpgradeService start");
            // 权限项附加
            StringBuilder pProcessInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(getCalcTaxPermItemMapList(), pProcessInfo);
            // A result that is not ok only replaces the log with the collected process text;
            // success stays true.
            if(!upgradeResult.isOk()) {
                log = pProcessInfo.toString();
            }
            logger.info("ArCalcTaxPermissionUpgradeService result : " + log);
        } catch (Exception e) {
            log = ArApHelper.getStackTraceMessage(e);
            resultMap.put("success", Boolean.valueOf(false));
        } finally {
            // log and info always carry the same text: the success message, the process text or a
            // stack trace.
            resultMap.put("log", log);
            resultMap.put("info", log);
        }
        return new UpgradeResult(resultMap);
    }

    /**
     * Each row holds source entity, source permission item, target entity, target permission item
     * and a trailing null. Both rows map an entity onto itself.
     */
    private List<Object[]> getCalcTaxPermItemMapList(){

        List<Object[]> oldEntPerItem2NewMapList = new ArrayList<>(4);

        oldEntPerItem2NewMapList.add(new Object[]{"ar_busbill", "47156aff000000ac", "ar_busbill", CALC_TAX_PERM_ITEM,null});

        oldEntPerItem2NewMapList.add(new Object[]{"ar_finarbill", "47156aff000000ac", "ar_finarbill", CALC_TAX_PERM_ITEM,null});

        return oldEntPerItem2NewMapList;
    }

}
