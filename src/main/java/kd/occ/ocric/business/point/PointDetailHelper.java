/*
 * Loads one page of a member's point-detail ledger records and turns each record into a
 * PointDetailVO. queryPointDetail first validates the request. It then builds a QFilter that
 * always restricts by member and may add a transaction-time window, point types and statuses. It
 * loads the matching records newest first, using the caller's page index and size.
 * turn2PointDetailVO flattens each record's referenced objects into id and name pairs and formats
 * its dates as strings. Any invalid input raises a business exception before the load runs.
 */
package kd.occ.ocric.business.point;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;
import kd.occ.ocbase.common.util.serviceresult.CommonResultEnum;
import kd.occ.ocbase.common.util.serviceresult.ServiceResultUtil;
import kd.occ.ocdbd.common.mempoint.PointDetailVO;
import kd.occ.ocric.business.point.vo.QueryPointDetailVO;
import kd.occ.ocric.common.constants.OcricPointDetailConst;
import kd.occ.ocric.common.enums.PointRightsResultEnum;

/**
 * 积分流水相关工具(积分明细查询)
 *
 */
public class PointDetailHelper {

    /**
     * 积分明细查询
     *
     * @param queryPointDetailVO 参数VO
     * @return 积分明细
     */
    public static List<PointDetailVO> queryPointDetail(QueryPointDetailVO queryPointDetailVO) {
        // A null request is rejected at once, because every later step reads fields from it.
        if (queryPointDetailVO == null) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(CommonResultEnum.ERROR_PARAM_EMPTY);
        }
        // 参数校验
        long memberId = queryPointDetailVO.getMemberId();
        // An id of 0 counts as missing. Member is the one filter term that is always applied, so
        // it must be set.
        if (memberId == 0L) {
            throw ServiceResultUtil.getKDBizExceptionByEnum(PointRightsResultEnum.ERROR_MEMBERID_REQUIRED);
        }
        QFilter qFilter = new QFilter("memberid", "=", memberId);
        // 交易时间 >= begindate
        Date beginDate = null;
        // A blank begin date leaves the lower bound open. Non-blank text that DateUtil cannot
        // parse comes back as null and is reported as a time format error instead of being
        // ignored.
        if (StringUtils.isNotBlank(queryPointDetailVO.getBeginDate())) {
            beginDate = DateUtil.getDateFormat(queryPointDetailVO.getBeginDate());
            if (null == beginDate) {
                throw ServiceResultUtil.getKDBizExceptionByEnum(CommonResultEnum.ERROR_TIME_FORMAT);
            }
            qFilter.and("transactiontime", ">=", beginDate);
        }
        // 交易时间 < enddate
        Date endDate = null;
        if (StringUtils.isNotBlank(queryPointDetailVO.getEndDate())) {
            endDate = DateUtil.getDateFormat(queryPointDetailVO.getEndDate());
            if (null == endDate) {
                throw ServiceResultUtil.getKDBizExceptionByEnum(CommonResultEnum.ERROR_TIME_FORMAT);
            }
            // 结束时间 +1天
            endDate = DateUtil.dayAdd(endDate, 1);
            // Callers give an inclusive end date. Shifting it one day forward and filtering with
            // strict less-than keeps records that fall on the end day itself: for end day D the
            // bound becomes D+1 at the same time of day.
            qFilter.and("transactiontime", "<", endDate);
        }

        // This runs after the end date has been shifted, so begin is compared with end+1 day.
        // Equal begin and end dates pass as a one-day window: begin D, end D gives bound D+1, and
        // D is before it. Begin D+1 with end D fails.
        if (beginDate != null && endDate != null) {
            if (!beginDate.before(endDate))
                throw ServiceResultUtil.getKDBizExceptionByEnum(CommonResultEnum.ERROR_DATE_RANGE);
        }

        // 积分类型，支持多选
        List<Long> pointTypeIdList = queryPointDetailVO.getPointTypeIdList();
        // CollectionUtils.isEmpty covers both null and empty, so either one means no point-type
        // restriction. The status list below follows the same rule.
        if (!CollectionUtils.isEmpty(pointTypeIdList)) {
            qFilter.and("pointtypeid", "in", pointTypeIdList);
        }

        // 积分状态，支持多选
        List<String> pointStatusList = queryPointDetailVO.getPointStatusList();
        if (!CollectionUtils.isEmpty(pointStatusList)) {
            // 如果不为空,则根据积分状态查询
            qFilter.and("status", "in", pointStatusList);
        }

        // Page index and size are passed to load unchanged and are not checked here. The
        // descending time order decides which records land on each page.
        String orderBy = "transactiontime desc";
        // 查询页码
        int pageIndex = queryPointDetailVO.getPageIndex();
        // 查询笔数
        int pageSize = queryPointDetailVO.getPageSize();

        // Full DynamicObjects are loaded with every field named in the constant, so the reference
        // fields arrive as nested objects that turn2PointDetailVO can read id and name from.
        DynamicObject[] pointDetailArray = BusinessDataServiceHelper.load("ocric_pointdetail",
                OcricPointDetailConst.ALL_FIELDS_STRING, qFilter.toArray(), orderBy, pageIndex, pageSize);

        // The list is presized to the loaded count; the result is empty when no record matches.
        List<PointDetailVO> pointDetailVOList = new ArrayList<>(pointDetailArray.length);
        for (DynamicObject pointDetail : pointDetailArray) {
            PointDetailVO pointDetailVO = turn2PointDetailVO(pointDetail);
            pointDetailVOList.add(pointDetailVO);
        }

        return pointDetailVOList;
    }

    /**
     * Scalar fields are copied directly. Each reference field sets its id and name only when the
     * reference is present, so an absent reference leaves those VO fields unset. Type, business
     * type and org ids are read from the "id" property. Channel and currency ids come from
     * getPkValue cast to Long, and the source bill entity's key is cast to String. Transaction and
     * create times use date-time format, while expiration uses date-only format.
     */
    private static PointDetailVO turn2PointDetailVO(DynamicObject pointDetail) {
        PointDetailVO pointDetailVO = new PointDetailVO();
        pointDetailVO.setBillNo(pointDetail.getString("billno"));
        DynamicObject pointbiztype = pointDetail
                .getDynamicObject("pointbiztypeid");
        if (pointbiztype != null) {
            pointDetailVO.setPointBizTypeId(pointbiztype.getLong("id"));
            pointDetailVO.setPointBizTypeName(pointbiztype.getString("name"));
        }
        DynamicObject pointtype = pointDetail.getDynamicObject("pointtypeid");
        if (pointtype != null) {
            pointDetailVO.setPointTypeId(pointtype.getLong("id"));
            pointDetailVO.setPointTypeName(pointtype.getString("name"));
        }
        pointDetailVO.setPointStatus(pointDetail.getString("status"));
        pointDetailVO.setChangeSign(pointDetail.getString("changesign"));
        pointDetailVO.setQty(pointDetail.getInt("qty"));
        Date transactionTime = pointDetail.getDate("transactiontime");
        if (transactionTime != null) {
            pointDetailVO.setTransactionTime(DateUtil.getDateTimeFormat(transactionTime));
        }
        Date expirationDate = pointDetail.getDate("expirationdate");
        if (expirationDate != null) {
            pointDetailVO.setExpirationDate(DateUtil.getDateFormat(expirationDate));
        }
        DynamicObject org = pointDetail.getDynamicObject("orgid");
        if (org != null) {
            pointDetailVO.setOrgId(org.getLong("id"));
            pointDetailVO.setOrgName(org.getString("name"));
        }
        DynamicObject channel = pointDetail.getDynamicObject("channelid");
        if (channel != null) {
            pointDetailVO.setChannelId((Long) channel.getPkValue());
            pointDetailVO.setChannelName(channel.getString("name"));
        }
        pointDetailVO.setSrcBillId(pointDetail.getLong("srcbillid"));
        pointDetailVO.setSrcBillNo(pointDetail.getString("srcbillno"));
        DynamicObject srcbillentity = pointDetail
                .getDynamicObject("srcbillentityid");
        if (srcbillentity != null) {
            pointDetailVO.setSrcBillEntityId((String) srcbillentity.getPkValue());
            pointDetailVO.setSrcBillEntityName(srcbillentity.getString("name"));
        }
        DynamicObject currency = pointDetail
                .getDynamicObject("currencyid");
        if (currency != null) {
            pointDetailVO.setCurrencyId((Long) currency.getPkValue());
            pointDetailVO.setCurrencyName(currency.getString("name"));
        }
        pointDetailVO.setAmount(pointDetail.getBigDecimal("amount"));
        pointDetailVO.setComment(pointDetail.getString("comment"));
        pointDetailVO.setCreateTime(DateUtil.getDateTimeFormat(pointDetail.getDate("createtime")));
        return pointDetailVO;
    }
}
