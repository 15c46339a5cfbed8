/*
 * Builds and runs Hibernate Criteria queries for one entity class, with paging, ordering and
 * filters set through fluent setters, and writes results as CSV. list() hands the builder to the
 * DAO: a QueryExecutor DAO runs the whole query itself; any other DAO adjusts the builder through
 * intercept before _list builds the Criteria. count() uses the same filters but no paging or
 * ordering. State lives on the instance, and exporting clears start and limit, so a later list()
 * on the same builder returns every row.
 */
package com.dorsatec.kernel.db;

import com.dorsatec.kernel.db.dao.DAO;
import com.dorsatec.kernel.db.dao.QueryExecutor;
import com.dorsatec.kernel.db.filter.SqlFilter;
import com.dorsatec.kernel.marshal.Exclude;
import com.dorsatec.kernel.marshal.Inline;
import com.dorsatec.utils.Identifiable;
import com.dorsatec.utils.Reflection;
import com.dorsatec.utils.Temp;
import com.dorsatec.utils.Utils;
import com.dorsatec.utils.csv.CSVWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.Transient;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class QueryBuilder<T extends Identifiable> {


    protected String table;
    protected Integer start;
    protected Integer limit;
    /**
     * Filters are joined with AND, except those whose operand is "or", which are gathered into one
     * OR group added as a single term.
     */
    protected List<SqlFilter> filters = new ArrayList<>();
    protected String orderBy;
    protected String orderDir;
    protected String columns = "*";

    private DAO<T> dao;
    protected DbManager db;
    /**
     * Entity class passed to createCriteria; also used to find each filter's field type and the
     * fields exported to CSV.
     */
    protected Class clazz;

    public QueryBuilder(DbManager db, Class cls, DAO dao, String table) {
        this.dao = dao;
        this.db = db;
        this.table = table;
        this.clazz = cls;
    }

    public InputStream exportAsCSV() {
        // The export holds every matching row, whatever page was set.
        limit = null;
        start = null;
        return exportAsCSV(list());
    }

    /**
     * Writes the given rows to a temporary CSV file and returns a stream over it, one column per
     * exportable field, headed by its name. A value whose class has an Inline-annotated field is
     * replaced by that field's value, and null becomes an empty string. IOException is rethrown
     * unchecked.
     */
    public InputStream exportAsCSV(List<T> list) {
        limit = null;
        start = null;
        try {
            File temp = Temp.file("csv");
            List<Field> fields = Reflection.getFields(clazz).stream().filter(QueryBuilder::canExport).collect(Collectors.toList());
            List<String> headers = fields.stream().map(Field::getName).collect(Collectors.toList());
            CSVWriter writer = new CSVWriter(temp, headers.toArray(new String[0]));
            Map<String, String> record = new HashMap<>();
            for (T entity : list) {
                record.clear();
                for (Field field : fields) {
                    Object val = Reflection.getValueByAccessor(field, entity);
                    if (val != null) {
                        // Hibernate.getClass resolves a lazy proxy to its entity class, so the
                        // Inline lookup sees the mapped fields.
                        Class fieldClass = Hibernate.getClass(val);
                        Field inline = Reflection.getField(fieldClass, Inline.class);
                        if (inline != null) {
                            val = Reflection.getValueByAccessor(inline, val);
                        }
                    }

                    record.put(field.getName(), val == null ? "" : val.toString());

                }
                writer.write(record);
            }
            writer.close();
            return new FileInputStream(temp);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }


    }

    /**
     * An Export annotation decides outright, even for static or Transient fields; otherwise
     * serialVersionUID, default_interceptor, handler, names starting with an underscore, static
     * fields and Exclude or Transient fields are left out.
     */
    private static boolean canExport(Field field) {
        Export export = field.getAnnotation(Export.class);
        if (export != null)
            return export.value();
        if ("serialVersionUID".equals(field.getName()) || "default_interceptor".equals(field.getName()) || "handler".equals(field.getName()) || field.getName().startsWith("_"))
            return false;
        if (Modifier.isStatic(field.getModifiers()))
            return false;
        if (field.getAnnotation(Exclude.class) != null)
            return false;
        if (field.getAnnotation(Transient.class) != null)
            return false;
        return true;
    }

    public InputStream exportAsExcel() {
        return null;
    }


    public List<T> list() {
        if (dao instanceof QueryExecutor) {
            return ((QueryExecutor<T>) dao).execute(this);
        }
        dao.intercept(this);
        return _list();
    }


    /**
     * Limit and start are applied only when set. orderBy is split on commas and every column gets
     * the same direction: ascending only when orderDir equals "asc" ignoring case, descending
     * otherwise, including when orderDir is null. Example: orderBy "name,id" with orderDir "ASC"
     * adds asc(name) then asc(id).
     */
    public List<T> _list() {
        Criteria crit = db.createCriteria(clazz);
        if (limit != null)
            crit.setMaxResults(limit);
        if (start != null)
            crit.setFirstResult(start);
        if (!Utils.isEmpty(orderBy)) {
            for (String s : orderBy.split(",")) {
                crit.addOrder("asc".equalsIgnoreCase(orderDir) ? Order.asc(s) : Order.desc(s));
            }
        }
        setFilters(crit);
        return crit.list();
    }

    private void setFilters(Criteria crit) {
        List<Criterion> orList = new ArrayList<>();
        for (SqlFilter filter : filters) {
            // The filter needs the Java type of the entity field it names before getCriteria can
            // build its Criterion.
            filter.setType(Reflection.getField(clazz, filter.getField()).getType());
            if ("or".equalsIgnoreCase(filter.getOperand())) {
                orList.add(filter.getCriteria());
            } else {
                crit.add(filter.getCriteria());
            }
        }
        if (!orList.isEmpty())
            crit.add(getOrCriterion(orList));
    }

    /**
     * Folds the list from its first element into nested Restrictions.or terms. The list must be
     * non-empty, since get(0) throws otherwise; setFilters only calls it with at least one
     * criterion.
     */
    public Criterion getOrCriterion(List<Criterion> list) {
        Criterion o = list.get(0);
        for (int i = 0; i < list.size(); i++) {
            Criterion rhs = list.get(i);
            o = Restrictions.or(o, rhs);
        }
        return o;
    }


    /**
     * Counts rows matching the filters; start, limit and ordering are not applied.
     */
    public Number count() {
        Criteria crit = db.createCriteria(clazz);
        setFilters(crit);
        crit.setProjection(Projections.projectionList()
                .add(Projections.rowCount()));

        return (Number) crit.uniqueResult();
    }


    public String getTable() {
        return table;
    }

    public void setTable(String table) {
        this.table = table;
    }

    /**
     * Fluent setters return this for chaining and write the same fields as the plain setters.
     */
    public QueryBuilder table(String table) {
        setTable(table);
        return this;
    }

    public Integer getStart() {
        return start;
    }

    public void setStart(Integer start) {
        this.start = start;
    }

    public QueryBuilder start(Integer start) {
        setStart(start);
        return this;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public QueryBuilder limit(Integer limit) {
        setLimit(limit);
        return this;
    }

    public List<SqlFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<SqlFilter> filters) {
        this.filters = filters;
    }

    public QueryBuilder filter(SqlFilter filter) {
        filters.add(filter);
        return this;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public QueryBuilder orderBy(String orderBy) {
        setOrderBy(orderBy);
        return this;
    }

    public String getOrderDir() {
        return orderDir;
    }

    public void setOrderDir(String orderDir) {
        this.orderDir = orderDir;
    }

    public QueryBuilder orderDir(String orderDir) {
        setOrderDir(orderDir);
        return this;
    }

    /**
     * Shared builder with no database, class or DAO whose list, count and exports return empty
     * results without running a query.
     */
    public static QueryBuilder NULL = new QueryBuilder(null, null, null, null) {


        @Override
        public List list() {
            return Collections.emptyList();
        }

        @Override
        public Number count() {
            return 0;
        }

        @Override
        public InputStream exportAsCSV() {
            return new ByteArrayInputStream(new byte[0]);
        }

        @Override
        public InputStream exportAsExcel() {
            return new ByteArrayInputStream(new byte[0]);
        }
    };

}
