package com.cynotor.wasup.api.notification;

import com.google.gson.annotations.SerializedName;

/**
 * Body of a Telegram Bot API sendMessage call, written by Gson.
 */
public class TelegramMessage {

    @SerializedName("chat_id")
    private String chatId;

    private String text;

    public TelegramMessage(String chatId, String text) {
        this.chatId = chatId;
        this.text = text;
    }
}
