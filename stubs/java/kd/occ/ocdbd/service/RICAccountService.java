package kd.occ.ocdbd.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.util.serviceresult.CommonResultEnum;
import kd.occ.ocdbd.common.constants.ricaccount.OcdbdRICAccountConst;
import kd.occ.ocdbd.common.constants.ricaccount.OcdbdRICAccountTypeConst;

/**
 * Stand-in for the master-data app (ocdbd): the rights account service, reached by service dispatch.
 */
public class RICAccountService {

    /**
     * 为会员创建缺少的主账户和积分账户，积分账户挂在主账户的子账户分录下
     *
     * @param memberIdList 会员id集合
     * @return {code, message: 创建的账户数}
     */
    public JSONObject addMemberAccountsByMemberIdList(List<Long> memberIdList) {
        QFilter memberQFilter = new QFilter("id", "in", memberIdList);
        DynamicObjectCollection memberColl = QueryServiceHelper.query("ocdbd_member", "id,number,name",
                memberQFilter.toArray());
        int createdNum = 0;
        for (DynamicObject member : memberColl) {
            long memberId = member.getLong("id");
            QFilter accountQFilter = new QFilter("memberid", "=", memberId);
            accountQFilter.and("typeid", "in", new long[]{OcdbdRICAccountTypeConst.MAIN_ACCOUNT_TYPE_ID,
                    OcdbdRICAccountTypeConst.POINT_ACCOUNT_TYPE_ID});
            DynamicObject[] accountArray = BusinessDataServiceHelper.load("ocdbd_ricaccount",
                    OcdbdRICAccountConst.ALL_FIELDS_STRING + ",entry.subaccountid", accountQFilter.toArray());
            DynamicObject mainAccount = null;
            DynamicObject pointAccount = null;
            for (DynamicObject account : accountArray) {
                long typeId = account.getLong("typeid_id");
                if (OcdbdRICAccountTypeConst.isMainAccount(typeId)) {
                    mainAccount = account;
                } else if (OcdbdRICAccountTypeConst.isPointAccount(typeId)) {
                    pointAccount = account;
                }
            }
            if (mainAccount != null && pointAccount != null) {
                continue;
            }
            // 积分账户先保存，以取得id
            if (pointAccount == null) {
                pointAccount = newAccount(member, OcdbdRICAccountTypeConst.POINT_ACCOUNT_TYPE_ID, "P", "积分账户");
                SaveServiceHelper.save(new DynamicObject[]{pointAccount});
                createdNum++;
            }
            if (mainAccount == null) {
                mainAccount = newAccount(member, OcdbdRICAccountTypeConst.MAIN_ACCOUNT_TYPE_ID, "M", "主账户");
                createdNum++;
            }
            // 积分账户作为主账户的子账户
            DynamicObject subAccount = mainAccount.getDynamicObjectCollection("entry").addNew();
            subAccount.set("subaccountid", pointAccount.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{mainAccount});
        }
        JSONObject result = new JSONObject();
        result.put("code", CommonResultEnum.SUCCESS.getCode());
        result.put("message", "成功创建" + createdNum + "个账户");
        return result;
    }

    /**
     * 构建会员的新账户
     *
     * @param member       会员
     * @param typeId       账户类型id
     * @param numberSuffix 编码后缀
     * @param nameSuffix   名称后缀
     * @return 未保存的账户
     */
    private DynamicObject newAccount(DynamicObject member, long typeId, String numberSuffix, String nameSuffix) {
        DynamicObject account = BusinessDataServiceHelper.newDynamicObject("ocdbd_ricaccount");
        account.set("number", member.getString("number") + "-" + numberSuffix);
        account.set("name", member.getString("name") + nameSuffix);
        account.set("memberid", member.getLong("id"));
        account.set("typeid", typeId);
        account.set("enable", EnableStatusEnum.ENABLE.getValue());
        return account;
    }
}
