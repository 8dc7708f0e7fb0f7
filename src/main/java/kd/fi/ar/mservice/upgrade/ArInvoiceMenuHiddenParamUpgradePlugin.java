/*
 * Before the upgrade SQL runs, inserts the isHiddenArInvoice switch with value 'true' into
 * t_ap_stdconfig under a fixed id, together with a localized description. The insert is guarded by
 * IF NOT EXISTS on that id, so a repeated run leaves an existing row untouched.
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
 * @description 开票分析菜单隐藏参数升级
 */
public class ArInvoiceMenuHiddenParamUpgradePlugin implements IUpgradeService {
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String dbRoute, String appId, String section, String script) {
		// When queryArIsNotInit returns false, the step reports success without inserting
		// anything.
		if (!ArApHelper.queryArIsNotInit()) {
			Map<String, Object> resultMap = new HashMap<>(8);
			resultMap.put("info", "is not need Upgrade");
			resultMap.put("success", Boolean.TRUE);
			return new UpgradeResult(resultMap);
		}
		boolean success = true;
		String log = "arInvoiceMenuHiddenParam Upgrade Success!";
		try {
			String desc = ResManager.loadKDString("true隐藏，false显示", "ArInvoiceMenuHiddenParamUpgradePlugin_0",
					"fi-ar-mservice", new Object[0]);
			// The description is loaded from resources and placed into the SQL text between single
			// quotes.
			String insertSql = " IF NOT EXISTS (SELECT 1 FROM T_AP_STDCONFIG WHERE FID = 1934201963293968384) "
					+ "INSERT INTO t_ap_stdconfig(FID,FVALUE,FKEY,FDESC) VALUES (1934201963293968384,'true','isHiddenArInvoice','"
					+ desc + "');";
			DbMocker.execute(new DBRoute("ap"), insertSql);
		} catch (Exception e) {
			// A failure reports no success and replaces the log text with the stack trace, which is
			// then returned in both log and info.
			success = false;
			log = ArApHelper.getStackTraceMessage(e);
		}
		Map<String, Object> resultMap = new HashMap<>(8);
		resultMap.put("success", success);
		resultMap.put("log", log);
		resultMap.put("el", "");
		resultMap.put("info", log);
		return new UpgradeResult(resultMap);
	}

}
