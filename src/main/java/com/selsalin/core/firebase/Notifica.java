/*
 * Holds the fields of one push message: profile id, sound, event, target, and the title and body
 * of its notification part. It is built either from the flat data map of a received message or
 * from a full JSON message object. Both constructors read the same keys. The map form carries the
 * notification part as a JSON string, while the JSON form nests it as an object.
 */
package com.selsalin.core.firebase;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Notifica implements Serializable{

    String body;
    String title;
    String profileId;
    String sound;
    String event;
    String to;

    public String getProfileId() {
        return profileId;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public Notifica(){}

    /**
     * Flat keys are copied as they are, so a key missing from the map leaves its field null.
     */
    public Notifica(Map<String, String> map){
        this.profileId=map.get("profile-id");
        this.sound=map.get("sound");
        this.event=map.get("event");
        this.to=map.get("to");

        String notification=map.get("notification");

        // A missing or empty notification entry leaves title and body null and keeps sound from
        // the map.
        if(notification!=null && !notification.equals("")){
            try {
                JSONObject notificationJobj=new JSONObject(notification);
                // optString yields "" for an absent key, so sound is replaced even when the nested
                // JSON has none; e.g. map sound "bell" with notification {"title":"t"} ends with
                // sound "", title "t", body "".
                this.sound=notificationJobj.optString("sound");
                this.title=notificationJobj.optString("title");
                this.body=notificationJobj.optString("body");
            } catch (JSONException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Without a data object, profile id, event, sound, title and body stay null; to is still read
     * from the top level.
     */
    public Notifica(JSONObject jsonObject){
        JSONObject data=jsonObject.optJSONObject("data");
        if(data!=null){
            // Inside data, optString turns missing keys into "" rather than null, unlike the map
            // constructor.
            this.profileId=data.optString("profile-id");

            JSONObject notification=data.optJSONObject("notification");
            if(notification!=null){
                this.sound=notification.optString("sound");
                this.title=notification.optString("title");
                this.body=notification.optString("body");
            }

            this.event=data.optString("event");
        }

        this.to=jsonObject.optString("to");
    }


}
