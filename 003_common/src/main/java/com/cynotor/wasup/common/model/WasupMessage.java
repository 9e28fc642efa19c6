package com.cynotor.wasup.common.model;

/**
 * <pre>
 * The message exchanged over STOMP and returned by the REST API.
 * code tells what it is (see WasupConstants); for commands, message carries the command uuid.
 * data is untyped: receivers get Maps, Lists or Strings and rebuild objects with JsonUtil.
 * </pre>
 */
public class WasupMessage {

    private int code;
    private Status status;
    private String message;
    private Object data;
    private long timestamp;

    public WasupMessage() {
    }

    public WasupMessage(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return "WasupMessage{" +
                "code=" + code +
                ", status=" + status +
                ", message='" + message + '\'' +
                ", data=" + data +
                ", timestamp=" + timestamp +
                '}';
    }
}
