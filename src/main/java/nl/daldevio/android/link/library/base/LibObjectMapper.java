/*
 * All callers share one static ObjectMapper. createPatch and applyPatch both work on its tree
 * form, so a patch made from old and new values, when applied to the old value, gives a value
 * equal to the new one in JSON.
 */
package nl.daldevio.android.link.library.base;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.fge.jsonpatch.JsonPatch;
import com.github.fge.jsonpatch.JsonPatchException;
import com.github.fge.jsonpatch.diff.JsonDiff;

/**
 * The JSON mapper of the library (unknown keys are ignored), and JSON patches between two states of a model.
 */
public class LibObjectMapper {

    private static final ObjectMapper mapper = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    public static ObjectMapper getInstance() {
        return mapper;
    }

    public static JsonPatch createPatch(Object oldValue, Object newValue) {
        return JsonDiff.asJsonPatch(mapper.valueToTree(oldValue), mapper.valueToTree(newValue));
    }

    @SuppressWarnings("unchecked")
    public static <T> T applyPatch(T value, JsonPatch patch) throws JsonProcessingException, JsonPatchException {
        // The result is read as the runtime class of value, so a subclass stays a subclass.
        return (T) mapper.treeToValue(patch.apply(mapper.valueToTree(value)), value.getClass());
    }
}
