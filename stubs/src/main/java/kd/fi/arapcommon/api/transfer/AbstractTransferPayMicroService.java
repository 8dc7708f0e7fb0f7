/*
 * Stand-in for the shared AR/AP module's transfer micro-service: moves an amount of a bill to a new
 * bill of another counterparty. The amount is taken from the entries' unlocked amounts in entry
 * order (price-tax total, unsettled and unlocked amounts drop by it), the new bill gets one entry per
 * entry taken from with the same tax rate, and both bills' plan entries are set from their
 * unsettled totals by their rates (percent).
 */
package kd.fi.arapcommon.api.transfer;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractTransferPayMicroService {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    protected abstract String getEntity();

    protected abstract String getEntryEntity();

    protected abstract String getSupplierEntity();

    protected abstract String getServiceName();

    protected abstract Log getLogger();

    protected abstract String getPlanEntity();

    protected abstract String getPlanPayRateField();

    protected abstract boolean isAr();

    protected abstract String getEntryPriceTaxTotalField();

    protected abstract String getEntryTaxRateField();

    protected abstract String getDefaultTransferType();

    public Long transfer(Long billId, Long customerId, BigDecimal amount) {
        if (!"sum".equals(getDefaultTransferType())) {
            throw new KDBizException("unsupported transfer type: " + getDefaultTransferType());
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(getEntity(), "id", new QFilter("id", "=", billId).toArray());
        if (bills.length == 0) {
            throw new KDBizException("bill not found: " + billId);
        }
        DynamicObject[] partners = BusinessDataServiceHelper.load(getSupplierEntity(), "id", new QFilter("id", "=", customerId).toArray());
        if (partners.length == 0) {
            throw new KDBizException((isAr() ? "customer" : "supplier") + " not found: " + customerId);
        }
        if (amount == null || amount.signum() <= 0) {
            throw new KDBizException("the transfer amount must be positive: " + amount);
        }
        DynamicObject bill = bills[0];
        DynamicObject target = bill.copy();
        target.set("id", null);
        target.set("billno", CodeRuleServiceHelper.getBatchNumber(getEntity(), target, bill.getString("org.id"), 1)[0]);
        target.set("asstact", partners[0]);
        DynamicObjectCollection moved = target.getDynamicObjectCollection(getEntryEntity());
        moved.clear();
        String total = getEntryPriceTaxTotalField();
        BigDecimal rest = amount;
        for (DynamicObject entry : bill.getDynamicObjectCollection(getEntryEntity())) {
            BigDecimal take = rest.min(entry.getBigDecimal("e_unlockamt"));
            if (take.signum() <= 0) {
                continue;
            }
            rest = rest.subtract(take);
            entry.set(total, entry.getBigDecimal(total).subtract(take));
            entry.set("e_unsettleamt", entry.getBigDecimal("e_unsettleamt").subtract(take));
            entry.set("e_unlockamt", entry.getBigDecimal("e_unlockamt").subtract(take));
            DynamicObject newEntry = moved.addNew();
            newEntry.set(total, take);
            newEntry.set(getEntryTaxRateField(), entry.get(getEntryTaxRateField()));
            newEntry.set("e_unsettleamt", take);
            newEntry.set("e_unlockamt", take);
        }
        if (rest.signum() > 0) {
            throw new KDBizException("the transfer amount exceeds the unlocked amount of bill " + bill.getString("billno"));
        }
        bill.set("unsettleamount", bill.getBigDecimal("unsettleamount").subtract(amount));
        target.set("unsettleamount", amount);
        for (DynamicObject plan : target.getDynamicObjectCollection(getPlanEntity())) {
            plan.set("id", null);
            plan.set("unplansettleamt", BigDecimal.ZERO);
            plan.set("unplanlockamt", BigDecimal.ZERO);
        }
        setPlanAmounts(bill);
        setPlanAmounts(target);
        SaveServiceHelper.save(new DynamicObject[]{bill, target});
        getLogger().info("{}: moved {} of bill {} to bill {} of {}", getServiceName(), amount, billId, target.getPkValue(), customerId);
        return target.getLong("id");
    }

    /** Each plan entry's share of the unsettled total by its rate (the last takes the rest); its locked part stays. */
    private void setPlanAmounts(DynamicObject bill) {
        BigDecimal total = bill.getBigDecimal("unsettleamount");
        BigDecimal rest = total;
        DynamicObjectCollection plans = bill.getDynamicObjectCollection(getPlanEntity());
        for (int i = 0; i < plans.size(); i++) {
            DynamicObject plan = plans.get(i);
            BigDecimal share = i == plans.size() - 1 ? rest
                    : total.multiply(plan.getBigDecimal(getPlanPayRateField())).divide(HUNDRED, 2, RoundingMode.HALF_UP);
            rest = rest.subtract(share);
            BigDecimal locked = plan.getBigDecimal("unplansettleamt").subtract(plan.getBigDecimal("unplanlockamt"));
            plan.set("unplansettleamt", share);
            plan.set("unplanlockamt", share.subtract(locked));
        }
    }
}
