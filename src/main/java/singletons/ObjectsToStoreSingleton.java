package singletons;

import java.util.HashMap;
import java.util.Map;

public class ObjectsToStoreSingleton {

    private static ObjectsToStoreSingleton instance;
    private Map<String, Object> map;

    private ObjectsToStoreSingleton() {
        map = new HashMap<>();
    }

    public static ObjectsToStoreSingleton getInstance() {
        // Null until initInstance runs.
        return instance;
    }

    /**
     * In the application initialization section you have to add the call of this
     * method, because you must have this instance
     */
    public static void initInstance() {
        // Repeated calls keep the first instance and its entries.
        if (instance == null) {
            instance = new ObjectsToStoreSingleton();
        }
    }

    public Map<String, Object> getOrderViewMap() {
        // Returns the live map; changes are seen by every caller.
        return map;
    }

    @Override
    public String toString() {
        return this.getOrderViewMap().toString();
    }

}
