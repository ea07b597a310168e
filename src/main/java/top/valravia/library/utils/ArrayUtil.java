/*
 * Merges lists and splits one list into chunks; every returned list is a new ArrayList.
 */
package top.valravia.library.utils;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtil {

    /**
     * Appends the lists in argument order; a null list among the arguments makes addAll throw.
     */
    public static <T> List<T> margeListArray(List<T>... modelList) {
        List<T> result = new ArrayList<>();
        for (List<T> list : modelList) {
            result.addAll(list);
        }
        return result;
    }


    /**
     * count must be positive, because zero throws ArithmeticException at the division. Example: 7
     * items with count 3 give fullChunks 2, chunks [0-2] and [3-5], and leftover [6]. A list no
     * longer than count, even an empty one, yields a single copied chunk.
     */
    public static <T> List<List<T>> splitListArray(List<T> list, int count) {
        List<List<T>> result = new ArrayList<>();
        int fullChunks = list.size() / count;
        if (list.size() <= count) {
            result.add(new ArrayList<>(list));
        } else {
            for (int i = 0; i < fullChunks; i++) {
                List<T> chunk = new ArrayList<>();
                for (int j = 0; j < count; j++) {
                    chunk.add(list.get(i * count + j));
                }
                result.add(chunk);
            }
            // The leftover elements, fewer than count, make the last chunk.
            if (list.size() % count != 0) {
                result.add(new ArrayList<>(list.subList(fullChunks * count, list.size())));
            }
        }
        return result;
    }
}
