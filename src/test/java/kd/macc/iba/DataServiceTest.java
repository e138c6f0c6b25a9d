/*
 * Jobs 31: saving and searching a data service checks its tabs, the period limit of comparisons
 * and whether the real records convert to the field types.
 */
package kd.macc.iba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

/**
 * Each job runs the data service operation against an analysis model M1, with period and org as
 * its necessary dimensions, and against an index I1 built on that model.
 */
class DataServiceTest {

    /**
     * The store fragment has no closing brace and ends after entity, so run wraps it and appends
     * the operation and data. The amounts 12 and 12.5 make an integer field type fail only when
     * record 102 is read.
     */
    private static final String STORE = """
            store: {
              iba_dimension: [ { id: 11, number: 'period', name: '期间' }, { id: 12, number: 'org', name: '组织' },
                               { id: 13, number: 'account', name: '科目' } ],
              iba_analysismodel: [ { id: 1, number: 'M1', entitynumber: 'iba_suppdata', dimension_entry: [
                  { dimension: { $entity: 'iba_dimension', id: 11 }, necessity_dim: '2' },
                  { dimension: { $entity: 'iba_dimension', id: 12 }, necessity_dim: '1' } ] } ],
              iba_index: [ { id: 5, number: 'I1', modeltype: '0', model: { $entity: 'iba_analysismodel', id: 1 } } ],
              iba_suppdata: [ { id: 101, period: 202401, org: 1, amount: 12 }, { id: 102, period: 202402, org: 1, amount: 12.5 } ] },
            plugin: 'kd.macc.iba.dataservice.FAFDataServiceSaveOp', entity: 'iba_dataservice',
            """;

    /**
     * Declares amount with datatype 2 over original datatype 3; 12 converts and 12.5 does not.
     */
    private static final String AMOUNT_AS_INT =
            "entry_field: [ { fieldname: 'amount', displayname: '金额', datatype: '2', originaldatatype: '3' } ]";

    /**
     * Builds one data record numbered DS with no comparison types, followed by the fields each
     * case supplies.
     */
    private static JsonNode run(String operation, String service) throws Exception {
        return Ops.run("{" + STORE + "operation: '" + operation + "', data: [ { number: 'DS', comparisontypes: '', "
                + service + " } ] }");
    }

    /** Index service limited to the given period filter rows, comparing with the period before. */
    private static List<String> indexService(String filterRows) throws Exception {
        // Compares with the period before (comparison 01) on necessary period dimension 11,
        // reading amount as datatype 2 and keeping only the rows the given filter allows.
        return Ops.errors(run("save", "datasource: '1', fasindex: { $entity: 'iba_index', id: 5 }, comparisontypes: '01', "
                + "necessityperiod: { $entity: 'iba_dimension', id: 11 }, entry_field: [ { fieldname: 'period', "
                + "fieldnumber: 'period', datatype: '1', originaldatatype: '1' }, { fieldname: 'amount', displayname: '金额', "
                + "datatype: '2', originaldatatype: '3' } ], entry_filter: [ " + filterRows + " ]"));
    }

    @Test
    void saveAndSearchCheckTheTabsThePeriodAndTheFieldTypes() throws Exception {
        // A field row without a field name, a group on amount and an empty sort row all fail the
        // tab syntax check.
        assertEquals(List.of("查询条件“字段”、“分组”、“排序”页签语法有误，请修改。"), Ops.errors(run("save", """
                datasource: '0', entry_field: [ { displayname: 'only a name' } ],
                entry_group: [ { groupfield: 'amount', effect: '1' } ], entry_sort: [ {} ]""")));
        // Comparison 01 with no filter on the period dimension is refused.
        assertEquals(List.of("计算同比/环比时，必须限定“期间”的值。"), Ops.errors(run("save", """
                datasource: '1', comparisontypes: '01', necessityperiod: { $entity: 'iba_dimension', id: 11 },
                entry_field: [ { fieldname: 'period', fieldnumber: 'period', datatype: '1', originaldatatype: '1' } ]""")));

        String model = "datasource: '0', analysismodel: { $entity: 'iba_analysismodel', id: 1 }, " + AMOUNT_AS_INT;
        // Without a filter both records are read, and 12.5 fails the integer type.
        assertEquals(List.of("保存失败，“金额”字段的数据类型转换失败，请修改数据类型。"), Ops.errors(run("save", model)));
        // a blank display name names the field by its field name (upper case, as %S prints it)
        assertEquals(List.of("数据查询失败，“AMOUNT”字段的数据类型转换失败，请修改数据类型。"),
                Ops.errors(run("datasearch", model.replace("'金额'", "''"))));

        // The filter id = 101 keeps only the amount 12 record, so the conversion succeeds and DS
        // is stored.
        JsonNode out = run("save", model + ", filtercondition_tag: '[{\"fieldname\":\"id\",\"comparetype\":\"=\",\"value\":101}]'");
        assertTrue(out.get("success").asBoolean(), out.toString());
        assertEquals("DS", out.at("/store/iba_dataservice/0/number").asText());
    }

    @Test
    void aDateTimeFieldConvertsTheTimeAnOperationStored() throws Exception {
        // mark focus stores the risk's modifytime, which the query gives as a Timestamp
        Ops.run("""
                {store: {iba_risk: [{id: 1}], iba_analysismodel: [{id: 1, entitynumber: 'iba_risk'}]},
                 plugin: 'kd.macc.iba.rsa.opplugin.RiskMarkFocusOp', entity: 'iba_risk', operation: 'markfocus', data: [{id: 1}]}""");
        JsonNode out = Ops.execute("""
                {plugin: 'kd.macc.iba.dataservice.FAFDataServiceSaveOp', entity: 'iba_dataservice', operation: 'datasearch',
                 data: [{datasource: '0', comparisontypes: '', analysismodel: {$entity: 'iba_analysismodel', id: 1},
                   entry_field: [{fieldname: 'modifytime', displayname: '修改时间', datatype: '5', originaldatatype: '1'}]}]}""");
        // A field of datatype 5 converts the stored modifytime without error.
        assertTrue(out.get("success").asBoolean(), out.toString());
    }

    /**
     * Filter "= 202401" keeps only 12, so there is no error. "in 202401, 202402" reads 12.5 and
     * fails. "not in 202402" again keeps only 202401 and passes.
     */
    @Test
    void indexServiceReadsOnlyTheRecordsItsFilterRowsKeep() throws Exception {
        String period = "{ dimension: { $entity: 'iba_dimension', id: 11 }, comparetype: '%s', valuetext: '%s' }";
        assertEquals(List.of(), indexService(String.format(period, "=", "202401")));
        assertEquals(List.of("保存失败，“金额”字段的数据类型转换失败，请修改数据类型。"),
                indexService(String.format(period, "in", "202401, 202402")));
        assertEquals(List.of(), indexService(String.format(period, "not in", "202402")));
    }

    @Test
    void indexServiceRefusesAFilterOnADimensionTheIndexLacks() throws Exception {
        // Model M1 has dimensions 11 and 12 only. The filter on org dimension 12 is accepted and
        // the second row, on account dimension 13, is refused.
        JsonNode out = Ops.run("{" + STORE + "operation: 'save', data: [ { datasource: '1', comparisontypes: '', "
                + "fasindex: { $entity: 'iba_index', id: 5 }, " + AMOUNT_AS_INT + ", entry_filter: [ "
                + "{ dimension: { $entity: 'iba_dimension', id: 12 }, comparetype: '=', valueids_tag: '1' }, "
                + "{ dimension: { $entity: 'iba_dimension', id: 13 }, comparetype: '=', valueids_tag: '1' } ] } ] }");
        assertEquals("“过滤”页签第2行，维度“科目”不是所选指标的维度。", out.get("message").asText());
        // The refused save stores no data service.
        assertTrue(out.at("/store/iba_dataservice").isMissingNode());
    }
}
