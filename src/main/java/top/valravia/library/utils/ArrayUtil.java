package top.valravia.library.utils;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtil {

    /**
     * Concatenates in argument order into a new list; the inputs stay unchanged.
     */
    public static <T> List<T> margeListArray(List<T>... modelList) {
        List<T> modelList1 = new ArrayList<>();
        for (List<T> list : modelList) {
            modelList1.addAll(list);
        }
        return modelList1;
    }


    public static <T> List<List<T>> splitListArray(List<T> list, int count) {
        List<List<T>> result = new ArrayList<>();
        // Count 0 throws here, before the size check.
        int remainder = list.size() / count;
        // A list up to count long, even an empty one, becomes one copied chunk.
        if (list.size() <= count) {
            result.add(new ArrayList<>(list));
        } else {
            for (int i = 0; i < remainder; i++) {
                List<T> cList = new ArrayList<>();
                for (int j = 0; j < count; j++) {
                    cList.add(list.get(i * count + j));
                }
                result.add(cList);
            }
            // The leftover elements, fewer than count, make the last chunk.
            if (list.size() % count != 0) {
                result.add(new ArrayList<>(list.subList(remainder * count, list.size())));
            }
        }
        return result;
    }
}
