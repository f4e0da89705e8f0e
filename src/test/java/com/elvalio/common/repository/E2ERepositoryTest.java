/*
 * Integration tests against the live servers for E2E device records with their one-time keys,
 * sessions between two devices, and stored end-to-end messages. The tests delete the Redis keys
 * written here, such as <accountID>{:e2eDevice:}<imei>, <imei>{:e2eSession:}<imei> and
 * <device>:e2eMessage:<id>, to force reads that must rebuild the value from Cassandra. In a Redis
 * cluster the braced part of a key is its hash tag, so every key that shares it maps to the same
 * slot.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.Servers.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.Servers;
import com.elvalio.common.dto.E2EDeviceDTO;
import com.elvalio.common.dto.E2EMessageDTO;
import com.elvalio.common.dto.E2ESessionDTO;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class E2ERepositoryTest {

    static RedisConnector redis;
    static UserRepository users;
    static E2ERepository devices;
    static E2EMessageRepository e2eMessages;

    @BeforeAll
    static void connect() throws Exception {
        redis = Servers.redis();
        users = new UserRepository(redis, Servers.cassandra());
        devices = new E2ERepository(redis, Servers.cassandra(), users);
        e2eMessages = new E2EMessageRepository(redis, Servers.cassandra());
    }

    /**
     * Each key field is the IMEI with a prefix, so any value read back shows which device it came
     * from.
     */
    static E2EDeviceDTO device(String accountID, String imei) {
        E2EDeviceDTO device = new E2EDeviceDTO();
        device.setAccountID(accountID);
        device.setDeviceIMEI(imei);
        device.setDeviceID("id-" + imei);
        device.setIdentityKey("idk-" + imei);
        device.setSignatureKey("sig-" + imei);
        device.setSignPreKey("spk-" + imei);
        device.setTimeStamp(1234);
        device.setDescription("phone " + imei);
        return device;
    }

    static Set<String> imeis(List<E2EDeviceDTO> list) {
        return list.stream().map(E2EDeviceDTO::getDeviceIMEI).collect(Collectors.toSet());
    }

    @Test
    void devicesAreAddedReadAndRemoved() throws Exception {
        String ann = Servers.newUser("ann");
        String annID = users.getAccountIDByUsername(ann);
        String phone = Servers.unique("imei");
        String tablet = Servers.unique("imei");
        // The phone gets three one-time keys and the tablet one. Adding a device must also give
        // the user a positive lastE2EDeviceLoginTime.
        assertTrue(devices.addNewDeviceDTOAndRemoveSessions(device(annID, phone), List.of("k1", "k2", "k3")));
        assertTrue(devices.addNewDeviceDTOAndRemoveSessions(device(annID, tablet), List.of("k4")));
        assertTrue(Long.parseLong(users.getUserDTOByAccountID(Long.parseLong(annID)).getLastE2EDeviceLoginTime()) > 0);

        assertEquals("idk-" + phone, devices.getDeviceDTOByAccIDAndIMEI(annID, phone).getIdentityKey());
        assertEquals(Set.of(phone, tablet), imeis(devices.getDeviceListByAccID(annID)));
        // Each poll deletes the cached phone record, so the poll ends only when the read from the
        // database returns it.
        await(() -> {
            redis.del(annID + "{:e2eDevice:}" + phone);
            return devices.getDeviceDTOByAccIDAndIMEI(annID, phone);
        });
        E2EDeviceDTO cached = devices.getDeviceDTOByAccIDAndIMEI(annID, phone);
        assertEquals("spk-" + phone, cached.getSignPreKey());
        assertEquals(annID, cached.getAccountID());
        assertEquals("id-" + phone, cached.getDeviceID());

        // With both cached records deleted, the list has to be rebuilt from the database, and the
        // poll waits until both devices are there.
        redis.del(annID + "{:e2eDevice:}" + phone, annID + "{:e2eDevice:}" + tablet);
        assertEquals(Set.of(phone, tablet), await(() -> {
            List<E2EDeviceDTO> fromDatabase = devices.getDeviceListByAccID(annID);
            return fromDatabase.size() == 2 ? imeis(fromDatabase) : null;
        }));

        // The check is expected to be true when the stored key count is at most the threshold: 3
        // keys give true for 3 and false for 2. Adding two more returns the new count of 5, and
        // then 4 gives false.
        assertTrue(devices.checkDeviceOtpKeyThreshold(phone, 3));
        assertFalse(devices.checkDeviceOtpKeyThreshold(phone, 2));
        assertEquals(5, devices.addOtpKeyByDeviceIMEI(phone, new String[]{"k5", "k6"}));
        assertFalse(devices.checkDeviceOtpKeyThreshold(phone, 4));

        // Removing by IMEI removes the record and its keys too, so the count becomes 0 and a
        // threshold of 0 gives true.
        devices.removeDeviceDTOsByDeviceIMEI(phone);
        assertNull(devices.getDeviceDTOByAccIDAndIMEI(annID, phone));
        assertTrue(devices.checkDeviceOtpKeyThreshold(phone, 0));
        devices.removeDeviceDTOsByAccIdAndImei(annID, tablet);
        assertEquals(List.of(), devices.getDeviceListByAccID(annID));
        // A null IMEI is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> devices.removeDeviceDTOsByAccIdAndImei(annID, null));
    }

    @Test
    void sessionsAreCreatedFoundAndRemoved() throws Exception {
        String annID = users.getAccountIDByUsername(Servers.newUser("ann"));
        String benID = users.getAccountIDByUsername(Servers.newUser("ben"));
        E2EDeviceDTO annPhone = device(annID, Servers.unique("imei"));
        E2EDeviceDTO benPhone = device(benID, Servers.unique("imei"));
        E2EDeviceDTO benTablet = device(benID, Servers.unique("imei"));
        devices.addNewDeviceDTOAndRemoveSessions(benPhone, List.of("otp-1", "otp-2"));
        devices.addNewDeviceDTOAndRemoveSessions(benTablet, List.of("otp-3"));

        // The session takes the destination's one-time key added last, otp-2. After the session is
        // removed, a new one takes otp-1.
        E2ESessionDTO toPhone = devices.createSession(annPhone, benPhone);
        assertEquals("otp-2", toPhone.getDestOTPK());
        assertEquals("spk-" + benPhone.getDeviceIMEI(), toPhone.getDestSPK());
        // Asking again for the same pair returns the existing session instead of using up another
        // key.
        assertEquals(toPhone, devices.createSession(annPhone, benPhone));
        E2ESessionDTO toTablet = devices.createSession(annPhone, benTablet);
        // A session from a device to itself is expected to fail.
        assertThrows(Exception.class, () -> devices.createSession(annPhone, annPhone));

        // A session is found by its ID from either device's IMEI.
        assertEquals(toPhone, devices.getSessionDTOByIMEIAndSessionID(annPhone.getDeviceIMEI(), toPhone.getSessionID()));
        assertEquals(toPhone, devices.getSessionDTOByIMEIAndSessionID(benPhone.getDeviceIMEI(), toPhone.getSessionID()));
        List<String> others = List.of(benPhone.getDeviceIMEI(), benTablet.getDeviceIMEI());
        assertEquals(Set.of(toPhone, toTablet), Set.copyOf(devices.getExistingSessionsWithDeviceIMEI(annPhone.getDeviceIMEI(), others)));
        // After one session's cached entry is deleted, the lookup is expected to still return both
        // sessions.
        redis.del(annPhone.getDeviceIMEI() + "{:e2eSession:}" + benTablet.getDeviceIMEI());
        assertEquals(Set.of(toPhone, toTablet), Set.copyOf(devices.getExistingSessionsWithDeviceIMEI(annPhone.getDeviceIMEI(), others)));
        assertEquals(List.of(toPhone), devices.getExistingSessionsWithDeviceIMEI(benPhone.getDeviceIMEI(), List.of(annPhone.getDeviceIMEI())));

        // Removing the sessions of bob's phone hides them from both ends, while the session with
        // the tablet remains.
        devices.removeSessionDTOsByDeviceIMEI(benPhone.getDeviceIMEI());
        assertNull(devices.getSessionDTOByIMEIAndSessionID(annPhone.getDeviceIMEI(), toPhone.getSessionID()));
        assertEquals(List.of(toTablet), devices.getExistingSessionsWithDeviceIMEI(annPhone.getDeviceIMEI(), others));
        E2ESessionDTO renewed = devices.createSession(annPhone, benPhone);
        assertFalse(renewed.getSessionID().equals(toPhone.getSessionID()));
        assertEquals("otp-1", renewed.getDestOTPK());
    }

    /**
     * The combined fields join the device and the status with an underscore, for example dev…_0,
     * so they match the status given.
     */
    static E2EMessageDTO e2eMessage(String id, String srcDevice, String destDevice, int status) throws Exception {
        return E2EMessageDTO.fromJson("{\"emMsgID\":\"" + id + "\",\"emSessionID\":\"s1\",\"emFromUser\":\"ann\","
                + "\"emSrcDeviceID\":\"" + srcDevice + "\",\"emDestDeviceID\":\"" + destDevice + "\",\"emMessage\":\"sealed\","
                + "\"emStatus\":" + status + ",\"emTimeStamp\":100,\"emSrcDeviceIDAndStatus\":\"" + srcDevice + "_" + status + "\","
                + "\"emDestDeviceIDAndStatus\":\"" + destDevice + "_" + status + "\"}");
    }

    @Test
    void e2eMessagesAreStoredFoundByDeviceAndStatusAndUpdated() throws Exception {
        String src = Servers.unique("dev");
        String dest = Servers.unique("dev");
        String first = Servers.unique("em");
        String second = Servers.unique("em");
        e2eMessages.insertMessage(e2eMessage(first, src, dest, 0));
        e2eMessages.insertMessage(e2eMessage(second, src, dest, 0));
        E2EMessageDTO withoutID = e2eMessage(first, src, dest, 0);
        withoutID.setEmMsgID(null);
        // A message with a null ID is rejected, and no Redis entry with "null" in its key may be
        // left behind.
        assertThrows(Exception.class, () -> e2eMessages.insertMessage(withoutID));
        assertNull(redis.get(dest + ":e2eMessage:null"));
        assertEquals("sealed", e2eMessages.getMessageFromDB(first, dest).getEmMessage());
        // With the cached copy deleted, the read must come from the database and still carry
        // timestamp 100.
        redis.del(dest + ":e2eMessage:" + first);
        assertEquals(100, e2eMessages.getMessageFromDB(first, dest).getEmTimeStamp());

        // The flag picks the side: true queries by source device, false by destination device.
        assertEquals(Set.of(first, second), ids(e2eMessages.getMessagesByDeviceIdAndStatus(src, 0, true)));
        assertEquals(Set.of(first, second), ids(e2eMessages.getMessagesByDeviceIdAndStatus(dest, 0, false)));

        E2EMessageDTO delivered = e2eMessages.getMessageFromDB(first, dest);
        delivered.setEmStatus(1);
        delivered.setEmDeliveryTime(777);
        e2eMessages.updateE2eMessageStatus(delivered);
        assertEquals(1, e2eMessages.getMessageFromDB(first, dest).getEmStatus());
        // After the update the cached message still exists with a time to live, since pttl is
        // positive only for a key that has an expiry.
        assertTrue(redis.getJedisCluster().pttl(dest + ":e2eMessage:" + first) > 0);
        // The destination's status-1 query may lag behind the update, so it is polled, while the
        // source query at status 0 must drop the first message at once.
        assertEquals(Set.of(first), await(() -> {
            Set<String> found = ids(e2eMessages.getMessagesByDeviceIdAndStatus(dest, 1, false));
            return found.isEmpty() ? null : found;
        }));
        assertEquals(Set.of(second), ids(e2eMessages.getMessagesByDeviceIdAndStatus(src, 0, true)));
        redis.del(dest + ":e2eMessage:" + first);
        // The delivery time of 777 must be stored in the database, not only in the deleted cached
        // copy.
        assertEquals(777, e2eMessages.getMessageFromDB(first, dest).getEmDeliveryTime());
    }

    static Set<String> ids(List<E2EMessageDTO> list) {
        return list.stream().map(E2EMessageDTO::getEmMsgID).collect(Collectors.toSet());
    }
}
