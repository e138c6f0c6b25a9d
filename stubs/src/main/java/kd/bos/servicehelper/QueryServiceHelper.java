/*
 * Stand-in for the platform's QueryServiceHelper: queries over the store.
 */
package kd.bos.servicehelper;

import kd.bos.Store;
import kd.bos.algo.DataSet;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static boolean exists(String entityName, QFilter[] filters) {
        return Store.records(entityName).stream().anyMatch(r -> QFilter.matches(filters, r));
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters, String orderBy) {
        return ORM.create().queryDataSet(algoKey, entityName, fields, filters, orderBy);
    }
}
