/*
 * Stand-in for the platform hosting the AR app: starts ArAppStarter, saves one audited AR bill and
 * one receipt of the same customer, settles them through the SDK hook arRecNoAssignSettle and prints
 * both bills' remaining unsettled amounts and the settle record.
 */
package example;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.ar.mservice.appstart.ArAppStarter;
import kd.sdk.fi.ar.ArInitializer;

public class ArHostExample {

    public static void main(String[] args) {
        new ArAppStarter().start();

        DynamicObject org = save(basedata("bos_org", "1000", "Sales org"));
        DynamicObject currency = save(basedata("bd_currency", "CNY", "Yuan"));
        DynamicObject customer = save(basedata("bd_customer", "C001", "Customer one"));

        DynamicObject arBill = bill("ar_finarbill", "AR-0001", "C", org, currency, customer);
        arBill.set("unsettleamount", new BigDecimal("1000.00"));
        DynamicObject arEntry = arBill.getDynamicObjectCollection("entry").addNew();
        arEntry.set("e_recamount", new BigDecimal("1000.00"));
        arEntry.set("e_unsettleamt", new BigDecimal("1000.00"));
        arEntry.set("e_unlockamt", new BigDecimal("1000.00"));
        save(arBill);

        DynamicObject receipt = bill("cas_recbill", "REC-0001", "D", org, currency, customer);
        DynamicObject recEntry = receipt.getDynamicObjectCollection("entry").addNew();
        recEntry.set("e_unsettledamt", new BigDecimal("600.00"));
        recEntry.set("e_settleorg", org);
        save(receipt);

        List<Long> recordIds = ArInitializer.arRecNoAssignSettle.settle(
                Collections.singletonList(arBill.getLong("id")), Collections.singletonList(receipt.getLong("id")));

        DynamicObject arAfter = load("ar_finarbill", arBill.getLong("id"));
        DynamicObject recAfter = load("cas_recbill", receipt.getLong("id"));
        System.out.println("AR bill " + arAfter.getString("billno") + " unsettled: " + arAfter.getBigDecimal("unsettleamount"));
        System.out.println("Receipt " + recAfter.getString("billno") + " unsettled: "
                + recAfter.getDynamicObjectCollection("entry").get(0).getBigDecimal("e_unsettledamt"));
        for (Long id : recordIds) {
            DynamicObject record = load("ar_settlerecord", id);
            DynamicObject entry = record.getDynamicObjectCollection("entry").get(0);
            System.out.println("Settle record " + id + ": " + record.getString("settlerelation") + " "
                    + record.getString("mainbillentity") + " " + record.getLong("mainbillid") + " against "
                    + entry.getString("asstbillentity") + " " + entry.getLong("asstbillid")
                    + ", amount " + record.getBigDecimal("settleamt"));
        }
    }

    private static DynamicObject basedata(String entity, String number, String name) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("number", number);
        obj.set("name", name);
        return obj;
    }

    private static DynamicObject bill(String entity, String billNo, String status, DynamicObject org,
                                      DynamicObject currency, DynamicObject customer) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        bill.set("billno", billNo);
        bill.set("billstatus", status);
        bill.set("org", org);
        bill.set("currency", currency);
        bill.set("asstact", customer);
        bill.set("exchangerate", BigDecimal.ONE);
        bill.set("bizdate", new Date());
        return bill;
    }

    private static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    private static DynamicObject load(String entity, long id) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter("id", "=", id).toArray())[0];
    }
}
