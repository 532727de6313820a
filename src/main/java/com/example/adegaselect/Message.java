package com.example.adegaselect;

/** Uma mensagem da conversa com o Sommelier Virtual. */
public class Message {

    private final String text;
    /**
     * Decides side and colours in ChatAdapter: only customer messages get the white text.
     */
    private final boolean sentByUser;

    public Message(String text, boolean sentByUser) {
        this.text = text;
        this.sentByUser = sentByUser;
    }

    public String getText() {
        return text;
    }

    public boolean isSentByUser() {
        return sentByUser;
    }
}
