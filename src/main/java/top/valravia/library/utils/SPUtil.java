/*
 * Stores plain Java objects in SharedPreferences by reflection, giving each class its own private
 * preferences file named after its simple name. save passes each declared field to
 * writePreferences, which stores it as a typed entry keyed by the field name. loadData reverses
 * this: getFieldFromSp reads each entry back as a string, and setValueToField parses it into the
 * field's type. The put/get helpers and clear use the same per-class file, so their keys sit
 * beside the field entries.
 */
package top.valravia.library.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SPUtil {

    private static final String TAG = "SPUtil";

    /**
     * 把JavaBean的共享数据保存到SharePreferences中
     *
     * @param obj 任何JavaBean
     */
    public static void save(Object obj, Context context) {
        Class<?> clazz = obj.getClass();
        SharedPreferences preferences = getPreferences(clazz, context);
        SharedPreferences.Editor editor = preferences.edit();
        // getDeclaredFields returns only fields declared by the runtime class itself, so inherited
        // fields are neither saved nor loaded.
        Field[] fields = clazz.getDeclaredFields();
        // A failing field ends the loop, but apply below still runs, so fields written before the
        // failure are kept and later ones are not.
        try {
            for (Field field : fields) {
                writePreferences(field, editor, obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "写入共享数据错误");
        }
        editor.apply();
    }

    /**
     * 清空JavaBean的共享数据
     *
     * @param obj 任何JavaBean
     */
    public static void clear(Object obj, Context context) {
        Class<?> clazz = obj.getClass();
        SharedPreferences preferences = getPreferences(clazz, context);
        SharedPreferences.Editor editor = preferences.edit();
        // This wipes every key in the class's file, including ones stored through putLong or
        // putBoolean, not only field entries.
        editor.clear();
        editor.apply();

    }

    /**
     * 保存key-long数据到SharedPreferences中
     */
    public static void putLong(Object obj, Context context, String key, long value) {
        // The object only selects the preferences file by its class; its fields are not read.
        Class<?> clazz = obj.getClass();
        SharedPreferences preferences = getPreferences(clazz, context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * 获取SharedPreferences中key-Long的值
     */
    public static long getLong(Object obj, Context context, String key, long defValue) {
        Class<?> clazz = obj.getClass();
        SharedPreferences preferences = getPreferences(clazz, context);
        // defValue comes back only when the key is absent; a key stored under another type makes
        // getLong throw ClassCastException.
        return preferences.getLong(key, defValue);
    }

    /**
     * 保存key-boolean数据到SharedPreferences中
     *
     */
    public static void putBoolean(Object obj, Context context, String key, boolean value) {
        Class<?> clazz = obj.getClass();
        SharedPreferences preferences = getPreferences(clazz, context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * 获取SharedPreferences中key-boolean的值
     */
    public static boolean getBoolean(Object obj, Context context, String key, boolean defValue) {
        Class<?> clazz = obj.getClass();
        SharedPreferences preferences = getPreferences(clazz, context);
        return preferences.getBoolean(key, defValue);
    }

    /**
     * 从共享数据中读取，并且展开成对应的JavaBean
     *
     * @param obj 无数据的JavaBean
     */
    public static void loadData(Object obj, Context context) {
        // Fields with no stored key, or of a type getFieldFromSp does not read, get null here and
        // keep their current value. Any exception stops the remaining fields, leaves those already
        // set changed, and is only logged.
        try {
            Class<?> clazz = obj.getClass();
            SharedPreferences preferences = getPreferences(clazz, context);
            Field[] fields = clazz.getDeclaredFields();
            for (Field field : fields) {
                String value = getFieldFromSp(field, preferences);
                if (value != null) {
                    setValueToField(field, obj, value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "loadData Error：" + e.getMessage());
        }
    }

    /**
     * 将String类型依据JavaBean字段的类型展开之后赋值
     */
    @SuppressLint("SimpleDateFormat")
    private static void setValueToField(Field field, Object obj, String content) throws Exception {
        field.setAccessible(true);
        Class<?> fieldType = field.getType();
        if (String.class == fieldType) {
            field.set(obj, content);
        } else if ((int.class == fieldType) || (Integer.class == fieldType)) {
            // Example: an int field saved as 42 arrives as "42", and parseInt gives 42, which
            // field.set unboxes for a primitive int.
            field.set(obj, Integer.parseInt(content));
        } else if ((long.class == fieldType) || (Long.class == fieldType)) {
            field.set(obj, Long.parseLong(content));
        } else if ((float.class == fieldType) || (Float.class == fieldType)) {
            field.set(obj, Float.parseFloat(content));
        } else if ((short.class == fieldType) || (Short.class == fieldType)) {
            field.set(obj, Short.parseShort(content));
        } else if ((double.class == fieldType) || (Double.class == fieldType)) {
            field.set(obj, Double.parseDouble(content));
        } else if ((char.class == fieldType) || (Character.class == fieldType)) {
            // Only the first character is kept; an empty string throws here and ends loadData's
            // loop.
            field.set(obj, content.charAt(0));
        } else if (Date.class == fieldType) {
            // Text not matching this pattern makes parse throw ParseException, which also ends
            // loadData's loop.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            field.set(obj, df.parse(content));
        } else if ((boolean.class == fieldType) || (Boolean.class == fieldType)) {
            field.set(obj, Boolean.parseBoolean(content));
        }
    }

    /**
     * 根据Field文件去SharedPreferences中搜索对应的值
     */
    private static String getFieldFromSp(Field field, SharedPreferences preferences) {
        field.setAccessible(true);
        Class<?> fieldType = field.getType();
        String value = null;
        // Checking contains first means the defaults below never stand in for a missing key, so
        // the field stays untouched instead of becoming 0, false or "".
        if (!preferences.contains(field.getName())) {
            return null;
        }
        // Each getter must match the type the entry was stored with; an int field whose key holds
        // a string makes getInt throw ClassCastException, caught in loadData.
        if ((String.class == fieldType) || (Charset.class == fieldType) || (Character.class == fieldType)) {
            value = preferences.getString(field.getName(), "");
        } else if ((int.class == fieldType) || (Integer.class == fieldType)) {
            value = String.valueOf(preferences.getInt(field.getName(), 0));
        } else if ((boolean.class == fieldType) || (Boolean.class == fieldType)) {
            value = String.valueOf(preferences.getBoolean(field.getName(), false));
        } else if ((Long.class == fieldType) || (long.class == fieldType)) {
            value = String.valueOf(preferences.getLong(field.getName(), 0));
        } else if ((Float.class == fieldType) || (float.class == fieldType)) {
            // A float saved as 1.5f returns as "1.5" and is parsed back by Float.parseFloat in
            // setValueToField.
            value = String.valueOf(preferences.getFloat(field.getName(), 0));
        }
        return value;
    }

    /**
     * 往SharePreferences中写入数据
     */
    private static void writePreferences(Field field, SharedPreferences.Editor editor, Object obj) throws
            IllegalArgumentException, IllegalAccessException {
        field.setAccessible(true);
        Class<?> fieldType = field.getType();
        // For primitive fields, field.get returns the boxed wrapper, so the casts below work for
        // both primitive and wrapper fields.
        Object value = field.get(obj);
        // Only String, Character, int, boolean, long and float fields are written; other types are
        // skipped. A null value removes the key, so loading leaves that field as it is.
        if (value == null) {
            editor.remove(field.getName());
        } else if ((String.class == fieldType) || (Character.class == fieldType)) {
            // A Character is saved as a one-letter string so it can be read with getString and
            // restored with charAt(0).
            editor.putString(field.getName(), String.valueOf(value));
        } else if ((int.class == fieldType) || (Integer.class == fieldType)) {
            editor.putInt(field.getName(), (Integer) value);
        } else if ((boolean.class == fieldType) || (Boolean.class == fieldType)) {
            editor.putBoolean(field.getName(), (Boolean) value);
        } else if ((Long.class == fieldType) || (long.class == fieldType)) {
            editor.putLong(field.getName(), (Long) value);
        } else if ((Float.class == fieldType) || (float.class == fieldType)) {
            editor.putFloat(field.getName(), (Float) value);
        }
    }

    /**
     * 获取SharePreferences
     */
    private static SharedPreferences getPreferences(Class<?> clazz, Context context) {
        LUtil.e(clazz.getSimpleName());
        // Keying by simple name makes same-named classes from different packages share one file;
        // MODE_PRIVATE keeps the file to the calling app.
        return context.getSharedPreferences(clazz.getSimpleName(), Context.MODE_PRIVATE);
    }
}
