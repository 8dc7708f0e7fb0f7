/*
 * Manually settles receivable finance bills (main rows) against receipt bills of two kinds (asst
 * rows, split by asst_billtype). manualSettle gathers bill and entry ids from the selected rows
 * and builds a SettleSchemeVO from ManualSettleParam and the org parameter ar_016. It then reloads
 * the bills and can first settle positive against negative bills on each side. Next it trims the
 * reloaded entries and writes the user's current settle amounts onto them. Finally it converts
 * both sides to BillSettleVO lists and passes them to the injected ArReceiveSettleService. Loaded
 * DynamicObjects are changed in place between reload and conversion, so that order must be kept.
 */
package kd.fi.ar.mservice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.helper.SystemParameterHelper;
import kd.fi.arapcommon.service.IManualSettleService;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.ManualSettleParam;
import kd.fi.arapcommon.vo.SettleSchemeVO;

public class ArRecManualSettleService implements IManualSettleService {

	/**
	 * Asst rows whose asst_billtype equals this value go to the rec id sets; every other type is
	 * treated as a received bill.
	 */
	public static final String ASST_RECBILL = "cas_recbill";
	public static final String ASST_RECEIVEDBILL = "ar_receivedbill";

	/**
	 * Performs the final main-versus-asst settlement; the one-argument constructor lets callers
	 * supply their own instance.
	 */
	private ArReceiveSettleService service;

	public ArRecManualSettleService() {
		this.service = new ArReceiveSettleService();
	}

	public ArRecManualSettleService(ArReceiveSettleService service) {
		this.service = service;
	}

	/**
	 * 手工核销
	 **/
	@Override
	public void manualSettle(DynamicObject[] mainRows, DynamicObject[] asstRows, ManualSettleParam manualParam)
			throws KDBizException {
		// Bill ids drive the reload queries, while entry ids later decide which reloaded entries
		// survive when settling by entry.
		Set<Long> mainBillIdSet = new HashSet<>(mainRows.length);
		Set<Long> mainEntryIdSet = new HashSet<>(mainRows.length);
		for (DynamicObject main : mainRows) {
			mainBillIdSet.add(main.getLong("id"));
			mainEntryIdSet.add(main.getLong("entryid"));
		}
		Set<Long> recBillIdSet = new HashSet<>(asstRows.length);
		Set<Long> recEntryIdSet = new HashSet<>(asstRows.length);
		Set<Long> recedBillIdSet = new HashSet<>(asstRows.length);
		Set<Long> recedEntryIdSet = new HashSet<>(asstRows.length);
		for (DynamicObject asst : asstRows) {
			String entityName = asst.getString("asst_billtype");
			if (ASST_RECBILL.equals(entityName)) {
				recBillIdSet.add(asst.getLong("asst_id"));
				recEntryIdSet.add(asst.getLong("asst_entryid"));
			} else {
				recedBillIdSet.add(asst.getLong("asst_id"));
				recedEntryIdSet.add(asst.getLong("asst_entryid"));
			}
		}

		// The cast assumes the org key is a Long; it feeds both the ar_016 lookup and the
		// settle-org comparison in processAsst.
		final Long orgPk = (Long) manualParam.getOrgPk();
		// The boolean is only passed on to the main-bill load, where it shapes which finance bills
		// are returned.
		boolean submitSettle = SystemParameterHelper.getARBooleanParam(orgPk, "ar_016");
		SettleSchemeVO scheme = new SettleSchemeVO();
		scheme.setSettle(true);
		scheme.setManual(true);
		scheme.setDiffCurrencySettle(manualParam.isDiffCurrencySettle());
		scheme.setSettleEntryParam(manualParam.getSettleEntryParam());
		scheme.setSettleDate(manualParam.getSettleDate());
		scheme.setAsstAndCurSame(manualParam.isAsstAndCurSame());
		scheme.setOnlyByDim(manualParam.isOnlyByRecDim());
		scheme.setPriorityByDim(manualParam.isPriorityByRecDim());
		// Dimension ids are queried only when settlement is limited to or prioritised by
		// dimension; otherwise an empty map makes allDimIds empty and all dimension filling is
		// skipped.
		Map<Long, Long> billDimMap = (!scheme.isOnlyByDim() && !scheme.isPriorityByDim())
				? Collections.emptyMap()
				: CommonSettleServiceHelper.queryAllDimensionIds("ar_finarbill", mainBillIdSet);
		Collection<Long> allDimIds = billDimMap.isEmpty() ? Collections.emptyList() : new HashSet<>(billDimMap.values());
		if (scheme.isOnlyByDim()) {
			// In only-by-dimension mode, bills without a dimension id are dropped; if none remain,
			// the method returns without settling anything.
			mainBillIdSet.retainAll(billDimMap.keySet());
			if (mainBillIdSet.isEmpty()) {
				return;
			}
		}

		DynamicObject[] mainArr = reloadMainArr(mainBillIdSet, submitSettle, allDimIds);
		DynamicObject[] recArr = reloadRecArr(recBillIdSet, allDimIds);
		DynamicObject[] recedArr = reloadRecedArr(recedBillIdSet, allDimIds);
		// Both receipt kinds are merged into one asst array and sorted by bizdate ascending, so
		// getAsstListVO receives the earliest-dated receipts first.
		DynamicObject[] recMergeArr = ArrayUtils.addAll(recArr, recedArr);
		Arrays.sort(recMergeArr, new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
			}
		});
		List<BillSettleVO> mainListVO = FinArBillHandleHelper.getMainListVO(mainArr, scheme);
		List<BillSettleVO> asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);

		// One mapping cache is shared by every fill call, both before and after the reload, so
		// field mappings are resolved once per bill type.
		Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache = new HashMap<>();
		if (!allDimIds.isEmpty()) {
			CommonSettleServiceHelper.fillMainDimensionValuesPerBill(mainListVO, mainArr, "ar_finarbill", scheme.getSettleEntryParam(), dimMappingCache);
			if (recArr != null && recArr.length > 0) {
				CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstListVO, recArr, "cas_recbill", "entry", allDimIds, dimMappingCache);
			}
			if (recedArr != null && recedArr.length > 0) {
				CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstListVO, recedArr, "ar_receivedbill", "entry", allDimIds, dimMappingCache);
			}
		}

		// Single settle only nets positive against negative amounts within each side and never
		// settles main against asst.
		if (manualParam.isSingleSettle()) {
			scheme.setSettleSelf(true);
			settleSelfFirst(mainListVO, asstListVO, scheme);
			return;
		}
		// 先自核销一次，再正常核销
		if ((manualParam.isSettleSelfFirst() || manualParam.isTotal()) && !manualParam.isDiffCurrencySettle()) {
			scheme.setSettleSelf(true);
			settleSelfFirst(mainListVO, asstListVO, scheme);
			mainArr = reloadMainArr(mainBillIdSet, submitSettle, allDimIds);
			recArr = reloadRecArr(recBillIdSet, allDimIds);
			recedArr = reloadRecedArr(recedBillIdSet, allDimIds);
		}
		// Amounts are written onto the reloaded objects before conversion, because getMainListVO
		// and getAsstListVO read the entry amounts set here.
		processMain(mainArr, mainRows, mainEntryIdSet, manualParam);
		processAsst(recArr, asstRows, recEntryIdSet, manualParam);
		processAsst(recedArr, asstRows, recedEntryIdSet, manualParam);

		// The merge and sort are redone because recArr and recedArr may have been replaced by the
		// reload above.
		recMergeArr = ArrayUtils.addAll(recArr, recedArr);
		Arrays.sort(recMergeArr, new Comparator<DynamicObject>() {
			@Override
			public int compare(DynamicObject o1, DynamicObject o2) {
				return o1.getDate("bizdate").compareTo(o2.getDate("bizdate"));
			}
		});
		mainListVO = FinArBillHandleHelper.getMainListVO(mainArr, scheme);
		asstListVO = RecBillHandlerHelper.getAsstListVO(recMergeArr);

		if (!allDimIds.isEmpty()) {
			CommonSettleServiceHelper.fillMainDimensionValuesPerBill(mainListVO, mainArr, "ar_finarbill", scheme.getSettleEntryParam(), dimMappingCache);
			if (recArr != null && recArr.length > 0) {
				CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstListVO, recArr, "cas_recbill", "entry", allDimIds, dimMappingCache);
			}
			if (recedArr != null && recedArr.length > 0) {
				CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstListVO, recedArr, "ar_receivedbill", "entry", allDimIds, dimMappingCache);
			}
		}
		// Main and asst lists settle under the manual settle type; scheme still carries settleSelf
		// false, since settleSelfFirst reset it.
		service.settleByVO(mainListVO, asstListVO, scheme, SettleTypeEnum.MANUAL.getValue());
	}

	/**
	 * 正负单据先自核销
	 */
	private void settleSelfFirst(List<BillSettleVO> mainListVO, List<BillSettleVO> asstListVO, SettleSchemeVO scheme) {
		// Each side nets only within itself, and only when it has at least one positive and one
		// negative bill.
		List<BillSettleVO> mainPositiveList = getPositiveList(mainListVO);
		List<BillSettleVO> mainNegativeList = getNegativeList(mainListVO);
		if (mainPositiveList.size() > 0 && mainNegativeList.size() > 0) {
			ArSelfSettleService arSelf = new ArSelfSettleService();
			arSelf.settleByVO(mainPositiveList, mainNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
		}

		List<BillSettleVO> asstPositiveList = getPositiveList(asstListVO);
		List<BillSettleVO> asstNegativeList = getNegativeList(asstListVO);
		if (asstPositiveList.size() > 0 && asstNegativeList.size() > 0) {
			RecSelfSettleService recSelf = new RecSelfSettleService();
			recSelf.settleByVO(asstPositiveList, asstNegativeList, scheme, SettleTypeEnum.MANUAL.getValue());
		}
		// The flag is reset here so the later main-versus-asst settlement in manualSettle does not
		// run in self mode.
		scheme.setSettleSelf(false);
	}

	protected void processMain(DynamicObject[] mainArr, DynamicObject[] mainRows, Set<Long> mainEntryIdSet,
			ManualSettleParam param) {
		// The value chooses the entry collection, unlock-amount field and amount field through the
		// getArEntry helpers.
		int settleEntryParam = param.getSettleEntryParam();
		// 按单看整单核销，按分录看分录核销
		if (param.isTotal()) {
			// Whole-bill mode spreads each row's curSettleAmt over the bill's entries in order.
			// With curSettleAmt 150 and unlock amounts 100 and 80, the first entry gets 100 and
			// the second gets 50, and any later entry gets 0.
			for (DynamicObject main : mainRows) {
				BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
				long id = main.getLong("id");
				for (DynamicObject mainObj : mainArr) {
					if (id == mainObj.getLong("id")) {
						// A full-amount bill is left as loaded: break leaves the mainArr search
						// before the exchange rate or entries are touched.
						if (curSettleAmt.compareTo(mainObj.getBigDecimal("unsettleamount")) == 0) {// 全额核销单据
							break;
						}
						mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
						DynamicObjectCollection entrys = mainObj
								.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
						for (DynamicObject entry : entrys) {
							BigDecimal entryUnLockAmt = entry.getBigDecimal(getArEntryUnLockKey(settleEntryParam));
							// The comparison uses absolute values so negative bills are
							// distributed the same way; subtracting keeps the sign of the
							// remainder.
							if (curSettleAmt.abs().compareTo(entryUnLockAmt.abs()) >= 0) {
								entry.set(getArEntryAmtKey(settleEntryParam), entryUnLockAmt);
								curSettleAmt = curSettleAmt.subtract(entryUnLockAmt);
							} else {
								entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
								curSettleAmt = BigDecimal.ZERO;
							}
						}
					}
				}
			}
		} else {
			// Entry mode keeps only selected entries and caps each one at its own amount. For
			// example, with an entry amount of 100, a request of 30 gives 30 and a request of 120
			// gives 100.
			for (DynamicObject mainObj : mainArr) {
				long id = mainObj.getLong("id");
				DynamicObjectCollection entrys = mainObj.getDynamicObjectCollection(getArEntryKey(settleEntryParam));
				// The loop walks backwards so that remove(i) does not shift entries that are still
				// to be visited.
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal(getArEntryAmtKey(settleEntryParam));
					if (mainEntryIdSet.contains(entryId)) {
						for (DynamicObject main : mainRows) {
							if (id == main.getLong("id") && entryId == main.getLong("entryid")) {
								mainObj.set("exchangerate", main.getBigDecimal("exchangerate"));
								BigDecimal curSettleAmt = main.getBigDecimal("curSettleAmt");
								// When both absolute values are equal, the requested amount is
								// kept.
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								entry.set(getArEntryAmtKey(settleEntryParam), curSettleAmt);
							}
						}
					} else {
						entrys.remove(i);
					}
				}
			}
		}
	}

	// 回写金额
	private void processAsst(DynamicObject[] asstArr, DynamicObject[] asstRows, Set<Long> asstEntryIdSet,
			ManualSettleParam param) {
		// Whole-bill mode reduces e_unsettledamt only on the entry where the remaining
		// curSettleAmt runs out. Entries fully covered keep their amount, and later entries are
		// set to the remaining zero.
		if (param.isTotal()) {
			for (DynamicObject asst : asstRows) {
				BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
				long id = asst.getLong("asst_id");
				for (DynamicObject asstObj : asstArr) {
					if (id == asstObj.getLong("id")) {
						asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
						DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
						for (DynamicObject entry : entrys) {
							BigDecimal entryUnSettleAmt = entry.getBigDecimal("e_unsettledamt");
							// A cas_recbill entry is zeroed, without using up curSettleAmt, unless
							// it belongs to the manual settle org and has a receiving type marked
							// ispartreceivable; received bills always take the distribution
							// branch.
							if (ASST_RECBILL.equals(asstObj.getDataEntityType().getName())
									&& !(param.getOrgPk().equals(entry.get("e_settleorg.id"))
											&& !ObjectUtils.isEmpty(entry.getDynamicObject("e_receivingtype"))
											&& entry.getDynamicObject("e_receivingtype").getBoolean("ispartreceivable"))) {
								entry.set("e_unsettledamt", BigDecimal.ZERO);
							} else {
								// For example, curSettleAmt 50 against entries of 30 and 40 keeps
								// 30, sets the second to 20, and leaves 0 for the rest.
								if (curSettleAmt.abs().compareTo(entryUnSettleAmt.abs()) >= 0) {
									curSettleAmt = curSettleAmt.subtract(entryUnSettleAmt);
								} else {
									entry.set("e_unsettledamt", curSettleAmt);
									curSettleAmt = BigDecimal.ZERO;
								}
							}
						}
					}
				}
			}
		} else {
			// This mirrors processMain's entry mode: unselected receipt entries are removed and
			// selected ones are capped at their unsettled amount.
			for (DynamicObject asstObj : asstArr) {
				long id = asstObj.getLong("id");
				DynamicObjectCollection entrys = asstObj.getDynamicObjectCollection("entry");
				for (int i = entrys.size() - 1; i >= 0; i--) {
					DynamicObject entry = entrys.get(i);
					long entryId = entry.getLong("id");
					BigDecimal unSettleAmt = entry.getBigDecimal("e_unsettledamt");
					if (asstEntryIdSet.contains(entryId)) {
						for (DynamicObject asst : asstRows) {
							if (id == asst.getLong("asst_id") && entryId == asst.getLong("asst_entryid")) {
								asstObj.set("exchangerate", asst.getBigDecimal("asst_exchangerate"));
								BigDecimal curSettleAmt = asst.getBigDecimal("asst_cursettleamt");
								// The comparison picks whichever of the requested and unsettled
								// amounts is smaller in absolute value, keeping the request on
								// ties.
								int comparevalue = unSettleAmt.abs().compareTo(curSettleAmt.abs());
								curSettleAmt = comparevalue >= 0 ? curSettleAmt : unSettleAmt;
								entry.set("e_unsettledamt", curSettleAmt);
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
	 * Loads finance bills by id only, without the submit-settle flag or dimension ids used by the
	 * private overload.
	 */
	protected DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet) {
		QFilter[] filter = { new QFilter("id", "in", mainBillIdSet) };
		return FinArBillHandleHelper.load(filter);
	}

	/**
	 * manualSettle uses this overload; the submit-settle flag and dimension ids are passed through
	 * to FinArBillHandleHelper.load.
	 */
	private DynamicObject[] reloadMainArr(Set<Long> mainBillIdSet, boolean submitSettle,
			Collection<Long> dimensionIds) {
		QFilter[] filter = { new QFilter("id", "in", mainBillIdSet) };
		return FinArBillHandleHelper.load(filter, submitSettle, dimensionIds);
	}

}
