/*
 * Jobs 26, 28, 29 and 30: supplementary data bills and the summary rows of their analysis model,
 * and the sync schema checks, each run through its operation as the start command runs it.
 */
package kd.macc.iba;

import static kd.macc.iba.AnalysisSystemTest.data;
import static kd.macc.iba.AnalysisSystemTest.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.Main;
import kd.macc.iba.faf.bservice.lock.ModelLock;
import kd.macc.iba.faf.bservice.lock.ModelLockType;

/**
 * The tests start with Ops.run for a fresh store and databases, and use Ops.execute where a step
 * must see the bills, tables and locks left by the step before.
 */
class SupplementaryDataTest {

    /**
     * Template arguments: %1$s is the model's databasetype, %2$s the database route and %3$s the
     * SQL run on that route first. Bill 301 has no qty and bill 302 has no createtime, so each
     * test sees a missing measure and a missing time.
     */
    static final String BILLS = """
        { store: {
            iba_dimension: [ {id: 11, number: 'org', dimensiontype: '1'}, {id: 12, number: 'period', dimensiontype: '1'} ],
            iba_measure: [ {id: 21, number: 'amount'}, {id: 22, number: 'qty'} ],
            iba_analysismodel: [ {id: 100, number: 'M01', databasetype: '%1$s', entitynumber: 'iba_bill_m01',
              dimension_entry: [ {dimension: {$entity: 'iba_dimension', id: 11}, necessity_dim: '1'},
                                 {dimension: {$entity: 'iba_dimension', id: 12}, necessity_dim: '2'} ],
              measure_entry: [ {measure: {$entity: 'iba_measure', id: 21}}, {measure: {$entity: 'iba_measure', id: 22}} ] } ] },
          sql: { %2$s: [ '%3$s' ] },
          plugin: 'kd.macc.iba.bind.CKSupplementaryDataSaveOp', entity: 'iba_bill_m01', operation: 'save',
          data: [ {id: 301, org: {$entity: 'bos_org', id: 1}, period: {$entity: 'iba_analysisperiod', id: 202401}, amount: 10.5,
                   createtime: '2024-01-05 10:00:00'},
                  {id: 302, org: {$entity: 'bos_org', id: 1}, period: {$entity: 'iba_analysisperiod', id: 202402}, amount: 20, qty: 3} ] }
        """;

    /**
     * Holds one column per dimension and measure of model M01, plus id and createtime. It is also
     * created where no summary rows are expected, because sums reads this table and fails when it
     * is absent.
     */
    static final String TABLE = "CREATE TABLE iba_sum_M01 (id BIGINT, org BIGINT, period BIGINT, amount DECIMAL(23,10), "
            + "qty DECIMAL(23,10), createtime TIMESTAMP); ";

    /**
     * %s is the simple name of the delete plug-in class. The data item holds only an id, so bill
     * 301 is loaded from the store as the earlier save left it.
     */
    static final String DELETE = """
        { plugin: 'kd.macc.iba.bind.%s', entity: 'iba_bill_m01', operation: 'delete',
          option: { analysismodel: '100' }, data: [ {id: 301} ] }
        """;

    /** The summary rows without their id and createtime. */
    static String sums(JsonNode out, String route) {
        // Copies the rows so that removing fields leaves out unchanged, because the first test
        // reads id and createtime from the same result afterwards.
        ArrayNode rows = (ArrayNode) out.get("sql").get(route).get("iba_sum_m01").deepCopy();
        // Ids are generated and createtime is set during the run, so they are dropped to keep the
        // expected strings fixed.
        rows.forEach(row -> ((ObjectNode) row).remove(List.of("id", "createtime")));
        // The node's toString does not use Main.JSON's plain-decimal setting, which is why 20
        // appears as 2E+1 in the expected strings.
        return rows.toString().replace("\"", "");
    }

    @Test
    void clickHouseBillsWriteAndNegateSummaryRows() throws Exception {
        JsonNode saved = Ops.run(BILLS.formatted("1", "iba_ck", TABLE));
        assertTrue(saved.get("success").asBoolean(), saved.toString());
        // The save fills createstamp with bill 301's createtime as epoch milliseconds.
        assertEquals(1704448800000L, saved.get("store").get("iba_bill_m01").get(0).get("createstamp").asLong());
        // There is one row per bill, in bill order; bill 301's missing qty is summed as 0.
        assertEquals("[{org:1,period:202401,amount:10.5,qty:0},{org:1,period:202402,amount:2E+1,qty:3}]", sums(saved, "iba_ck"));
        JsonNode first = saved.get("sql").get("iba_ck").get("iba_sum_m01").get(0);
        // Summary ids come from the same id sequence, which the store raises above the stored ids
        // 301 and 302.
        assertTrue(first.get("id").asLong() > 302 && !first.get("createtime").isNull());

        JsonNode deleted = Ops.execute(DELETE.formatted("CKSuppplementaryDataDeleteOp"));
        assertTrue(deleted.get("success").asBoolean(), deleted.toString());
        // On this route the delete appends a negating row for bill 301 (10.5 becomes -10.5) and
        // leaves the rows already written in place.
        assertTrue(sums(deleted, "iba_ck").endsWith("{org:1,period:202401,amount:-10.5,qty:0}]"), sums(deleted, "iba_ck"));
        assertEquals(1, deleted.get("store").get("iba_bill_m01").size());
        // The delete lock on model 100 must be released after a successful delete.
        assertFalse(ModelLock.isLocked(ModelLockType.LOCK_SUPPLEMENTARY_DELETE, 100L));
    }

    @Test
    void aRolledBackSaveDeletesItsNewBillsAndKeepsTheStoredOne() throws Exception {
        // without a summary table the save rolls back; bill 301 was saved before, the other is new
        JsonNode out = Ops.run(BILLS.formatted("1", "iba_ck", "SELECT 1")
                .replace("store: {", "store: { iba_bill_m01: [ {id: 301, amount: 1} ],").replace("{id: 302, ", "{"));
        assertFalse(out.get("success").asBoolean());
        // Only the bill stored beforehand survives the rollback.
        assertEquals(1, out.get("store").get("iba_bill_m01").size());
        assertEquals(301, out.get("store").get("iba_bill_m01").get(0).get("id").asLong());
    }

    @Test
    void defaultModelBillsWriteNoSummaryRow() throws Exception {
        // databasetype "0" with the table present; the table stays empty because no summary rows
        // are written.
        JsonNode out = Ops.run(BILLS.formatted("0", "iba_ck", TABLE));
        assertEquals(2, out.get("store").get("iba_bill_m01").size());
        assertEquals("[]", sums(out, "iba_ck"));
    }

    @Test
    void deleteReducesSummaryRowUnlessModelIsBeingSaved() throws Exception {
        // bill 301 and its summary row have an empty period
        String bills = BILLS.formatted("0", "iba", TABLE + "INSERT INTO iba_sum_M01 VALUES (1, 1, NULL, 30.5, 1, NULL), (2, 1, 202402, 20, 3, NULL)")
                .replace("period: {$entity: 'iba_analysisperiod', id: 202401}", "period: null");
        // Saves with the non-ClickHouse plug-in on route "iba"; the result is not checked, only
        // the bills it stores. As with the default model above, the two inserted rows stay as they
        // are.
        Ops.run(bills.replace("CKSupplementaryDataSaveOp", "SupplementaryDataSaveOp"));
        // a delete that fails inside its transaction (no model named) frees the model again
        assertFalse(Ops.execute(DELETE.formatted("SuppplementaryDataDeleteOp").replace("analysismodel: '100'", "")).get("success").asBoolean());
        assertFalse(ModelLock.isLocked(ModelLockType.LOCK_SUPPLEMENTARY_DELETE, 100L));
        // Holding the save lock on model 100 makes the next delete refuse with the message below:
        // the analysis model is being saved, so delete the supplementary data later.
        ModelLock.tryLock(ModelLockType.LOCK_SAVE_MODEL, 100L);
        try {
            assertEquals(List.of("分析模型正在保存，请稍后再删除补录数据。"), Ops.errors(Ops.execute(DELETE.formatted("SuppplementaryDataDeleteOp"))));
        } finally {
            // Runs even when the assertion fails, so the later delete is not blocked.
            ModelLock.unLock(ModelLockType.LOCK_SAVE_MODEL, 100L);
        }
        JsonNode out = Ops.execute(DELETE.formatted("SuppplementaryDataDeleteOp"));
        assertTrue(out.get("success").asBoolean(), out.toString());
        // The delete lowers the existing row in place: the NULL-period row goes from 30.5 to 30.5
        // - 10.5 = 20, and qty goes from 1 to 1 - 0 = 1. The 202402 row is untouched.
        assertEquals("[{org:1,period:null,amount:2E+1,qty:1},{org:1,period:202402,amount:2E+1,qty:3}]", sums(out, "iba"));
        assertEquals(1, out.get("store").get("iba_bill_m01").size());
    }

    /**
     * Analysis system 1 imports from BCM module 5, and datasource 61 matches it. Datasource 63 is
     * BCM module 7, and 62 has another type. Mapping relation 71 takes dimension 13 as its source.
     * Every dimension row uses select type '1' with a source field.
     */
    static final String SCHEMA = """
        { store: {
            iba_analysissystem: [ {id: 1, importsource: 'BCM', importmodule: 5} ],
            iba_dimension: [ {id: 11, name: 'Org'}, {id: 12, name: 'Period'}, {id: 13, name: 'Product'} ],
            iba_analysismodel: [ {id: 100, analysis_system: {$entity: 'iba_analysissystem', id: 1},
              dimension_entry: [ {dimension: {$entity: 'iba_dimension', id: 11}, necessity_dim: '1'},
                                 {dimension: {$entity: 'iba_dimension', id: 12}, necessity_dim: '2'},
                                 {dimension: {$entity: 'iba_dimension', id: 13}} ] } ],
            iba_datasource: [ {id: 61, datasourcetype: 'BCM', moduleid: 5}, {id: 62, datasourcetype: 'TEMPPORARY'},
                              {id: 63, datasourcetype: 'BCM', moduleid: 7} ],
            iba_mappingrelation: [ {id: 71, sourcedimension: {$entity: 'iba_dimension', id: 13}} ] },
          plugin: 'kd.macc.iba.system.IBASyncDataSchemaSaveOp', entity: 'iba_syncschema', operation: 'save',
          data: [ {datasource: {$entity: 'iba_datasource', id: 61}, analysismodel: {$entity: 'iba_analysismodel', id: 100},
            dimensionmapentry: [ {dimension: {$entity: 'iba_dimension', id: 11}, dimensionselecttype: '1', dimensionfield: 'f_org'},
                                 {dimension: {$entity: 'iba_dimension', id: 12}, dimensionselecttype: '1', dimensionfield: 'f_period'},
                                 {dimension: {$entity: 'iba_dimension', id: 13}, dimensionselecttype: '1', dimensionfield: 'f_product'} ],
            measuremapentry: [ {selecttype: '1', measurefield: 'f_amount'} ] } ] }
        """;

    /**
     * Gives an entry row of the input's data as an ObjectNode, so a test can put or remove fields
     * on it in place.
     */
    static ObjectNode row(ObjectNode input, String entry, int index) {
        return (ObjectNode) data(input).get(entry).get(index);
    }

    @Test
    void syncSchemaChecks() throws Exception {
        // The unchanged schema must save, so each error below comes from the single change made in
        // its lambda.
        assertTrue(Ops.run(SCHEMA).get("success").asBoolean());
        assertEquals(List.of("维度映射内容不能为空，请录入。"), Ops.errors(run(SCHEMA, i -> data(i).putArray("dimensionmapentry"))));
        assertEquals(List.of("度量映射内容为空，请录入。"), Ops.errors(run(SCHEMA, i -> data(i).putArray("measuremapentry"))));
        // Switches to datasource 62 and drops the first row's field. The error names the row's
        // dimension by its name, Org, not by its row number.
        assertEquals(List.of("维度映射分录：“Org”的数据源维度不允许为空。"), Ops.errors(run(SCHEMA, i -> {
            ((ObjectNode) data(i).get("datasource")).put("id", 62);
            row(i, "dimensionmapentry", 0).remove("dimensionfield");
        })));
        // Puts a type '5' measure row with its column list ahead of the type '1' row. The error
        // states that once one measure uses column-to-row, every other measure must be
        // column-to-row or constant.
        assertEquals(List.of("“目标模型度量”的“取值类型”存在“列转行”时，其他“目标模型度量”的“取值类型”只能为“列转行”或“常量”。"),
                Ops.errors(run(SCHEMA, i -> ((ArrayNode) data(i).get("measuremapentry")).insertObject(0)
                        .put("selecttype", "5").put("col2rowtxt", "a,b"))));
        // Module 7 of datasource 63 differs from module 5 of the analysis system, so the import
        // sources do not match.
        assertEquals(List.of("数据源和分析模型中的维度/度量的导入来源体系不一致，请重新选择。"),
                Ops.errors(run(SCHEMA, i -> ((ObjectNode) data(i).get("datasource")).put("id", 63))));
        // a dimension that a mapping relation takes as its source may not be a constant
        assertEquals(List.of("维度映射分录：第3行的“取值类型”不允许为常量。"), Ops.errors(run(SCHEMA, i -> {
            // Points the second row at mapping relation 71 through a "$entity" node, which the
            // start command turns into a reference. The third row, dimension 13, gets type '4',
            // and the error names row 3.
            row(i, "dimensionmapentry", 1).put("dimensionselecttype", "2").set("mappingrelationship",
                    Main.JSON.createObjectNode().put("$entity", "iba_mappingrelation").put("id", 71));
            row(i, "dimensionmapentry", 2).put("dimensionselecttype", "4");
        })));
    }
}
