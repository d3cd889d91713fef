/*
 * Names the point balance fields, including frozen quantity, in one comma-separated string for
 * full-row queries.
 */
package kd.occ.ocric.common.constants;

/**
 * 积分账存(ocric_pointsaving)字段
 */
public class OcricPointSavingConst {

    /**
     * 积分账存全部字段
     */
    public static final String ALL_FIELDS_STRING = "id,memberid,pointaccountid,pointtypeid,qty,frozenqty";

    /**
     * 积分账存全部字段数组
     *
     * @return 字段数组
     */
    public static String[] getAllFieldsArray() {
        // Split anew on each call, giving a fresh six-element array.
        return ALL_FIELDS_STRING.split(",");
    }
}
