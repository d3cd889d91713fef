package kd.occ.ocdbd.common.mempoint;

/**
 * Stand-in for the master-data app (ocdbd): one point type's balance of a member.
 */
public class PointSavingVO {

    /**
     * 积分类型id
     */
    private Long pointTypeId;

    /**
     * 积分类型名称
     */
    private String pointTypeName;

    /**
     * 可用量
     */
    private int availableQty;

    /**
     * 冻结量
     */
    private int frozenQty;

    public Long getPointTypeId() {
        return pointTypeId;
    }

    public void setPointTypeId(Long pointTypeId) {
        this.pointTypeId = pointTypeId;
    }

    public String getPointTypeName() {
        return pointTypeName;
    }

    public void setPointTypeName(String pointTypeName) {
        this.pointTypeName = pointTypeName;
    }

    public int getAvailableQty() {
        return availableQty;
    }

    public void setAvailableQty(int availableQty) {
        this.availableQty = availableQty;
    }

    public int getFrozenQty() {
        return frozenQty;
    }

    public void setFrozenQty(int frozenQty) {
        this.frozenQty = frozenQty;
    }
}
