package com.peltalor.util;

/**
 * A message for the user: a severity, the source that raised it (such as "JAPI" or "Exchange"),
 * an optional title and the text. Messages are passed to the {@link MessageHandler}.
 */
public class Message {

    /**
     * How serious a message is.
     */
    public enum MessageSeverity {
        INFO,
        SUCCESS,
        WARNING,
        FAILURE,
        ALERT
    }

    /**
     * Severity may be null. The handler then logs the message at INFO.
     */
    private final MessageSeverity severity;
    /**
     * Source and text are not checked. A null is written as "null" in the log line.
     */
    private final String source;
    private final String title;
    private final String text;
    private boolean preventPopups;

    /**
     * Without a title, the log line has no "title: " part.
     */
    public Message(MessageSeverity severity, String source, String text) {
        this(severity, source, null, text);
    }

    /**
     * @param title an optional title, may be null.
     */
    public Message(MessageSeverity severity, String source, String title, String text) {
        this.severity = severity;
        this.source = source;
        this.title = title;
        this.text = text;
    }

    public MessageSeverity getSeverity() {
        return severity;
    }

    public String getSource() {
        return source;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    /**
     * Marks the message as one to show without a popup.
     */
    public void setPreventPopups(boolean preventPopups) {
        this.preventPopups = preventPopups;
    }
}
