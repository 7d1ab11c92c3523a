// Stand-in for the GrowthPush SDK (no registry serves it, and its push service can't be reached
// here): it keeps what it is given (settings, sender, device tags, events, handler) so that a test
// can read it.
package com.growthpush;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.growthpush.handler.BaseReceiveHandler;
import com.growthpush.model.Environment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GrowthPush {

    private static final GrowthPush instance = new GrowthPush();

    private Context context;
    private String applicationId;
    private String secret;
    private Environment environment;
    private String senderId;
    private final Map<String, String> deviceTags = new LinkedHashMap<String, String>();
    private final List<String> events = new ArrayList<String>();
    private BaseReceiveHandler receiveHandler;

    public static GrowthPush getInstance() {
        return instance;
    }

    public void initialize(Context context, String applicationId, String secret, Environment environment, boolean debug) {
        this.context = context;
        this.applicationId = applicationId;
        this.secret = secret;
        this.environment = environment;
    }

    /**
     * This stub only stores the sender id, while the GrowthPush SDK also uses it to request a
     * registration id from the push service.
     */
    public void requestRegistrationId(String senderId) {
        this.senderId = senderId;
    }

    /** Tags the device with what it reports of itself. */
    public void setDeviceTags() {
        deviceTags.put("Device", Build.MODEL);
        deviceTags.put("OS", "Android " + Build.VERSION.RELEASE);
        try {
            deviceTags.put("Version", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            deviceTags.remove("Version");
        }
    }

    public void trackEvent(String name) {
        events.add(name);
    }

    public void setReceiveHandler(BaseReceiveHandler receiveHandler) {
        this.receiveHandler = receiveHandler;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getSecret() {
        return secret;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public String getSenderId() {
        return senderId;
    }

    public Map<String, String> getDeviceTags() {
        return deviceTags;
    }

    public List<String> getEvents() {
        return events;
    }

    public BaseReceiveHandler getReceiveHandler() {
        return receiveHandler;
    }
}
