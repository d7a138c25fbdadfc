package nl.daldevio.android.link.library.easyonline.v1.gateway.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayModel;
import nl.daldevio.android.link.library.easyonline.v1.gateway.model.AuthGatewayTypeEnum;

/**
 * The account's devices and the challenge that a device being set up must answer to be linked.
 */
public class EasyOnlineDevicesResponse {

    /**
     * Starts empty, so a reply without a device list reads as no devices.
     */
    private AuthGatewayModel[] devices = new AuthGatewayModel[0];
    @JsonProperty("device_link_challenge")
    private String deviceLinkChallenge;

    public AuthGatewayModel[] getDevices() {
        return devices;
    }

    /**
     * The devices whose type is one of the given types.
     */
    public AuthGatewayModel[] getDevices(AuthGatewayTypeEnum[] types) {
        List<AuthGatewayTypeEnum> wanted = Arrays.asList(types);
        List<AuthGatewayModel> result = new ArrayList<>();
        // Keeps the reply's order. A device whose type is null never matches.
        for (AuthGatewayModel device : devices) {
            if (wanted.contains(device.getType())) {
                result.add(device);
            }
        }
        return result.toArray(new AuthGatewayModel[0]);
    }

    /**
     * The devices of a climate type (all known types).
     */
    public AuthGatewayModel[] getClimateDevices() {
        List<AuthGatewayTypeEnum> climateTypes = new ArrayList<>(Arrays.asList(AuthGatewayTypeEnum.values()));
        // Every type except Unknown counts as climate, so a new constant is included
        // automatically.
        climateTypes.remove(AuthGatewayTypeEnum.Unknown);
        return getDevices(climateTypes.toArray(new AuthGatewayTypeEnum[0]));
    }

    public String getDeviceLinkChallenge() {
        return deviceLinkChallenge;
    }

    @Override
    public String toString() {
        // The link challenge is left out.
        return "EasyOnlineDevicesResponse{devices=" + Arrays.toString(devices) + "}";
    }
}
