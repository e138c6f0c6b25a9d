/*
 * The start command of the platform stand-in: runs one operation from a JSON file and prints the
 * result as JSON. The input names the current user, the records stored before the operation, SQL
 * to run first on a route's database, the plug-in, entity, operation (and its type), option and
 * data entities (an item holding only "id" is loaded from the store). See README.md.
 */
package kd.bos;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.threads.ThreadPools;

public class Main {

    public static final ObjectMapper JSON = new ObjectMapper().enable(JsonParser.Feature.ALLOW_COMMENTS,
            JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, JsonParser.Feature.ALLOW_SINGLE_QUOTES)
            .enable(JsonGenerator.Feature.WRITE_BIGDECIMAL_AS_PLAIN);

    public static void main(String[] args) throws Exception {
        System.out.println(JSON.writerWithDefaultPrettyPrinter().writeValueAsString(run(JSON.readTree(new File(args[0])))));
    }

    /** Starts from an empty store and empty databases, then runs the input's operation. */
    public static ObjectNode run(JsonNode input) throws Exception {
        Store.clear();
        DB.reset();
        input.path("store").fields().forEachRemaining(e -> e.getValue().forEach(r -> Store.save(object(e.getKey(), r))));
        input.path("sql").fields().forEachRemaining(e -> e.getValue().forEach(sql -> DB.execute(DBRoute.of(e.getKey()), sql.asText())));
        return execute(input);
    }

    /** Runs the input's operation on the store and databases as they are. */
    @SuppressWarnings("unchecked")
    public static ObjectNode execute(JsonNode input) throws Exception {
        RequestContext.get().setCurrUserId(input.path("user").asLong(0L));
        String entity = input.path("entity").asText();
        OperateOption option = OperateOption.create();
        input.path("option").fields().forEachRemaining(e -> option.setVariableValue(e.getKey(), e.getValue().asText()));
        List<DynamicObject> data = new ArrayList<>();
        for (JsonNode item : input.path("data")) {
            DynamicObject stored = item.size() == 1 && item.has("id") ? Store.load(entity, id(item)) : null;
            data.add(stored != null ? stored : object(entity, item));
        }
        OperationResult result = OperationServiceHelper.executeOperate(
                (Class<? extends AbstractOperationServicePlugIn>) Class.forName(input.path("plugin").asText()),
                input.path("operation").asText(), input.path("optype").asText(input.path("operation").asText()), entity, data.toArray(new DynamicObject[0]), option);
        ThreadPools.awaitAll();

        ObjectNode out = JSON.createObjectNode();
        out.put("success", result.isSuccess());
        out.put("message", result.getMessage());
        ArrayNode errors = out.putArray("errors");
        result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).forEach(errors::add);
        out.set("data", json(data, true));
        ObjectNode store = out.putObject("store");
        Store.all().forEach((name, records) -> store.set(name, json(records, true)));
        ObjectNode sql = out.putObject("sql");
        for (String route : DB.routes()) {
            ObjectNode tables = sql.putObject(route);
            for (Object table : DB.query(DBRoute.of(route), "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES"
                    + " WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME", null, Main::rows)) {
                String name = ((ObjectNode) table).get("table_name").asText();
                tables.set(name.toLowerCase(), JSON.valueToTree(DB.query(DBRoute.of(route), "SELECT * FROM \"" + name + "\"", null, Main::rows)));
            }
        }
        return out;
    }

    private static List<ObjectNode> rows(ResultSet rs) throws java.sql.SQLException {
        List<ObjectNode> rows = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            ObjectNode row = JSON.createObjectNode();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                row.set(meta.getColumnLabel(i).toLowerCase(), json(rs.getObject(i), false));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The id of a record or reference: its text, or its number. */
    private static Object id(JsonNode node) {
        return node.path("id").isTextual() ? node.path("id").asText() : (Object) node.path("id").asLong();
    }

    /** A record from JSON: "$entity" marks a reference, an array an entry, "name" text is multi-language. */
    private static DynamicObject object(String entity, JsonNode node) {
        DynamicObject o = new DynamicObject(new DynamicObjectType(entity));
        node.fields().forEachRemaining(e -> o.set(e.getKey(), value(e.getKey(), e.getValue())));
        return o;
    }

    private static Object value(String key, JsonNode v) {
        if (v.isObject()) {
            return v.has("$entity") ? DynamicObject.ref(v.get("$entity").asText(), id(v)) : object(key, v);
        }
        if (v.isArray()) {
            boolean mulBasedata = true;
            for (JsonNode row : v) {
                mulBasedata &= row.has("fbasedataid");
            }
            DynamicObjectCollection rows = mulBasedata ? new MulBasedataDynamicObjectCollection() : new DynamicObjectCollection();
            v.forEach(row -> rows.add(object(key, row)));
            return rows;
        }
        if (v.isTextual()) {
            return "name".equals(key) ? new OrmLocaleValue(v.asText()) : v.asText();
        }
        return v.isIntegralNumber() ? (Object) v.asLong() : v.isNumber() ? v.decimalValue() : v.isBoolean() ? v.asBoolean() : null;
    }

    /** JSON of a value; a reference below the top is printed as its entity and id. */
    private static JsonNode json(Object v, boolean top) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            ObjectNode node = JSON.createObjectNode();
            if (o.isRef() && !top) {
                node.put("$entity", o.getDataEntityType().getName());
                node.set("id", json(o.getPkValue(), false));
            } else {
                for (Map.Entry<String, Object> e : o.values().entrySet()) {
                    node.set(e.getKey(), json(e.getValue(), false));
                }
            }
            return node;
        }
        if (v instanceof Collection) {
            ArrayNode array = JSON.createArrayNode();
            for (Iterator<?> it = ((Collection<?>) v).iterator(); it.hasNext();) {
                array.add(json(it.next(), top && !(v instanceof DynamicObjectCollection)));
            }
            return array;
        }
        if (v instanceof Date) {
            return JSON.getNodeFactory().textNode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v));
        }
        if (v instanceof BigDecimal) {
            return JSON.getNodeFactory().numberNode((BigDecimal) v);
        }
        if (v == null) {
            return JSON.nullNode();
        }
        return v instanceof OrmLocaleValue ? JSON.getNodeFactory().textNode(v.toString()) : JSON.valueToTree(v);
    }
}
