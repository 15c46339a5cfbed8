/*
 * Checks string-valued fields of an entity against the length limit in their JPA Column
 * annotation. The constructor scans the class once and keeps only fields with a positive length.
 * validate then reads each kept field from an instance and returns one ValidationError per value
 * that is too long, or an empty list when none are.
 */
package com.dorsatec.kernel.db.dao;

import com.dorsatec.utils.Reflection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.persistence.Column;

public class ColumnLengthValidator {

    /**
     * Maps each checked field to its Column annotation, so validate can read the limit without
     * reflecting again.
     */
    private Map<Field, Column> fields = new ConcurrentHashMap<>();

    public ColumnLengthValidator(Class clazz) {
        for(Field field : Reflection.getFields(clazz, Column.class)) {
            Column column = field.getAnnotation(Column.class);
            // Fields with a non-positive length are dropped. An unset length keeps the JPA default
            // of 255 and is still checked.
            if(column.length()>0)
                fields.put(field, column);
        }
    }

    public List<ValidationError> validate(Object o) {
        List<ValidationError> list = new ArrayList<>();
        for(Field field : fields.keySet()) {
            Object value = Reflection.getValue(field, o);
            if(value==null)
                continue;
            // Only CharSequence values are measured, so numbers, dates and other types are never
            // checked. For example, with length 10, "hello world" has 11 characters and produces
            // an error.
            if(value instanceof CharSequence) {
                int length = fields.get(field).length();
                if(value.toString().length()>length)
                    list.add(new ValidationError(field.getName(), " cannot be more than "+length+" characters"));
            }
        }
        return list;
    }
}
