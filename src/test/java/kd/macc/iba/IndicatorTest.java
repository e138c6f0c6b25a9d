/*
 * Tests of the indicator jobs: saving a semantic indicator (agent index), an index, an index model
 * and an index model schema, and deleting an index model, each run as the start command runs it.
 */
package kd.macc.iba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.Main;
import kd.macc.iba.faf.bservice.lock.IndexModelLockType;
import kd.macc.iba.faf.bservice.lock.ModelLock;

/**
 * Builds operation input by parsing a fixed JSON template and letting a Consumer edit its first
 * data entity, so each case differs from a passing baseline by one change. The input then runs
 * through Main.run, and the test checks the success flag, the printed data and store, or the error
 * texts. DIMENSIONS supplies four dimensions: the first three come from the org, period and
 * material entity objects, and the fourth shares the material source; both AGENT_INDEX and
 * INDEX_MODEL include it. The index model cases also read table columns through Ops.columns and
 * the save lock through ModelLock. One case calls Main.execute so it can go on from the store and
 * database left by the run before it.
 */
class IndicatorTest {

    /**
     * Dimension 14, 'other', shares its material source with dimension 13 but is not part of model
     * M1, which the out-of-range dimension case depends on.
     */
    private static final String DIMENSIONS = """
            bos_entityobject: [{id: 1, number: 'bos_org'}, {id: 2, number: 'iba_analysisperiod'}, {id: 3, number: 'bd_material'}],
            bd_material: [{id: 501, number: 'MAT1'}],
            iba_dimension: [
              {id: 11, number: 'org', dimensiontype: '1', dimensionsource: {$entity: 'bos_entityobject', id: 1}},
              {id: 12, number: 'period', dimensiontype: '1', dimensionsource: {$entity: 'bos_entityobject', id: 2}},
              {id: 13, number: 'material', dimensiontype: '1', dimensionsource: {$entity: 'bos_entityobject', id: 3}},
              {id: 14, number: 'other', dimensiontype: '1', dimensionsource: {$entity: 'bos_entityobject', id: 3}}]""";

    /**
     * Describes a passing save of agent index AI1. Index 31 sits on model M1, whose dimensions are
     * 11 with necessity '1', 12 with necessity '2' and 13 with none, matching the dimnesstype of
     * each dimentry row. The six derived rows carry types '1' to '6', and dimension 13 has default
     * member '501', the id of stored material MAT1. The stored indicator AI0 'Stored' and the
     * scene 'Scene one' are there to supply clashing numbers and names.
     */
    private static final String AGENT_INDEX = "{store: {" + DIMENSIONS + """
            ,
              iba_analysismodel: [{id: 21, number: 'M1', dimension_entry: [
                {dimension: {$entity: 'iba_dimension', id: 11}, necessity_dim: '1'},
                {dimension: {$entity: 'iba_dimension', id: 12}, necessity_dim: '2'},
                {dimension: {$entity: 'iba_dimension', id: 13}}]}],
              iba_index: [{id: 31, number: 'IDX1', modeltype: '0', model: {$entity: 'iba_analysismodel', id: 21}}],
              iba_agent_anascene: [{id: 41, number: 'S1', name: 'Scene one'}],
              iba_agentindex: [{id: 51, number: 'AI0', name: 'Stored', entryentity: [{deriveindex: 'AI0_1', deriveindexname: 'Stored YoY'}]}]},
             plugin: 'kd.macc.iba.fas.AgentIndexSaveOp', entity: 'iba_agentindex', operation: 'save',
             data: [{number: 'AI1', name: 'Revenue', thresholdvalue: '12.5%', mulaspect: false,
               fasindex: {$entity: 'iba_index', id: 31},
               indexentry: [{index_fasindex: {$entity: 'iba_index', id: 31},
                 index_analysisscene: [{fbasedataid: {$entity: 'iba_agent_anascene', id: 41}}]}],
               entryentity: [
                 {derive_indextype: '1', derive_preset: true, derive_fetchtype: '1', deriveindex: 'AI1_1', deriveindexname: 'YoY'},
                 {derive_indextype: '2', derive_preset: true, derive_fetchtype: '1', deriveindex: 'AI1_2', deriveindexname: 'Chain'},
                 {derive_indextype: '3', derive_preset: true, derive_fetchtype: '1', deriveindex: 'AI1_3', deriveindexname: 'Rate'},
                 {derive_indextype: '4', derive_preset: true, derive_fetchtype: '1', deriveindex: 'AI1_4', deriveindexname: 'Same'},
                 {derive_indextype: '5', derive_preset: true, derive_fetchtype: '1', deriveindex: 'AI1_5', deriveindexname: 'Last'},
                 {derive_indextype: '6', derive_preset: true, derive_fetchtype: '1', deriveindex: 'AI1_6', deriveindexname: 'Target'}],
               dimentry: [
                 {dimension: {$entity: 'iba_dimension', id: 11}, dimnesstype: '1'},
                 {dimension: {$entity: 'iba_dimension', id: 12}, dimnesstype: '2'},
                 {dimension: {$entity: 'iba_dimension', id: 13}, dimtotalvalue: '501'}]}]}""";

    /**
     * Describes a passing save of index model IM1 with dimension 11 as necessity '1' and dimension
     * 12 as necessity '2'. Their field numbers, org and period, become the columns of the model's
     * table.
     */
    private static final String INDEX_MODEL = "{store: {" + DIMENSIONS + """
            },
             plugin: 'kd.macc.iba.index.IBAIndexModelSaveOp', entity: 'iba_indexmodel', operation: 'save',
             data: [{number: 'IM1', name: 'Index model', dimensionentry: [
               {dimension: {$entity: 'iba_dimension', id: 11}, necessity_dim: '1', fieldnumber: 'org'},
               {dimension: {$entity: 'iba_dimension', id: 12}, necessity_dim: '2', fieldnumber: 'period'}]}]}""";

    /** The input with the change made to its first data entity. */
    private static JsonNode input(String json, Consumer<ObjectNode> change) throws Exception {
        // Parsing again on each call gives every case its own copy of the template to edit.
        JsonNode input = Main.JSON.readTree(json);
        // The cast holds because every data entity in these templates is a JSON object.
        change.accept((ObjectNode) input.at("/data/0"));
        return input;
    }

    /**
     * Returns an entry row as an object, so a case can edit it in place; the index is zero-based.
     */
    private static ObjectNode row(JsonNode entity, String entry, int index) {
        return (ObjectNode) entity.get(entry).get(index);
    }

    /**
     * Used by the refusal cases: it runs the edited input on a fresh store and returns only the
     * error texts.
     */
    private static List<String> run(String json, Consumer<ObjectNode> change) throws Exception {
        return Ops.errors(Main.run(input(json, change)));
    }

    @Test
    void agentIndexSavesAndClearsTheUnusedIndexField() throws Exception {
        // The empty change gives the baseline run.
        JsonNode out = Main.run(input(AGENT_INDEX, d -> { }));
        assertTrue(out.get("success").asBoolean(), out.toString());
        JsonNode saved = out.at("/data/0");
        // With mulaspect false, indexentry is printed as null and the single fasindex 31 is kept.
        assertTrue(saved.get("indexentry").isNull());
        assertEquals("31", saved.at("/fasindex/id").asText());
        // derive_chartunit was not sent, yet the year-on-year row comes back with '7'.
        assertEquals("7", saved.at("/entryentity/0/derive_chartunit").asText());
        // The store now holds AI0 and the new AI1.
        assertEquals(2, out.at("/store/iba_agentindex").size());

        // With mulaspect true, the other field is cleared: fasindex becomes null and the one
        // indexentry row stays.
        out = Main.run(input(AGENT_INDEX, d -> d.put("mulaspect", true)));
        assertTrue(out.get("success").asBoolean(), out.toString());
        assertTrue(out.at("/data/0/fasindex").isNull());
        assertEquals(1, out.at("/data/0/indexentry").size());
    }

    @Test
    void agentIndexRefusals() throws Exception {
        // Number AI0 clashes with the stored indicator, and so does name 'Stored' in the next
        // case.
        assertEquals(List.of("指标编号重复，请修改。"), run(AGENT_INDEX, d -> d.put("number", "AI0")));
        assertEquals(List.of("指标名称重复，请修改。"), run(AGENT_INDEX, d -> d.put("name", "Stored")));
        // A derived name equal to the name of scene S1 is refused on its one-based row.
        assertEquals(List.of("衍生指标分录中第1行：衍生指标名称重复，请修改。"),
                run(AGENT_INDEX, d -> row(d, "entryentity", 0).put("deriveindexname", "Scene one")));
        // '05%' fails the threshold format check, while the baseline '12.5%' passes it.
        assertEquals(List.of("指标同环比幅度阈值:支持%和小数，小数点后保留两位小数（不支持负数）。"),
                run(AGENT_INDEX, d -> d.put("thresholdvalue", "05%")));
        // Removing the sixth derived row leaves only five preset types, which is refused.
        assertEquals(List.of("衍生指标分录：衍生指标有且只能有六种系统预置指标，请修改。"),
                run(AGENT_INDEX, d -> ((ArrayNode) d.get("entryentity")).remove(5)));
        // Dimension 14 is not one of model M1's dimensions 11, 12 and 13.
        assertEquals(List.of("维度分录中第3行：维度不在指标的可选维度范围内，请修改。"),
                run(AGENT_INDEX, d -> row(d, "dimentry", 2).putObject("dimension").put("$entity", "iba_dimension").put("id", 14)));
        // Making row 3 a second dimension of necessity type '1' gives two errors in order. The
        // first is for the repeated necessity dimension; the second is because M1 gives dimension
        // 13 no necessity.
        assertEquals(List.of("维度分录第3行：分录中只能有1个指标必要维度“组织”，请重新选择。", "维度分录中第3行：维度与指标的必要维度不一致，请修改。"),
                run(AGENT_INDEX, d -> row(d, "dimentry", 2).put("dimnesstype", "1").remove("dimtotalvalue")));
        // '999' is not the id of any stored material, unlike the baseline '501'.
        assertEquals(List.of("维度分录中第3行：默认成员值不正确，请修改。"),
                run(AGENT_INDEX, d -> row(d, "dimentry", 2).put("dimtotalvalue", "999")));
    }

    @Test
    void multiAspectIndicatorsInOneBatchMayTakeTheSameDerivedValueType() throws Exception {
        // each indicator's year-on-year row takes type x of index 31 on scene S1
        JsonNode input = input(AGENT_INDEX, d -> d.put("mulaspect", true));
        // The sub row is set before the data entity is copied, so AI2 receives an identical sub
        // row.
        row(input.at("/data/0"), "entryentity", 0).put("derive_fetchtype", "2").set("deriveindexsubentry", Main.JSON.readTree(
                "[{subderive_fasindex: {$entity: 'iba_index', id: 31}, sub_comparisontype: 'x', "
                        + "subderive_analysisscene: [{fbasedataid: {$entity: 'iba_agent_anascene', id: 41}}]}]"));
        // The copy gets a new number and name, and each derived code and name is made distinct, so
        // the shared sub row is the only overlap between the two indicators.
        ObjectNode second = ((ObjectNode) input.at("/data/0").deepCopy()).put("number", "AI2").put("name", "Revenue two");
        second.get("entryentity").forEach(r -> ((ObjectNode) r).put("deriveindex", r.get("deriveindex").asText().replace("AI1", "AI2"))
                .put("deriveindexname", r.get("deriveindexname").asText() + " two"));
        ((ArrayNode) input.get("data")).add(second);
        JsonNode out = Main.run(input);
        assertTrue(out.get("success").asBoolean(), out.toString());
        // The store holds AI0, AI1 and AI2, so the shared derived value type refused neither
        // indicator.
        assertEquals(3, out.at("/store/iba_agentindex").size());
    }

    @Test
    void indexSaveKeepsAnEmptyPrecisionEmpty() throws Exception {
        // precision is deliberately not sent.
        String index = """
                {store: {iba_analysismodel: [{id: 21, number: 'M1'}], iba_measure: [{id: 61, number: 'amount'}]},
                 plugin: 'kd.macc.iba.index.IBAIndexSaveOp', entity: 'iba_index', operation: 'save',
                 data: [{number: 'IDX1', name: 'Revenue', category: '1', modeltype: '0', model: {$entity: 'iba_analysismodel', id: 21},
                   aggregate: 'sum', aggregateobject: 'A', aggmeasure: {$entity: 'iba_measure', id: 61}}]}""";
        JsonNode out = Main.run(input(index, d -> { }));
        assertTrue(out.get("success").asBoolean(), out.toString());
        // A precision that was not sent prints as null but is stored as -1.
        assertTrue(out.at("/data/0/precision").isNull());
        assertEquals(-1, out.at("/store/iba_index/0/precision").asInt());
        // saved again with the stored empty precision as printed, it still comes back empty
        assertTrue(Main.run(input(index, d -> d.put("precision", -1))).at("/data/0/precision").isNull());

        // Category '2' needs a formula and formula arguments, and neither is given.
        assertEquals(List.of("计算公式或公式参数为空。"), run(index, d -> d.put("category", "2")));
        // Even with formula 'a' and one argument, unit category '1' with no currency gives the
        // unit error.
        assertEquals(List.of("单位类型为“金额类型”时，币种为空或单位类型为“数量类型”时，计量为空。"), run(index, d -> {
            d.put("category", "2").put("indexformula", "a").put("unitcategory", "1");
            d.putArray("indexformulaargs").addObject().putObject("fbasedataid").put("$entity", "iba_index").put("id", 1);
        }));
        // Removing model, and in the next case removing aggmeasure while aggregate object 'A' is
        // set, each gives its own error.
        assertEquals(List.of("分析模型为空。"), run(index, d -> d.remove("model")));
        assertEquals(List.of("聚合对象为度量时，度量为空。"), run(index, d -> d.remove("aggmeasure")));
    }

    @Test
    void indexModelSaveCreatesItsTableUnderALock() throws Exception {
        // The first save creates table iba_idxIM1 on route iba with one column per field number,
        // which Ops.columns reports in upper case.
        JsonNode out = Main.run(input(INDEX_MODEL, d -> { }));
        assertTrue(out.get("success").asBoolean(), out.toString());
        assertEquals(List.of("ORG", "PERIOD"), Ops.columns("iba", "iba_idxIM1"));
        // The save lock under key 0, the id a new model has before saving, must be released once
        // the run ends.
        assertFalse(ModelLock.isLocked(IndexModelLockType.LOCK_SAVE_MODEL, 0L));
        long id = out.at("/data/0/id").asLong();

        // Main.execute keeps the earlier store and database, so saving again with the returned id
        // alters the existing table. That save appends MATERIAL after ORG and PERIOD.
        JsonNode again = input(INDEX_MODEL, d -> d.put("id", id));
        ((ArrayNode) again.at("/data/0/dimensionentry")).addObject().put("fieldnumber", "material")
                .putObject("dimension").put("$entity", "iba_dimension").put("id", 13);
        out = Main.execute(again);
        assertTrue(out.get("success").asBoolean(), out.toString());
        assertEquals(List.of("ORG", "PERIOD", "MATERIAL"), Ops.columns("iba", "iba_idxIM1"));
        // The lock under the saved model's id must be released as well.
        assertFalse(ModelLock.isLocked(IndexModelLockType.LOCK_SAVE_MODEL, id));

        // Moving the necessity '1' row after the necessity '2' row gives the same error twice.
        assertEquals(List.of("dimension entry set erro.", "dimension entry set erro."), run(INDEX_MODEL, d -> {
            ArrayNode rows = (ArrayNode) d.get("dimensionentry");
            rows.add(rows.remove(0));
        }));
        // The necessity '1' row is pointed at dimension 13, whose source is bd_material rather
        // than bos_org, and is refused.
        assertEquals(List.of("指标模型必要维度“组织”对应的维度所绑定的维度来源需是业务单元，请重新选择。"),
                run(INDEX_MODEL, d -> ((ObjectNode) row(d, "dimensionentry", 0).get("dimension")).put("id", 13)));
        // Two data entities in one save are refused with a message, and nothing is stored, so the
        // store has no key for the entity.
        JsonNode two = input(INDEX_MODEL, d -> { });
        ((ArrayNode) two.get("data")).add(two.at("/data/0").deepCopy());
        out = Main.run(two);
        assertEquals("not support save multi object.", out.get("message").asText());
        assertTrue(out.at("/store/iba_indexmodel").isMissingNode());
    }

    @Test
    void indexModelDeleteDropsItsTable() throws Exception {
        // The store holds model 71 numbered IM1, and the iba database starts with one table for
        // IM1 and one for IM2.
        JsonNode out = Main.run(Main.JSON.readTree("{store: {" + DIMENSIONS + """
                ,
                  iba_indexmodel: [{id: 71, number: 'IM1', dimensionentry: [{dimension: {$entity: 'iba_dimension', id: 11}}]}]},
                 sql: {iba: ['CREATE TABLE iba_idxIM1 (org VARCHAR(255))', 'CREATE TABLE iba_idxIM2 (org VARCHAR(255))']},
                 plugin: 'kd.macc.iba.index.IBAIndexModelDeleteOp', entity: 'iba_indexmodel', operation: 'delete', data: [{id: 71}]}"""));
        assertTrue(out.get("success").asBoolean(), out.toString());
        List<String> tables = new ArrayList<>();
        // The printed sql/iba object has one field per remaining table, named in lower case; only
        // IM2's table is left.
        out.at("/sql/iba").fieldNames().forEachRemaining(tables::add);
        assertEquals(List.of("iba_idxim2"), tables);
    }

    @Test
    void indexModelSchemaSaves() throws Exception {
        // A minimal schema with only a number and a name saves and appears in the store.
        JsonNode out = Ops.run("""
                {plugin: 'kd.macc.iba.index.IBAIndexModelSchemaSaveOp', entity: 'iba_indexmodelschema', operation: 'save',
                 data: [{number: 'SC1', name: 'Schema'}]}""");
        assertTrue(out.get("success").asBoolean(), out.toString());
        assertEquals("SC1", out.at("/store/iba_indexmodelschema/0/number").asText());
    }
}
