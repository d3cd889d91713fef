package kd.occ.ocdbd.common.constants.ricaccount;

/**
 * Stand-in for the master-data app (ocdbd): fields of the rights account entity ocdbd_ricaccount.
 */
public class OcdbdRICAccountConst {

    /**
     * 权益账户全部字段
     */
    public static final String ALL_FIELDS_STRING = "id,number,name,memberid,typeid,enable";
}
