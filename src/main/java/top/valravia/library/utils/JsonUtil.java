package top.valravia.library.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    /**
     * fastjson text of any bean, map or list; File values come out as their path.
     */
    public static String beanToJson(Object bean) {
        return JSON.toJSONString(bean);
    }
}
