// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls. Queues are read from the host description's "messageQueues", by path.
package com.ibm.as400.access;

import org.json.JSONArray;

public class MessageQueue {
    private final AS400 system;
    private final String path;
    private JSONArray messages = new JSONArray();

    public MessageQueue(AS400 system, String path) {
        this.system = system;
        this.path = path;
    }

    public void load() {
        messages = system.host.getJSONObject("messageQueues").getJSONArray(path);
    }

    public int getLength() {
        return messages.length();
    }

    /** Up to number messages, starting at listOffset; fewer where the queue ends first. */
    public QueuedMessage[] getMessages(int listOffset, int number) {
        int count = Math.max(0, Math.min(number, messages.length() - listOffset));
        QueuedMessage[] result = new QueuedMessage[count];
        for (int i = 0; i < count; i++) {
            result[i] = new QueuedMessage(messages.getJSONObject(listOffset + i));
        }
        return result;
    }
}
