package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the common-utilities app (ocbase): copies named fields between data objects.
 */
public class DynamicObjectUtils {

    /**
     * 按字段复制属性
     *
     * @param target 目标对象
     * @param source 源对象
     * @param fields 字段数组
     */
    public static void copyProperties(DynamicObject target, DynamicObject source, String[] fields) {
        for (String field : fields) {
            target.set(field, source.get(field));
        }
    }
}
