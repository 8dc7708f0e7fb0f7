/*
 * Stand-in for the platform SDK's AR entry points: one static hook per SDK call. The hooks are null
 * until the AR app's starter points them at its implementations; an SDK caller then calls them.
 */
package kd.sdk.fi.ar;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.arapcommon.vo.ManualSettleParam;

public class ArInitializer {

    /** Settles the given main bills against the given assistant bills; returns the settle record ids. */
    public interface NoAssignSettle {
        List<Long> settle(List<Long> mainIds, List<Long> asstIds);
    }

    /** Settles the amounts the rows assign (the rows of the manual settle list). */
    public interface AssignSettle {
        void settle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam param);
    }

    /** Pushes source bills (or entries) into new target bills; returns the target bill ids. */
    public interface BillPush {
        List<Long> push(String sourceBillType, String targetBillType, List<Long> idList);
    }

    /** Writes off business bills (or entries) by id. */
    public interface BusWoff {
        void woff(List<Long> ids);
    }

    /** Moves an amount of a bill to a new bill of another customer; returns the new bill's id. */
    public interface Transfer {
        Long transfer(Long billId, Long customerId, BigDecimal amount);
    }

    public static NoAssignSettle arRecNoAssignSettle;
    public static AssignSettle arRecAssignSettle;
    public static NoAssignSettle arApNoAssignSettle;
    public static AssignSettle arApAssignSettle;
    public static NoAssignSettle arSelfNoAssignSettle;
    public static AssignSettle arSelfAssignSettle;
    public static NoAssignSettle recPayNoAssignSettle;
    public static AssignSettle recPayAssignSettle;
    public static NoAssignSettle recSelfNoAssignSettle;
    public static AssignSettle recSelfAssignSettle;
    public static BillPush assignBillPushFinAr;
    public static BillPush assignBillEntryPushFinAr;
    public static BillPush assignBillPushBusAr;
    public static BillPush assignBillEntryPushBusAr;
    public static NoAssignSettle finArBillWriteOff;
    public static BusWoff busArBillWoff;
    public static BusWoff busArEntryWoff;
    public static Transfer finArTransfer;
}
