package com.obnonor.client.log;

/**
 * Adds a message to a {@link DialogLogConsumer} on the UI update thread.
 */
class AddMessageTask implements Runnable {

    private DialogLogConsumer consumer;
    private String message;

    AddMessageTask(DialogLogConsumer consumer, String message) {
        this.consumer = consumer;
        this.message = message;
    }

    public void run() {
        consumer.addMessageInternal(message);
    }
}
