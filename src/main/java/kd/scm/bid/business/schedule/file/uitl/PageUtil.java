/*
 * Splits an array into pages numbered from one.
 */
package kd.scm.bid.business.schedule.file.uitl;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 分页
 */
public class PageUtil {

    /**
     * @Description 按每页条数分页，页码从 1 开始
     */
    public static Map<Integer, List<?>> listPageByDynamicObject(DynamicObject[] dynamicObjects, int pageSize) {
        // LinkedHashMap keeps the pages in ascending page order when iterated.
        Map<Integer, List<?>> pages = new LinkedHashMap<>();
        // With 5 objects and pageSize 2, from runs 0, 2, 4, giving pages 1, 2 and 3 of 2, 2 and 1
        // objects. An empty array gives an empty map, and pageSize must be above zero.
        for (int from = 0; from < dynamicObjects.length; from += pageSize) {
            pages.put(from / pageSize + 1,
                    Arrays.asList(dynamicObjects).subList(from, Math.min(from + pageSize, dynamicObjects.length)));
        }
        return pages;
    }
}
