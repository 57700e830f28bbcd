// Stand-in for the phone's ANT radio service (a device, not rebuilt). Android's package manager
// decides support and installation; the service connects at once, keeps the device's one claim,
// which one client (each app has its own AntInterface) holds at a time, and the enabled state,
// and answers each channel command with the channel response a radio sends. What a sensor
// sends comes as broadcasts from whoever plays the sensor.
package com.dsi.ant;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.dsi.ant.exception.AntInterfaceException;

public class AntInterface {

    public interface ServiceListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    /** System feature of a device with an ANT radio. */
    public static final String ANT_FEATURE = "com.dsi.ant.antradio_library";
    /** Package of the ANT radio service. */
    public static final String SERVICE_PACKAGE = "com.dsi.ant.service.socket";

    private static final String ACTION_PREFIX = "com.dsi.ant.intent.action.";
    private static final byte CHANNEL_EVENT = 0x40;
    private static final byte EVENT = 0x01;
    private static final byte EVENT_TRANSFER_COMPLETED = 0x05;
    private static final byte EVENT_CHANNEL_CLOSED = 0x07;

    /** The client that holds the device's ANT interface, or null. */
    private static AntInterface claimHolder;

    private final Context context;
    private boolean serviceConnected = true;
    private boolean enabled;

    private AntInterface(Context context) {
        this.context = context;
    }

    public static boolean hasAntSupport(Context context) {
        return context.getPackageManager().hasSystemFeature(ANT_FEATURE);
    }

    /** Returns null when the ANT radio service is not installed. */
    public static AntInterface getInstance(Context context, ServiceListener listener) {
        try {
            context.getPackageManager().getPackageInfo(SERVICE_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        return new AntInterface(context);
    }

    public static void goToMarket(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SERVICE_PACKAGE));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public boolean isServiceConnected() {
        return serviceConnected;
    }

    /** A client that goes frees the claim it still holds. */
    public void destroy() {
        serviceConnected = false;
        if (claimHolder == this) {
            setClaimHolder(null);
        }
    }

    public boolean hasClaimedInterface() throws AntInterfaceException {
        return claimHolder == this;
    }

    /** Takes the claim unless another client holds it. */
    public boolean claimInterface() throws AntInterfaceException {
        if (claimHolder != null && claimHolder != this) {
            return false;
        }
        setClaimHolder(this);
        return true;
    }

    /** Takes the claim from whoever holds it: the user agrees. */
    public boolean requestForceClaimInterface(String appId) throws AntInterfaceException {
        // Here the claim moves at once and appId is ignored; the real service first asks the user,
        // who may refuse.
        setClaimHolder(this);
        return true;
    }

    public void stopRequestForceClaimInterface() throws AntInterfaceException {
    }

    public void releaseInterface() throws AntInterfaceException {
        if (claimHolder == this) {
            setClaimHolder(null);
        }
    }

    public boolean isEnabled() throws AntInterfaceException {
        return enabled;
    }

    public void enable() throws AntInterfaceException {
        enabled = true;
        context.sendBroadcast(new Intent(ACTION_PREFIX + "ANT_ENABLED"));
    }

    public void ANTResetSystem() throws AntInterfaceException {
        context.sendBroadcast(new Intent(ACTION_PREFIX + "ANT_RESET"));
    }

    public void ANTAssignChannel(byte channel, byte channelType, byte networkNumber) throws AntInterfaceException {
        respond(channel, 0x42);
    }

    public void ANTUnassignChannel(byte channel) throws AntInterfaceException {
        respond(channel, 0x41);
    }

    public void ANTSetChannelId(byte channel, short deviceNumber, byte deviceType, byte transmissionType)
            throws AntInterfaceException {
        respond(channel, 0x51);
    }

    public void ANTSetChannelPeriod(byte channel, short period) throws AntInterfaceException {
        respond(channel, 0x43);
    }

    public void ANTSetChannelRFFreq(byte channel, byte frequency) throws AntInterfaceException {
        respond(channel, 0x45);
    }

    public void ANTSetChannelSearchTimeout(byte channel, byte timeout) throws AntInterfaceException {
        respond(channel, 0x44);
    }

    public void ANTSetLowPriorityChannelSearchTimeout(byte channel, byte timeout) throws AntInterfaceException {
        respond(channel, 0x63);
    }

    public void ANTAddChannelId(byte channel, short deviceNumber, byte deviceType, byte transmissionType,
            byte listIndex) throws AntInterfaceException {
        respond(channel, 0x59);
    }

    public void ANTConfigList(byte channel, byte listSize, byte exclude) throws AntInterfaceException {
        respond(channel, 0x5A);
    }

    public void ANTOpenChannel(byte channel) throws AntInterfaceException {
        respond(channel, 0x4B);
    }

    public void ANTCloseChannel(byte channel) throws AntInterfaceException {
        respond(channel, 0x4C);
        sendMessage(channel, EVENT, EVENT_CHANNEL_CLOSED);
    }

    /** Requested messages come from whoever plays the sensor, so nothing answers here. */
    public void ANTRequestMessage(byte channel, byte messageId) throws AntInterfaceException {
    }

    public void ANTSendAcknowledgedData(byte channel, byte[] data) throws AntInterfaceException {
        sendMessage(channel, EVENT, EVENT_TRANSFER_COMPLETED);
    }

    /** Each change of holder is broadcast. */
    private void setClaimHolder(AntInterface holder) {
        if (claimHolder != holder) {
            claimHolder = holder;
            context.sendBroadcast(new Intent(ACTION_PREFIX + "ANT_INTERFACE_CLAIMED_ACTION"));
        }
    }

    /** Sends the channel response to a command: no error. */
    private void respond(byte channel, int commandId) {
        sendMessage(channel, (byte) commandId, (byte) 0);
    }

    private void sendMessage(byte channel, byte idOrEvent, byte code) {
        Intent intent = new Intent(ACTION_PREFIX + "ANT_RX_MESSAGE_ACTION");
        intent.putExtra("com.dsi.ant.intent.ANT_MESSAGE", new byte[] {3, CHANNEL_EVENT, channel, idOrEvent, code});
        context.sendBroadcast(intent);
    }
}
