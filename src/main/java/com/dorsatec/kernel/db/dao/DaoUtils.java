/*
 * Copies string parameters onto an entity instance by reflection. process first groups dotted keys
 * into nested maps. setFields then looks for a field for each key, or failing that a setter, or
 * failing both a field whose name matches ignoring case, converts the value and assigns it.
 * Scalars use commons-beanutils converters and fall back to DbManager.resolve for other classes.
 * Lists come from comma-separated text, and maps come from the nested groups. A failure on one key
 * is logged and the remaining keys still run, except for a setter with the wrong number of
 * parameters, which throws out of setFields.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.db.DbManager;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.GeneratedValue;

import org.apache.commons.beanutils.ConvertUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DaoUtils {

    private static final Logger log = LoggerFactory.getLogger(DaoUtils.class);

    /**
     * parse:
     * - field.x  -> [field : {x:value}]
     * - x2.x3 -> [x2: {x3: value}]
     */
    private static Map process(Map<String, String> map) {
        Map processed = new HashMap();

        for (String key : map.keySet()) {
            if (key.contains(".")) {
                // Only the first two dotted segments are used: "a.b.c" is stored as a → {b:
                // value}, and "c" is dropped.
                String prefix = key.split("\\.")[0];
                String suffix = key.split("\\.")[1];
                Map subMap = (Map) processed.get(prefix);
                if (subMap == null) {
                    subMap = new HashMap();
                    processed.put(prefix, subMap);
                }
                subMap.put(suffix, map.get(key));
            } else {
                processed.put(key, map.get(key));
            }
        }
        return processed;
    }

    public static void setFields(Map<String, String> params, Class instanceClass, Identifiable instance) {
        Map<String, Object> map = process(params);
        for (String key : map.keySet()) {

            // Lookup order is exact field name, then setter, then a field name that matches
            // ignoring case. A key that matches none of these is skipped without any log.
            Field field = Reflection.getField(instanceClass, key);
            Method setter = null;
            if (field == null) {
                setter = Reflection.getSetter(instanceClass, key);
            }
            if (field == null && setter == null) {
                //case-insensitive fallback
                for (Field fld : Reflection.getFields(instanceClass)) {
                    if (fld.getName().equalsIgnoreCase(key)) {
                        field = fld;
                        break;
                    }
                }
            }

            if (field == null && setter == null) continue;
            // Fields annotated with GeneratedValue are skipped, so a submitted value never
            // replaces a generated key.
            if (field != null)  //ignore generated id fields
                if (field.getAnnotation(GeneratedValue.class) != null) continue;


            Class type = null;
            ParameterizedType generic = null;
            // Generic type information comes only from a field. For a setter, generic stays null,
            // so a Map or List value needs a field as its target.
            if (field != null) {
                Type genericType = field.getGenericType();
                type = field.getType();
                if (genericType instanceof ParameterizedType) {
                    generic = (ParameterizedType) genericType;
                }
            } else if (setter != null) {
                // This check sits outside the try, so it ends the whole call and leaves the
                // remaining keys unset.
                if (setter.getParameterTypes().length != 1)
                    throw new IllegalStateException("Setter method should have 1 parameter only: " + setter);
                type = setter.getParameterTypes()[0];
            }

            Object fieldValue = null;
            try {
                // For a map, the value type is the second type argument, and each entry of the
                // nested group is converted. For example, "limits.max=5" on a Map<String, Integer>
                // field named limits gives {max: 5}.
                if (Map.class.isAssignableFrom(type)) {
                    if (generic == null) throw new IllegalStateException(field + " is not generified");
                    Class actualType = (Class) generic.getActualTypeArguments()[1];
                    Map<String, String> value = (Map) map.get(key);

                    Map<String, Object> valueMap = new HashMap<>();
                    for (String valueKey : value.keySet()) {
                        valueMap.put(valueKey, convertObject(actualType, value.get(valueKey)));
                    }
                    fieldValue = valueMap;
                } else if (List.class.isAssignableFrom(type)) {
                    if (generic == null) throw new IllegalStateException(field + " is not generified");
                    Class actualType = (Class) generic.getActualTypeArguments()[0];
                    String value = (String) map.get(key);

                    List list = new ArrayList();
                    for (String s : value.split(",")) {
                        list.add(convertObject(actualType, s));
                    }
                    fieldValue = list;
                } else {
                    fieldValue = convertObject(type, (String) map.get(key));
                }
                if (field != null) {
                    Reflection.setValue(field, instance, fieldValue);
                } else if (setter != null) {
                    Reflection.invoke(setter, instance, fieldValue);
                }
            } catch (Exception e) {
                log.debug("Unable to update field: " + field + ", with value: " + fieldValue + ", on " + instanceClass, e);
                log.warn("Unable to update field: " + field + ", with value: " + fieldValue + ", on " + instanceClass);
            }

        }


    }

    /**
     * A class with a registered commons-beanutils converter is converted directly. Any other class
     * is passed with the string to DbManager.resolve, as an entity lookup.
     */
    private static <T> T convertObject(Class<T> clazz, String str) {
        if (ConvertUtils.lookup(clazz) != null)
            return (T) ConvertUtils.convert(str, clazz);

        //entity resolution;
        return Kernel.get(DbManager.class).resolve(clazz, str);
    }
}
