/*
 * Names the available point batch fields in one comma-separated string, for queries that select
 * all of them.
 */
package kd.occ.ocric.common.constants;

/**
 * 可用积分批次(ocric_avlpointbatch)字段
 */
public class OcricAvailablePointBatchConst {

    /**
     * 可用积分批次全部字段
     */
    public static final String ALL_FIELDS_STRING = "id,memberid,pointaccountid,pointtypeid,qty,expirationdate";

    /**
     * 可用积分批次全部字段数组
     *
     * @return 字段数组
     */
    public static String[] getAllFieldsArray() {
        // Split anew on each call, so callers get their own six-element array.
        return ALL_FIELDS_STRING.split(",");
    }
}
