/*
 * Builds an AckData from JSON by reading the current value as a tree with the shared mapper from
 * RequestFactory. It then copies two integer counts and a string array of users into it through
 * VOMessage.Companion helpers.
 */
package com.quabero.androidclient.common.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.quabero.androidclient.networking.vomessage.AckData;
import com.quabero.androidclient.networking.vomessage.VOMessage;

import app.broadcast.RequestFactory;

public class CustomAckDataDeserializer extends StdDeserializer<AckData> {

    public CustomAckDataDeserializer() {
        // Passes null as the handled type to StdDeserializer.
        this(null);
    }

    public CustomAckDataDeserializer(Class<?> vc) {
        super(vc);
    }

    @Override
    public AckData deserialize(JsonParser jsonParser, DeserializationContext ctxt) {
        AckData ackData = new AckData();
        // If reading the tree or any field lookup throws, the exception is passed on to the caller
        // instead of returning a partly filled AckData.
        try {
            // readTree consumes the whole object, so the three fields are looked up on the tree
            // whatever their order in the JSON.
            JsonNode node = (JsonNode) RequestFactory.getMapper().readTree(jsonParser);

            ackData.setACKS_EXPECTED(VOMessage.Companion.getIntegerValue(node, "ACKS_EXPECTED"));
            ackData.setACKS_RECEIVED(VOMessage.Companion.getIntegerValue(node, "ACKS_RECEIVED"));
            ackData.setACK_USERS(VOMessage.Companion.getStringArray(node, "ACK_USERS"));
        } catch (Exception e) {
            throw new IllegalArgumentException("Could not read acknowledgement data", e);
        }

        return ackData;
    }

}
