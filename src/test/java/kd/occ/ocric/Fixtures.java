package kd.occ.ocric;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import example.TestFormExample;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.occ.ocbase.common.util.serviceresult.IResultEnum;
import kd.occ.ocdbd.common.constants.ricaccount.OcdbdRICAccountTypeConst;
import kd.occ.ocdbd.common.enums.AccountResultEnum;
import kd.occ.ocric.business.point.vo.UpdatePointVO;
import kd.occ.ocric.common.enums.PointRightsResultEnum;

/**
 * Store fixtures of the tests: an empty ledger and the master data that the point changes need.
 */
public final class Fixtures {

    public static final String TRANSACTION_TIME = "2026-12-01 10:30:00";

    private Fixtures() {
    }

    /**
     * Empties the module's tables and the accounts; sets the root org's points to expire after 12 months.
     */
    public static void reset() {
        for (String table : new String[]{"T_OCRIC_POINTSAVING", "T_OCRIC_AVLPOINTBATCH", "T_OCRIC_POINTDETAIL",
                "T_OCRIC_POINTBATCHDETAIL", "T_OCDBD_RICACCOUNT", "T_OCDBD_RICACCOUNTENTRY", "T_OCDBD_POINTEXPIRYPARAM"}) {
            DB.update(DBRoute.of("drp"), "DELETE FROM " + table);
        }
        TestFormExample.save("ocdbd_pointexpiryparam", "orgid", OrgUnitServiceHelper.getRootOrgId(), "validmonths", 12);
    }

    /**
     * An enabled, active member with an enabled main and point account.
     */
    public static DynamicObject member() {
        DynamicObject member = TestFormExample.save("ocdbd_member", "number", "M", "name", "member");
        account(member, OcdbdRICAccountTypeConst.MAIN_ACCOUNT_TYPE_ID, "1");
        account(member, OcdbdRICAccountTypeConst.POINT_ACCOUNT_TYPE_ID, "1");
        return member;
    }

    public static DynamicObject account(DynamicObject member, long typeId, String enable) {
        return TestFormExample.save("ocdbd_ricaccount", "number", "A", "name", "account",
                "memberid", member.getPkValue(), "typeid", typeId, "enable", enable);
    }

    public static DynamicObject pointType() {
        return TestFormExample.save("ocdbd_mpointtype", "number", "P", "name", "point", "enable", "1");
    }

    /**
     * A point change of a member for a source bill: point types and quantities in pairs.
     */
    public static UpdatePointVO change(DynamicObject member, String srcNo, Object... typesAndQtys) {
        UpdatePointVO vo = new UpdatePointVO();
        vo.setMemberId((Long) member.getPkValue());
        vo.setPointBizTypeId((Long) TestFormExample.save("ocdbd_pointbiztype", "name", "biz").getPkValue());
        vo.setOrgId(OrgUnitServiceHelper.getRootOrgId());
        vo.setSrcNo(srcNo);
        vo.setTransactionTime(TRANSACTION_TIME);
        Map<Long, Integer> pointMap = new HashMap<>();
        for (int i = 0; i < typesAndQtys.length; i += 2) {
            pointMap.put((Long) ((DynamicObject) typesAndQtys[i]).getPkValue(), (Integer) typesAndQtys[i + 1]);
        }
        vo.setPointMap(pointMap);
        return vo;
    }

    /**
     * The stored rows of a module entity for a member and point type.
     */
    public static DynamicObject[] rows(String entityName, String fields, DynamicObject member, DynamicObject pointType) {
        QFilter filter = new QFilter("memberid", "=", member.getPkValue()).and("pointtypeid", "=", pointType.getPkValue());
        return QueryServiceHelper.query(entityName, fields, filter.toArray()).toArray(new DynamicObject[0]);
    }

    /**
     * A member with the given enable flag and status, and accounts of the given types and enable flags in pairs.
     */
    public static DynamicObject memberWith(String enable, String status, Object... typesAndEnables) {
        DynamicObject member = TestFormExample.save("ocdbd_member", "number", "M", "name", "member",
                "enable", enable, "status", status);
        for (int i = 0; i < typesAndEnables.length; i += 2) {
            account(member, (Long) typesAndEnables[i], (String) typesAndEnables[i + 1]);
        }
        return member;
    }

    /**
     * Members with a member or account problem, each with the warning that it gives.
     */
    public static Map<DynamicObject, IResultEnum> problemMembers() {
        long main = OcdbdRICAccountTypeConst.MAIN_ACCOUNT_TYPE_ID;
        long point = OcdbdRICAccountTypeConst.POINT_ACCOUNT_TYPE_ID;
        Map<DynamicObject, IResultEnum> members = new LinkedHashMap<>();
        members.put(memberWith("0", "B", main, "1", point, "1"), PointRightsResultEnum.WARN_DISABLED_MEMBER);
        members.put(memberWith("1", "A", main, "1", point, "1"), PointRightsResultEnum.WARN_NONACTIVATED_MEMBER);
        members.put(memberWith("1", "C", main, "1", point, "1"), PointRightsResultEnum.WARN_CANCELLED_MEMBER);
        members.put(memberWith("1", "B"), AccountResultEnum.ERROR_MAINACCOUNT_NULL);
        members.put(memberWith("1", "B", main, "0", point, "1"), AccountResultEnum.WARN_DISABLED_MAIN_ACCOUNT);
        members.put(memberWith("1", "B", main, "1", point, "0"), AccountResultEnum.WARN_DISABLED_RIGHTS_ACCOUNT);
        members.put(memberWith("1", "B", main, "1"), AccountResultEnum.ERROR_ACCOUNT_SET);
        return members;
    }
}
