/*
 * Stand-in for the platform's ORM: queries over the store. The rows carry the selected fields in
 * order; a field inside an entry gives one row per entry row that the filters match, a reference
 * gives its primary key, multi-language text its text and a date a Timestamp, as a database does.
 */
package kd.bos.orm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.Store;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public RowMeta createRowMeta(String entityName, String fields) {
        return new RowMeta(Arrays.stream(fields.split(",")).map(f -> new Field(f.trim())).toArray(Field[]::new));
    }

    /**
     * The orderBy argument is ignored here, so rows come in the order the store holds the records,
     * while the platform's queryDataSet sorts by it.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        RowMeta rowMeta = createRowMeta(entityName, fields);
        Field[] columns = rowMeta.getFields();
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject record : Store.records(entityName)) {
            String entry = null;
            for (Field column : columns) {
                String head = column.getName().split("\\.")[0];
                if (entry == null && column.getName().contains(".") && record.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> entryRows = entry == null ? Collections.singletonList(null) : record.getDynamicObjectCollection(entry);
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                DynamicObject view = record;
                if (entryRow != null) {
                    view = (DynamicObject) Store.copy(record, true);
                    DynamicObjectCollection only = new DynamicObjectCollection();
                    only.add(entryRow);
                    view.set(entry, only);
                }
                if (QFilter.matches(filters, view)) {
                    Object[] values = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        String name = columns[i].getName();
                        Object v = entry != null && name.startsWith(entry + ".")
                                ? (entryRow == null ? null : entryRow.get(name.substring(entry.length() + 1))) : record.get(name);
                        values[i] = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue()
                                : v instanceof OrmLocaleValue ? v.toString() : v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
                    }
                    rows.add(values);
                }
            }
        }
        return new DataSet(rowMeta, rows);
    }
}
