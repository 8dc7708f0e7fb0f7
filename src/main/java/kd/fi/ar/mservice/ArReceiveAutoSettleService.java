/*
 * Runs automatic settlement between receivable bills (ar_finarbill, the main side) and receipt
 * bills (cas_recbill and ar_receivedbill, the assistant side). Starting from either side, it finds
 * the counterpart bills in one of two ways: by BOTP source links, or by shared core bill numbers.
 * It records on a SettleSchemeVO which of these matching modes was used. It then reloads both
 * sides together with their auxiliary dimension data and hands them to an ArReceiveSettleService.
 * The lookup methods change flags on the scheme, so they must run before settlement reads those
 * flags.
 */
package kd.fi.ar.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.arapcommon.enums.SettleTypeEnum;
import kd.fi.arapcommon.helper.ArApHelper;
import kd.fi.arapcommon.helper.BOTPHelper;
import kd.fi.arapcommon.helper.DynamicObjectHelper;
import kd.fi.arapcommon.helper.PayDimensionHelper;
import kd.fi.arapcommon.service.AbsAutoSettleService;
import kd.fi.arapcommon.service.AbstractSettleTemplate;
import kd.fi.arapcommon.service.helper.CommonSettleServiceHelper;
import kd.fi.arapcommon.service.helper.FinArBillHandleHelper;
import kd.fi.arapcommon.service.helper.RecBillHandlerHelper;
import kd.fi.arapcommon.util.StringUtils;
import kd.fi.arapcommon.vo.BillSettleVO;
import kd.fi.arapcommon.vo.SettleSchemeVO;
import kd.sdk.annotation.SdkDeprecated;

public class ArReceiveAutoSettleService extends AbsAutoSettleService {

    private static final Log logger = LogFactory.getLog(ArReceiveAutoSettleService.class);

    /**
     * Entity names of the two receipt bill types that can form the assistant side; they pick the
     * loader in the deprecated overload and name the entity whose dimension values are filled in
     * settleByCoreBill.
     */
    public static final String ASST_CAS_RECEIVEBILL = "cas_recbill";
    public static final String ASST_AR_RECEIVEDBILL = "ar_receivedbill";

    /**
     * A single settle service instance is kept by this object and used by every settle call it
     * makes.
     */
    private ArReceiveSettleService settleService = new ArReceiveSettleService();

    /**
     * With isMain true the given bills are receivables and their receipts are looked up by core
     * bill number. Otherwise all given bills form the assistant side, but the receivables are
     * found from the first element alone. A new scheme is built here, so the lookup methods are
     * the only source of its matching flags.
     */
    public void batchAutoSettle(DynamicObject[] objArr, boolean isMain) throws KDBizException {

        DynamicObject[] mains,assts;
        SettleSchemeVO scheme = new SettleSchemeVO();
        if(isMain){
            mains = objArr;
            assts = this.getAsstObjs(objArr, scheme);
        }else{
            assts = objArr;
            mains = this.getMainObjs(objArr[0], scheme);
        }

        // Nothing is settled when either side is null or empty; for example, getAsstObjs returns
        // null when no entry carries both a core bill number and a core bill entry sequence.
        if(mains != null && assts !=null && mains.length > 0 && assts.length > 0){

            // Locks are requested on both sides before they are reloaded and settled.
            addSettleLock(mains, assts);

            // 主对象按ID
            List<Object> mainIdList = DynamicObjectHelper.getIdList(mains);
            // The values of the returned map are dimension IDs; a HashSet removes repeats before
            // they are passed to both loaders, and an empty map gives an empty list.
            Map<Long, Long> billDimMap = CommonSettleServiceHelper.queryAllDimensionIds("ar_finarbill", mainIdList);
            Collection<Long> allDimIds = billDimMap.isEmpty()
                    ? Collections.emptyList() : new HashSet<>(billDimMap.values());
            // Main bills are reloaded by ID with the collected dimension IDs, so settlement works
            // on the loaded objects rather than the ones passed in.
            mains = FinArBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainIdList)}, allDimIds);

            // 对象按ID
            List<Object> asstIdList = DynamicObjectHelper.getIdList(assts);
            // Receipts are reloaded with the same dimension IDs as the main side, so both sides
            // are loaded against one set of dimensions.
            assts = RecBillHandlerHelper.loadRecById(asstIdList, allDimIds);
            // isOnlyByBotp is set only by getMainObjs when BOTP source links exist; those linked
            // bills are then settled directly, skipping the core bill path.
            if(scheme.isOnlyByBotp()) {
                settleService.settle(mains,assts,scheme, SettleTypeEnum.AUTO.getValue());
            }else { // 按核心单据匹配调用bService处理
                settleByCoreBill(mains , assts, scheme);
            }
        }
    }

    @SdkDeprecated
    public void batchAutoSettle(Set<Long> mainIds, String asstEntity, Set<Long> asstIds, SettleSchemeVO scheme){

        // Any empty argument ends the call after one log line, without settling.
        if(ObjectUtils.isEmpty(mainIds) || ObjectUtils.isEmpty(asstIds) || ObjectUtils.isEmpty(scheme)){
            logger.info("ArReceiveAutoSettleService batchAutoSettle param is null;return;");
            return;
        }
        // 主对象按ID
        Map<Long, Long> billDimMap = CommonSettleServiceHelper.queryAllDimensionIds("ar_finarbill", mainIds);
        Collection<Long> allDimIds = billDimMap.isEmpty()
                ? Collections.emptyList() : new HashSet<>(billDimMap.values());
        DynamicObject[] mains = FinArBillHandleHelper.load(new QFilter[]{new QFilter("id", "in", mainIds)}, allDimIds);

        DynamicObject[] assts = null;
        // asstEntity selects the receipt loader; any other entity name leaves assts null, so
        // nothing is settled.
        if(ASST_CAS_RECEIVEBILL.equals(asstEntity)){
            assts = RecBillHandlerHelper.loadRec(new QFilter[]{new QFilter("id", "in", asstIds)}, allDimIds);
        }else if(ASST_AR_RECEIVEDBILL.equals(asstEntity)){
            assts = RecBillHandlerHelper.loadReced(new QFilter[]{new QFilter("id", "in", asstIds)}, allDimIds);
        }
        // Unlike the array overload, this one takes no settle lock and uses the caller's scheme
        // flags as given.
        if(mains != null && assts !=null && mains.length > 0 && assts.length > 0){

            if(scheme.isOnlyByBotp()) {
                settleService.settle(mains,assts,scheme, SettleTypeEnum.AUTO.getValue());
            }else { // 按核心单据匹配调用bService处理
                settleByCoreBill(mains , assts, scheme);
            }
        }
    }

    /**
     * The single bill is wrapped in an array, so with isMain false it is also the bill the
     * receivables are looked up from.
     */
    public void autoSettle(DynamicObject obj, boolean isMain) throws KDBizException {
        DynamicObject[] objArr = new DynamicObject[] {obj};
        batchAutoSettle(objArr, isMain);
    }

    /**
     * 根据应收单取收款单
     * @param objArr
     * @param scheme
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private DynamicObject[] getAsstObjs(DynamicObject[] objArr, SettleSchemeVO scheme){

        // Stays null when no entry has both values, which makes batchAutoSettle do nothing.
        DynamicObject[] asstObjs = null;

        Set<String> coreBillNos = new HashSet<>();
        Set<String> coreBillSeqs = new HashSet<>();
        for (DynamicObject main : objArr) {
            DynamicObjectCollection mainEntrys = main.getDynamicObjectCollection("entry");
            for (DynamicObject mainEntry : mainEntrys) {

                String coreBillNo = mainEntry.getString("e_corebillno");
                String coreBillseq = mainEntry.getString("e_corebillentryseq");
                // Entries missing either value are skipped; the sequences only feed the emptiness
                // check below, because the queries filter by core bill number alone.
                if(!StringUtils.isEmpty(coreBillNo) && !StringUtils.isEmpty(coreBillseq)){
                    coreBillNos.add(coreBillNo);
                    coreBillSeqs.add(coreBillseq);
                }
            }
        }

        if(coreBillNos.size() > 0 && coreBillSeqs.size() > 0){

            // The cas_recbill filter has no status condition, while the ar_receivedbill filter
            // below also requires billstatus C; both keep only bills with an entry whose unsettled
            // amount is non-zero.
            QFilter[] recFilter = new QFilter[]{
                    new QFilter("entry.e_corebillno", "in", coreBillNos),
                    new QFilter("entry.e_unsettledamt", "<>", 0)};
            DynamicObject[] recObjs = RecBillHandlerHelper.loadRec(recFilter);

            QFilter[] recedFilter = new QFilter[]{
                    new QFilter("billstatus", "=", "C"),
                    new QFilter("entry.e_corebillno", "in", coreBillNos),
                    new QFilter("entry.e_unsettledamt", "<>", 0)};
            DynamicObject[] recedObjs = RecBillHandlerHelper.loadReced(recedFilter);

            // Both result arrays are joined into one assistant array that mixes the two receipt
            // entities.
            asstObjs = ArrayUtils.addAll(recObjs, recedObjs);
        }
        // The core-bill flag is set even when no receipts were found; settleByCoreBill reads it
        // when deciding whether plan rows without a core bill number are dropped.
        scheme.setOnlyByCoreBill(true);
        return asstObjs;
    }

    /**
     * 根据收款单重新取应收单
     * @param asst
     * @param scheme
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private DynamicObject[] getMainObjs(DynamicObject asst,SettleSchemeVO scheme){

        // Stays null when the receipt has neither BOTP source receivables nor usable core bill
        // numbers.
        DynamicObject[] mainBills = null;

        //优先按botp获取
        Set<Long> souBillIdSet = BOTPHelper.findSouBillIds("cas_recbill", asst.getLong("id"), "ar_finarbill");
        // If the receipt was pushed from receivables, those source bills are used, limited to ones
        // with an entry whose unsettled amount is non-zero. The onlyByBotp flag then sends
        // batchAutoSettle straight to settleService.settle.
        if(souBillIdSet != null && souBillIdSet.size() > 0 ){
            QFilter[] filter = new QFilter[]{
                    new QFilter("id", "in", souBillIdSet),
                    new QFilter("entry.e_unsettleamt", "<>",0)
            };
            mainBills = FinArBillHandleHelper.load(filter);
            scheme.setOnlyByBotp(true);
            return  mainBills;
        }

        //按核心单据
        DynamicObjectCollection asstColl = QueryServiceHelper.query("cas_recbill",
                "id,entry.id,entry.e_corebillno,entry.e_corebillentryseq, entry.e_corebilltype,entry.e_settleorg",
                new QFilter[]{new QFilter("id", "=", asst.getPkValue())});
        // The query returns one flat row per receipt entry, which is why entry-prefixed keys are
        // read in the loop.
        Set<String> coreBillNos = new HashSet<>();
        Set<String> coreBillSeqs = new HashSet<>();
        Set<Long> settleOrgIds = new HashSet<>(asstColl.size());
        Set<String> coreBillTypes = new HashSet<>(asstColl.size());
        for(DynamicObject asstObj :asstColl){

            String coreBillNo = asstObj.getString("entry.e_corebillno");
            String coreBillseq = asstObj.getString("entry.e_corebillentryseq");
            String coreBillType = asstObj.getString("entry.e_corebilltype");
            long settleOrgId = asstObj.getLong("entry.e_settleorg");
            if(!StringUtils.isEmpty(coreBillNo) && !StringUtils.isEmpty(coreBillseq)){
                coreBillNos.add(coreBillNo);
                coreBillSeqs.add(coreBillseq);
                coreBillTypes.add(coreBillType);
                // A settle org of 0 adds no org condition to the second query.
                if (settleOrgId!=0) {
                    settleOrgIds.add(settleOrgId);
                }
            }
        }

        if(coreBillNos.size() > 0 && coreBillSeqs.size() > 0){

            // First path: receivables whose own bill number equals a core bill number. It runs
            // only when some entry's core bill type is ar_finarbill, and keeps only audited bills
            // (status C) with an unsettled entry.
            QFilter billNoFilter = new QFilter("billno","in", coreBillNos);
            billNoFilter.and(new QFilter("entry.e_unsettleamt","<>",0));
            billNoFilter.and(new QFilter("billstatus","=","C"));  //只查询已审核的

            // Second path: receivables whose entries carry the same core bill number. It is
            // narrowed to the receipt's settle orgs when any were found.
            QFilter coreBillNoFilter = new QFilter("entry.e_corebillno", "in", coreBillNos);
            coreBillNoFilter.and(new QFilter("entry.e_unsettleamt","<>",0));
            coreBillNoFilter.and(new QFilter("billstatus","=","C"));  //只查询已审核的
            if (settleOrgIds.size()>0) {
                coreBillNoFilter.and(new QFilter("org", "in",settleOrgIds));
            }

            DynamicObject[] billNoBills = null;
            if(coreBillTypes.contains("ar_finarbill")){
                billNoBills = FinArBillHandleHelper.load(billNoFilter.toArray());
            }

            DynamicObject[] coreBillNoBills = FinArBillHandleHelper.load(coreBillNoFilter.toArray());
            // A bill can match both paths, so the merged array is deduplicated through a TreeSet
            // keyed on id, which also sorts it. For example, ids 7, 3, 7 become 3, 7.
            mainBills = ArrayUtils.addAll(billNoBills, coreBillNoBills);
            mainBills = Arrays.stream(mainBills).collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(bill -> bill.getLong("id")))), ArrayList::new)).toArray(new DynamicObject[0]);

            // Set only when core bill numbers were found; otherwise the scheme keeps whatever flag
            // it had.
            scheme.setOnlyByCoreBill(true);
        }
        return mainBills;
    }

    /**
     * 按核心单据结算
     * @param mains
     * @param assts
     * @param scheme
     * @return void
     */
    private void settleByCoreBill(DynamicObject[] mains , DynamicObject[] assts, SettleSchemeVO scheme){


        // The settle parameter comes from the first main bill's org only and applies to all bills.
        // Value 2 selects settling by plan entries with VOs built here; any other value settles
        // the loaded bills directly.
        int arSettleParam = ArApHelper.getArSettleParam(mains[0].get("org.id"));
        scheme.setSettleEntryParam(arSettleParam);
        scheme.setSettle(true);

        // 收集主对象中的辅助维度
        Collection<Long> allDimIds = collectDimensionIds(mains);
        // One cache map is passed to all three fill calls below, so mappings for the same
        // dimension can be reused across them.
        Map<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>> dimMappingCache =
                new HashMap<String, Map<Long, PayDimensionHelper.DimFieldMappingResult>>();

        if( arSettleParam == 2){
            List<BillSettleVO> mainList = new ArrayList<>();
            for(DynamicObject main : mains){
                DynamicObjectCollection detailEntrys = main.getDynamicObjectCollection("entry");
                // Each main bill's distinct non-empty core bill numbers from its detail entries
                // are attached to every plan VO of that bill.
                Set<String> coreBillNoSet = new HashSet<>();
                for(DynamicObject detailEntry : detailEntrys){
                    String coreBillNo = detailEntry.getString("e_corebillno");
                    if(!ObjectUtils.isEmpty(coreBillNo)){
                        coreBillNoSet.add(coreBillNo);
                    }
                }
                // VOs are built one bill at a time so each bill's core bill set stays with its own
                // VOs.
                List<BillSettleVO> mainPlanVO = FinArBillHandleHelper.getMainListVO(new DynamicObject[]{main}, scheme);
                for(BillSettleVO vo : mainPlanVO){
                    vo.setCoreBillNum(coreBillNoSet);
                }
                // When matching by core bill without confirmLogo, and at least one of the bill's
                // plan rows has a plan core bill number, VOs whose corebillno extension field is
                // empty are removed. If no plan row has that number, all of the bill's VOs are
                // kept.
                if (scheme.isOnlyByCoreBill() && !scheme.isConfirmLogo() && isNeedRemoveListVo(main,"plancorebillno")) {
                    Iterator<BillSettleVO> mainPlanVOIterator = mainPlanVO.iterator();
                    while (mainPlanVOIterator.hasNext()) {
                        BillSettleVO bill = mainPlanVOIterator.next();
                        Map<String, Object> extFields = bill.getExtFields();
                        Object coreBillNo = extFields.get("corebillno");
                        if(ObjectUtils.isEmpty(coreBillNo)){
                            mainPlanVOIterator.remove();
                        }
                    }
                }
                mainList.addAll(mainPlanVO);
            }

            // Receipt VOs are built directly by the helper, so dimension filling for them happens
            // only in the block below.
            List<BillSettleVO> asstList = RecBillHandlerHelper.getAsstListVO(assts);

            // 统一填充辅助维度值
            if (!allDimIds.isEmpty()) {
                CommonSettleServiceHelper.fillMainDimensionValuesPerBill(mainList, mains,
                        "ar_finarbill", scheme.getSettleEntryParam(), dimMappingCache);
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts,
                        ASST_CAS_RECEIVEBILL, "entry", allDimIds, dimMappingCache);
                CommonSettleServiceHelper.fillAsstDimensionValuesForAllDims(asstList, assts,
                        ASST_AR_RECEIVEDBILL, "entry", allDimIds, dimMappingCache);
            }

            settleService.settleByVO( mainList , asstList , scheme, SettleTypeEnum.AUTO.getValue());
        } else{
            // 将所有维度ID设到scheme中
            scheme.setAllDimensionIds(allDimIds);
            settleService.settle( mains , assts , scheme, SettleTypeEnum.AUTO.getValue());
        }
    }

    /**
     * 从单据数组中收集所有不为NULL的辅助维度ID
     *
     * @param bills 单据数组（包含recdimension字段）
     * @return 不为NULL的维度ID集合
     */
    private Collection<Long> collectDimensionIds(DynamicObject[] bills) {
        // Null input gives an empty set. Bills with no dimension or a dimension id of 0 add
        // nothing, and repeated ids collapse in the set.
        Set<Long> ids = new HashSet<>(4);
        if (bills == null) {
            return ids;
        }
        for (DynamicObject bill : bills) {
            DynamicObject dimObj = bill.getDynamicObject("recdimension");
            if (dimObj != null && dimObj.getLong("id") != 0) {
                ids.add(dimObj.getLong("id"));
            }
        }
        return ids;
    }

    public AbstractSettleTemplate getSettleService(String settleRelation){

        return SettleServiceFactory.getService(settleRelation);
    }

    /**
     * True as soon as one plan entry has a non-empty value under fieldKey; false for a bill with
     * no plan entries.
     */
    private boolean isNeedRemoveListVo(DynamicObject main, String fieldKey) {

        boolean isNeedRemove = false;
        DynamicObjectCollection planEntrys = main.getDynamicObjectCollection("planentity");
        for(DynamicObject planEntry : planEntrys){
            if(!ObjectUtils.isEmpty(planEntry.getString(fieldKey))){
                isNeedRemove = true;
                break;
            }
        }
        return isNeedRemove;
    }
}
