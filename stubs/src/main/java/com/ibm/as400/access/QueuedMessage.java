// Stand-in for an IBM i host, in place of JTOpen's class of this name: only the members that
// As400DataCollector calls, read from one message of the host description. The message was sent
// "sentSecondsAgo" seconds before now.
package com.ibm.as400.access;

import org.json.JSONObject;

import java.util.Calendar;

public class QueuedMessage {
    private final JSONObject message;

    QueuedMessage(JSONObject message) {
        this.message = message;
    }

    public String getID() { return message.getString("id"); }
    public String getText() { return message.getString("text"); }
    public String getHelp() { return message.getString("help"); }
    public int getSeverity() { return message.getInt("severity"); }
    public int getType() { return message.getInt("type"); }

    public Calendar getDate() {
        Calendar sent = Calendar.getInstance();
        sent.setTimeInMillis(System.currentTimeMillis() - message.getLong("sentSecondsAgo") * 1000L);
        return sent;
    }
}
