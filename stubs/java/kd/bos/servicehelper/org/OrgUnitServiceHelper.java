package kd.bos.servicehelper.org;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's organization service: the root org is the org without a parent.
 */
public class OrgUnitServiceHelper {

    public static long getRootOrgId() {
        DynamicObjectCollection orgs = QueryServiceHelper.query("bos_org", "id",
                new QFilter("parentid", "=", 0L).toArray());
        return orgs.isEmpty() ? 0L : orgs.get(0).getLong("id");
    }
}
