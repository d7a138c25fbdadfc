/*
 * Contract for handing a climate device, together with a JSON Patch for it, to an implementer.
 */
package nl.daldevio.android.climate.control.base;

import com.github.fge.jsonpatch.JsonPatch;

import nl.daldevio.android.link.library.climate.device.ClimateDevice;

public interface ClimateStateUpdate<T extends ClimateDevice> {
    void sendDevicePatch(T device, JsonPatch patch);
}
