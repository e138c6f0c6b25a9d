/*
 * Jobs 17 to 25: analysis models, get-value models, analysis systems, dimensions and measures,
 * each run through its operation as the start command runs it.
 */
package kd.macc.iba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.Main;
import kd.macc.iba.faf.bservice.lock.ModelLock;
import kd.macc.iba.faf.bservice.lock.ModelLockType;

/**
 * Each test builds a JSON job of stored records, SQL tables, a plugin, an entity, an operation and
 * data records, runs it, and checks the returned success flag, error list, message, store or SQL
 * tables.
 */
class AnalysisSystemTest {

    /**
     * Model 100 uses dimensions 11, 12 and 13 as its three necessary dimensions, with
     * necessity_dim 1, 2 and 3 for org, period and account, plus measure 21. Its summary table
     * iba_sum_M01 already exists with a column oldcol that the model lacks, so the save must
     * change the table. Several refusal cases edit one of these values, such as dimension 12's
     * type or the database type.
     */
    static final String MODEL = """
        { store: {
            bos_entityobject: [ {id: 'bos_org', number: 'bos_org'}, {id: 'iba_analysisperiod', number: 'iba_analysisperiod'},
                                {id: 'bd_accountview', number: 'bd_accountview'} ],
            iba_analysissystem: [ {id: 1, number: 'S1'} ],
            iba_dimension: [
              {id: 11, number: 'org', name: 'Org', dimensiontype: '1', dimensionsource: {$entity: 'bos_entityobject', id: 'bos_org'}},
              {id: 12, number: 'period', name: 'Period', dimensiontype: '1',
               dimensionsource: {$entity: 'bos_entityobject', id: 'iba_analysisperiod'}},
              {id: 13, number: 'account', name: 'Account', dimensiontype: '1', group: {$entity: 'bd_accounttable', id: 1},
               dimensionsource: {$entity: 'bos_entityobject', id: 'bd_accountview'}} ],
            iba_measure: [ {id: 21, number: 'value', measuretype: '1'} ] },
          sql: { iba: [ 'CREATE TABLE iba_sum_M01 (id BIGINT, oldcol VARCHAR(10))' ] },
          plugin: 'kd.macc.iba.system.IBAAnalysisModelSaveOp', entity: 'iba_analysismodel', operation: 'save',
          data: [ {id: 100, number: 'M01', databasetype: '0', analysis_system: {$entity: 'iba_analysissystem', id: 1},
            dimension_entry: [
              {dimension: {$entity: 'iba_dimension', id: 11}, necessity_dim: '1', field_number_tag: 'org'},
              {dimension: {$entity: 'iba_dimension', id: 12}, necessity_dim: '2', field_number_tag: 'period'},
              {dimension: {$entity: 'iba_dimension', id: 13}, necessity_dim: '3', field_number_tag: 'account'} ],
            measure_entry: [ {measure: {$entity: 'iba_measure', id: 21}} ] } ] }
        """;

    /**
     * Parses the fixture again on every call, so the change lambda edits only this copy and the
     * shared constants stay intact for the following cases.
     */
    static JsonNode run(String json, Consumer<ObjectNode> change) throws Exception {
        ObjectNode input = (ObjectNode) Main.JSON.readTree(json);
        change.accept(input);
        return Main.run(input);
    }

    /**
     * Returns the first data record, which is the object the operation acts on; the fixtures
     * always carry at least one.
     */
    static ObjectNode data(ObjectNode input) {
        return (ObjectNode) input.get("data").get(0);
    }

    /**
     * Returns the live store array of the entity, so edits to it change the job's stored records;
     * it is null when the store has no such entity.
     */
    static ArrayNode stored(ObjectNode input, String entity) {
        return (ArrayNode) input.get("store").get(entity);
    }

    /**
     * The save rebuilds iba_sum_M01 with the model's columns in entry order and removes oldcol.
     * That leaves ID, ORG, PERIOD, ACCOUNT, VALUE and CREATETIME, in upper case. Both checks also
     * require the save lock of model 100 to be free afterwards.
     */
    @Test
    void modelSaveBuildsSummaryTableAndFreesLock() throws Exception {
        JsonNode out = Ops.run(MODEL);
        assertTrue(out.get("success").asBoolean(), out.toString());
        // The absence of oldcol shows that ModelSaveRecyleCheckTask ran, since it drops every
        // column not in the model and then frees the lock.
        assertEquals(List.of("ID", "ORG", "PERIOD", "ACCOUNT", "VALUE", "CREATETIME"), Ops.columns("iba", "IBA_SUM_M01"));
        assertFalse(ModelLock.isLocked(ModelLockType.LOCK_SAVE_MODEL, 100L));
        // saved again with no table change: the lock is freed at once
        assertTrue(Ops.execute(MODEL).get("success").asBoolean());
        assertFalse(ModelLock.isLocked(ModelLockType.LOCK_SAVE_MODEL, 100L));
    }

    /**
     * Each case changes one thing in a fresh copy of MODEL and expects exactly one refusal.
     */
    @Test
    void modelSaveRefusals() throws Exception {
        // Removing entry 2, the account dimension with necessity 3, makes the message name the
        // missing necessary role rather than the dimension's own name "Account".
        assertEquals(List.of("请在维度分录中选择模型必要维度“会计科目”。"),
                Ops.errors(run(MODEL, i -> ((ArrayNode) data(i).get("dimension_entry")).remove(2))));
        // Appending a deep copy of entry 2 puts the account dimension twice in the dimension
        // entry, which is refused as duplicate rows.
        assertEquals(List.of("维度分录中不允许存在重复的数据。"), Ops.errors(run(MODEL,
                i -> ((ArrayNode) data(i).get("dimension_entry")).add(data(i).get("dimension_entry").get(2).deepCopy()))));
        // Measure 22 is computed (measuretype 2) from measure 23, which the measure entry lacks,
        // so the new second measure row is refused.
        assertEquals(List.of("第2行度量分录：请将该计算型度量中的计算度量添加到度量分录中。"), Ops.errors(run(MODEL, i -> {
            stored(i, "iba_measure").add(Main.JSON.createObjectNode().put("id", 22).put("number", "ratio").put("measuretype", "2")
                    .<ObjectNode>set("measure", Main.JSON.createObjectNode().put("$entity", "iba_measure").put("id", 23))
                    .set("dimension", Main.JSON.createObjectNode().put("$entity", "iba_dimension").put("id", 11)));
            ((ArrayNode) data(i).get("measure_entry")).addObject().putObject("measure").put("$entity", "iba_measure").put("id", 22);
        })));
        // Entry 1 of the stored dimensions is period dimension 12. Setting its type to 4 while the
        // database type is 1 is refused with the message for the ClickHouse store.
        assertEquals(List.of("“数据库类型”为 ClickHouse库时，模型必要维度“时间/期间”的维度类型不支持时间类型。"), Ops.errors(run(MODEL, i -> {
            ((ObjectNode) stored(i, "iba_dimension").get(1)).put("dimensiontype", "4");
            data(i).put("databasetype", "1");
        })));
        // With importsource set, ModelFieldsValidator collects "ACC" from measure 21. Account
        // dimension 13 carries the same importdimension, so the check returns ["Account"] from the
        // dimension's name field.
        assertEquals(List.of("维度“Account”不允许在同一分析模型的维度和度量中同时存在，请重新选择。"), Ops.errors(run(MODEL, i -> {
            ((ObjectNode) stored(i, "iba_analysissystem").get(0)).put("importsource", "BCM");
            ((ObjectNode) stored(i, "iba_dimension").get(2)).put("importdimension", "ACC");
            ((ObjectNode) stored(i, "iba_measure").get(0)).put("importdimension", "ACC");
        })));
        // A second data record makes the whole job fail with this message instead of per-record
        // errors.
        JsonNode two = run(MODEL, i -> ((ArrayNode) i.get("data")).add(data(i).deepCopy().put("id", 101).put("number", "M02")));
        assertEquals("not support save multi object.", two.get("message").asText());
    }

    /**
     * Model 100 has database type 1 and a summary table in both the iba and iba_ck stores.
     * Deleting it drops both tables and leaves model 101 and its table untouched.
     */
    @Test
    void modelDeleteDropsTablesOnBothRoutes() throws Exception {
        JsonNode out = Ops.run("""
            { store: { iba_analysismodel: [ {id: 100, number: 'M01', databasetype: '1'}, {id: 101, number: 'M02'} ] },
              sql: { iba: [ 'CREATE TABLE iba_sum_M01 (id BIGINT)', 'CREATE TABLE iba_sum_M02 (id BIGINT)' ],
                     iba_ck: [ 'CREATE TABLE iba_sum_M01 (id BIGINT)' ] },
              plugin: 'kd.macc.iba.system.IBAAnalysisModelDeleteOp', entity: 'iba_analysismodel', operation: 'delete',
              data: [ {id: 100} ] }
            """);
        // Tables are listed by lower-case name with their rows, so iba keeps only the empty
        // iba_sum_m02 and iba_ck is left with no table.
        assertEquals("{\"iba\":{\"iba_sum_m02\":[]},\"iba_ck\":{}}", out.get("sql").toString());
        assertEquals(1, out.get("store").get("iba_analysismodel").size());
    }

    /**
     * The get-value model 200 reads records from iba_src. Its table iba_dyvM01 exists with only id
     * and org and holds the row (9, 9). Dimension 14, color, has no column yet and its entry row
     * has no qingdimension.
     */
    static final String GETV = """
        { store: { iba_dimension: [ {id: 11, number: 'org', dimensiontype: '1'}, {id: 14, number: 'color', dimensiontype: '3'} ],
            iba_src: [ {id: 501, org: {$entity: 'bos_org', id: 1}, color: 'red'}, {id: 502, org: {$entity: 'bos_org', id: 2}} ] },
          sql: { iba: [ 'CREATE TABLE iba_dyvM01 (id BIGINT, org BIGINT)', 'INSERT INTO iba_dyvM01 VALUES (9, 9)' ] },
          plugin: 'kd.macc.iba.system.GetValueModelSaveOp', entity: 'iba_getvaluemodel', operation: 'save',
          data: [ {id: 200, number: 'M01', sourcedatatype: '0', sourceentity: 'iba_src', lastsynctime: '2024-05-01',
            dimensionentry: [ {dimension: {$entity: 'iba_dimension', id: 11}, qingdimension: 'q_org'},
                              {dimension: {$entity: 'iba_dimension', id: 14}} ] } ] }
        """;

    /**
     * Saving must add the color column and clear lastsynctime. A second save with no table change
     * keeps the stored time.
     */
    @Test
    void getValueModelSaveChangesTable() throws Exception {
        JsonNode saved = Ops.run(GETV).get("store").get("iba_getvaluemodel").get(0);
        assertEquals("iba_dyvM01", saved.get("tablenumber").asText());
        // The table changed, so the stored sync time is cleared.
        assertTrue(saved.get("lastsynctime").isNull());
        assertEquals(List.of("ID", "ORG", "COLOR"), Ops.columns("iba", "IBA_DYVM01"));
        // unchanged table: lastsynctime stays
        assertEquals("2024-05-01", Ops.execute(GETV).get("store").get("iba_getvaluemodel").get(0).get("lastsynctime").asText());
        // With source data type 1 the dimension entry check reports an empty source dimension.
        assertEquals(List.of("维度定义分录：“来源维度”不允许为空。"), Ops.errors(run(GETV, i -> data(i).put("sourcedatatype", "1"))));
    }

    /**
     * The first save builds the table; the sync then replaces its rows with the iba_src records.
     */
    @Test
    void getValueModelSyncFillsTable() throws Exception {
        Ops.run(GETV);
        JsonNode out = Ops.execute("""
            { plugin: 'kd.macc.iba.system.GetValueModelSyncDataOp', entity: 'iba_getvaluemodel', operation: 'syncdata',
              optype: 'save', data: [ {id: 200} ] }
            """);
        // The old (9, 9) row is gone, org is stored as the referenced id, and record 502 without a
        // color gets null.
        assertEquals("[{\"id\":501,\"org\":1,\"color\":\"red\"},{\"id\":502,\"org\":2,\"color\":null}]",
                out.get("sql").get("iba").get("iba_dyvm01").toString());
        assertFalse(out.get("store").get("iba_getvaluemodel").get(0).get("lastsynctime").isNull());
        // This job syncs straight from the fixture with source data type 1, without a prior save.
        JsonNode refused = run(GETV, i -> {
            i.put("plugin", "kd.macc.iba.system.GetValueModelSyncDataOp").put("operation", "syncdata");
            data(i).put("sourcedatatype", "1");
        });
        assertEquals(List.of("this model not support sync data."), Ops.errors(refused));
        // The refused sync leaves the table exactly as the fixture SQL built it.
        assertEquals("[{\"id\":9,\"org\":9}]", refused.get("sql").get("iba").get("iba_dyvm01").toString());
    }

    /**
     * Number A_1 passes and 1A fails because it starts with a digit. The 18-letter number passes
     * when bytemplate is false and gets one error when it is true.
     */
    @Test
    void analysisSystemNumberRule() throws Exception {
        String system = """
            { plugin: 'kd.macc.iba.system.IBAAnalysisSystemSaveOp', entity: 'iba_analysissystem', operation: 'save',
              option: { bytemplate: '%s' }, data: [ {number: '%s'} ] }
            """;
        assertTrue(Ops.run(system.formatted("false", "A_1")).get("success").asBoolean());
        assertEquals(List.of("编号必须由字母、下划线或数字组成，且第一个字符必须为字母，总长度在19个字符以内。"),
                Ops.errors(Ops.run(system.formatted("false", "1A"))));
        assertTrue(Ops.run(system.formatted("false", "ABCDEFGHIJKLMNOPQR")).get("success").asBoolean());
        assertEquals(1, Ops.errors(Ops.run(system.formatted("true", "ABCDEFGHIJKLMNOPQR"))).size());
    }

    /**
     * Dimension 31 of system 1 is used by model 100 and stored with the display fields name and
     * number. The saved data adds createtime. Measure 21 of system 1 is numbered amount, and
     * bd_noname records have no name.
     */
    static final String DIMENSION = """
        { store: {
            iba_analysissystem: [ {id: 1, number: 'S1'}, {id: 2, number: 'S2'} ],
            bos_entityobject: [ {id: 'bd_material', number: 'bd_material'}, {id: 'bd_noname', number: 'bd_noname'} ],
            bd_material: [ {id: 1, number: 'MAT1', name: 'Steel'} ], bd_noname: [ {id: 1, number: 'X1'} ],
            iba_measure: [ {id: 21, number: 'amount', system: {$entity: 'iba_analysissystem', id: 1}} ],
            iba_dimension: [ {id: 31, number: 'mat', system: {$entity: 'iba_analysissystem', id: 1}, dimensiontype: '1',
              dimensionsource: {$entity: 'bos_entityobject', id: 'bd_material'},
              dimensionentryentity: [ {fieldnumber: 'name'}, {fieldnumber: 'number'} ]} ],
            iba_analysismodel: [ {id: 100, dimension_entry: [ {dimension: {$entity: 'iba_dimension', id: 31}} ]} ] },
          plugin: 'kd.macc.iba.system.IBADimensionSaveOp', entity: 'iba_dimension', operation: 'save',
          data: [ {id: 31, number: 'mat', system: {$entity: 'iba_analysissystem', id: 1}, dimensiontype: '1',
            dimensionsource: {$entity: 'bos_entityobject', id: 'bd_material'},
            dimensionentryentity: [ {fieldnumber: 'name'}, {fieldnumber: 'number'}, {fieldnumber: 'createtime'} ]} ] }
        """;

    /**
     * Only adding a display field to the referenced dimension passes; every other case is refused.
     */
    @Test
    void dimensionSaveChecks() throws Exception {
        assertTrue(Ops.run(DIMENSION).get("success").asBoolean());
        // With id 0 the record is new, and its number amount collides with the measure of the same
        // system, so dimensions and measures share numbers within a system.
        assertEquals(List.of("“编号”已存在。"), Ops.errors(run(DIMENSION, i -> data(i).put("id", 0).put("number", "amount"))));
        assertEquals(List.of("请按要求填写“字段值”。"),
                Ops.errors(run(DIMENSION, i -> data(i).put("id", 0).put("number", "m2").put("typefield", "group"))));
        // Model 100 uses dimension 31, so changing its type is refused.
        assertEquals(List.of("维度已被引用，不能修改基本信息。"), Ops.errors(run(DIMENSION, i -> data(i).put("dimensiontype", "2"))));
        // Removing the name display field of the used dimension is refused, while adding
        // createtime passed.
        assertEquals(List.of("当前维度已被引用，分析模型显示字段允许新增，不允许删除。"),
                Ops.errors(run(DIMENSION, i -> ((ArrayNode) data(i).get("dimensionentryentity")).remove(0))));
        assertEquals(List.of("该基础资料没有name属性，暂不支持配置对应的维度。"), Ops.errors(run(DIMENSION,
                i -> data(i).put("id", 0).<ObjectNode>set("dimensionsource",
                        Main.JSON.createObjectNode().put("$entity", "bos_entityobject").put("id", "bd_noname")))));
    }

    /**
     * The dimension pass and the measure pass run the same job, with %1$s giving the plugin name
     * part and %2$s the entity.
     */
    @Test
    void presetDimensionsAndMeasuresAreKept() throws Exception {
        for (String kind : new String[] {"Dimension:iba_dimension:维度", "Measure:iba_measure:度量"}) {
            String[] k = kind.split(":");
            JsonNode out = Ops.run("""
                { store: { %2$s: [ {id: 41, isdefault: true}, {id: 42, isdefault: false} ] },
                  plugin: 'kd.macc.iba.system.IBA%1$sDeleteOp', entity: '%2$s', operation: 'delete', data: [ {id: 41}, {id: 42} ] }
                """.formatted(k[0], k[1]));
            // Only preset record 41 is refused, so a single error comes back.
            assertEquals(List.of("预置" + k[2] + "不能被删除。"), Ops.errors(out));
            // Record 42, which is not preset, is deleted while 41 stays.
            assertEquals("[{\"id\":41,\"isdefault\":true}]", out.get("store").get(k[1]).toString());
        }
    }

    @Test
    void measureNumberAgainstDimensionsOfItsSystem() throws Exception {
        // Measure 51 shares the number org with a dimension of system 1 and is refused. Measure 52
        // belongs to system 2 and is saved, so it alone is stored.
        JsonNode out = Ops.run("""
            { store: { iba_dimension: [ {id: 11, number: 'org', system: {$entity: 'iba_analysissystem', id: 1}} ] },
              plugin: 'kd.macc.iba.system.IBAMeasureSaveOp', entity: 'iba_measure', operation: 'save',
              data: [ {id: 51, number: 'org', system: {$entity: 'iba_analysissystem', id: 1}},
                      {id: 52, number: 'org', system: {$entity: 'iba_analysissystem', id: 2}} ] }
            """);
        assertEquals(List.of("“编号”已存在。"), Ops.errors(out));
        assertEquals(52, out.get("store").get("iba_measure").get(0).get("id").asInt());
    }
}
