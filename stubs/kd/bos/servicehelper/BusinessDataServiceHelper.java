/*
 * Stand-in for the hosting platform's database, which cannot be had here: entities kept in
 * memory by entity name. The repositories read through it; a caller fills it with save.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

public class BusinessDataServiceHelper {

    private static final Map<String, List<DynamicObject>> STORE = new HashMap<>();

    public static synchronized void save(String entityName, DynamicObject... objs) {
        List<DynamicObject> rows = STORE.computeIfAbsent(entityName, k -> new ArrayList<>());
        for (DynamicObject obj : objs) {
            rows.removeIf(row -> row.getLong("id") == obj.getLong("id"));
            rows.add(obj);
        }
    }

    public static synchronized DynamicObject[] load(String entityName, Predicate<DynamicObject> filter) {
        return STORE.getOrDefault(entityName, List.of()).stream().filter(filter).toArray(DynamicObject[]::new);
    }
}
