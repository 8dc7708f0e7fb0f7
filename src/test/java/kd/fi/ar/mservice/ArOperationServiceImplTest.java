/*
 * Tests the operation service through the platform's dispatch call by submitting one saved and one
 * already audited AR bill. Only the saved bill must succeed and move to submitted. The audited
 * bill must produce one error and keep its status.
 */
package kd.fi.ar.mservice;

import static kd.fi.ar.mservice.ArSettleServiceImplTest.bill;
import static kd.fi.ar.mservice.ArSettleServiceImplTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ArOperationServiceImplTest {

    @BeforeEach
    void setUp() {
        DataStore.clear();
    }

    @Test
    void runsTheOperationAndReturnsItsResult() {
        // The first bill is reset to saved (A) and saved again. The second keeps the status bill()
        // gave it, which the last assertion expects to be C.
        DynamicObject saved = bill("ar_finarbill", "10");
        saved.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{saved});
        DynamicObject audited = bill("ar_finarbill", "20");

        // The dispatch names the app, service and method, and passes the operation, entity and ids
        // as the execute arguments; the returned object is cast back to OperationResult.
        OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("fi", "ar", "ArOperationService", "execute",
                "submit", "ar_finarbill", Arrays.asList(saved.getLong("id"), audited.getLong("id")));

        assertEquals(Collections.singletonList(saved.getPkValue()), result.getSuccessPkIds());
        assertEquals(1, result.getErrors().size());
        assertEquals("B", load("ar_finarbill", saved.getPkValue()).getString("billstatus"));
        assertEquals("C", load("ar_finarbill", audited.getPkValue()).getString("billstatus"));
    }
}
