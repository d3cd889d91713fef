package kd.occ.ocdbd.business.ricaccount;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DateUtil;

/**
 * Stand-in for the master-data app (ocdbd): the point-expiry system parameter of an org.
 */
public class RICSystemParameterHelper {

    /**
     * 积分失效日期：今天零点加上组织积分有效期参数的月数
     *
     * @param orgId 组织id
     * @return 积分失效日期
     */
    public static Date getPointExpirationDateParam(long orgId) {
        QFilter qFilter = new QFilter("orgid", "=", orgId);
        DynamicObjectCollection paramColl = QueryServiceHelper.query("ocdbd_pointexpiryparam",
                "id,orgid,validmonths", qFilter.toArray());
        if (paramColl.isEmpty()) {
            throw new KDBizException("组织未设置积分有效期参数：" + orgId);
        }
        DynamicObject param = paramColl.get(0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(DateUtil.getNowDate());
        calendar.add(Calendar.MONTH, param.getInt("validmonths"));
        return calendar.getTime();
    }
}
