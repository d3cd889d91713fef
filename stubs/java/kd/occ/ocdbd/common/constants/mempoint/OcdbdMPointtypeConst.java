package kd.occ.ocdbd.common.constants.mempoint;

/**
 * Stand-in for the master-data app (ocdbd): fields of the point type entity ocdbd_mpointtype.
 */
public class OcdbdMPointtypeConst {

    /**
     * 积分类型全部字段
     */
    public static final String ALL_FIELDS_STRING = "id,number,name,enable";
}
