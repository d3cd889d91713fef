/*
 * Answers point-balance queries for one member or many. It first validates the member ids and
 * gathers per-member warnings from a remote user service and from the members' account records. It
 * then builds, for each requested member, one balance VO per point type. checkInvalid writes the
 * code and message into the shared MServiceResult before the balance data is set, and its warnings
 * do not stop the balance query. Balances start at zero for every point type loaded from
 * ocdbd_mpointtype and are overwritten by stored ocric_pointsaving rows. A member with no stored
 * rows therefore still gets a full list of zeros.
 */
package kd.occ.ocric.business.point;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserEnableByIdsDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserEnableByIdsVO;
import kd.occ.ocbase.common.util.serviceresult.CommonResultEnum;
import kd.occ.ocbase.common.util.serviceresult.MServiceResult;
import kd.occ.ocbase.common.util.serviceresult.ServiceResultUtil;
import kd.occ.ocdbd.common.constants.mempoint.OcdbdMPointtypeConst;
import kd.occ.ocdbd.common.constants.ricaccount.OcdbdRICAccountConst;
import kd.occ.ocdbd.common.constants.ricaccount.OcdbdRICAccountTypeConst;
import kd.occ.ocdbd.common.enums.AccountResultEnum;
import kd.occ.ocdbd.common.mempoint.PointSavingVO;
import kd.occ.ocric.business.point.vo.QueryPointSavingVO;
import kd.occ.ocric.common.constants.OcricPointSavingConst;
import kd.occ.ocric.common.enums.PointRightsResultEnum;

/**
 * 积分余额相关查询
 *
 */
public class PointSavingHelper {

    /**
     * 账户类型 id 数组
     */
    private static final long[] accountTypeIdArray =
            {
                    965136315454660608L,
                    965136725867305984L
            };

    /**
     * 积分余额查询(根据会员数组查询批量积分余额)
     *
     * @param memberIdList    会员id集合
     * @param pointTypeIdList 积分类型idList
     * @return 会员积分余额VO
     */
    public static MServiceResult<Object> queryPointSavingByMemberIdList(List<Long> memberIdList,
                                                                        List<Long> pointTypeIdList) {
        // 1. 参数检查
        if (CollectionUtils.isEmpty(memberIdList)) {
            // An empty or null list is rejected before any result object or remote call is made.
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_MEMBERID_REQUIRED);
        }
        // One result object is shared: checkInvalid fills in its code and message, and the balance
        // map is added afterwards as data.
        MServiceResult<Object> result = new MServiceResult<>();
        // 会员状态\会员账户检查
        checkInvalid(memberIdList, result);
        // 查询积分余额
        Map<Long, List<PointSavingVO>> memberIdPointSavingVOMap = queryPointSavingDataByMemberIdList(memberIdList, pointTypeIdList);
        // Data is set even when checkInvalid reported warnings with code "-1". Callers then
        // receive the balances together with the per-member warning JSON in the message.
        result.setData(memberIdPointSavingVOMap);
        return result;
    }

    /**
     * 根据会员列表查询积分余额
     *
     * @param memberIdList    会员id集合
     * @param pointTypeIdList 积分类型idList
     * @return Map<Long, List < PointSavingVO>>
     */
    public static Map<Long, List<PointSavingVO>> queryPointSavingDataByMemberIdList(List<Long> memberIdList, List<Long> pointTypeIdList) {
        // 查询积分类型
        DynamicObject[] pointTypeArray = getPointType(pointTypeIdList);
        // 查询会员对应的积分余额
        QFilter qFilter = new QFilter("memberid", "in", memberIdList);
        // Only member id restricts this query. Rows for point types that were not requested are
        // dropped later in updeteVOByExistPoint, because no default VO exists for them.
        DynamicObjectCollection existPointSavingInfo = QueryServiceHelper.query(
                "ocric_pointsaving",
                OcricPointSavingConst.ALL_FIELDS_STRING,
                qFilter.toArray());

        // 获取会员对应的积分list
        Map<Long, List<DynamicObject>> memberIdAndPointMap = existPointSavingInfo.stream()
                .collect(Collectors.groupingBy(pointSaving -> pointSaving.getLong("memberid")));

        // 总体组装VO
        return turn2VO(memberIdList, pointTypeArray, memberIdAndPointMap);
    }


    /**
     * 组装VO
     *
     * @param memberIdList        会员idlist
     * @param pointTypeArray      积分类型list
     * @param memberIdAndPointMap 查询积分sql返回的map, 已按会员id分组
     * @return Map<Long, List < PointSavingVO>>
     */
    private static Map<Long, List<PointSavingVO>> turn2VO(List<Long> memberIdList, DynamicObject[] pointTypeArray, Map<Long, List<DynamicObject>> memberIdAndPointMap) {
        // Keys are the requested member ids. If the list repeats an id, that member gets a single
        // entry.
        Map<Long, List<PointSavingVO>> memberIdPointSavingVOMap = new HashMap<>(memberIdList.size());

        // A fresh default map is built for each member, because updeteVOByExistPoint changes the
        // VOs in place. Sharing one map would leak one member's balances into another member's
        // entry.
        for (Long memberId : memberIdList) {
            // 创建默认积分VO
            Map<Long, PointSavingVO> pointVOMap = createDefaultPointVO(pointTypeArray);
            // 取具体数据
            List<DynamicObject> existPointList = memberIdAndPointMap.get(memberId);
            // A member with no stored rows keeps the zero quantities from createDefaultPointVO.
            if (existPointList != null) {
                updeteVOByExistPoint(existPointList, pointVOMap);
            }
            // 转成 value list
            memberIdPointSavingVOMap.put(memberId, new ArrayList<>(pointVOMap.values()));
        }
        return memberIdPointSavingVOMap;
    }

    /**
     * 根据积分余额更新默认的VO
     *
     * @param existPointList 增加查到的积分余额list
     * @param pointVOMap     默认积分余额Map, ============== ! 此Map会被修改 ===========
     */
    private static void updeteVOByExistPoint(List<DynamicObject> existPointList, Map<Long, PointSavingVO> pointVOMap) {
        // If two rows for the same member carry the same point type, the later row's quantities
        // replace the earlier ones.
        for (DynamicObject pointSaving : existPointList) {
            long pointTypeId = pointSaving.getLong("pointtypeid");
            PointSavingVO pointSavingVO = pointVOMap.get(pointTypeId);
            // 默认VO中存在该积分类型才更新
            if (pointSavingVO != null) {
                // 更新积分余额数据
                pointSavingVO.setAvailableQty(pointSaving.getInt("qty"));
                pointSavingVO.setFrozenQty(pointSaving.getInt("frozenqty"));
            }
        }
    }

    /**
     * 创建默认积分VO<br>
     * 积分id----积分VO
     *
     * @param pointTypeArray 积分类型list
     * @return Map<Long, PointSavingVO>
     */
    private static Map<Long, PointSavingVO> createDefaultPointVO(DynamicObject[] pointTypeArray) {
        // The map key is the point type id, which is also the pointtypeid value read from each
        // balance row.
        Map<Long, PointSavingVO> pointVOMap = new HashMap<>(pointTypeArray.length);
        for (DynamicObject pointType : pointTypeArray) {
            PointSavingVO pointSavingVO = new PointSavingVO();
            Long pointTypeId = pointType.getLong("id");
            pointSavingVO.setPointTypeId(pointTypeId);
            String pointName = pointType.getString("name");
            pointSavingVO.setPointTypeName(pointName);
            // 默认可用和冻结积分数,以免查不到数据
            pointSavingVO.setAvailableQty(0);
            pointSavingVO.setFrozenQty(0);
            pointVOMap.put(pointTypeId, pointSavingVO);
        }
        return pointVOMap;
    }

    /**
     * 根据积分类型id数组/单个id获取积分类型
     *
     * @param pointTypeIdList 积分值id数组
     * @return DynamicObject[] - 积分类型
     */
    private static DynamicObject[] getPointType(List<Long> pointTypeIdList) {
        // With a null or empty id list, load gets no filter, so the VOs cover whatever point types
        // it returns without an id restriction. With ids [a, b], each member gets at most two VOs.
        QFilter[] qFilterArray = null;
        if (!CollectionUtils.isEmpty(pointTypeIdList)) {
            QFilter qFilter = new QFilter("id", "in", pointTypeIdList);
            qFilterArray = qFilter.toArray();
        }
        return BusinessDataServiceHelper.load(
                "ocdbd_mpointtype",
                OcdbdMPointtypeConst.ALL_FIELDS_STRING,
                qFilterArray);
    }

    /**
     * 判断会员是否可用(是否启用、是否待激活、是否已注销)
     *
     * @param memberIdList 会员id集合
     */
    private static void checkMemberInvalid(List<Long> memberIdList, Map<Long, String> errorMessageMap) {
        // Member status comes from a remote ocdbd UserService call, not from a local query.
        QueryUserEnableByIdsDTO dto = new QueryUserEnableByIdsDTO();
        dto.setUserIds(memberIdList);
        // The dispatched call returns a JSONObject, which is converted into MServiceResult to read
        // its code and message.
        JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("occ",
                "ocdbd", "UserService", "queryUserEnableByIds", new Object[]{dto});
        MServiceResult mServiceResult = result.toJavaObject(MServiceResult.class);
        String code = mServiceResult.getCode();
        // 请求失败
        if (code == null || !code.equals("0")) {
            throw new KDBizException(mServiceResult.getMessage());
        }
        // The checks run in a fixed order and each stops at its first hit. A disabled member gets
        // only the disabled message, even when its status would also match.
        List<QueryUserEnableByIdsVO> data = (List<QueryUserEnableByIdsVO>) mServiceResult.getData();
        for (QueryUserEnableByIdsVO object : data) {
            long memberId = object.getUserId();
            String userStatus = object.getUserStatus();
            // 是否启用
            if (!object.isEnable()) {
                errorMessageMap.put(memberId, PointRightsResultEnum.WARN_DISABLED_MEMBER.getMessage());
                continue;
            }
            if (userStatus.equals("A")) {
                // 待激活
                errorMessageMap.put(memberId, PointRightsResultEnum.WARN_NONACTIVATED_MEMBER.getMessage());
                continue;
            }
            // This is the last check, so it has no continue.
            if (userStatus.equals("C")) {
                // 已注销
                errorMessageMap.put(memberId, PointRightsResultEnum.WARN_CANCELLED_MEMBER.getMessage());
            }
        }
    }

    /**
     * 参数格式检查
     *
     * @param memberIdList 会员id集合
     * @param result       返回客户状态信息以提示积分查询
     */
    private static void checkInvalid(List<Long> memberIdList, MServiceResult<Object> result) {
        // 非空判断
        if (CollectionUtils.isEmpty(memberIdList)) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_MEMBERID_REQUIRED);
        }
        // 每条不能有值为0
        memberIdList.forEach(memberId -> {
            // Each Long is unboxed for the comparison with 0, and one zero id aborts the whole
            // list.
            if (memberId == 0) {
                throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_MEMBERID_ILLEGAL);
            }
        });
        // 会员ID-错误信息Message
        Map<Long, String> errorMessageMap = new HashMap<>(memberIdList.size());
        // 判断会员是否可用
        checkMemberInvalid(memberIdList, errorMessageMap);
        // 判断会员账户是否正常
        checkAccountInvalid(memberIdList, errorMessageMap);

        // An empty map means every member passed both checks, and the result carries the success
        // code and message.
        if (errorMessageMap.isEmpty()) {
            result.setCode(CommonResultEnum.SUCCESS.getCode());
            result.setMessage(CommonResultEnum.SUCCESS.getMessage());
        } else {
            // The message is the JSON form of the member-id-to-message map. A member has one
            // message at most, because a later put replaces an earlier one.
            result.setCode("-1");
            result.setMessage(JSONObject.toJSONString(errorMessageMap));
        }
    }

    /**
     * 检查会员账户是否正常
     *
     * @param memberIdList    会员id集合
     * @param errorMessageMap 会员账户信息报告(message 作信息值)
     */
    private static void checkAccountInvalid(List<Long> memberIdList, Map<Long, String> errorMessageMap) {
        // Only accounts whose type is in accountTypeIdArray are read, so accounts of other types
        // are not counted.
        QFilter qFilter = new QFilter("memberid", "in", memberIdList);
        qFilter.and("typeid", "in", accountTypeIdArray);

        DynamicObjectCollection accountColl = QueryServiceHelper.query("ocdbd_ricaccount",
                OcdbdRICAccountConst.ALL_FIELDS_STRING,
                qFilter.toArray());
        // 按 会员id 分组, 统计会员下账户数
        Map<Long, List<DynamicObject>> memberIdAndAccountMap = accountColl.stream()
                .collect(Collectors.groupingBy(account -> account.getLong("memberid")));

        // 主账户是否都建立
        if (memberIdAndAccountMap.size() != memberIdList.size()) {
            // Members are scanned only when the grouped count differs from the list size. A member
            // with no account rows is given the missing-main-account message unconditionally,
            // which replaces any message left by checkMemberInvalid.
            for (Long memberId : memberIdList) {
                // 缺失主账户
                if (!memberIdAndAccountMap.containsKey(memberId)) {
                    errorMessageMap.put(memberId, AccountResultEnum.ERROR_MAINACCOUNT_NULL.getMessage());
                }
            }
        }
        // 检查账户是否套装 且正常
        for (Map.Entry<Long, List<DynamicObject>> memberIdAndAccountMapEntry : memberIdAndAccountMap.entrySet()) {
            Long memberId = memberIdAndAccountMapEntry.getKey();
            // 之前已有错误信息则不继续校验
            if (errorMessageMap.containsKey(memberId)) {
                // Members already flagged here or by checkMemberInvalid keep their first message
                // and skip the set checks.
                continue;
            }

            List<DynamicObject> accountList = memberIdAndAccountMapEntry.getValue();
            // 账户不是套装的
            if (accountList.size() != 2) {
                // A member must have exactly two rows of the listed types. Three rows, for
                // example, is reported as an incomplete set.
                errorMessageMap.put(memberId, AccountResultEnum.ERROR_ACCOUNT_SET.getMessage());
                continue;
            }
            // Collecting type ids detects two rows of the same type, which passes the size check
            // but not the distinct-type check below.
            Set<Long> checkType = new HashSet<>(2);

            // 检查账户目前是否生效
            for (DynamicObject account : accountList) {
                // 账户类型不重复
                long accountTypeId = account.getLong("typeid");
                checkType.add(accountTypeId);
                // 账户是否停用
                String enableStatus = account.getString("enable");
                boolean disable = EnableStatusEnum.isDisable(enableStatus);
                // 账户停用
                if (disable && OcdbdRICAccountTypeConst.isMainAccount(accountTypeId)) {
                    // 主账户停用
                    errorMessageMap.put(memberId, AccountResultEnum.WARN_DISABLED_MAIN_ACCOUNT.getMessage());
                    // This continue only moves on to the next account. A later disabled account of
                    // the other type can replace this message with the rights-account message.
                    continue;
                }
                if (disable) {
                    // 权益账户停用
                    errorMessageMap.put(memberId, AccountResultEnum.WARN_DISABLED_RIGHTS_ACCOUNT.getMessage());
                }
            }
            // 套装账户不完整
            if (checkType.size() != 2) {
                // Two rows of one type give a set size of 1, and this message replaces any
                // disabled-account message put earlier for the member.
                errorMessageMap.put(memberId, AccountResultEnum.ERROR_ACCOUNT_SET.getMessage());
            }
        }
    }

    /**
     * 积分信息-单个
     *
     * @param queryPointSavingVO 查询积分VO
     * @return MServiceResult<Object>
     */
    public static MServiceResult<Object> queryPointSaving(QueryPointSavingVO queryPointSavingVO) {
        // 参数校验
        long memberId = queryPointSavingVO.getMemberId();
        // Member id 0 is rejected here before the shared validation runs.
        if (memberId == 0L) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_MEMBERID_REQUIRED);
        }

        MServiceResult<Object> result = new MServiceResult<>();
        // The single id is wrapped in a list so the batch validation and balance code can be
        // reused.
        List<Long> memberIdList = Collections.singletonList(memberId);
        //会员状态\会员账户检查
        checkInvalid(memberIdList, result);

        Map<Long, List<PointSavingVO>> memberIdAndPointMap = queryPointSavingDataByMemberIdList(memberIdList, queryPointSavingVO.getPointTypeIdList());
        // Only this member's list is returned as data, not the map keyed by member id.
        result.setData(memberIdAndPointMap.get(memberId));
        return result;
    }
}
