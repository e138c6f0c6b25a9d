/*
 * An analysis dimension (an iba_dimension record). Its type decides where its members are stored:
 * a base data dimension's members are records of its dimension source's entity (dimensionsource,
 * a bos_entityobject whose number is the entity), narrowed by its type field (typefield) to its
 * group (group); an assistant data dimension's members are bos_assistantdata_detail records of
 * its assistant data group (assistantsource).
 */
package kd.macc.iba.faf.bservice.system;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.iba.faf.enums.FAFDimensionTypeEnum;

public class Dimension {

    public static final String ENTITY = "iba_dimension";
    private static final String ASSISTANT_DATA_ENTITY = "bos_assistantdata_detail";

    private final DynamicObject dimensionDy;

    public Dimension(Object id) {
        this(id == null ? null : BusinessDataServiceHelper.loadSingle(id, MetadataServiceHelper.getDataEntityType(ENTITY)));
    }

    public Dimension(DynamicObject dimensionDy) {
        this.dimensionDy = dimensionDy;
    }

    public static Dimension create(Object id) {
        return new Dimension(id);
    }

    public DynamicObject getDynamic() {
        return dimensionDy;
    }

    public DynamicObject getDimensionDy() {
        return dimensionDy;
    }

    public FAFDimensionTypeEnum getDimensionType() {
        return dimensionDy == null ? null : FAFDimensionTypeEnum.getEnum(dimensionDy.getString("dimensiontype"));
    }

    /** The entity of the dimension source. */
    public String getBaseEntityNumber() {
        return dimensionDy == null ? null : dimensionDy.getString("dimensionsource.number");
    }

    /** The entity whose records are this dimension's members. */
    public String getSrcEntityNum() {
        return getDimensionType() == FAFDimensionTypeEnum.ASSISTANTDATA ? ASSISTANT_DATA_ENTITY : getBaseEntityNumber();
    }

    /** The primary key of a member, from its text: a number when it is one. */
    public Object parseDimPKValue(String value) {
        return value.trim().matches("-?\\d+") ? Long.valueOf(value.trim()) : value;
    }

    /** The filter that keeps a member lookup to the dimension's own group or type, null when it has none. */
    public QFilter buildTypeQFilter() {
        if (getDimensionType() == FAFDimensionTypeEnum.ASSISTANTDATA && dimensionDy.get("assistantsource") != null) {
            return new QFilter("group", "=", dimensionDy.getLong("assistantsource_id"));
        }
        String typeField = dimensionDy.getString("typefield");
        if (StringUtils.isNotEmpty(typeField) && dimensionDy.get("group") != null) {
            return new QFilter(typeField, "=", dimensionDy.getLong("group_id"));
        }
        return null;
    }
}
