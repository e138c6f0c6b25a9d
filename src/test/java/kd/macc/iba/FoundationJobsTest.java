/*
 * Jobs 1-5, 8, 9, 12, 16 and 27: risks, risk events and levels, analysis scenes, role index
 * libraries, index deletion, index mappings and supplementary data stamps, each run through the
 * operation service as the start command runs it.
 */
package kd.macc.iba;

import static kd.macc.iba.Ops.errors;
import static kd.macc.iba.Ops.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Runs each risk, scene, index, mapping and supplementary-data plug-in once through Ops.run, which
 * starts from a fresh store and fresh databases, and checks either the error texts that Ops.errors
 * takes from the printed output or the records left under /store. Each test builds its input JSON
 * inline from stored records, the plug-in class, the entity, the operation key and the data rows,
 * so no test depends on another. The helpers risks, scene and mapping fix the store and the
 * operation, and leave only the part under test to vary.
 */
class FoundationJobsTest {

    /**
     * Stores two risks, the first with billstatus 'A' and the second with none, and runs the named
     * operation on both as user 7. It returns the stored risk array, so callers read the fields
     * that the plug-in wrote.
     */
    private static JsonNode risks(String op, String key) throws Exception {
        return run("{user: 7, store: {iba_risk: [{id: 1, iskeyrisk: 'x', billstatus: 'A'}, {id: 2, iskeyrisk: 'x'}]},"
                + " plugin: 'kd.macc.iba.rsa.opplugin." + op + "', entity: 'iba_risk', operation: '" + key + "',"
                + " data: [{id: 1}, {id: 2}]}").at("/store/iba_risk");
    }

    @Test
    void markFocusAndCancelSetTheKeyRiskFlagOnTheStoredRisks() throws Exception {
        // Each triple holds the class name, the operation key and the iskeyrisk value expected
        // afterwards. markfocus turns the stored 'x' into '1', and cmarkfocus turns it into '0'.
        for (String[] op : new String[][] {{"RiskMarkFocusOp", "markfocus", "1"}, {"RiskCMarkFocusOp", "cmarkfocus", "0"}}) {
            JsonNode stored = risks(op[0], op[1]);
            for (JsonNode risk : stored) {
                assertEquals(op[2], risk.get("iskeyrisk").asText());
                assertEquals(7, risk.get("modifier").asLong());
                // Both risks must carry the same modifytime as the first, so the batch gets one
                // shared stamp rather than one per row.
                assertEquals(stored.get(0).get("modifytime"), risk.get("modifytime"));
            }
        }
    }

    @Test
    void checkInAuditsTheRisksInOneStep() throws Exception {
        // Check-in also audits each risk: status 'C', user 7 as auditor and modifier, and one
        // value shared by checkindate, auditdate and modifytime. Risk 2 starts without a
        // billstatus and still ends at 'C'.
        for (JsonNode risk : risks("RiskCheckInOp", "checkin")) {
            assertEquals("C", risk.get("billstatus").asText());
            assertEquals(risk.get("checkindate"), risk.get("auditdate"));
            assertEquals(risk.get("checkindate"), risk.get("modifytime"));
            assertEquals(7, risk.get("auditor").asLong());
            assertEquals(7, risk.get("modifier").asLong());
        }
    }

    @Test
    void disEffectiveRefusesEventsAlreadyInvalidAndUpdatesTheOthers() throws Exception {
        // Event E2 is already effective '0', so it alone is refused, and its bill number leads the
        // message. E1 is still updated.
        JsonNode out = run("""
                {store: {iba_riskevent: [{id: 1, billno: 'E1', effective: '1'}, {id: 2, billno: 'E2', effective: '0'}]},
                 plugin: 'kd.macc.iba.rsa.opplugin.RiskEventDisEffectiveOp', entity: 'iba_riskevent',
                 operation: 'diseffective', data: [{id: 1}, {id: 2}]}""");
        assertEquals(List.of("E2：数据已为无效状态。"), errors(out));
        // Index 0 is E1, the accepted event, which goes from '1' to '0'.
        assertEquals("0", out.at("/store/iba_riskevent/0/effective").asText());
    }

    @Test
    void onlyASingleSavedRiskLevelGetsStatusC() throws Exception {
        // The level template takes a number. A batch holding one level gets status 'C', while a
        // batch of two leaves both levels at the 'A' they were sent with.
        String level = "{number: 'L%d', status: 'A'}";
        String save = "{plugin: 'kd.macc.iba.rsa.opplugin.RiskLevelSaveOp', entity: 'iba_risklevel', operation: 'save', data: [%s]}";
        assertEquals("C", run(String.format(save, String.format(level, 1))).at("/store/iba_risklevel/0/status").asText());
        JsonNode two = run(String.format(save, String.format(level, 1) + "," + String.format(level, 2)));
        assertEquals("A", two.at("/store/iba_risklevel/0/status").asText());
        assertEquals("A", two.at("/store/iba_risklevel/1/status").asText());
    }

    /**
     * Stores indicator 'Margin' with its derived name 'Margin YoY', scene 10 at level 1 and scene
     * 11 at level 2, then saves the given scene. A new scene therefore lands at index 2 of the
     * stored scenes.
     */
    private static JsonNode scene(String scene) throws Exception {
        return run("""
                {store: {iba_agentindex: [{id: 1, name: 'Margin', entryentity: [{deriveindexname: 'Margin YoY'}]}],
                         iba_agent_anascene: [{id: 10, name: 'Top', level: 1}, {id: 11, name: 'Sub', level: 2}]},
                 plugin: 'kd.macc.iba.analysis.op.AgentAnalysisSceneSaveOp', entity: 'iba_agent_anascene',
                 operation: 'save', data: [%s]}""".formatted(scene));
    }

    @Test
    void sceneNamesParentsAndWeightsAreChecked() throws Exception {
        // The template takes a name, a parent id and the index rows. The good weights total 0.3 +
        // 0.5 + 0.2 = 1.0, which passes the total check.
        String child = "{name: '%s', isparent: false, indexevaluate: true, parent: {$entity: 'iba_agent_anascene', id: %d}, indexentry: [%s]}";
        String good = "{evaluateweight: 0.3}, {evaluateweight: 0.5}, {evaluateweight: 0.2}";
        assertTrue(scene(String.format(child, "Costs", 10, good)).get("success").asBoolean());
        // A scene name is refused when it equals an indicator name ('Margin') and also when it
        // equals a derived indicator name ('Margin YoY').
        assertEquals(List.of("分析场景名称与指标名称重复，请修改。"), errors(scene(String.format(child, "Margin", 10, good))));
        assertEquals(List.of("分析场景名称与指标名称重复，请修改。"), errors(scene(String.format(child, "Margin YoY", 10, good))));
        // Parent 11 is at level 2, so it is refused; parent 10 at level 1 passes.
        assertEquals(List.of("上级分析场景的级次不是第1级，请修改。"), errors(scene(String.format(child, "Costs", 11, good))));
        // The weights total 0.3 + 0.5 = 0.8, which falls short of 1.0.
        assertEquals(List.of("指标权重合计不等于100%，请修改。"),
                errors(scene(String.format(child, "Costs", 10, "{evaluateweight: 0.3}, {evaluateweight: 0.5}"))));
        // With evaluation off the weights are zeroed, not totalled.
        JsonNode off = scene("{name: 'Costs', isparent: false, indexevaluate: false, indexentry: [{evaluateweight: 0.3}]}");
        // Index 2 is the new scene, stored after scenes 10 and 11, and its weight of 0.3 comes
        // back as 0.
        assertEquals(0, off.at("/store/iba_agent_anascene/2/indexentry/0/evaluateweight").asInt());
    }

    @Test
    void aParentSceneIsSavedAtLevelOneWithoutParentOrIndexRows() throws Exception {
        // The scene is sent with level 2, a parent, one index row and indexevaluate false. It is
        // still saved at level 1 with a null parent, no index rows and indexevaluate set to true.
        JsonNode saved = scene("{name: 'Costs', isparent: true, level: 2, indexevaluate: false,"
                + " parent: {$entity: 'iba_agent_anascene', id: 10}, indexentry: [{evaluateweight: 0.3}]}")
                .at("/store/iba_agent_anascene/2");
        assertEquals(1, saved.get("level").asInt());
        assertTrue(saved.get("parent").isNull());
        assertTrue(saved.get("indexevaluate").asBoolean());
        assertEquals(0, saved.get("indexentry").size());
    }

    @Test
    void roleIndexLibraryReportsEachRepeatedIndicatorByRow() throws Exception {
        String row = "{agentindex: {$entity: 'iba_agentindex', id: %d}}";
        // The rows hold indicators 1, empty, 2, 1 and 1. The empty row gives no error and the
        // first use of indicator 1 passes, so only rows 4 and 5 are reported, each by its
        // one-based position.
        JsonNode out = run("{store: {iba_agentindex: [{id: 1}, {id: 2}]}, plugin: 'kd.macc.iba.analysis.op.RoleIndexLibSaveOp',"
                + " entity: 'iba_roleindexlib', operation: 'save', data: [{indexentry: ["
                + String.format(row, 1) + ", {}, " + String.format(row, 2) + ", " + String.format(row, 1) + ", "
                + String.format(row, 1) + "]}]}");
        assertEquals(List.of("指标分录中第4行：指标重复，请修改。", "指标分录中第5行：指标重复，请修改。"), errors(out));
    }

    @Test
    void aReferencedIndexIsNotDeletedAndAnotherIs() throws Exception {
        // Index 1 is named in an index_fasindex field of agent index 5, and index 2 is named
        // nowhere. The batch refuses index 1, giving its name and number, and still deletes index
        // 2.
        JsonNode out = run("""
                {store: {iba_index: [{id: 1, number: 'I1', name: 'Revenue'}, {id: 2, number: 'I2', name: 'Cost'}],
                         iba_agentindex: [{id: 5, indexentry: [{index_fasindex: {$entity: 'iba_index', id: 1}}]}]},
                 plugin: 'kd.macc.iba.index.IBAIndexDeleteOp', entity: 'iba_index', operation: 'delete',
                 data: [{id: 1}, {id: 2}]}""");
        assertEquals(List.of("指标 “Revenue”（I1）已被引用，不能删除。"), errors(out));
        // Only I1 is left in the store.
        assertEquals(1, out.at("/store/iba_index").size());
        assertEquals("I1", out.at("/store/iba_index/0/number").asText());
    }

    private static List<String> mapping(String bill) throws Exception {
        // The store holds semantic indicators 1 and 2, report items 21 (year), 22 and 23 (quarter)
        // and 24 (no granularity), and mapping 50 of type '1', which already uses indicator 1. The
        // helper saves the given bills and returns their error texts.
        return errors(run("""
                {store: {sem: [{id: 1}, {id: 2}], rep: [{id: 21, granularity_type_api: 'year'},
                         {id: 22, granularity_type_api: 'quarter'}, {id: 23, granularity_type_api: 'quarter'}, {id: 24}],
                         iba_index_mapping: [{id: 50, mapping_type: '1', entryentity: [{epeclass: {$entity: 'sem', id: 1}}]}]},
                 plugin: 'kd.macc.iba.syncdata.IndexMappingSaveOp', entity: 'iba_index_mapping', operation: 'save',
                 data: [%s]}""".formatted(bill)));
    }

    @Test
    void indexMappingRowsAreChecked() throws Exception {
        // Fills one row from a semantic indicator id and two report item ids.
        String row = "{epeclass: {$entity: 'sem', id: %d}, sywgclass_report: [{fbasedataid: {$entity: 'rep', id: %d}},"
                + " {fbasedataid: {$entity: 'rep', id: %d}}]}";
        // Indicator 2 with year item 21 and quarter item 22 gives no errors.
        assertEquals(List.of(), mapping("{mapping_type: '2', entryentity: [" + String.format(row, 2, 21, 22) + "]}"));
        // Two bills go in one run. The empty entry list and the row without an indicator are each
        // reported, in that order.
        assertEquals(List.of("映射关系分录不可为空。", "第1行的语义指标不可为空。"),
                mapping("{mapping_type: '2', entryentity: []}, {mapping_type: '2', entryentity: [{}]}"));
        // Items 22 and 23 are both quarters, so they break the rule that a pair must be one year
        // item and one quarter item.
        assertEquals(List.of("一行映射关系，最多可选2个报表项目，且报表项目粒度需分别为年度和季度。"),
                mapping("{mapping_type: '2', entryentity: [" + String.format(row, 2, 22, 23) + "]}"));
        // A type-2 row without any report list is reported as missing its target.
        assertEquals(List.of("第1行的上市公司报表项目（目标）不可为空。"),
                mapping("{mapping_type: '2', entryentity: [{epeclass: {$entity: 'sem', id: 2}}]}"));
        // Item 24 has no granularity, and this pair is reported as a missing target rather than as
        // a pairing fault.
        assertEquals(List.of("第1行的上市公司报表项目（目标）不可为空。"),
                mapping("{mapping_type: '2', entryentity: [" + String.format(row, 2, 21, 24) + "]}"));
        // Indicator 1 is already used by stored mapping 50, so row 1 is refused.
        assertEquals(List.of("第1行的语义指标已被“指标映射”使用，请删除。"),
                mapping("{mapping_type: '2', entryentity: [" + String.format(row, 1, 21, 22) + "]}"));
        // For mapping type '1', an empty report list is reported as a missing financial indicator
        // target.
        assertEquals(List.of("第1行的上市公司财务指标（目标）不可为空。"),
                mapping("{mapping_type: '1', entryentity: [{epeclass: {$entity: 'sem', id: 2}, sywgclass_report: []}]}"));
    }

    @Test
    void supplementaryDataGetsItsCreateStamp() throws Exception {
        // This time is taken before the run, so it gives a lower bound for the stamp of the row
        // sent without createtime.
        long before = System.currentTimeMillis();
        JsonNode bills = run("""
                {plugin: 'kd.macc.iba.bind.SupplementaryDataSaveOp', entity: 'bill', operation: 'save',
                 data: [{createtime: '2026-01-02 03:04:05'}, {}]}""").at("/store/bill");
        // A row with a createtime gets a createstamp equal to that time, parsed in the default
        // time zone, in epoch milliseconds.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2026-01-02 03:04:05").getTime(),
                bills.at("/0/createstamp").asLong());
        // The row without a createtime must get a stamp no earlier than the start of the test,
        // which a stamp taken at the current time meets.
        assertFalse(bills.at("/1/createstamp").asLong() < before);
    }
}
