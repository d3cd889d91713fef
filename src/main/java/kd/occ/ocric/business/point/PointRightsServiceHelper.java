/*
 * Applies point changes to a member: adding available points, deducting them, freezing, unfreezing
 * and deducting frozen points. Each of the five public operations first runs preparationWork. That
 * step validates the request, checks the member through the remote UserService and checks the
 * member's two accounts, then writes the point account id into the UpdatePointVO. The operation
 * then builds ocric_pointdetail records, takes a per-member distributed lock, adjusts the
 * ocric_pointsaving balances and ocric_avlpointbatch batches, and hands everything to saveData for
 * one new transaction. Freezing records the batches it drew from in the detail's pointbatchdetail
 * entries, and unfreezing reads them back to refill unexpired batches.
 */
package kd.occ.ocric.business.point;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserEnableByIdsDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserEnableByIdsVO;
import kd.occ.ocbase.common.util.CodeRuleUtil;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.serviceresult.CommonResultEnum;
import kd.occ.ocbase.common.util.serviceresult.MServiceResult;
import kd.occ.ocbase.common.util.serviceresult.ServiceResultUtil;
import kd.occ.ocdbd.business.ricaccount.RICSystemParameterHelper;
import kd.occ.ocdbd.common.constants.mempoint.OcdbdMPointtypeConst;
import kd.occ.ocdbd.common.constants.ricaccount.OcdbdRICAccountConst;
import kd.occ.ocdbd.common.constants.ricaccount.OcdbdRICAccountTypeConst;
import kd.occ.ocdbd.common.enums.AccountResultEnum;
import kd.occ.ocdbd.common.enums.ChangeSignEnum;
import kd.occ.ocdbd.common.enums.FreezeStatusEnum;
import kd.occ.ocric.business.point.vo.UpdatePointVO;
import kd.occ.ocric.common.constants.OcricAvailablePointBatchConst;
import kd.occ.ocric.common.constants.OcricPointSavingConst;
import kd.occ.ocric.common.enums.PointRightsResultEnum;
import kd.sdk.annotation.SdkDeprecated;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 积分权益业务服务
 */
public class PointRightsServiceHelper {

    /**
     * A-可用积分增加
     */
    private static final String INCREASE_AVAILABLE_POINT = "A";

    /**
     * B-可用积分减少
     */
    private static final String DECREASE_AVAILABLE_POINT = "B";

    /**
     * C-积分冻结
     */
    private static final String FREEZE_POINT = "C";

    /**
     * D-积分解冻
     */
    private static final String UNFREEZE_POINT = "D";

    /**
     * E-冻结积分减少
     */
    private static final String DECREASE_FROZEN_POINT = "E";

    /**
     * 分布式锁key前缀
     */
    private static final String DLOCK_KEY_PREFIX = "/occ/ocric/pointRightsServiceHelper/";

    /**
     * dlock申请锁的超时时间
     */
    private static final int DLOCK_TIME = 5000;


    /**
     * 可用积分批次实体字段数组
     */
    private static final String[] avlPointBatchFieldsArray = OcricAvailablePointBatchConst.getAllFieldsArray();

    /**
     * 积分账存实体字段数组
     */
    private static final String[] pointSavingFieldsArray = OcricPointSavingConst.getAllFieldsArray();

    /**
     * 主账户和积分账户集合
     */
    private static final long[] accountTypeIdArray = {965136315454660608L, 965136725867305984L};

    /**
     * 冻结明细校验字段
     */
    private static final String[] frozenDetailFieldsArray = {"pointtypeid", "qty", "pointbatchdetail.usedqty", "pointbatchdetail.batchdate", "pointbatchdetail.pointbatchid"};

    /**
     * Supplies the localized description passed with every DLock this class creates. The lock key
     * is DLOCK_KEY_PREFIX plus the member id, so calls for the same member contend for one lock
     * while different members do not.
     */
    private static String getDlockDescription() {
        return ResManager.loadKDString("更新积分账存和创建积分明细的锁，粒度：会员ID。", "PointRightsServiceHelper_0", "occ-ocric-business");
    }

    /**
     * 校验会员
     *
     * @param memberId
     */
    private static void checkMember(long memberId) {
        QueryUserEnableByIdsDTO dto = new QueryUserEnableByIdsDTO();
        dto.setUserIds(Collections.singletonList(memberId));
        // The remote ocdbd UserService.queryUserEnableByIds is reached through
        // DispatchServiceHelper with the single-id DTO as its only argument. The reply arrives as
        // a JSONObject and is mapped onto MServiceResult so its code, message and data can be
        // read.
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ", "ocdbd", "UserService", "queryUserEnableByIds", new Object[]{dto});
        MServiceResult mServiceResult = result.toJavaObject(MServiceResult.class);
        String code = mServiceResult.getCode();
        // Code "0" marks success. Any other code becomes a KDBizException carrying the remote code
        // and message, so a failed lookup stops the operation before any account or point data is
        // read.
        if (code.equals("0")) {
            List<QueryUserEnableByIdsVO> data = (List<QueryUserEnableByIdsVO>) mServiceResult.getData();
            // Each returned user row is checked in order: disabled first (WARN_DISABLED_MEMBER),
            // then user status "A" (WARN_NONACTIVATED_MEMBER), then "C" (WARN_CANCELLED_MEMBER);
            // any other status passes. An empty data list raises nothing, so the member is
            // accepted.
            for (QueryUserEnableByIdsVO object : data) {
                if (!object.isEnable()) {
                    throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.WARN_DISABLED_MEMBER);
                }
                String userStatus = object.getUserStatus();
                if (userStatus.equals("A")) {
                    throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.WARN_NONACTIVATED_MEMBER);
                }
                if (userStatus.equals("C")) {
                    throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.WARN_CANCELLED_MEMBER);
                }
            }
        } else {
            throw new KDBizException(new ErrorCode(code, mServiceResult.getMessage()));
        }
    }

    /**
     * 校验会员账户信息并返回积分账户id
     *
     * @param memberId
     * @return 积分账户id
     * @throws KDBizException
     */
    private static long checkAccountAndReturnPointAccountId(long memberId) throws KDBizException {
        // 会员主账户及积分账户校验
        QFilter qFilter = new QFilter("memberid", "=", memberId);
        // Only accounts of the two type ids in accountTypeIdArray are fetched, so a valid member
        // yields exactly two rows here, one per type.
        qFilter.and("typeid", "in", accountTypeIdArray);
        DynamicObjectCollection accountColl = QueryServiceHelper.query("ocdbd_ricaccount", OcdbdRICAccountConst.ALL_FIELDS_STRING, qFilter.toArray());
        // No row at all is reported as a missing main account. Any count other than two, such as a
        // single account, fails with ERROR_ACCOUNT_SET on the next check.
        if (CollectionUtils.isEmpty(accountColl)) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(AccountResultEnum.ERROR_MAINACCOUNT_NULL);
        }
        if (accountColl.size() != 2) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(AccountResultEnum.ERROR_ACCOUNT_SET);
        }

        // Collects the distinct type ids seen. Two rows of the same type pass the count check
        // above but leave this set with one entry, which the final check rejects.
        Set<Long> checkType = new HashSet<>(2);
        // 积分账户id
        long pointAccountId = 0L;
        for (DynamicObject account : accountColl) {
            long accountTypeId = account.getLong("typeid");
            // 账户类型校验
            checkType.add(accountTypeId);
            // 账户禁用状态校验
            String enableStatus = account.getString("enable");
            // A disabled main account gets its own warning. Because that test runs first, the
            // rights-account warning that follows only fires for a disabled account of the other
            // type.
            boolean disable = EnableStatusEnum.isDisable(enableStatus);
            // 主账户状态校验
            if (disable && OcdbdRICAccountTypeConst.isMainAccount(accountTypeId)) {
                throw ServiceResultUtil.getKDBizExceptionByEnum(AccountResultEnum.WARN_DISABLED_MAIN_ACCOUNT);
            }
            // 积分账户状态校验
            if (disable) {
                throw ServiceResultUtil.getKDBizExceptionByEnum(AccountResultEnum.WARN_DISABLED_RIGHTS_ACCOUNT);
            }
            // 积分账户
            if (OcdbdRICAccountTypeConst.isPointAccount(accountTypeId)) {
                // This primary key is what the method returns. Every detail, batch and saving row
                // built later stores it as pointaccountid.
                pointAccountId = account.getLong("id");
            }
        }

        // pointAccountId stays 0 when neither row is recognized as a point account, so a pair of
        // rows lacking one is rejected here.
        if (checkType.size() != 2 || pointAccountId == 0) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(AccountResultEnum.ERROR_ACCOUNT_SET);
        }
        return pointAccountId;
    }

    /**
     * 业务方法开始执行前的准备工作
     *
     * @param updatePointVO
     */
    private static void preparationWork(UpdatePointVO updatePointVO) {
        // 积分更新参数校验
        checkUpdatePointParam(updatePointVO);
        // 会员校验
        long memberId = updatePointVO.getMemberId();
        // Runs after checkUpdatePointParam, so cheap local checks fail before any remote call or
        // database query.
        checkMember(memberId);
        // 会员账户信息校验及获取积分账号id
        long pointAccountId = checkAccountAndReturnPointAccountId(memberId);
        // The prepare methods read getPointAccountId, so this must be set before the caller builds
        // any detail, batch or saving object.
        updatePointVO.setPointAccountId(pointAccountId);
        // 积分类型校验
        checkPointType(updatePointVO.getPointMap());
    }

    /**
     * 校验积分类型
     *
     * @param pointMap
     */
    private static void checkPointType(Map<Long, Integer> pointMap) {
        // 积分类型校验
        QFilter qFilter = new QFilter("id", "in", pointMap.keySet());
        // Only enabled point types are counted. Map keys are distinct, so the sizes differ exactly
        // when a requested type is unknown or disabled; for example, keys {1, 2, 3} with type 3
        // disabled returns 2 rows against 3 keys.
        qFilter.and("enable", "=", EnableStatusEnum.ENABLE.getValue());
        DynamicObjectCollection pointTypeColl = QueryServiceHelper.query("ocdbd_mpointtype", OcdbdMPointtypeConst.ALL_FIELDS_STRING, qFilter.toArray());
        if (pointTypeColl.size() != pointMap.size()) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_QUERYPOINTTYPE_ILLEGAL);
        }
    }

    /**
     * 查询积分账存
     *
     * @param updatePointVO
     */
    private static DynamicObject[] findPointSaving(UpdatePointVO updatePointVO) {
        // Loaded with BusinessDataServiceHelper.load rather than a read-only query because callers
        // modify these rows and save them back. Callers that need a balance for every requested
        // type compare the result length with the map size.
        QFilter qFilter = new QFilter("memberid", "=", updatePointVO.getMemberId());
        qFilter.and("pointtypeid", "in", updatePointVO.getPointMap().keySet());
        return BusinessDataServiceHelper.load("ocric_pointsaving", OcricPointSavingConst.ALL_FIELDS_STRING, qFilter.toArray());
    }

    /**
     * 查询可用积分批次
     *
     * @param updatePointVO
     * @param extendQFilter
     */
    private static DynamicObject[] findAvailablePointBatch(UpdatePointVO updatePointVO, QFilter extendQFilter) {
        // The base filter is member plus requested types. Callers narrow it with extendQFilter: an
        // exact expiration date when adding points, or positive unexpired quantities when
        // deducting. Null adds no condition.
        QFilter qFilter = new QFilter("memberid", "=", updatePointVO.getMemberId());
        qFilter.and("pointtypeid", "in", updatePointVO.getPointMap().keySet());
        if (extendQFilter != null) {
            qFilter.and(extendQFilter);
        }
        return BusinessDataServiceHelper.load("ocric_avlpointbatch", OcricAvailablePointBatchConst.ALL_FIELDS_STRING, qFilter.toArray());
    }

    /**
     * 可用积分增加
     *
     * @param updatePointVO
     * @throws KDBizException
     */
    @SdkDeprecated
    public static void increaseAvailablePoint(UpdatePointVO updatePointVO) throws KDBizException {
        // Validation and the account lookup happen outside the lock. Only the balance and batch
        // reads, the quantity changes and the save are guarded.
        preparationWork(updatePointVO);
        // 会员id
        long memberId = updatePointVO.getMemberId();
        // One expiration date, taken from the root organization's parameter, applies to every
        // batch and detail created by this call. A stored batch with that same date can therefore
        // absorb the new points.
        Date expirationDate = getExpirationDate();
        // 积分信息
        Map<Long, Integer> pointMap = updatePointVO.getPointMap();
        int pointTypeNum = pointMap.size();
        // Sized by the number of point types, because prepareDate adds one detail, one saving and
        // one batch per type.
        List<DynamicObject> pointDetailList = new ArrayList<>(pointTypeNum);
        // 积分批次
        Map<Long, DynamicObject> pointBatchMap = new HashMap<>(pointTypeNum);
        // 积分账存
        Map<Long, DynamicObject> pointSavingMap = new HashMap<>(pointTypeNum);

        // 准备数据
        prepareDate(updatePointVO, pointDetailList, pointBatchMap, pointSavingMap, expirationDate);

        // Uses the same key as the other four operations, so any two point changes for this member
        // exclude each other. tryLock waits up to DLOCK_TIME, and failure raises WARN_LOCK_FAIL
        // without touching data.
        DLock dlock = DLock.createReentrant(DLOCK_KEY_PREFIX + memberId, getDlockDescription());
        if (dlock.tryLock(DLOCK_TIME)) {
            try {
                // 查询积分账存
                DynamicObject[] pointSavingColl = findPointSaving(updatePointVO);
                // 积分账存不为空，更新积分账存
                if (pointSavingColl != null && pointSavingColl.length > 0) {
                    // 此处更新的数据无需再次进行数据查询、判重
                    increasePointSavingQty(pointSavingColl, pointSavingMap, pointMap);
                }

                // 查询符合失效日期的可用积分批次
                QFilter extendQFilter = new QFilter("expirationdate", "=", expirationDate);
                // Matching on the exact expiration date merges points that share a date into one
                // stored batch. For example, a stored batch of 50 plus 20 new points becomes one
                // batch of 70; with a different date, the prepared new batch is inserted instead.
                DynamicObject[] pointBatchColl = findAvailablePointBatch(updatePointVO, extendQFilter);
                // 积分批次不为空，更新积分批次可用数量
                if (pointBatchColl != null && pointBatchColl.length > 0) {
                    // Types with no matching batch keep the fresh object from prepareDate, so the
                    // save inserts it; matched types are tied to the stored row.
                    increasePointBatchQty(pointBatchColl, pointBatchMap, pointMap);
                }

                // 数据保存
                saveData(pointSavingMap.values().toArray(new DynamicObject[0]), pointBatchMap.values().toArray(new DynamicObject[0]), pointDetailList.toArray(new DynamicObject[0]));
            } finally {
                // Released in finally, so a business exception from a check or from saveData still
                // frees the member's lock.
                dlock.unlock();
            }
        } else {
            throw ServiceResultUtil.getKDBizExceptionByEnum(CommonResultEnum.WARN_LOCK_FAIL);
        }
    }

    /**
     * 准备数据
     *
     * @param updatePointVO
     * @param pointDetailList
     * @param pointBatchMap
     * @param pointSavingMap
     * @param expirationDate
     */
    private static void prepareDate(UpdatePointVO updatePointVO, List<DynamicObject> pointDetailList, Map<Long, DynamicObject> pointBatchMap, Map<Long, DynamicObject> pointSavingMap, Date expirationDate) {
        // Fills the three caller-owned collections with one entry per point type before the lock
        // is taken. Later steps may overwrite an entry's content with a stored row, but they never
        // change its key.
        Map<Long, Integer> pointMap = updatePointVO.getPointMap();
        int pointTypeNum = pointMap.size();
        // One bill number is drawn per point type up front. i walks the array in map iteration
        // order, so each detail gets a distinct number.
        String[] pointDetailNumberArray = CodeRuleUtil.batchCreateNumber("ocric_pointdetail", pointTypeNum);
        int i = 0;
        for (Map.Entry<Long, Integer> pointMapEntry : pointMap.entrySet()) {
            // 积分类型
            Long pointTypeId = pointMapEntry.getKey();
            // 积分数量
            Integer qty = pointMapEntry.getValue();
            // 积分明细
            DynamicObject pointDetail = preparePointDetail(updatePointVO, pointTypeId, qty, INCREASE_AVAILABLE_POINT, pointDetailNumberArray[i]);
            // An increase is recorded as detail type A with available status and a plus sign. It
            // carries the same expirationdate as the batch created alongside it.
            setChangeSignAndStatus(pointDetail, FreezeStatusEnum.AVAILABLE, ChangeSignEnum.PLUS);
            pointDetail.set("expirationdate", expirationDate);
            pointDetailList.add(pointDetail);
            i++;
            // 积分账存
            DynamicObject pointSaving = preparePointSaving(updatePointVO, pointTypeId, qty);
            // Keyed by point type so increasePointSavingQty and increasePointBatchQty can find the
            // prepared object for each loaded row.
            pointSavingMap.put(pointTypeId, pointSaving);
            // 积分批次
            DynamicObject pointBatch = preparePointBatch(updatePointVO, pointTypeId, qty, expirationDate);
            pointBatchMap.put(pointTypeId, pointBatch);
        }
    }

    /**
     * 更新积分批次可用数量(批量)
     *
     * @param pointBatchColl
     * @param pointBatchMap
     * @param pointMap
     */
    private static void increasePointBatchQty(DynamicObject[] pointBatchColl, Map<Long, DynamicObject> pointBatchMap, Map<Long, Integer> pointMap) {
        for (DynamicObject pointBatch : pointBatchColl) {
            // 积分类型
            long pointTypeId = pointBatch.getLong("pointtypeid_id");
            // 积分数量
            Integer qty = pointMap.get(pointTypeId);
            // 数据库中可用积分数量
            int currQty = pointBatch.getInt("qty");
            // The loaded batch already matches the member, a requested type and the date, so
            // pointMap.get returns the amount to add. For example, stored 50 plus requested 20
            // sets qty to 70.
            currQty += qty;
            pointBatch.set("qty", currQty);

            DynamicObject targetPointBatch = pointBatchMap.get(pointTypeId);
            // copyProperties runs over every batch field between the prepared object for this type
            // and the loaded row. The loaded row's primary-key snapshot is then set on the
            // prepared object, so the object that gets saved is tied to the stored batch rather
            // than inserted as a duplicate.
            DynamicObjectUtils.copyProperties(targetPointBatch, pointBatch, avlPointBatchFieldsArray);
            // 重置原值
            targetPointBatch.getDataEntityState().setPkSnapshotSet(pointBatch.getDataEntityState().getPkSnapshotSet());
        }
    }

    /**
     * 更新积分账存可用数量(批量)
     *
     * @param pointSavingColl
     * @param pointSavingMap
     * @param pointMap
     */
    private static void increasePointSavingQty(DynamicObject[] pointSavingColl, Map<Long, DynamicObject> pointSavingMap, Map<Long, Integer> pointMap) {
        for (DynamicObject pointSaving : pointSavingColl) {
            // 积分类型
            long pointTypeId = pointSaving.getLong("pointtypeid_id");
            // 积分数量
            Integer qty = pointMap.get(pointTypeId);
            // 数据库中可用积分数量
            int currQty = pointSaving.getInt("qty");
            // Same step for balances: a stored available qty of 100 with a request of 30 becomes
            // 130.
            currQty += qty;
            pointSaving.set("qty", currQty);

            DynamicObject targetPointSaving = pointSavingMap.get(pointTypeId);
            // As with batches, the prepared saving object takes the loaded row's fields and
            // primary-key snapshot, so the save updates the existing balance instead of adding a
            // second row for the type.
            DynamicObjectUtils.copyProperties(targetPointSaving, pointSaving, pointSavingFieldsArray);
            // 重置原值
            targetPointSaving.getDataEntityState().setPkSnapshotSet(pointSaving.getDataEntityState().getPkSnapshotSet());
        }
    }

    /**
     * 设置积分数量增减标识、积分状态
     *
     * @param pointDetail
     * @param freezeStatusEnum
     * @param changeSignEnum
     */
    private static void setChangeSignAndStatus(DynamicObject pointDetail, FreezeStatusEnum freezeStatusEnum, ChangeSignEnum changeSignEnum) {
        // Status says which balance a detail affects (available or frozen), and changesign says
        // whether it adds or removes. Every detail built by the five operations gets both; for
        // example, a freeze writes an available-minus and a frozen-plus pair.
        pointDetail.set("status", freezeStatusEnum.getValue());
        pointDetail.set("changesign", changeSignEnum.getValue());
    }

    /**
     * 构建积分明细
     *
     * @param updatePointVO
     * @param pointTypeId
     * @param qty
     * @param detailType
     * @param number
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private static DynamicObject preparePointDetail(UpdatePointVO updatePointVO, Long pointTypeId, Integer qty, String detailType, String number) {
        // Builds one unsaved ocric_pointdetail from the request plus the per-type values. It is
        // only persisted when saveData runs.
        DynamicObject pointDetail = BusinessDataServiceHelper.newDynamicObject("ocric_pointdetail");
        // 会员id
        pointDetail.set("memberid", updatePointVO.getMemberId());
        // Reads the id stored by preparationWork, so details must be built after that method has
        // run.
        pointDetail.set("pointaccountid", updatePointVO.getPointAccountId());
        // 积分业务类型
        pointDetail.set("pointbiztypeid", updatePointVO.getPointBizTypeId());
        // 发生日期
        pointDetail.set("transactiontime", DateUtil.getDateTimeFormat(updatePointVO.getTransactionTime()));
        pointDetail.set("orgid", updatePointVO.getOrgId());
        pointDetail.set("channelid", updatePointVO.getChannelId());
        // 积分类型
        pointDetail.set("pointtypeid", pointTypeId);
        // 发生数量
        pointDetail.set("qty", qty);
        // 明细类型
        pointDetail.set("detailtype", detailType);
        // The number comes from the caller's CodeRuleUtil.batchCreateNumber array, one per detail.
        pointDetail.set("billno", number);
        // 源单实体
        pointDetail.set("srcbillentityid", updatePointVO.getSrcBillEntityId());
        // 源单id
        pointDetail.set("srcbillid", updatePointVO.getSrcBillId());
        // 来源单据编号
        pointDetail.set("srcbillno", updatePointVO.getSrcNo());
        pointDetail.set("comment", updatePointVO.getComment());
        // 发生金额
        pointDetail.set("amount", updatePointVO.getTransactionAmount());
        // 币别
        pointDetail.set("currencyid", updatePointVO.getTransCurrencyId());
        // createtime is the server time when the detail is built, which is before the member lock
        // is acquired.
        pointDetail.set("createtime", new Date());
        return pointDetail;
    }

    /**
     * 构建积分批次
     *
     * @param updatePointVO
     * @param pointTypeId
     * @param qty
     * @param expirationDate
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private static DynamicObject preparePointBatch(UpdatePointVO updatePointVO, Long pointTypeId, Integer qty, Date expirationDate) {
        // A fresh batch holding this call's quantity and expiration date. It is inserted unless
        // increasePointBatchQty ties it to a stored batch with the same date.
        DynamicObject pointBatch = BusinessDataServiceHelper.newDynamicObject("ocric_avlpointbatch");
        pointBatch.set("memberid", updatePointVO.getMemberId());
        pointBatch.set("pointaccountid", updatePointVO.getPointAccountId());
        pointBatch.set("pointtypeid", pointTypeId);
        // 批次数量
        pointBatch.set("qty", qty);
        // 失效日期
        pointBatch.set("expirationdate", expirationDate);
        return pointBatch;
    }

    /**
     * 构建积分账存
     *
     * @param updatePointVO
     * @param pointTypeId
     * @param qty
     * @return kd.bos.dataentity.entity.DynamicObject
     */
    private static DynamicObject preparePointSaving(UpdatePointVO updatePointVO, Long pointTypeId, Integer qty) {
        // A fresh balance row whose available qty is the requested quantity. It is inserted only
        // when the member has no stored saving row for the type.
        DynamicObject pointSaving = BusinessDataServiceHelper.newDynamicObject("ocric_pointsaving");
        pointSaving.set("memberid", updatePointVO.getMemberId());
        pointSaving.set("pointaccountid", updatePointVO.getPointAccountId());
        pointSaving.set("pointtypeid", pointTypeId);
        pointSaving.set("qty", qty);
        return pointSaving;
    }

    /**
     * 构建默认积分明细数据，用于构建实际的积分明细数据
     *
     * @param updatePointVO
     */
    private static DynamicObject constructDefaultPointDetailInfo(UpdatePointVO updatePointVO) {
        // Sets only the request-level fields shared by the details of one call. Point type,
        // quantity, detail type, bill number, status and change sign are left for the caller to
        // fill.
        DynamicObject pointDetail = BusinessDataServiceHelper.newDynamicObject("ocric_pointdetail");
        // 会员id
        pointDetail.set("memberid", updatePointVO.getMemberId());
        pointDetail.set("pointaccountid", updatePointVO.getPointAccountId());
        // 积分业务类型
        pointDetail.set("pointbiztypeid", updatePointVO.getPointBizTypeId());
        // 发生日期
        pointDetail.set("transactiontime", DateUtil.getDateTimeFormat(updatePointVO.getTransactionTime()));
        pointDetail.set("orgid", updatePointVO.getOrgId());
        pointDetail.set("channelid", updatePointVO.getChannelId());
        // 源单实体
        pointDetail.set("srcbillentityid", updatePointVO.getSrcBillEntityId());
        // 源单id
        pointDetail.set("srcbillid", updatePointVO.getSrcBillId());
        // 来源单据编号
        pointDetail.set("srcbillno", updatePointVO.getSrcNo());
        pointDetail.set("comment", updatePointVO.getComment());
        // 发生金额
        pointDetail.set("amount", updatePointVO.getTransactionAmount());
        // 币别
        pointDetail.set("currencyid", updatePointVO.getTransCurrencyId());
        pointDetail.set("createtime", new Date());
        return pointDetail;
    }

    /**
     * 获取积分失效日期
     *
     * @return java.util.Date
     */
    private static Date getExpirationDate() {
        // The parameter is read at the root organization, so the expiration date does not depend
        // on updatePointVO.getOrgId().
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        return RICSystemParameterHelper.getPointExpirationDateParam(rootOrgId);
    }

    /**
     * 可用积分减少
     *
     * @param updatePointVO
     */
    @SdkDeprecated
    public static void decreaseAvailablePoint(UpdatePointVO updatePointVO) throws KDBizException {
        preparationWork(updatePointVO);
        // 会员id
        long memberId = updatePointVO.getMemberId();
        // 积分信息
        Map<Long, Integer> pointMap = updatePointVO.getPointMap();
        // Used under the lock to require one saving row per requested type.
        int pointTypeNum = pointMap.size();
        // 构建积分明细
        Map<String, DynamicObject> pointDetailMap = createDecreaseAvailablePointDetail(updatePointVO);

        DLock dlock = DLock.createReentrant(DLOCK_KEY_PREFIX + memberId, getDlockDescription());
        if (dlock.tryLock(DLOCK_TIME)) {
            // The balance is reduced first, which throws on shortfall, and batches are consumed
            // afterwards. Nothing is written until saveData, so an exception at any earlier step
            // leaves stored data unchanged.
            try {
                // 查询积分账存
                DynamicObject[] pointSavingColl = findPointSaving(updatePointVO);
                // 判断积分是否足够，可用数量是否足够
                if (pointSavingColl == null || pointSavingColl.length != pointTypeNum) {
                    // A missing saving row counts as insufficient points. For example, deducting
                    // types X and Y when only X has a balance loads one row against two keys.
                    throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_POINT_LACK);
                }
                // 积分账存扣减
                decreasePointSavingQty(pointSavingColl, pointMap, "qty");
                // 查询可扣减的积分批次
                DynamicObject[] pointBatchColl = findCanDecreaseBatch(updatePointVO);
                // 记录积分批次使用信息
                List<DynamicObject> updateBatch = recordBatchAndReturnDecreaseBatch(pointBatchColl, pointDetailMap, pointMap);
                // 数据保存
                saveData(pointSavingColl, updateBatch.toArray(new DynamicObject[0]), pointDetailMap.values().toArray(new DynamicObject[0]));
            } finally {
                dlock.unlock();
            }
        } else {
            throw ServiceResultUtil.getKDBizExceptionByEnum(CommonResultEnum.WARN_LOCK_FAIL);
        }
    }

    /**
     * 可用积分减少时构建积分明细信息
     *
     * @param updatePointVO
     * @return java.util.Map<java.lang.String, kd.bos.dataentity.entity.DynamicObject>
     */
    private static Map<String, DynamicObject> createDecreaseAvailablePointDetail(UpdatePointVO updatePointVO) {
        Map<Long, Integer> pointMap = updatePointVO.getPointMap();
        int pointTypeNum = pointMap.size();
        String[] pointDetailNumberArray = CodeRuleUtil.batchCreateNumber("ocric_pointdetail", pointTypeNum);
        int i = 0;
        Map<String, DynamicObject> pointDetailMap = new HashMap<>(pointTypeNum);
        for (Map.Entry<Long, Integer> pointMapEntry : pointMap.entrySet()) {
            // 积分类型
            Long pointTypeId = pointMapEntry.getKey();
            // 积分数量
            Integer qty = pointMapEntry.getValue();
            // 积分明细(减少：可用-负数)
            DynamicObject pointDetail = preparePointDetail(updatePointVO, pointTypeId, qty, DECREASE_AVAILABLE_POINT, pointDetailNumberArray[i]);
            // Detail type B with available status and a minus sign. The quantity stays positive,
            // and the sign carries the direction.
            setChangeSignAndStatus(pointDetail, FreezeStatusEnum.AVAILABLE, ChangeSignEnum.MINUS);
            // The key is the type id with the AVAILABLE status value appended as a string.
            // recordBatchAndReturnDecreaseBatch rebuilds the same key to find the detail whose
            // pointbatchdetail entries it fills.
            pointDetailMap.put(pointTypeId + FreezeStatusEnum.AVAILABLE.getValue(), pointDetail);
            i++;
        }
        return pointDetailMap;
    }


    /**
     * 记录积分批次使用信息并返回需要扣减的批次信息
     *
     * @param pointBatchColl
     * @param pointDetailMap
     * @param pointMap
     * @return java.util.List<kd.bos.dataentity.entity.DynamicObject>
     */
    private static List<DynamicObject> recordBatchAndReturnDecreaseBatch(DynamicObject[] pointBatchColl, Map<String, DynamicObject> pointDetailMap, Map<Long, Integer> pointMap) {
        // Loaded batches are grouped by point type so each requested type draws only from its own
        // batches.
        List<DynamicObject> updateBatch = new ArrayList<>(pointBatchColl.length);
        // 按积分类型分组
        Map<Long, List<DynamicObject>> pointBatchMap = Arrays.stream(pointBatchColl).collect(Collectors.groupingBy(pointBatch -> pointBatch.getLong("pointtypeid_id")));

        for (Map.Entry<Long, Integer> pointMapEntry : pointMap.entrySet()) {
            // 积分类型
            Long pointTypeId = pointMapEntry.getKey();
            // 积分数量
            Integer qty = pointMapEntry.getValue();

            // Looks up the available-status detail by the composite key. In a freeze, this is the
            // available-minus detail rather than the frozen-plus one, so only that detail receives
            // batch entries.
            DynamicObject pointDetail = pointDetailMap.get(pointTypeId + FreezeStatusEnum.AVAILABLE.getValue());
            // 明细批次
            DynamicObjectCollection pointBatchDetail = pointDetail.getDynamicObjectCollection("pointbatchdetail");
            // 现有积分批次
            List<DynamicObject> pointBatchList = pointBatchMap.get(pointTypeId);
            // A type with no positive unexpired batch fails with ERROR_POINTBATCH_EXIST, even if
            // its balance row showed enough points.
            if (CollectionUtils.isEmpty(pointBatchList)) {
                throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_POINTBATCH_EXIST);
            }
            // Sorts by earliest expiration first, so points that lapse soonest are used first.
            pointBatchList.sort(Comparator.comparing(o -> o.getDate("expirationdate")));
            for (DynamicObject pointBatch : pointBatchList) {
                if (qty <= 0) {
                    break;
                }
                // Adds one entry per batch touched, recording the batch id, its expiration date
                // and the quantity taken. unfreezePoint later uses these entries to give
                // quantities back.
                DynamicObject recordBatch = pointBatchDetail.addNew();
                recordBatch.set("pointbatchid", pointBatch.getPkValue());
                // 批次失效日期
                recordBatch.set("batchdate", pointBatch.getDate("expirationdate"));
                int currQty = pointBatch.getInt("qty");
                // 使用数量大于当前批次数量，扣减当前批次数量
                if (qty >= currQty) {
                    // The whole batch is consumed when the remaining need is at least the batch
                    // quantity. Otherwise only the remaining need is taken, and the batch keeps
                    // the rest.
                    recordBatch.set("usedqty", pointBatch.getInt("qty"));
                    // 当前积分批次已经用完
                    pointBatch.set("qty", 0);
                } else if (qty < currQty) {
                    // 可用数量大于使用数量
                    recordBatch.set("usedqty", qty);
                    pointBatch.set("qty", currQty - qty);
                }

                updateBatch.add(pointBatch);
                // Worked case: need 50, with batches of 30 and 40 in date order. First batch: 50
                // >= 30, so 30 is used, the batch drops to 0 and need becomes 20. Second batch: 20
                // < 40, so 20 is used, the batch drops to 20 and need becomes -20, which ends the
                // loop at the next check.
                qty -= currQty;
            }
            // A positive need after all batches means the batches hold less than requested. The
            // exception aborts before saveData, so the in-memory changes are dropped.
            if (qty > 0) {
                throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_POINTBATCH);
            }
        }
        // Holds every batch touched across all types, to be saved together with the balances.
        return updateBatch;
    }


    /**
     * 积分账存扣减
     *
     * @param pointSavingColl
     * @param pointMap
     * @param qtyField        数量、冻结数量
     */
    private static void decreasePointSavingQty(DynamicObject[] pointSavingColl, Map<Long, Integer> pointMap, String qtyField) {
        // qtyField selects the column to reduce: "qty" for available points, or "frozenqty" for
        // frozen points.
        for (DynamicObject pointSaving : pointSavingColl) {
            // 积分类型
            long pointTypeId = pointSaving.getLong("pointtypeid_id");
            // 积分数量
            Integer qty = pointMap.get(pointTypeId);
            // Rows whose type has no positive requested quantity are left unchanged.
            if (qty != null && qty > 0) {
                int currQty = pointSaving.getInt(qtyField);
                currQty -= qty;
                // For example, a frozenqty of 40 with a request of 50 gives -10 and throws
                // ERROR_POINT_LACK before any save; a request of 30 leaves 10.
                if (currQty < 0) {
                    throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_POINT_LACK);
                }
                pointSaving.set(qtyField, currQty);
            }
        }
    }

    /**
     * 数据保存，保存表名/数据保存顺序：先保存积分账存、然后保存积分批次、最后保存积分明细
     *
     * @param pointSavingColl
     * @param pointBatchColl
     * @param pointDetailColl
     */
    private static void saveData(DynamicObject[] pointSavingColl, DynamicObject[] pointBatchColl, DynamicObject[] pointDetailColl) {
        // TX.requiresNew opens a separate transaction for the three saves, so balances, batches
        // and details commit or roll back together. Each caller invokes this while still holding
        // the member lock.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                // 积分账存
                SaveServiceHelper.save(pointSavingColl);
                // 积分批次
                if (pointBatchColl != null) {
                    // decreaseFrozenPoint passes null because it changes no batch.
                    SaveServiceHelper.save(pointBatchColl);
                }
                // 积分明细
                SaveServiceHelper.save(pointDetailColl);
            } catch (KDBizException e) {
                // A KDBizException from any save marks the transaction for rollback before being
                // rethrown, so a failed detail save also undoes the balance and batch saves. The
                // try-with-resources then closes the handle.
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * 查询积分明细查询过滤查询过滤条件
     *
     * @param updatePointVO
     * @param detailTypeColl
     * @return kd.bos.orm.query.QFilter
     */
    private static QFilter findDetailRecordQFilter(UpdatePointVO updatePointVO, String[] detailTypeColl) {
        // Matches this member's details for any requested type and the same source bill number,
        // limited to the given detail types. It is used both to detect repeated operations and to
        // find the freeze details to undo.
        QFilter qFilter = new QFilter("memberid", "=", updatePointVO.getMemberId());
        qFilter.and("pointtypeid", "in", updatePointVO.getPointMap().keySet());
        qFilter.and("srcbillno", "=", updatePointVO.getSrcNo());
        qFilter.and("detailtype", "in", detailTypeColl);
        return qFilter;
    }

    /**
     * 冻结积分，流程为：查询明细账，校验是否可以操作冻结，积分账存操作，积分批次操作，积分明细操作
     *
     * @param updatePointVO
     * @throws KDBizException
     */
    public static void freezePoint(UpdatePointVO updatePointVO) throws KDBizException {
        preparationWork(updatePointVO);
        // 会员id
        long memberId = updatePointVO.getMemberId();
        // 积分信息
        Map<Long, Integer> pointMap = updatePointVO.getPointMap();
        int pointTypeNum = pointMap.size();
        // 创建积分明细
        Map<String, DynamicObject> pointDetailMap = createFreezePointDeatil(updatePointVO);

        DLock dlock = DLock.createReentrant(DLOCK_KEY_PREFIX + memberId, getDlockDescription());
        if (dlock.tryLock(DLOCK_TIME)) {
            // Balances move from available to frozen before batches are drawn down. The batch draw
            // is recorded on the available-minus detail built earlier, which findFreezePointDetail
            // later locates.
            try {
                // 查询积分明细，判断是否可以操作冻结
                QFilter detailRecordQFilter = findDetailRecordQFilter(updatePointVO, new String[]{FREEZE_POINT});
                // An earlier freeze detail (type C) for this bill and any requested type fails the
                // call with ERROR_REPEAT_FREEZE. The check runs under the lock, so two concurrent
                // freezes for one member and bill cannot both pass it.
                DynamicObjectCollection detailColl = QueryServiceHelper.query("ocric_pointdetail", "id", detailRecordQFilter.toArray());
                if (!CollectionUtils.isEmpty(detailColl)) {
                    throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_REPEAT_FREEZE);
                }

                // 查询积分账存
                DynamicObject[] pointSavingColl = findPointSaving(updatePointVO);
                // 判断积分是否足够，可用数量是否足够
                if (pointSavingColl == null || pointSavingColl.length != pointTypeNum) {
                    // A missing saving row for any requested type is reported as insufficient
                    // points.
                    throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_POINT_LACK);
                }
                // 积分账存扣减,可用减少，冻结数量增加
                freezePointSavingQty(pointSavingColl, pointMap);
                // 查询可扣减的积分批次
                DynamicObject[] pointBatchColl = findCanDecreaseBatch(updatePointVO);
                // 记录积分批次使用信息
                List<DynamicObject> updateBatch = recordBatchAndReturnDecreaseBatch(pointBatchColl, pointDetailMap, pointMap);
                // 数据保存
                saveData(pointSavingColl, updateBatch.toArray(new DynamicObject[0]), pointDetailMap.values().toArray(new DynamicObject[0]));
            } finally {
                dlock.unlock();
            }
        } else {
            throw ServiceResultUtil.getKDBizExceptionByEnum(CommonResultEnum.WARN_LOCK_FAIL);
        }
    }

    /**
     * 创建冻结积分明细数据
     *
     * @param updatePointVO
     * @return java.util.Map<java.lang.String, kd.bos.dataentity.entity.DynamicObject>
     */
    private static Map<String, DynamicObject> createFreezePointDeatil(UpdatePointVO updatePointVO) {
        Map<Long, Integer> pointMap = updatePointVO.getPointMap();
        int pointTypeNum = pointMap.size();
        // Reserves two numbers per type because each frozen type gets a pair of details. For
        // example, two types need four numbers, used at indices 0 to 3 as i advances twice per
        // entry.
        String[] pointDetailNumberArray = CodeRuleUtil.batchCreateNumber("ocric_pointdetail", pointTypeNum * 2);
        int i = 0;
        Map<String, DynamicObject> pointDetailMap = new HashMap<>(pointTypeNum * 2);
        for (Map.Entry<Long, Integer> pointMapEntry : pointMap.entrySet()) {
            // 积分类型
            Long pointTypeId = pointMapEntry.getKey();
            // 积分数量
            Integer qty = pointMapEntry.getValue();
            // 积分明细(减少：可用-负数)
            DynamicObject availablePointDetail = preparePointDetail(updatePointVO, pointTypeId, qty, FREEZE_POINT, pointDetailNumberArray[i]);
            // Both details of the pair use detail type C. This available-minus one records points
            // leaving the available balance and later receives the batch entries.
            setChangeSignAndStatus(availablePointDetail, FreezeStatusEnum.AVAILABLE, ChangeSignEnum.MINUS);
            pointDetailMap.put(pointTypeId + FreezeStatusEnum.AVAILABLE.getValue(), availablePointDetail);
            i++;

            // 积分明细数据(冻结：正数)
            DynamicObject freezePointDetail = preparePointDetail(updatePointVO, pointTypeId, qty, FREEZE_POINT, pointDetailNumberArray[i]);
            setChangeSignAndStatus(freezePointDetail, FreezeStatusEnum.FREEZE, ChangeSignEnum.PLUS);
            // The frozen-plus twin records the same quantity entering the frozen balance. Its key
            // ends with the FREEZE status value, so both details fit in the map for one type.
            pointDetailMap.put(pointTypeId + FreezeStatusEnum.FREEZE.getValue(), freezePointDetail);
            i++;
        }
        return pointDetailMap;
    }

    /**
     * 积分账存扣减
     *
     * @param pointSavingColl
     * @param pointMap
     */
    private static void freezePointSavingQty(DynamicObject[] pointSavingColl, Map<Long, Integer> pointMap) {
        for (DynamicObject pointSaving : pointSavingColl) {
            // 积分类型
            long pointTypeId = pointSaving.getLong("pointtypeid_id");
            // 积分数量
            Integer qty = pointMap.get(pointTypeId);
            // 可用积分数量
            int currQty = pointSaving.getInt("qty");
            // Moves the requested quantity from qty to frozenqty. For example, qty 100 and
            // frozenqty 10 with a freeze of 30 give qty 70 and frozenqty 40; freezing 120 would
            // make qty -20 and throw ERROR_POINT_LACK.
            currQty -= qty;
            if (currQty < 0) {
                throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_POINT_LACK);
            }
            // 可用数量扣减
            pointSaving.set("qty", currQty);

            // 冻结数量增加
            int currFrozenQty = pointSaving.getInt("frozenqty");
            pointSaving.set("frozenqty", currFrozenQty + qty);
        }
    }

    /**
     * 查询可扣减的积分(正数、未过期)批次
     *
     * @param updatePointVO
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private static DynamicObject[] findCanDecreaseBatch(UpdatePointVO updatePointVO) {
        // Only batches with points left and an expiration date on or after today qualify. A batch
        // expiring today is still usable, consistent with unfreezing, which treats a batch as
        // expired only when its date is before today.
        QFilter extendQFilter = new QFilter("qty", ">", 0);
        extendQFilter.and("expirationdate", ">=", DateUtil.getNowDate());
        return findAvailablePointBatch(updatePointVO, extendQFilter);
    }

    /**
     * 解冻积分，查询流程：获取解冻积分数量及过期数量，积分账存可用、冻结数量变化，积分批次可用数量变化，积分明细新增
     *
     * @param updatePointVO
     * @throws KDBizException
     */
    public static void unfreezePoint(UpdatePointVO updatePointVO) throws KDBizException {
        preparationWork(updatePointVO);
        // 会员id
        long memberId = updatePointVO.getMemberId();
        // 积分信息
        Map<Long, Integer> pointMap = updatePointVO.getPointMap();
        // The freeze details are read and the new details built before the lock. Only the repeat
        // check, the balance and batch changes and the save run inside it.
        int pointTypeNum = pointMap.size();
        // 查询当前订单冻结的积分业务积分明细数据
        DynamicObject[] pointDetailColl = findFreezePointDetail(updatePointVO);
        // Map<积分批次id, 原积分批次明细>
        Map<Long, DynamicObject> pointBatchMap = new HashMap<>(pointTypeNum * 4);
        // Allows up to three new details per type: an optional expired-points record, an
        // available-plus detail and a frozen-minus detail.
        List<DynamicObject> pointDetailList = new ArrayList<>(pointTypeNum * 3);
        // Map<积分类型id, 已过期数量>
        Map<Long, Integer> overdueMap = new HashMap<>(pointTypeNum);
        // 创建积分明细
        createUnfreezePointDetailAndGetPointBatch(updatePointVO, pointBatchMap, pointDetailList, pointDetailColl, overdueMap);

        DLock dlock = DLock.createReentrant(DLOCK_KEY_PREFIX + memberId, getDlockDescription());
        if (dlock.tryLock(DLOCK_TIME)) {
            try {
                // 校验是否可以进行解冻，即根据来源单据编号和积分类型判断是否生成过解冻积分的积分明细
                checkUnfroze(updatePointVO);

                // 查询冻结积分账存
                DynamicObject[] pointSavingColl = findPointSaving(updatePointVO);
                // 判断积分账存是否存在
                if (pointSavingColl == null || pointSavingColl.length != pointTypeNum) {
                    // A missing saving row for any requested type is reported as insufficient
                    // frozen points.
                    throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_FROZENPOINT_LACK);
                }
                // 积分账存：可用增加，冻结减少
                unfreezePointSavingQty(pointSavingColl, pointMap, overdueMap);

                // 查询对应积分批次
                QFilter qFilter = new QFilter("id", "in", pointBatchMap.keySet());
                // Reloads by id only the unexpired batches recorded at freeze time. A count below
                // the map size means one of them no longer exists, and the unfreeze fails with
                // ERROR_NOT_FOUND_POINTBATCH.
                DynamicObject[] pointBatchColl = BusinessDataServiceHelper.load("ocric_avlpointbatch", OcricAvailablePointBatchConst.ALL_FIELDS_STRING, qFilter.toArray());
                // 判断批次是否查询到
                if (pointBatchColl == null || pointBatchColl.length != pointBatchMap.size()) {
                    throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_NOT_FOUND_POINTBATCH);
                }
                // 通过item的id，将批次的占用数量返还
                batchQtyReturn(pointBatchColl, pointBatchMap);
                // 数据保存
                saveData(pointSavingColl, pointBatchColl, pointDetailList.toArray(new DynamicObject[0]));
            } finally {
                dlock.unlock();
            }
        } else {
            throw ServiceResultUtil.getKDBizExceptionByEnum(CommonResultEnum.WARN_LOCK_FAIL);
        }
    }

    /**
     * 解冻积分时，通过查询到的item的id，将批次的占用数量返还到可用批次(可用批次qty + pointBatchDetail.usedqty -> 可用批次qty)
     *
     * @param pointBatchColl
     * @param pointBatchMap
     */
    private static void batchQtyReturn(DynamicObject[] pointBatchColl, Map<Long, DynamicObject> pointBatchMap) {
        // Each reloaded batch gets back the usedqty its freeze entry recorded. For example, a
        // batch now at 20 whose entry says 30 was taken goes back to 50. Expired batches are not
        // in the map and are not refilled.
        for (DynamicObject targetPointBatch : pointBatchColl) {
            // 可用批次qty
            int targetQty = targetPointBatch.getInt("qty");
            // 查询当前批次的使用记录
            DynamicObject pointBatchDetail = pointBatchMap.get(targetPointBatch.getLong("id"));
            // The lookup by batch id finds an entry because unfreezePoint checked that every id in
            // the map loaded.
            int currQty = pointBatchDetail.getInt("usedqty");
            targetQty += currQty;
            // (原批次： 可用批次qty+pointBatchDetail.usedqty -> 可用批次qty )
            targetPointBatch.set("qty", targetQty);
        }
    }

    /**
     * 积分账存解冻：可用数量增加，冻结数量减少（含已过期数量）
     *
     * @param pointSavingColl
     * @param pointMap
     * @param overdueMap
     */
    private static void unfreezePointSavingQty(DynamicObject[] pointSavingColl, Map<Long, Integer> pointMap, Map<Long, Integer> overdueMap) {
        for (DynamicObject pointSaving : pointSavingColl) {
            // 积分类型
            long pointTypeId = pointSaving.getLong("pointtypeid_id");
            // 积分数量
            Integer qty = pointMap.get(pointTypeId);
            int currQty = pointSaving.getInt("qty");
            // The available balance grows by the pointMap quantity. For types with expired
            // batches, createUnfreezePointDetailAndGetPointBatch replaced that quantity with the
            // frozen amount less the expired part.
            currQty += qty;
            pointSaving.set("qty", currQty);

            int currFrozenQty = pointSaving.getInt("frozenqty");
            // The frozen balance drops by that quantity plus the expired amount, which is the
            // whole frozen portion. For example, with 30 frozen and 10 of it in an expired batch,
            // available rises by 20 and frozen falls by 30.
            currFrozenQty -= qty + overdueMap.getOrDefault(pointTypeId, 0);
            // A negative result means the stored frozen balance is smaller than what is being
            // released, so ERROR_FROZENPOINT_LACK is raised before any save.
            if (currFrozenQty < 0) {
                throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_FROZENPOINT_LACK);
            }
            pointSaving.set("frozenqty", currFrozenQty);
        }
    }

    /**
     * 校验是否可以进行解冻
     *
     * @param updatePointVO
     */
    private static void checkUnfroze(UpdatePointVO updatePointVO) {
        // An existing unfreeze detail (type D) for this bill and any requested type means the bill
        // was already unfrozen. The check runs under the lock, after this call's details were
        // built.
        QFilter detailRecordQFilter = findDetailRecordQFilter(updatePointVO, new String[]{UNFREEZE_POINT});
        DynamicObjectCollection detailRecord = QueryServiceHelper.query("ocric_pointdetail", "id", detailRecordQFilter.toArray());
        if (!CollectionUtils.isEmpty(detailRecord)) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_REPEAT_UNFREEZE);
        }
    }

    /**
     * 创建解冻积分明细
     *
     * @param updatePointVO
     * @param pointBatchMap
     * @param pointDetailList
     * @param pointDetailColl
     * @param overdueMap
     */
    private static void createUnfreezePointDetailAndGetPointBatch(UpdatePointVO updatePointVO, Map<Long, DynamicObject> pointBatchMap, List<DynamicObject> pointDetailList, DynamicObject[] pointDetailColl, Map<Long, Integer> overdueMap) {
        // 积分信息
        Map<Long, Integer> pointMap = updatePointVO.getPointMap();
        int pointTypeNum = pointMap.size();
        // Reserves three numbers per type: one for the optional expired record and two for the
        // available/frozen pair. When a type has nothing expired only two are used; i stays
        // consecutive, so unused numbers sit at the end of the array.
        String[] pointDetailNumberArray = CodeRuleUtil.batchCreateNumber("ocric_pointdetail", pointTypeNum * 3);
        int i = 0;
        // Iterates the freeze details from findFreezePointDetail, whose count matches the
        // requested types. Each one holds the batch entries written at freeze time.
        for (DynamicObject pointDetail : pointDetailColl) {
            // 积分类型id
            long pointTypeId = pointDetail.getLong("pointtypeid_id");
            // 当前积分类型明细批次
            DynamicObjectCollection pointBatchDetailColl = pointDetail.getDynamicObjectCollection("pointbatchdetail");
            int overdueQty = 0;
            // Splits this type's entries: usedqty from batches that expired before today is
            // summed, and the remaining entries are kept by batch id so batchQtyReturn can refill
            // those batches.
            for (DynamicObject pointBatchDetail : pointBatchDetailColl) {
                // 明细批次失效日期
                Date batchDate = pointBatchDetail.getDate("batchdate");
                // 判断批次是否过期
                if (batchDate.before(DateUtil.getNowDate())) {
                    overdueQty += pointBatchDetail.getInt("usedqty");
                } else {
                    // 未过期批次，记录用于返还批次数量
                    pointBatchMap.put(pointBatchDetail.getLong("pointbatchid"), pointBatchDetail);
                }
            }
            // 形成积分明细
            // 若存在过期的
            if (overdueQty > 0) {
                // 创建已过期积分明细
                DynamicObject overduePointDetail = preparePointDetail(updatePointVO, pointTypeId, overdueQty, UNFREEZE_POINT, pointDetailNumberArray[i]);
                // The expired part is written as a frozen-minus detail, and the next line replaces
                // its business type with a fixed id. These points leave the frozen balance without
                // returning to available.
                setChangeSignAndStatus(overduePointDetail, FreezeStatusEnum.FREEZE, ChangeSignEnum.MINUS);
                // 积分业务类型:积分过期
                overduePointDetail.set("pointbiztypeid", 1102856500642312192L);
                i++;
                pointDetailList.add(overduePointDetail);
                // overdueMap lets unfreezePointSavingQty take the expired part off frozenqty as
                // well. The following pointMap.put sets the quantity to release to the stored
                // frozen qty less the expired part, for example 30 - 10 = 20.
                overdueMap.put(pointTypeId, overdueQty);

                // 更新原订单需要解冻的积分数量
                pointMap.put(pointTypeId, pointDetail.getInt("qty") - overdueQty);
            }

            // 创建可用积分明细
            int qty = pointMap.get(pointTypeId);
            // The quantity comes from pointMap: the caller's request when nothing expired,
            // otherwise the reduced figure written above.
            DynamicObject availablePointDetail = preparePointDetail(updatePointVO, pointTypeId, qty, UNFREEZE_POINT, pointDetailNumberArray[i]);
            setChangeSignAndStatus(availablePointDetail, FreezeStatusEnum.AVAILABLE, ChangeSignEnum.PLUS);
            i++;
            pointDetailList.add(availablePointDetail);

            // 创建减少冻结积分(负数)
            DynamicObject freezePointDetail = preparePointDetail(updatePointVO, pointTypeId, qty, UNFREEZE_POINT, pointDetailNumberArray[i]);
            // This frozen-minus detail carries the same quantity as the available-plus one.
            // Together they mirror the available-minus and frozen-plus pair written by
            // freezePoint.
            setChangeSignAndStatus(freezePointDetail, FreezeStatusEnum.FREEZE, ChangeSignEnum.MINUS);
            i++;
            pointDetailList.add(freezePointDetail);
        }
    }


    /**
     * 查询当前订单冻结的积分业务积分明细数据
     *
     * @param updatePointVO
     * @return kd.bos.dataentity.entity.DynamicObject[]
     */
    private static DynamicObject[] findFreezePointDetail(UpdatePointVO updatePointVO) {
        QFilter detailRecordQFilter = findDetailRecordQFilter(updatePointVO, new String[]{FREEZE_POINT});
        // Restricted to freeze details with a minus sign and available status. That is the half of
        // the freeze pair that carries the pointbatchdetail entries.
        detailRecordQFilter.and("changesign", "=", ChangeSignEnum.MINUS.getValue());
        // Only the type, quantity and the three entry fields read by the unfreeze steps are
        // loaded, as listed in frozenDetailFieldsArray.
        detailRecordQFilter.and("status", "=", FreezeStatusEnum.AVAILABLE.getValue());
        // 积分类型id，积分类型数量，积分批次数量
        DynamicObject[] pointDetailColl = BusinessDataServiceHelper.load("ocric_pointdetail", String.join(",", frozenDetailFieldsArray), detailRecordQFilter.toArray());
        // No freeze record for this bill and these types means there is nothing to unfreeze.
        if (pointDetailColl == null || pointDetailColl.length < 1) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_NOT_FOUND_FREEZEDETAIL);
        }

        // 解冻的积分类型须与冻结明细一致
        if (pointDetailColl.length != updatePointVO.getPointMap().size()) {
            // The filter already limits types to the requested ones, so a mismatch means some
            // requested type has no freeze record for this bill. For example, freezing only X and
            // then unfreezing X and Y finds one detail against two keys.
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_UNFREEZE_POINTTYPE);
        }
        return pointDetailColl;
    }

    /**
     * 冻结积分减少
     *
     * @param updatePointVO
     */
    public static void decreaseFrozenPoint(UpdatePointVO updatePointVO) throws KDBizException {
        preparationWork(updatePointVO);
        // 会员id
        long memberId = updatePointVO.getMemberId();
        // 积分信息
        Map<Long, Integer> pointMap = updatePointVO.getPointMap();
        int pointTypeNum = pointMap.size();
        // 创建积分明细数据
        Map<Long, DynamicObject> pointDetailMap = createDecreaseFrozenPointDetail(updatePointVO);

        DLock dlock = DLock.createReentrant(DLOCK_KEY_PREFIX + memberId, getDlockDescription());
        if (dlock.tryLock(DLOCK_TIME)) {
            // Only the frozen balance changes. Batches are not touched because freezePoint already
            // drew the quantity out of them.
            try {
                // 查询积分账存
                DynamicObject[] pointSavingColl = findPointSaving(updatePointVO);
                // 积分类型是否足够，可用数量是否足够
                if (pointSavingColl == null || pointSavingColl.length != pointTypeNum) {
                    // A missing saving row for any requested type is reported as insufficient
                    // points.
                    throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_POINT_LACK);
                }
                // 冻结积分账存扣减
                decreasePointSavingQty(pointSavingColl, pointMap, "frozenqty");
                // 数据保存
                saveData(pointSavingColl, null, pointDetailMap.values().toArray(new DynamicObject[0]));
            } finally {
                dlock.unlock();
            }
        } else {
            throw ServiceResultUtil.getKDBizExceptionByEnum(CommonResultEnum.WARN_LOCK_FAIL);
        }
    }

    /**
     * 构建冻结积分减少的积分明细
     *
     * @param updatePointVO
     */
    private static Map<Long, DynamicObject> createDecreaseFrozenPointDetail(UpdatePointVO updatePointVO) {
        Map<Long, Integer> pointMap = updatePointVO.getPointMap();
        int pointTypeNum = pointMap.size();
        // One number per type, since each type gets a single detail.
        String[] pointDetailNumberArray = CodeRuleUtil.batchCreateNumber("ocric_pointdetail", pointTypeNum);
        int i = 0;
        Map<Long, DynamicObject> pointDetailMap = new HashMap<>(pointTypeNum);
        for (Map.Entry<Long, Integer> pointMapEntry : pointMap.entrySet()) {
            // 积分类型
            Long pointTypeId = pointMapEntry.getKey();
            // 积分数量
            Integer qty = pointMapEntry.getValue();
            // 积分明细
            DynamicObject pointDetail = preparePointDetail(updatePointVO, pointTypeId, qty, DECREASE_FROZEN_POINT, pointDetailNumberArray[i]);
            // Detail type E with frozen status and a minus sign. It is keyed by type alone because
            // there is one detail per type.
            setChangeSignAndStatus(pointDetail, FreezeStatusEnum.FREEZE, ChangeSignEnum.MINUS);
            pointDetailMap.put(pointTypeId, pointDetail);
            i++;
        }
        return pointDetailMap;
    }

    /**
     * 积分更新参数校验
     *
     * @param updatePointVO
     */
    private static void checkUpdatePointParam(UpdatePointVO updatePointVO) throws KDBizException {
        // 校验会员id
        long memberId = updatePointVO.getMemberId();
        // A member id of 0 is treated as missing.
        if (memberId == 0) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_MEMBERID_REQUIRED);
        }

        // 校验积分类型是否为空
        Map<Long, Integer> pointMap = updatePointVO.getPointMap();
        // A null or empty map fails here, before any remote call.
        if (CollectionUtils.isEmpty(pointMap)) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_POINT_REQUIRED);
        }
        // 校验积分数量
        for (int qty : pointMap.values()) {
            // Each quantity must be at least 1. Direction is carried by changesign, so zero or
            // negative amounts are rejected.
            if (qty < 1) {
                throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_POINTQTYLESSONE);
            }
        }

        // 校验积分业务类型
        if (0L == updatePointVO.getPointBizTypeId()) {
            // A business type id of 0 counts as missing; every detail stores this id, except that
            // the expired-points record gets a fixed one.
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_POINTBIZTYPID_REQUIRED);
        }
        // 校验组织id
        if (0L == updatePointVO.getOrgId()) {
            // An organization id of 0 counts as missing; the id is stored on each detail.
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_ORGID_REQUIRED);
        }
        // 校验来源单据编号
        if (StringUtils.isBlank(updatePointVO.getSrcNo())) {
            // The source bill number must be non-blank because the repeat-freeze check, the
            // repeat-unfreeze check and the freeze lookup all match on it.
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_SRCNO_REQUIRED);
        }
    }

}
