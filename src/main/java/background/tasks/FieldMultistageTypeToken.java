package background.tasks;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import model.NodeItem;

/**
 * Gson type token for parsing JSON into a List of NodeItem.FieldMultistage.
 */
class FieldMultistageTypeToken extends TypeToken<List<NodeItem.FieldMultistage>> {
}
