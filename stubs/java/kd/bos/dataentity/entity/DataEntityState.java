package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's state of a data entity: whether it is already stored.
 */
public class DataEntityState {

    private PkSnapshotSet pkSnapshotSet;

    public PkSnapshotSet getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(PkSnapshotSet pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }
}
