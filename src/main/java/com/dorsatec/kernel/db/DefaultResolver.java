/*
 * Turns a loose value, usually a string, into an instance of a given class. It tries a static
 * valueOf, then a database lookup by an @Inline or @Id field, then a String constructor. The
 * constructor finds these once per class and throws at once if there are none; resolve then tries
 * them in a fixed order.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.persistence.Id;

import org.apache.commons.beanutils.ConvertUtils;

public class DefaultResolver implements Resolver {

    private Method valueOf;
    private Constructor constructor;
    
    private String fieldSearch;
    private DbManager db;
    private Class fieldType;
    private Class clazz;
    public DefaultResolver(Class clazz) {
    	
    	this.clazz = clazz;
        db = Kernel.get(DbManager.class);
        Field field = Reflection.getField(clazz, Inline.class);
        if (field == null) {
        	field = Reflection.getField(clazz, Id.class);
        }
        if (field != null) {
            this.fieldSearch = field.getName();
            this.fieldType = field.getType();
        }

        // valueOf is looked up only when there is no String constructor. A class with both
        // therefore resolves through the field query or the constructor, never through valueOf.
        constructor = Reflection.getConstructor(clazz, String.class);
        if (constructor == null) {
            valueOf = Reflection.getMethod(clazz, "valueOf");
        }
        if (valueOf == null && field == null && constructor == null) {
            throw new IllegalStateException("no static valueOf() method, @Inline field, @Id field or Constructor(String.class) defined in " + clazz.getName());
        }
    }

    public static boolean canResolve(Class clazz) {
    	
        return Reflection.getMethod(clazz, "valueOf") != null ||
               Reflection.getField(clazz, Inline.class) != null;
    }

    public Object resolve(Object obj) {
    	
        // Empty input gives null, and an object that is already an instance of the class is
        // returned unchanged.
        if (Utils.isEmpty(obj)) {
        	return null;
        }
        if (clazz.isInstance(obj)) {
        	return obj;
        }
        if (valueOf != null) {
	        Object o = null;
            // A failure of the direct call is swallowed; a null result then leads to a retry with
            // Utils.fromReadableString of the text, and any exception from that retry is passed
            // on.
            try {
            	o = Reflection.invokeStatic(valueOf, obj);
            } catch (Exception e) {
            	
            }
            if (o == null) {
            	return Reflection.invokeStatic(valueOf, Utils.fromReadableString(obj.toString()));
            }
            return o;
        }
        if (fieldSearch != null) {
            // Example: with @Id Long id and input "42", ConvertUtils turns "42" into Long 42 and
            // the query looks for the entity whose id = 42.
            return db.firstResult(clazz, "FROM " + clazz.getName() + " WHERE " + fieldSearch + " = :val", "val", ConvertUtils.convert(obj.toString(), fieldType));
        }
        if (constructor != null) {
        	return Reflection.construct(constructor, obj.toString());
        }
        throw new IllegalStateException("no static valueOf() method or @Inline field defined in " + clazz.getName());
    }

}
