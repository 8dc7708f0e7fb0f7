/*
 * Carries out manual settlement between user-selected main rows (cas_recbill and other main bills)
 * and assistant rows (cas_paybill and other assistant bills). manualSettle splits the selected
 * rows by bill type into id sets and loads the bills. Depending on the ManualSettleParam flags, it
 * first runs self settlement of positive against negative amounts within each side through
 * settleSelfFirst. It then trims each loaded bill with processRec or processAsst so that every
 * entry carries only the amount to settle this time. Finally it rebuilds the settle VOs and passes
 * them to RecPaySettleService.settleByVO, using one SettleSchemeVO that is shared and changed
 * along the way.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.PayBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

/**
 * description: 收付款手工核销逻辑
 */
public class RecPayManualSettleService implements IManualSettleService {
	
	protected static final String RECBILL = "cas_recbill";
	private static final String ASST_PAYBILL = "cas_paybill";
	
	/**
	 * Engine for the final cross-side settlement; the second constructor lets a caller supply its
	 * own instance.
	 */
	private RecPaySettleService service;
	
	public RecPayManualSettleService() {
		service = new RecPaySettleService();
	}

	public RecPayManualSettleService(RecPaySettleService service) {
		this.service = service;
	}


	public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam)
            throws KDBizException{
    	
    	// Main rows are split by "billtype": cas_recbill rows go to the rec sets and all others to
    	// the reced sets. Both bill and entry ids are kept, and the entry ids later decide which
    	// entries stay.
    	Set<Long> recBillIdSet = new HashSet<>();
    	Set<Long> recEntryIdSet = new HashSet<>();
        Set<Long> recedBillIdSet = new HashSet<>();
        Set<Long> recedEntryIdSet = new HashSet<>();
        for(DynamicObject main :mainRows) {
        	String entityName = main.getString("billtype");
        	if (RECBILL.equals(entityName)) {
        		recBillIdSet.add(main.getLong("id"));
        		recEntryIdSet.add(main.getLong("entryid"));
        	} else {
        		recedBillIdSet.add(main.getLong("id"));
        		recedEntryIdSet.add(main.getLong("entryid"));
        	}
        }
        
        Set<Long> payBillIdSet = new HashSet<>();
    	Set<Long> payEntryIdSet = new HashSet<>();
        Set<Long> paidBillIdSet = new HashSet<>();
        Set<Long> paidEntryIdSet = new HashSet<>();
        // Assistant rows use the "asst_" prefixed fields: cas_paybill rows go to the pay sets and
        // everything else to the paid sets.
        for(DynamicObject asst :asstRows) {
        	String entityName = asst.getString("asst_billtype");
        	if (ASST_PAYBILL.equals(entityName)) {
        		payBillIdSet.add(asst.getLong("asst_id"));
        		payEntryIdSet.add(asst.getLong("asst_entryid"));
        	} else {
        		paidBillIdSet.add(asst.getLong("asst_id"));
        		paidEntryIdSet.add(asst.getLong("asst_entryid"));
        	}
        }

        // 核销参数
        SettleSchemeVO scheme = new SettleSchemeVO();
        scheme.setSettle(true);
        scheme.setManual(true);
        // 是否跨币种
        scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
        // 核销日期
        scheme.setSettleDate(manualParam.getSettleDate());
        // 是否使用辅币进行核销
        scheme.setAsstAndCurSame(manualParam.isAsstAndCurSame());
        
        DynamicObject[] recArr = reloadRecArr(recBillIdSet);
        DynamicObject[] recedArr = reloadRecedArr(recedBillIdSet);
        DynamicObject[] payArr = reloadPayArr(payBillIdSet);
        DynamicObject[] paidArr = reloadPaidArr(paidBillIdSet);

        // The merged arrays feed the VO builders, with the receipt side as the main list and the
        // payment side as the assistant list.
        DynamicObject[] recMergeArr = ArrayUtils.addAll(recArr, recedArr);
        DynamicObject[] payMergeArr = ArrayUtils.addAll(payArr, paidArr);
        
        List<BillSettleVO> mainListVO = RecBillHandlerHelper.getMainListVO(recMergeArr);
        List<BillSettleVO> asstListVO = PayBillHandleHelper.getAsstListVO(payMergeArr);
        
        // In single-settle mode only the self settlement within each side runs and the method
        // returns. No cross-side settlement happens, and the VOs come from the bills before
        // processRec or processAsst trim any entries.
        if (manualParam.isSingleSettle()) {
            scheme.setSettleSelf(true);
            // 同一往来段的冲销需另外处理（正负要单独匹配）
            settleSelfFirst(mainListVO, asstListVO, scheme);
            return;
        }

        // Self settlement runs first when either isSettleSelfFirst or isTotal is set, but never
        // for cross-currency settlement.
        // 先同一往来段的冲销, 跨币种冲销不能先冲销（正负要单独匹配） 
        if ((manualParam.isSettleSelfFirst() || manualParam.isTotal()) && !manualParam.isDiffCurrencySettle()) {
            scheme.setSettleSelf(true);
            settleSelfFirst(mainListVO, asstListVO, scheme);
        	// The four arrays are loaded again after self settlement, so the trimming and the
        	// final VOs start from a load made after it rather than from the objects already used
        	// for self settlement.
        	recArr = reloadRecArr(recBillIdSet);
            recedArr = reloadRecedArr(recedBillIdSet);
            payArr = reloadPayArr(payBillIdSet);
            paidArr = reloadPaidArr(paidBillIdSet);
        }
        
        // processRec and processAsst change the loaded objects in place: entry unsettled amounts,
        // exchange rate and, in non-total mode, the entry list. This is why the VOs must be
        // rebuilt afterwards.
        processRec(recArr, mainRows, recEntryIdSet, manualParam);
        processRec(recedArr, mainRows, recedEntryIdSet, manualParam);
        processAsst(payArr, asstRows, payEntryIdSet, manualParam);
		processAsst(paidArr, asstRows, paidEntryIdSet, manualParam);
		
		recMergeArr = ArrayUtils.addAll(recArr, recedArr);
		payMergeArr = ArrayUtils.addAll(payArr, paidArr);
		
        // settleSelfFirst resets settleSelf to false whenever it runs, so the final settleByVO
        // sees the shared scheme as a normal cross-side settlement.
        mainListVO = RecBillHandlerHelper.getMainListVO(recMergeArr);
        asstListVO = PayBillHandleHelper.getAsstListVO(payMergeArr);

		// 进行核销
        service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());

	}

	/**
	 * In total mode, each selected row's cursettleamt is spread over the entries of the matching
	 * bill in order. An entry whose unsettled amount fits is kept whole and the remainder shrinks;
	 * the next entry gets whatever remains, and later entries get zero. E.g. 150 over entries of
	 * 100, 80 and 30 leaves 100, 50 and 0. In non-total mode, unselected entries are removed and
	 * each selected entry is capped by its row's cursettleamt.
	 */
	protected void processRec(DynamicObject[] recArr, DynamicObject[] rows, Set<Long> entryIdSet, ManualSettleParam param) {
		if (param.isTotal()) {
            for (DynamicObject row : rows) {
                BigDecimal curSettleAmt = row.getBigDecimal("cursettleamt");
                long id = row.getLong("id");
                for (DynamicObject obj : recArr) {
                    if (id != obj.getLong("id")) {
                    	continue;
                    }
                    obj.set("exchangerate", row.getBigDecimal("exchangerate"));
            		DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
					for (DynamicObject entry : entrys) {
                        BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                        // Entries with a negative unsettled amount are passed over unchanged and
                        // do not reduce the remaining amount.
                        if (entryUnSettleAmt.compareTo(BigDecimal.ZERO) < 0) {
                            continue;
                        }
                        // 核算业务组织需要一致，同时需要是部分收款的单据 收款类型需勾选：允许部分收款
                        if(RECBILL.equals(obj.getDataEntityType().getName())
								&& (!param.getOrgPk().equals(entry.get("e_settleorg.id"))
                        || ObjectUtils.isEmpty(entry.getDynamicObject("e_receivingtype"))
								|| !entry.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable"))) {
                            // For cas_recbill, an entry is zeroed and left out of this settlement
                            // if its e_settleorg differs from the parameter org, or if its
                            // receiving type is missing or lacks ispartreceivable.
                            entry.set("e_unsettledamt", BigDecimal.ZERO);
                            continue;
                        }
                        // Absolute values are compared, so negative amounts are handled like
                        // positive ones. Once the remainder reaches zero, every later non-zero
                        // entry falls into the else branch and is set to zero.
                        if(curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                            curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
                        }else{
                            entry.set("e_unsettledamt",curSettleAmt);
                            curSettleAmt = BigDecimal.ZERO;
                        }
                    }
                }
            }
        }else{
            for(DynamicObject obj : recArr) {
                long id = obj.getLong("id");
        		DynamicObjectCollection entrys = obj.getDynamicObjectCollection("entry");
				// Looping from the end lets entrys.remove(i) drop an entry without shifting the
				// entries still to be visited.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
        			long entryId = entry.getLong("id");
        			BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
        			// 移除未选的分录
        			if (entryIdSet.contains(entryId)) {
                        for(DynamicObject row : rows) {
                    		if (id == row.getLong("id")) {
                    			if (entryId == row.getLong("entryid")) {
                    				obj.set("exchangerate", row.getBigDecimal("exchangerate"));
                    				BigDecimal curSettleAmt = row.getBigDecimal("cursettleamt");
                        			// Sets the entry to whichever of the two is smaller by
                        			// absolute value: unsettled 100 with cursettleamt 40 gives 40,
                        			// and with 120 gives 100.
                        			int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                        			curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                        			entry.set("e_unsettledamt", curSettleAmt );
                    			}
                        	}
                    	}
        			} else {
        				entrys.remove(i);
        			}
        		}
            }
        }
	}


	/**
	 * Mirrors processRec for the payment side, reading the asst_ fields from the rows. In total
	 * mode it has no skip for negative unsettled amounts. The org and type check applies to
	 * cas_paybill, using settleorg and e_paymenttype with ispartpayment.
	 */
	private void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet, ManualSettleParam param) {
		if (param.isTotal()) {
            for (DynamicObject asst : asstRows) {
                BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
				long id = asst.getLong("asst_id");
                for (DynamicObject asstObj : asstArr) {
                    if (id != asstObj.getLong("id")) {
                    	continue;
                    }
                    asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
            		DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
                    for (DynamicObject entry : entrys) {
                        BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
                        // 核算业务组织需要一致
						if(ASST_PAYBILL.equals(asstObj.getDataEntityType().getName())
								&& (!param.getOrgPk().equals(entry.get("settleorg.id"))
								|| ObjectUtils.isEmpty(entry.getDynamicObject("e_paymenttype"))
								|| !entry.getDynamicObject("e_paymenttype").getBoolean("ispartpayment"))) {
                            entry.set("e_unsettledamt", BigDecimal.ZERO);
                            continue;
                        }
                    	if(curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
                            curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
                        } else{
                            entry.set("e_unsettledamt",curSettleAmt);
                            curSettleAmt = BigDecimal.ZERO;
                        }
                    }
                }
            }
        } else {
        	for (DynamicObject asstObj : asstArr) {
        		long id = asstObj.getLong("id");
        		DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
				// The backward loop lets an unselected entry be removed without skipping the entry
				// after it.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
	        		long entryId = entry.getLong("id");
	        		BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
	        		// 移除未选的分录
	        		if (asstEntryIdSet.contains(entryId)) {
	                    for (DynamicObject asst : asstRows) {
	                    	if (id == asst.getLong("asst_id")) {
                    			if (entryId == asst.getLong("asst_entryid")) {
                    				asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
                    				BigDecimal curSettleAmt = asst.getBigDecimal("asst_curSettleAmt");
                        			int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
                        			curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
                        			entry.set("e_unsettledamt", curSettleAmt);
                    			}
	                    	}
	                    }
	        		} else {
	        			entrys.remove(i);
	        		}
	        	}
	        }
        }
		
	}
	
	/**
	 * Splits each side with getPositiveList and getNegativeList and settles the two lists against
	 * each other only when both are non-empty. The receipt side uses RecSelfSettleService
	 * directly, while the payment side calls the "payself" service of the "ap" app through
	 * DispatchServiceHelper.
	 */
	private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
        List<BillSettleVO> mainPositiveList = getPositiveList(mainListVO);
        List<BillSettleVO> mainNegativeList = getNegativeList(mainListVO);
    	if (mainPositiveList.size() > 0 && mainNegativeList.size() > 0) {
    		RecSelfSettleService recSelfService = new RecSelfSettleService();
    		recSelfService.settleByVO(mainPositiveList, mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
        }
        
        List<BillSettleVO> asstPositiveList = getPositiveList(asstListVO);
        List<BillSettleVO> asstNegativeList = getNegativeList(asstListVO);
        if (asstPositiveList.size() > 0 && asstNegativeList.size() > 0 ) {
            DispatchServiceHelper.invokeBizService("fi","ap","payself","settleByVO",
                    new Object[]{asstPositiveList,asstNegativeList,scheme,SettleTypeEnum.MANUAL.getValue()});
        }
        
        // The scheme is shared with manualSettle, so settleSelf is turned off here before the
        // later cross-side settlement reuses it.
        scheme.setSettleSelf(false);
	}

}
