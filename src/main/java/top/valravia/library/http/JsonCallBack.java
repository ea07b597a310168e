package top.valravia.library.http;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

import java.lang.reflect.ParameterizedType;

public abstract class JsonCallBack<T> extends BaseCallback<T> {

    @Override
    public void onSuccess(String json) {
        // T is read from the subclass's concrete type argument, e.g. new JsonCallBack<User>(){}; a
        // raw subclass throws ClassCastException.
        Object o;
        try {
            o = JSON.parseObject(json, ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0]);
        } catch (JSONException e) {
            // A body that is no JSON of type T, such as an error page, is a failure.
            onFail(e);
            return;
        }
        if (o != null) {
            onSuccess((T) o);
        } else {
            // A null parse result is reported as a failure.
            onFail(new Exception("请求失败，请重试"));
        }
    }

    @Override
    public void onFail(Throwable e) {
    }

    public abstract void onSuccess(T message);

}
