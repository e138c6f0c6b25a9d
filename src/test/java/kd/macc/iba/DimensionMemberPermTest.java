/*
 * Jobs 32 and 33: saving and enabling a dimension member permission scheme checks its member
 * scope rows and refuses a subject that an enabled scheme of the same system already holds.
 */
package kd.macc.iba;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import org.junit.jupiter.api.Test;

/**
 * Each job runs the save or enable plugin on the permission schemes in STORE, whose subjects
 * decide the conflicts.
 */
class DimensionMemberPermTest {

    /** P1 enabled in system 1 holds subject 7; P3 (disabled, system 1) and P4 (system 2) hold 8; P5 (disabled) 9. */
    private static final String STORE = """
            store: { iba_dimmemberperm: [
              { id: 50, number: 'P1', enable: '1', system: { $entity: 'iba_analysissystem', id: 1 },
                permobjectentity: [ { permobjectid: '7', objectname: '张三' } ] },
              { id: 51, number: 'P3', enable: '0', system: { $entity: 'iba_analysissystem', id: 1 },
                permobjectentity: [ { permobjectid: '7', objectname: '张三' }, { permobjectid: '8', objectname: '李四' } ] },
              { id: 52, number: 'P4', enable: '1', system: { $entity: 'iba_analysissystem', id: 2 },
                permobjectentity: [ { permobjectid: '8', objectname: '李四' } ] },
              { id: 53, number: 'P5', enable: '0', system: { $entity: 'iba_analysissystem', id: 1 },
                permobjectentity: [ { permobjectid: '9', objectname: '王五' } ] } ] },
            entity: 'iba_dimmemberperm',
            """;

    /**
     * Every operation other than save runs the enable plugin.
     */
    private static JsonNode run(String op, String data) throws Exception {
        String plugin = "save".equals(op) ? "DimensionMemberPermSaveOp" : "DimensionMemberPermEnableOp";
        return Ops.run("{" + STORE + "plugin: 'kd.macc.iba.bservice." + plugin + "', operation: '" + op + "', data: [" + data + "]}");
    }

    /**
     * Builds a new disabled scheme P2 of system 1 with the given subject and member scope rows.
     */
    private static String scheme(String subjects, String scopes) {
        return "{ number: 'P2', enable: '0', system: { $entity: 'iba_analysissystem', id: 1 }, permobjectentity: [ "
                + subjects + " ], memberscopeentity: [ " + scopes + " ] }";
    }

    /**
     * Reads the enable flag of the stored scheme at the given store position.
     */
    private static String enableOf(JsonNode out, int index) {
        return out.at("/store/iba_dimmemberperm/" + index + "/enable").asText();
    }

    @Test
    void saveChecksMemberScopeRowsAndConflictsWithEnabledSchemes() throws Exception {
        String subject8 = "{ permobjectid: '8', objectname: '李四' }";
        // Row 1 with type 0 needs nothing more. Row 2 with type 1 lacks a permission type, and row
        // 3 has a permission type but no scope. Row 4 is complete, and both errors come back
        // together.
        assertEquals(List.of("“维度成员范围”第2行，授权方式不能为空。", "“维度成员范围”第3行，授权方式有值时，成员范围必填。"),
                Ops.errors(run("save", scheme(subject8, "{ datapermtype: '0' }, { datapermtype: '1' }, "
                        + "{ datapermtype: '2', permissiontype: '1' }, { datapermtype: '2', permissiontype: '1', datascopev_tag: '[1]' }"))));

        String scope = "{ datapermtype: '1', permissiontype: '1', datascopev_tag: '[1]' }";
        // Subject 7 is held by P1, enabled in the same system, so P1 is listed. Subject 8 is held
        // only by the disabled P3 and by P4 of system 2, so it causes no conflict.
        assertEquals(List.of("不允许保存，本方案以下主体与其他方案存在冲突：", "方案编号：P1：张三"),
                Ops.errors(run("save", scheme("{ permobjectid: '7', objectname: '张三' }, " + subject8, scope))));

        // Two data records refuse the whole job, and the four stored schemes stay as they were.
        JsonNode two = run("save", scheme(subject8, scope) + ", " + scheme(subject8, scope));
        assertEquals("不支持批量操作，请重新选择数据。", two.get("message").asText());
        assertEquals(4, two.at("/store/iba_dimmemberperm").size());

        JsonNode good = run("save", scheme(subject8, scope));
        assertTrue(good.get("success").asBoolean(), good.toString());
        // The new scheme is appended after the four fixture schemes, at position 4.
        assertEquals("P2", good.at("/store/iba_dimmemberperm/4/number").asText());
        // an enabled scheme saved again does not conflict with itself
        assertTrue(run("save", "{ id: 50 }").get("success").asBoolean());
    }

    @Test
    void enableRefusesASchemeThatConflictsWithAnEnabledOne() throws Exception {
        // P3 holds subject 7, which the enabled P1 of the same system holds, so P3 stays disabled
        // at position 1.
        JsonNode conflict = run("enable", "{ id: 51 }");
        assertEquals(List.of("不允许启用，本方案以下主体与其他方案存在冲突：", "方案编号：P1：张三"), Ops.errors(conflict));
        assertEquals("0", enableOf(conflict, 1));

        // P5's subject 9 is held by no enabled scheme, so P5 at position 3 becomes enabled.
        JsonNode good = run("enable", "{ id: 53 }");
        assertTrue(good.get("success").asBoolean(), good.toString());
        assertEquals("1", enableOf(good, 3));
    }
}
