package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's snapshot of stored keys: an object that has one is already in the store,
 * so saving it updates its row by id.
 */
public class PkSnapshotSet {
}
