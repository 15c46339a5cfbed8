/*
 * Turns a bean into JSON object text. It reflects over the bean's public fields once, at
 * construction, and keeps a labelled marshaller for each one. When marshalling, each non-null
 * value is read directly or through an accessor, marshalled with a cloned context, and joined as
 * "name" : value pairs inside braces. A bean can instead collapse to a single value through an
 * @Inline field or method when the context asks for inline output. Nested marshallers built here
 * share the context's set of visited classes.
 */
package com.dorsatec.kernel.marshall;

import com.dorsatec.kernel.Kernel;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.kernel.marshal.MarshallContext;
import com.dorsatec.kernel.marshal.Marshaller;
import com.dorsatec.utils.Reflection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BeanMarshaller implements Marshaller {

    private static final Logger log = LoggerFactory.getLogger(BeanMarshaller.class);
    private Marshaller inlineMarshaller;

    /**
     * Pairs one field with the marshaller for its declared type and prefixes the output with the
     * quoted field name.
     */
    private static class LabelMarshaller implements Marshaller {

        private String label;

        private Field field;

        private Marshaller marshaller;

        private LabelMarshaller(Field field, boolean inlineOnly, MarshallContext ctx) {
            this.label = field.getName();
            this.field = field;
            this.marshaller = MarshallFactory.getMarshaller(field.getType(), inlineOnly, ctx);
        }

        @Override
        public Object marshall(Object o, MarshallContext ctx) {
            // For a field named id holding 7, with the primitive marshaller, this yields "id" : 7.
            return "\"" + label + "\" : " + marshaller.marshall(o, ctx);
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public Field getField() {
            return field;
        }

        public void setField(Field field) {
            this.field = field;
        }

        public Marshaller getMarshaller() {
            return marshaller;
        }

        public void setMarshaller(Marshaller marshaller) {
            this.marshaller = marshaller;
        }
    }

    private List<LabelMarshaller> fields = new ArrayList<LabelMarshaller>();

    private Set<String> excludes;

    private Set<String> includes;

    private Class clazz;

    public BeanMarshaller(Class clazz) {

        this(clazz, false, new MarshallContext());
    }

    public BeanMarshaller(Class clazz, boolean inlineOnly, MarshallContext ctx) {
        this.clazz = clazz;
        Field inlineField = Reflection.getField(clazz, Inline.class);
        if (inlineField != null && inlineField.getAnnotation(Inline.class).value()) {
            inlineMarshaller = new InlineFieldMarshaller(inlineField);
        }

        // Methods are checked after the field, so an @Inline method replaces an inline field
        // marshaller, and only the first method returned is used.
        List<Method> inlineMethods = Reflection.getMethods(clazz, Inline.class);
        if (!inlineMethods.isEmpty()) {
            inlineMarshaller = new InlineMethodMarshaller(inlineMethods.get(0));
        }
        // In inline-only mode no field marshallers are built, so the object form of such an
        // instance is just {}.
        if (inlineOnly) {
            return;
        }
        List<Field> tempfields = Reflection.getFields(clazz);
        // The fields' marshallers see this class as visited, so a type that refers back to it ends.
        ctx.getClazz().add(clazz);

        for (Field field : tempfields) {

            if (field.isAnnotationPresent(Exclude.class)) {
                continue;
            }


            // Excluded and non-public fields never get a marshaller, so they never appear in the
            // output.
            if (!Reflection.isPublic(field)) {
                continue;
            }
            // self-referencing or already visited types are only marshalled inline to avoid endless recursion
            if ((!clazz.equals(field.getType())) && (!ctx.getClazz().contains(field.getType()))) {

                Inline inline = field.getAnnotation(Inline.class);
                if (inline != null) {
                    ctx.setInline(inline.value());
                }
                fields.add(new LabelMarshaller(field, false, ctx));
            } else {
                fields.add(new LabelMarshaller(field, true, ctx));
            }
        }
    }


    @Override
    public Object marshall(Object o, MarshallContext ctx) {

        // Inline output needs both the context flag and an inline marshaller; otherwise the full
        // object is written.
        if (ctx.isInline() && inlineMarshaller != null) {
            return inlineMarshaller.marshall(o, ctx);
        }
        ctx.getClazz().add(clazz);
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        int count = 0;
        for (int i = 0; i < fields.size(); i++) {
            Object fieldVal;
            Field field = fields.get(i).getField();
            if (Modifier.isPublic(field.getModifiers())) {
                fieldVal = Reflection.getValue(field, o);
            } else {
                // Fields that are not public by their modifiers are read through their accessor.
                // Without an accessor, the field is logged and skipped, and the log line carries
                // the request URL when a request is available.
                Method accessor = Reflection.getAccessor(fields.get(i).getField());
                if (accessor == null) {

                    if (log.isWarnEnabled()) {
                        HttpServletRequest req = Kernel.safeGet(HttpServletRequest.class);
                        if (req == null) {
                            log.warn("Unable to find accessor: " + fields.get(i).getField() + "," + o);
                        } else {
                            log.warn("Unable to find accessor: " + fields.get(i).getField() + "," + o + " -> " + req.getRequestURL());
                        }
                    }
                    continue;
                }
                fieldVal = Reflection.invoke(accessor, o);
            }
            // Null values are left out entirely, and count only advances for written pairs, so
            // separators never lead or double up.
            if (fieldVal != null) {
                if (count > 0) {
                    builder.append(",\n");
                }
                MarshallContext clone = ctx.cloneCtx();
                Inline inline = fields.get(i).getField().getAnnotation(Inline.class);
                // Each child gets its own copy of the context, inline by default unless its
                // @Inline annotation says false, so a nested bean with an inline marshaller
                // collapses to that single value.
                clone.setInline(inline == null ? true : inline.value());
                builder.append(fields.get(i).marshall(fieldVal, clone));
                count++;
            }

        }
        builder.append("}");

        return builder.toString();
    }

}
