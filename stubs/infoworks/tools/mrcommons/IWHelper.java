package infoworks.tools.mrcommons;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.serde2.typeinfo.StructTypeInfo;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfo;

/** Stand-in for the platform library (not served by any registry). */
public class IWHelper {

    /** Field name to Hive type name of a struct type. */
    public static Map<String, String> getTypeMap(TypeInfo typeInfo) {
        StructTypeInfo struct = (StructTypeInfo) typeInfo;
        List<String> names = struct.getAllStructFieldNames();
        List<TypeInfo> types = struct.getAllStructFieldTypeInfos();
        Map<String, String> typeMap = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            typeMap.put(names.get(i), types.get(i).getTypeName());
        }
        return typeMap;
    }
}
