package kd.occ.ocbase.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the common-utilities app (ocbase): bill numbers, unique within the JVM (the store's
 * lifetime).
 */
public class CodeRuleUtil {

    /**
     * 流水号
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();

    /**
     * 批量生成单据编号：实体标识(下划线后部分，大写) + yyyyMMdd + 8位流水号
     *
     * @param entity 实体标识
     * @param count  数量
     * @return 单据编号数组
     */
    public static String[] batchCreateNumber(String entity, int count) {
        String prefix = entity.substring(entity.indexOf('_') + 1).toUpperCase()
                + new SimpleDateFormat("yyyyMMdd").format(new Date());
        String[] numbers = new String[count];
        for (int i = 0; i < count; i++) {
            numbers[i] = prefix + String.format("%08d", SEQUENCE.incrementAndGet());
        }
        return numbers;
    }
}
