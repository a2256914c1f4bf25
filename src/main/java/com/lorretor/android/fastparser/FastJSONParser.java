package com.lorretor.android.fastparser;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.lorretor.android.parser.ClassFieldMap;
import com.lorretor.android.parser.FieldHandler;
import com.lorretor.android.parser.FieldParsible;
import com.lorretor.android.parser.Parser;
import com.lorretor.android.parser.Setter;
import com.lorretor.android.util.FZLog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

/**
 * Copies each key of a JSON object into the target's field of the same name, searched in the
 * class and its superclasses; keys without a field are skipped. For each key, a FieldParsible
 * target is asked first; otherwise a ClassFieldMap handler converts the value, which is then cast
 * to the field's type. A value that cannot be stored is logged and skipped. Holds no state, so
 * one instance can be shared.
 */
public class FastJSONParser<T> implements Parser<T, JSONObject, JSONArray> {
    @Override
    public T parse(final T target, JSONObject json) {
        for (Map.Entry<String, Object> entry : json.entrySet()) {
            final String key = entry.getKey();
            final Field field = findField(target.getClass(), key);
            Setter setter = new Setter() {
                @Override
                public void set(Object value) {
                    setField(target, field, value);
                }
            };
            Object value = entry.getValue();
            if (target instanceof FieldParsible && ((FieldParsible) target).parseField(key, setter, value)) {
                continue;
            }
            FieldHandler handler = ClassFieldMap.getHandler(target.getClass(), key);
            if (handler != null) {
                value = handler.handleData(value);
            }
            setter.set(value);
        }
        return target;
    }

    private static Field findField(Class<?> cls, String name) {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())) {
                    return field;
                }
            }
        }
        return null;
    }

    private static void setField(Object target, Field field, Object value) {
        if (field == null) {
            return;
        }
        try {
            field.setAccessible(true);
            if (!field.getType().isInstance(value)) {
                value = TypeUtils.cast(value, field.getGenericType(), ParserConfig.getGlobalInstance());
            }
            field.set(target, value);
        } catch (Exception e) {
            FZLog.e("FastJSONParser", field.getName() + ": " + e);
        }
    }
}
