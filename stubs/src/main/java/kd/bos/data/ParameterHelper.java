// A stand-in for the platform's ParameterHelper.
package kd.bos.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.param.ParameterUtils;

public class ParameterHelper {
    /**
     * One map per stored row (FORGID, FDATA, FLOCKFIELDS): "orgId", "data" (the parameter's values
     * formatted for display, property name to text) and "lockfields".
     */
    public static List<Map<String, Object>> getOrgsFormatParams(DynamicObjectCollection rows, String formId) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        SimpleDateFormat shortFormat = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat longFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String, Object>> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            DynamicObject data = ParameterUtils.serializeToDataEntity(row.getString("FDATA"), formId);
            Map<String, Object> map = new HashMap<>();
            map.put("orgId", row.get("FORGID"));
            map.put("data", ParameterUtils.formatDynamicObjectToDataMap(shortFormat, longFormat, type, data));
            map.put("lockfields", row.get("FLOCKFIELDS"));
            result.add(map);
        }
        return result;
    }
}
