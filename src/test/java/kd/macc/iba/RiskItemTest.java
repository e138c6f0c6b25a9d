/*
 * Jobs 6 and 7: risk item save (dimensions, trigger rows, ranges, overlaps, condition dimensions)
 * and risk analysis save (residue row scores and level), run through the operation service.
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
 * Saves risk items and risk analyses through Ops.run and compares the error texts, in which row
 * numbers are one-based. Every input comes from the STORE template, which fills in the plug-in
 * class, the entity and the data. The template also stores dimensions 1 to 3, levels 11 and 12,
 * indexes 31 and 32, and agent indexes 21 (single aspect) and 22 (multi aspect). item builds a
 * risk item from an index source, default dimensions and trigger rows, always with dimension 3 as
 * its other dimension. rows fixes agent index 21 and the two default dimensions, so only the
 * trigger rows vary.
 */
class RiskItemTest {

    /**
     * The three %s slots take, in order, the plug-in class name, the entity and the data entities.
     */
    private static final String STORE = """
            {store: {dim: [{id: 1}, {id: 2}, {id: 3}], lvl: [{id: 11}, {id: 12}], idx: [{id: 31}, {id: 32}],
                     iba_agentindex: [{id: 21, mulaspect: false}, {id: 22, mulaspect: true}]},
             plugin: 'kd.macc.iba.rsa.opplugin.%s', entity: '%s', operation: 'save', data: [%s]}""";

    /**
     * Dimension 3 goes into otherdimension, so trigger rows may name it in conditionjson_tag.
     */
    private static JsonNode item(String source, String defaults, String rows) throws Exception {
        String dims = "defaultdimension: [" + defaults + "], otherdimension: [{fbasedataid: {$entity: 'dim', id: 3}}]";
        return run(String.format(STORE, "RiskItemSaveOp", "iba_riskitem", "{" + source + ", " + dims + ", entryentity: [" + rows + "]}"));
    }

    private static List<String> rows(String... rows) throws Exception {
        return errors(item("indexsource: '1', agentindex: {$entity: 'iba_agentindex', id: 21}", TWO_DIMS, String.join(",", rows)));
    }

    /**
     * Dimensions 1 and 2 form the default pair that passes; dimension 1 alone is reported as
     * missing a dimension.
     */
    private static final String TWO_DIMS = "{fbasedataid: {$entity: 'dim', id: 1}}, {fbasedataid: {$entity: 'dim', id: 2}}";

    /**
     * Start and end are passed as strings, so '-∞', '+∞' and badly formed numbers all reach the
     * range check.
     */
    private static String row(String start, String end) {
        return "{level: {$entity: 'lvl', id: 11}, start: '" + start + "', end: '" + end + "'}";
    }

    @Test
    void aRiskItemWithTwoDefaultDimensionsAndAdjacentRangesSaves() throws Exception {
        // The ranges -∞ to 10 and 10 to +∞ share only the value 10, which does not count as
        // crossing. The second row's condition names dimension 3, the other dimension.
        JsonNode out = item("indexsource: '1', agentindex: {$entity: 'iba_agentindex', id: 21}", TWO_DIMS,
                row("-∞", "10") + ", {level: {$entity: 'lvl', id: 12}, start: '10', end: '+∞', conditionjson_tag: '[{\"dim\": \"3\"}]'}");
        assertTrue(out.get("success").asBoolean(), out.toString());
        assertEquals(1, out.at("/store/iba_riskitem").size());
    }

    @Test
    void dimensionsAndMissingRowsAreReported() throws Exception {
        assertEquals(List.of("默认统计维度缺少组织或期间的维度，请重新选择指标"),
                errors(item("indexsource: '2'", "{fbasedataid: {$entity: 'dim', id: 1}}", row("0", "1"))));
        assertEquals(List.of("请填写“风险触发条件”。"), errors(item("indexsource: '2'", TWO_DIMS, "")));
        // An empty index source is refused.
        assertEquals(List.of("指标来源不能为空。"), errors(item("indexsource: ''", TWO_DIMS, row("0", "1"))));
        // A condition that names dimension 9 instead of the other dimension 3 fails the save.
        assertEquals(List.of("保存失败，其他统计维度已被触发条件引用，请先删除触发条件。"),
                rows("{level: {$entity: 'lvl', id: 11}, start: '0', end: '1', conditionjson_tag: '[{\"dim\": \"9\"}]'}"));
    }

    @Test
    void eachRowStopsAtItsFirstFault() throws Exception {
        // Row 2 has no level and badly formed values, but only the missing level is reported.
        assertEquals(List.of("第2行，风险等级不能为空，请填写。"), rows(row("0", "1"), "{start: 'x', end: 'y'}"));
        // Start 1.23456 has five decimal places, one more than the limit.
        assertEquals(List.of("第1行，指标起始值不正确，请录入不超过4位小数的数字或-∞"), rows(row("1.23456", "2")));
        assertEquals(List.of("第1行，指标终止值不正确，请录入不超过4位小数的数字或+∞"), rows(row("0", "-∞")));
        // Equal start and end values count as start not below end.
        assertEquals(List.of("第1行，指标起始值大于等于终止值，请修改"), rows(row("10", "10")));
    }

    @Test
    void crossingRangesAreReportedWithBothRows() throws Exception {
        // Rows 1 (0 to 20) and 3 (-∞ to 5) cross, while row 2 (30 to +∞) crosses neither, so only
        // one pair is named.
        assertEquals(List.of("风险触发条件的值范围存在交叉，请修改：第1行和第3行"), rows(row("0", "20"), row("30", "+∞"), row("-∞", "5")));
        // A row with a bad range is left out of the comparison.
        assertEquals(List.of("第2行，指标起始值大于等于终止值，请修改"), rows(row("0", "20"), row("20", "10")));
    }

    @Test
    void multiAspectItemsNeedAnIndexPerRowAndCompareRangesPerIndex() throws Exception {
        String source = "indexsource: '1', agentindex: {$entity: 'iba_agentindex', id: 22}";
        String indexed = "{level: {$entity: 'lvl', id: 11}, start: '0', end: '20', index_fasindex: {$entity: 'idx', id: %d}}";
        // Agent index 22 is multi aspect, so a row without index_fasindex is refused.
        assertEquals(List.of("第1行，指标口径与指标清单中的配置不匹配，请重新选择。"), errors(item(source, TWO_DIMS, row("0", "1"))));
        // The same range 0 to 20 on indexes 31 and 32 passes, because ranges are compared within
        // each index.
        assertEquals(List.of(), errors(item(source, TWO_DIMS, String.format(indexed, 31) + "," + String.format(indexed, 32))));
        assertEquals(List.of("风险触发条件的值范围存在交叉，请修改：第1行和第2行"),
                errors(item(source, TWO_DIMS, String.format(indexed, 31) + "," + String.format(indexed, 31))));
    }

    /**
     * Builds one analysis whose second entry row, a_name '1', is the row under test; the first row
     * has a_name '0'.
     */
    private static List<String> analysis(String isResidue, String row) throws Exception {
        return errors(run(String.format(STORE, "RiskSaveOp", "iba_riskanalysis",
                "{isresidue: " + isResidue + ", anaentryentity: [{a_name: '0'}, " + row + "]}")));
    }

    @Test
    void theResidueRowNeedsBothScoresAndALevel() throws Exception {
        // An occurrence score of 0 counts as an incomplete result.
        assertEquals(List.of("请输入完整的风险评估结果。"), analysis("true", "{a_name: '1', a_resultscore: 3, a_occscore: 0}"));
        // Both scores without a_level give the error that no level matches.
        assertEquals(List.of("输入的风险评估结果匹配不到风险等级，请调整风险等级评估标准。"),
                analysis("true", "{a_name: '1', a_resultscore: 3, a_occscore: 2}"));
        // With level 11 the same scores pass.
        assertEquals(List.of(), analysis("true", "{a_name: '1', a_resultscore: 3, a_occscore: 2, a_level: {$entity: 'lvl', id: 11}}"));
        // in one batch neither an analysis without residue row, nor an accepted or a refused one
        // ends the check of the next
        String zeros = "anaentryentity: [{a_name: '1', a_resultscore: 0, a_occscore: 0}]";
        // Four analyses go in one batch. The first has no rows and passes, the second is not
        // residue so its zero scores are not checked, and the third and fourth each report the
        // incomplete result.
        JsonNode out = run(String.format(STORE, "RiskSaveOp", "iba_riskanalysis", "{isresidue: true, anaentryentity: []}, "
                + "{isresidue: false, " + zeros + "}, {isresidue: true, " + zeros + "}, {isresidue: true, " + zeros + "}"));
        assertEquals(List.of("请输入完整的风险评估结果。", "请输入完整的风险评估结果。"), errors(out));
        assertFalse(out.at("/store/iba_riskanalysis/1/isresidue").asBoolean());
        // Only the two accepted analyses are stored, with the non-residue one at index 1.
        assertEquals(2, out.at("/store/iba_riskanalysis").size());
    }
}
