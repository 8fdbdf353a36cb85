/*
 * Sends app-wide intents announcing maintenance mode, manual incident results and route-key or
 * team-policy list outcomes. Each method builds a fresh Intent with its action, adds any extras
 * and sends it through the supplied Context. Only sendMaintenanceMode is static; the rest are
 * reached through the lazily built singleton.
 */
package app.broadcast;

import android.content.Context;
import android.content.Intent;

public class BroadcastSender {
    
    public static void sendMaintenanceMode(Context context)
    {  
        Intent intent = new Intent();  
        intent.setAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MAINTENANCE_MODE");  
        context.sendBroadcast(intent);
    }  

    /**
     * Carries the incident ID, status code and error message as three extras under one action, so
     * a receiver reads all three from a single intent.
     */
    public void sendManualIncidentCreated(Context context, String message, int returnCode, String returnMsg)
    {  
        Intent intent = new Intent();  
        intent.setAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MANUAL_INCIDENT_CREATED");
        intent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MANUAL_INCIDENT_CREATED_INCIDENT_ID", message);  
        intent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MANUAL_INCIDENT_CREATED_STATUS_CODE", returnCode);  
        intent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_MANUAL_INCIDENT_CREATED_ERROR_MSG", returnMsg);  
        context.sendBroadcast(intent);
    }  

    public void sendRouteKeysListReceived(Context context)
    {  
        Intent intent = new Intent();  
        intent.setAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_ROUTE_KEYS_LIST_RECEIVED");  
        context.sendBroadcast(intent);
    }  

    public void sendTeamPolicyListFailed(Context context)
    {  
        Intent intent = new Intent();  
        intent.setAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_TEAM_POLICY_LIST_FAILED");  
        context.sendBroadcast(intent);
    }  

    public void sendTeamPolicyListReceived(Context context)
    {  
        Intent intent = new Intent();  
        intent.setAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_TEAM_POLICY_LIST_RECEIVED");  
        context.sendBroadcast(intent);
    }  

    /**
     * Uses the same action as sendTeamPolicyListFailed and adds the team ID extra; a receiver can
     * tell a per-team failure apart only by whether that extra is present.
     */
    public void sendTeamPolicyListFailedForTeam(Context context, String teamId)
    {  
        Intent intent = new Intent();  
        intent.setAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_TEAM_POLICY_LIST_FAILED");
        intent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_TEAM_ID_KEY", teamId);
        context.sendBroadcast(intent);
    }  

    /**
     * Like sendTeamPolicyListReceived but with the team ID under the shared team key extra.
     */
    public void sendTeamPolicyListReceivedForTeam(Context context, String teamId)
    {  
        Intent intent = new Intent();  
        intent.setAction("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_TEAM_POLICY_LIST_RECEIVED");
        intent.putExtra("com.quabero.androidclient.service.ApplicationMessageHandler.BROADCAST_ACTION_TEAM_ID_KEY", teamId);
        context.sendBroadcast(intent);
    }  
    
    private BroadcastSender(){}

    /**
     * The holder class is initialised on the first call, so the single instance is created lazily
     * under the JVM's class-initialisation locking.
     */
    public static BroadcastSender getInstance() {
        return InstanceHolder.INSTANCE;
    }    

    private static class InstanceHolder {
        static final BroadcastSender INSTANCE = new BroadcastSender();
    }

}
