/*
 * Turns a JSON filter description into a configured SqlFilter subclass, found by its "type" key in
 * a shared type table. The table is filled once, when the class initializes: first the built-in
 * types, then each class carrying @FilterFor, so an annotated class replaces a built-in of the
 * same name. registerFilter can add or replace entries later. get creates the class through
 * Reflection and copies field, comparison, operand and the value or values from the JSON.
 */
package com.dorsatec.kernel.db.filter;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.utils.Reflection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a {@link SqlFilter} from json.
 * 
 */
public class SqlFilterFactory {
    private static final Logger log = LoggerFactory.getLogger(SqlFilterFactory.class);
    /**
     * Maps a type name to its filter class; a ConcurrentHashMap, so lookups and registerFilter
     * calls need no extra locking.
     */
    private static Map<String, Class> filterTypes;

    static {
        filterTypes = new ConcurrentHashMap<String, Class>();
        filterTypes.put("string", StringFilter.class);
        filterTypes.put("list", ListFilter.class);
        filterTypes.put("date", DateFilter.class);
        filterTypes.put("numeric", NumericFilter.class);
        // "numeric" and "number" are aliases for the same class.
        filterTypes.put("number", NumericFilter.class);
        filterTypes.put("enum", EnumFilter.class);
        filterTypes.put("boolean", BooleanFilter.class);
        filterTypes.put("null", NullFilter.class);

        // Runs during class initialization, so Kernel.instance() must already work before this
        // class is first used.
        for (Class clz : Kernel.instance().usesAnnotation(FilterFor.class)) {
            FilterFor filterFor = (FilterFor) clz.getAnnotation(FilterFor.class);
            log.debug("Added filter {} for {}", clz, filterFor.value());
            filterTypes.put(filterFor.value(), clz);
        }
    }

    private SqlFilterFactory() {
    }

    public static void registerFilter(String type, Class clazz) {
        filterTypes.put(type, clazz);
    }

    /**
     * Creates a new {@link SqlFilter} from json.
     * 
     * <pre>
     * {
     * "comparison": "contains",
     * "operand": "Not",
     * "type": "string",
     * "value": "test",
     * "field": "location"
     * }
     * </pre>
     */
    public static SqlFilter get(JSONObject json) {

        // getString throws if "type" is missing; the other keys use optString, which defaults to
        // an empty string.
        String type = json.getString("type");
        // requires no args constructor
        Class clz = filterTypes.get(type);
        if (clz == null) {
            throw new IllegalArgumentException("Unknown type: " + type);
        }
        SqlFilter filter = (SqlFilter) Reflection.create(clz);
        filter.setField(json.optString("field"));
        filter.setComparison(json.optString("comparison"));
        filter.setOperand(json.optString("operand"));
        // Strings, numbers and booleans become the single value as text, and each element of a
        // JSON array is added to values as text, so [1,2] gives "1" and "2". Any other value,
        // including a missing one, leaves both unset.
        Object value = json.opt("value");
        if (value instanceof String) {
            filter.setValue((String) value);
        } else if (value instanceof Number) {
        	filter.setValue(value.toString());
		} else if (value instanceof Boolean) {
			filter.setValue(value.toString());
        } else if (value instanceof JSONArray) {
            JSONArray values = (JSONArray) value;
            for (int j = 0; j < values.length(); j++) {
                filter.addValue(values.optString(j));
            }
        }

        return filter;
    }

}
