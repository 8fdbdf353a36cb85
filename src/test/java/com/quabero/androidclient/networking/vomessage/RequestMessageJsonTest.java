package com.quabero.androidclient.networking.vomessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import com.quabero.androidclient.R;

import app.broadcast.RequestFactory;

/** A websocket request serialised into the JSON envelope the protocol uses. */
@RunWith(RobolectricTestRunner.class)
public class RequestMessageJsonTest {

    @Test
    public void ackRequestIsSerialisedWithMessageTypeAndPayload() throws Exception {
        ArrayList<String> names = new ArrayList<>(Arrays.asList("101", "102"));
        AckIncidentsVOMessage message = new AckIncidentsVOMessage("on it", names, true);

        // the app's shared mapper, as the session uses it to send requests
        ObjectMapper mapper = RequestFactory.getMapper();
        JsonNode json = mapper.readTree(mapper.writeValueAsString(message));

        assertEquals("ACK_INCIDENTS_MESSAGE", json.get("MESSAGE").asText());
        assertEquals("on it", json.get("PAYLOAD").get("ACK_MSG").asText());
        assertEquals(2, json.get("PAYLOAD").get("INCIDENT_NAMES").size());
        assertEquals("102", json.get("PAYLOAD").get("INCIDENT_NAMES").get(1).asText());
        assertTrue(json.get("PAYLOAD").get("RESOLVE").asBoolean());
        // the bookkeeping fields of VOMessage stay out of the wire format
        assertFalse(json.has("holisticMessageName"));
        // the app's resources are loaded from the resource APK the build made
        assertEquals("QuabeRo", RuntimeEnvironment.getApplication().getString(R.string.app_name));
    }
}
