/*
 * Unit tests that need no servers: JSON text is parsed into the pooled RequestDTO, RequestDTOv2
 * and ResponseDTO objects, signatures, nonces and several DTOs are serialized and read back, and
 * MessageGenerator's output is compared as exact JSON text. The pooled objects are taken with
 * getInstance or deserialize and handed back with returnInstance, so a test that reuses one must
 * also check that the fields from an earlier parse are overwritten.
 */
package com.elvalio.common.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.dto.E2EMessageDTO;
import com.elvalio.common.dto.PushMessageDTO;
import com.elvalio.common.dto.UserDTO;
import com.elvalio.common.dto.VideoConfDTO;
import com.elvalio.common.dto.VideoConfMemberDTO;
import com.elvalio.common.error.InvalidSerializedValueException;
import com.elvalio.common.error.KeyNotFoundException;
import com.elvalio.common.util.MessageGenerator;
import com.elvalio.common.util.SerializerAndDeserializer;
import com.elvalio.common.util.TimeUtil;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ModelTest {

    @Test
    void requestDTOParsesARequestAndNeedsASender() throws Exception {
        RequestDTO request = RequestDTO.getInstance();
        request.init("{\"type\":5,\"uid\":\"alice\",\"to\":\"bob\",\"imei\":\"im-1\",\"msgId\":\"m-9\",\"ts\":77,"
                + "\"gid\":\"-1\",\"msg\":{\"text\":\"hi\"},\"fts\":99}");
        assertEquals(5, request.type);
        assertEquals("alice", request.getFromUser());
        assertEquals("m-9", request.getMessageID());
        assertEquals("m-9", request.callID);
        assertEquals("", request.groupID);
        assertEquals("{\"text\":\"hi\"}", request.getMessageContent());
        assertEquals(99, request.futureTimestamp);
        assertEquals(new UserIdentifier("alice", "im-1"), request.getUserIdentifier());
        RequestDTO.returnInstance(request);

        // This message has only a receiver and no uid, and the test expects the parse to fail with
        // KeyNotFoundException rather than leave the sender empty.
        assertThrows(KeyNotFoundException.class, () -> RequestDTO.getInstance().init("{\"to\":\"bob\"}"));
    }

    @Test
    void requestDTOv2AndResponseDTOParseTheirMessages() throws Exception {
        // In this format the sender comes from "from", and gid is a number that is read as a long.
        RequestDTOv2 request = RequestDTOv2.deserialize("{\"type\":3,\"from\":\"carol\",\"imei\":\"i2\",\"cid\":\"c1\",\"gid\":17}");
        assertEquals(3, request.type);
        assertEquals(17L, request.groupID);
        assertEquals(new UserIdentifier("carol", "i2"), request.getUserIdentifier());
        assertThrows(KeyNotFoundException.class, () -> RequestDTOv2.deserialize("{\"type\":3}"));
        RequestDTOv2.returnInstance(request);
        // After returnInstance the loop keeps deserializing until the pool hands back the very
        // object returned. That object is then checked for fields from the new message only: uid
        // fills fromUser and the missing gid gives -1, not the 17 left from before.
        RequestDTOv2 reused = null;
        while (reused != request) {
            reused = RequestDTOv2.deserialize("{\"type\":4,\"uid\":\"dave\"}");
        }
        assertEquals("dave", reused.fromUser);
        assertEquals(-1L, reused.groupID);

        ResponseDTO response = ResponseDTO.getInstance();
        response.init("{\"rType\":2,\"sts\":200,\"from\":\"dave\",\"to\":\"erin\",\"imei\":\"i3\",\"msgId\":\"x\"}");
        assertEquals(200, response.status);
        assertEquals("x", response.callID);
        // For a response the identifier is built from the receiver, erin, not from the sender.
        assertEquals(new UserIdentifier("erin", "i3"), response.getUserIdentifier());
        assertThrows(KeyNotFoundException.class, () -> ResponseDTO.getInstance().init("{\"from\":\"dave\"}"));
    }

    @Test
    void signatureAndNonceSerializeAndDeserialize() throws Exception {
        // A signature survives serialize then deserialize, and a string without the separator is
        // rejected.
        DeviceSignature signature = DeviceSignature.deserialize(DeviceSignature.serialize("imei-1", "rh-topic"));
        assertEquals(new DeviceSignature("imei-1", "rh-topic"), signature);
        assertThrows(InvalidSerializedValueException.class, () -> DeviceSignature.deserialize("no-separator"));

        SystemNonce nonce = new SystemNonce();
        // Each nonce is 16 letters or digits, two nonces differ, and a five-digit string is
        // rejected on deserialize.
        assertTrue(nonce.getNonce().matches("[A-Za-z0-9]{16}"));
        assertNotEquals(nonce.getNonce(), new SystemNonce().getNonce());
        assertEquals(nonce, SystemNonce.deserialize(nonce.serialize()));
        assertThrows(InvalidSerializedValueException.class, () -> SystemNonce.deserialize("12345"));
    }

    @Test
    void messageGeneratorBuildsTheBasicMessage() {
        // Arguments run type, receiver, sender, imei, and the output puts the sender first and
        // repeats the receiver under recvr.
        JsonObject message = MessageGenerator.getBasicMessageOfType(4, "bob", "alice", "imei-b");
        assertEquals("{\"type\":4,\"from\":\"alice\",\"to\":\"bob\",\"recvr\":\"bob\",\"imei\":\"imei-b\"}",
                message.toString());
    }

    @Test
    void dtosRoundTripThroughJson() throws Exception {
        UserDTO user = new UserDTO();
        user.setAccountID(12);
        user.setUsername("alice");
        user.setAvailabilityStatus("busy");
        user.setNote("away");
        user.setLastOnlineTime(1000);
        user.setGroupList(Set.of("g1", "g2"));
        user.setLastE2EDeviceLoginTime("555");
        UserDTO read = UserDTO.fromJSON(user.toJSON());
        // The equality holds only if every field set above, the group set included, survives
        // toJSON and fromJSON.
        assertEquals(user, read);

        PushMessageDTO push = PushMessageDTO.fromJSON("{\"toUser\":\"bob\",\"type\":7,\"timeToLive\":60,\"name\":\"team\"}");
        assertEquals("bob", push.toUser);
        assertEquals(60, push.timeToLive);
        // A missing subType reads as -1. YEAR is 365 days in milliseconds: 365 × 24 × 3600 × 1000
        // = 31,536,000,000.
        assertEquals(-1, push.subType);
        assertEquals(31_536_000_000L, TimeUtil.YEAR);

        VideoConfDTO conf = new VideoConfDTO();
        conf.setConferenceID("conf-1");
        conf.setGroupID("g1");
        VideoConfMemberDTO member = new VideoConfMemberDTO();
        member.setMemberID("m1");
        member.setMemeberStatus(VideoConfMemberDTO.STATUS_JOINED);
        HashMap<String, VideoConfMemberDTO> members = new HashMap<>();
        members.put("alice", member);
        conf.setStatusByMember(members);
        // The conference is written with the Jackson serializer and read back through
        // VideoConfDTO.fromJSON, so both sides must agree on the member map.
        assertEquals(conf, VideoConfDTO.fromJSON(SerializerAndDeserializer.JacksonInstance.serialize(conf)));

        E2EMessageDTO e2e = E2EMessageDTO.fromJson("{\"emMsgID\":\"e1\",\"emFromUser\":\"alice\",\"emTimeStamp\":88,\"emGroupID\":null}");
        assertEquals("e1", e2e.getEmMsgID());
        assertNull(e2e.getEmGroupID());
        assertEquals(88, e2e.getEmTimeStamp());
        // A missing emStatus reads as -1000, and an explicit null group ID stays null.
        assertEquals(-1000, e2e.getEmStatus());
    }
}
