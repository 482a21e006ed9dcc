/*
 * Declares the asynchronous calls for a configuration and everything it holds: groups, virtual
 * groups, devices, behaviors, schedules, favorites, states, subscriptions and the IFTTT email.
 * Each call reports through its ServiceAgentCallback. In velnovexServiceAgent, most create and
 * update calls hand back the server's copy of the object, and delete calls hand back the raw
 * reply.
 */
package com.velnovex.data.serviceagents;

import com.velnovex.data.models.Configuration;
import com.velnovex.data.models.CustomEffectColor;
import com.velnovex.data.models.Device;
import com.velnovex.data.models.DeviceBehavior;
import com.velnovex.data.models.Group;
import com.velnovex.data.models.ILFavorite;
import com.velnovex.data.models.ILFavoriteDetails;
import com.velnovex.data.models.ScheduleItem;

import java.util.List;

import org.json.JSONArray;

/** Configuration (network) calls ConfigurationManager makes. */
public interface IServiceConfiguration {
    void getConfigurationByUID(String configUid, ServiceAgentCallback callback);

    /**
     * In velnovexServiceAgent, this and the other configuration-level updates reply with a whole
     * Configuration parsed from the server.
     */
    void updateConfigurationLatLng(Configuration configuration, double latitude, double longitude, ServiceAgentCallback callback);

    /**
     * deviceIds are sent as a JSON array, and a null array sends an empty one.
     */
    void enableDisableConfigurationDevices(Configuration configuration, int[] deviceIds, boolean forGroups, ServiceAgentCallback callback);

    void updateEffectCustomColors(String configUid, List<CustomEffectColor> colors, ServiceAgentCallback callback);

    void getConfigurationStatesByUID(String configUid, ServiceAgentCallback callback);

    /**
     * The array is sent unchanged as the request body.
     */
    void updateStates(JSONArray states, ServiceAgentCallback callback);

    void sendHearBeat(String configUid, ServiceAgentCallback callback);

    void createGroup(Group group, ServiceAgentCallback callback);

    void updateGroup(Group group, ServiceAgentCallback callback);

    void deleteGroupByUID(String groupUid, ServiceAgentCallback callback);

    void enableDisableGroupDevices(Group group, int[] deviceIds, boolean forGroups, ServiceAgentCallback callback);

    /**
     * velnovexServiceAgent answers virtual-group create and update calls with the refreshed
     * Configuration, fetched by a second request after the change succeeds.
     */
    void createVirtualGroup(Group group, ServiceAgentCallback callback);

    void updateVirtualGroup(Group group, ServiceAgentCallback callback);

    void deleteVirtualGroupByUID(String groupUid, ServiceAgentCallback callback);

    void createDevice(Device device, ServiceAgentCallback callback);

    void updateDevice(Device device, ServiceAgentCallback callback);

    void deleteDeviceByUID(String deviceUid, ServiceAgentCallback callback);

    /**
     * The callback receives the moved Device as the server returns it.
     */
    void moveDeviceWithUID(String deviceUid, String targetGroupUid, ServiceAgentCallback callback);

    void createDeviceBehavior(DeviceBehavior behavior, ServiceAgentCallback callback);

    void updateDeviceBehavior(DeviceBehavior behavior, ServiceAgentCallback callback);

    void deleteDeviceBehaviorByUID(String behaviorUid, ServiceAgentCallback callback);

    /**
     * velnovexServiceAgent files new schedules under ConfigurationManager.currentConfigUid, so
     * that value must name the target configuration before this call.
     */
    void createScheduleItem(ScheduleItem item, ServiceAgentCallback callback);

    void updateScheduleItem(ScheduleItem item, ServiceAgentCallback callback);

    void deleteScheduleItemByUID(String itemUid, ServiceAgentCallback callback);

    void createFavorite(ILFavorite favorite, ServiceAgentCallback callback);

    void updateFavorite(ILFavorite favorite, ServiceAgentCallback callback);

    void deleteFavoriteByUID(String favoriteUid, ServiceAgentCallback callback);

    void createFavoriteDetails(ILFavoriteDetails details, ServiceAgentCallback callback);

    void verifyGoogleSubscriptionReceipt(String configUid, String token, ServiceAgentCallback callback);

    void getExistingSubscriptionPlans(ServiceAgentCallback callback);

    void fetchSubscriptionDetails(String configUid, ServiceAgentCallback callback);

    void updateIftttLinkedEmail(String email, ServiceAgentCallback callback);
}
