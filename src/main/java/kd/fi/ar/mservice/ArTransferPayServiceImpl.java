/*
 * Adapts the shared transfer-pay micro-service to receivable bills. It names the bill, detail
 * entry, plan entry and customer entities, plus the fields for plan rate, entry amount with tax
 * and tax rate. isAr returns true, and the default transfer type is sum.
 */
package kd.fi.ar.mservice;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.arapcommon.api.param.ServiceNameEnum;
import kd.fi.arapcommon.api.transfer.AbstractTransferPayMicroService;

/**
 * 应收单转付微服务实现
 *
 **/
public class ArTransferPayServiceImpl extends AbstractTransferPayMicroService implements ArTransferPayService {

    private static final Log logger = LogFactory.getLog(ArTransferPayServiceImpl.class);

    @Override
    protected String getEntity() {
        return "ar_finarbill";
    }

    @Override
    protected String getEntryEntity() {
        return "entry";
    }

    /**
     * Although the getter is named for suppliers, the receivable side returns the customer entity
     * here.
     */
    @Override
    protected String getSupplierEntity() {
        return "bd_customer";
    }

    @Override
    protected String getServiceName() {
        return ServiceNameEnum.FINARTRANSFER.getValue();
    }

    @Override
    protected Log getLogger() {
        return logger;
    }

    @Override
    protected String getPlanEntity() {
        return "planentity";
    }

    @Override
    protected String getPlanPayRateField() {
        return "p_recrate";
    }
    
    @Override
    protected boolean isAr() {
		return true;
	}
    
    @Override
    protected String getEntryPriceTaxTotalField() {
    	return "e_recamount";
    }
    
    @Override
    protected String getEntryTaxRateField() {
        return "e_taxrate";
    }
    
	protected String getDefaultTransferType() {
		return "sum";
	}
}
