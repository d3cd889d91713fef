/*
 * Describes one point type's balance: its id and name, with available and frozen quantities held
 * as ints. The quantities read 0 until set, and the boxed type id reads null.
 */
package kd.occ.ocric.business.test;

public class PointSavingTestVO {
    /**
     * 积分类型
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

    /**
     * Boxed, so an unset type reads null and can be told apart from id 0.
     */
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
}
