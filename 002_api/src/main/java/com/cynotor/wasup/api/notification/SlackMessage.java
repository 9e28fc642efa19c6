package com.cynotor.wasup.api.notification;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a Slack incoming webhook post, written by Gson. Null fields are left out.
 */
public class SlackMessage {

    private String text;

    private String channel;

    private String username;

    @SerializedName("icon_emoji")
    private String iconEmoji;

    @SerializedName("icon_url")
    private String iconUrl;

    public SlackMessage(String text, String channel, String username, String iconEmoji, String iconUrl) {
        this.text = text;
        this.channel = channel;
        this.username = username;
        this.iconEmoji = iconEmoji;
        this.iconUrl = iconUrl;
    }
}
