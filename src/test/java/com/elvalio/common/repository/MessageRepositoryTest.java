/*
 * Tests MessageRepository and MessageHistoryRepository against live Redis and Cassandra. It covers
 * saving messages and reading them from the cache and the database, delivery and seen updates,
 * edits, future-dated messages, delete flags, and the history and chat-list queries. Each stored
 * row belongs to one receiver, so a message is looked up by its ID together with the receiver. The
 * message helper builds a message, saved stores it and waits until the receiver's row can be read,
 * and storedWhen polls that row until a condition holds. Every test makes its own users and
 * message IDs, so tests running against the same servers do not see each other's rows.
 */
package com.elvalio.common.repository;

import static com.elvalio.common.Servers.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elvalio.common.Servers;
import com.elvalio.common.dbhandler.IMUtilDBActionHandler;
import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.dto.MessageShortInfoDTO;
import com.elvalio.common.repository.MessageRepository.Constant;
import com.solnetro.srk.connector.redis.RedisConnector;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MessageRepositoryTest {

    static RedisConnector redis;
    /**
     * Both repositories share the one UserRepository that connect builds.
     */
    static MessageRepository messages;
    static MessageHistoryRepository history;

    @BeforeAll
    static void connect() throws Exception {
        redis = Servers.redis();
        UserRepository users = new UserRepository(redis, Servers.cassandra());
        messages = new MessageRepository(redis, Servers.cassandra(), users);
        history = new MessageHistoryRepository(Servers.cassandra(), users);
    }

    /**
     * Builds a message without storing it. The source and received times are both set to the
     * timestamp, and the content is derived from the ID so reads can be checked against "text of "
     * plus the ID.
     */
    static MessageInfoDTO message(String id, String from, String to, String groupID, long timestamp) {
        MessageInfoDTO message = new MessageInfoDTO();
        message.setMessageID(id);
        message.setFromUser(from);
        message.setToUser(to);
        message.setGroupID(groupID);
        message.setSrcTimeStamp(timestamp);
        message.setMessageReceivedTime(timestamp);
        message.setMessageContent("text of " + id);
        return message;
    }

    /**
     * Stores the message, then waits until the receiver's database row is readable, so later steps
     * can query the database without polling.
     */
    static MessageInfoDTO saved(String id, String from, String to, String groupID, long timestamp) throws Exception {
        MessageInfoDTO message = message(id, from, to, groupID, timestamp);
        messages.saveIMMessageInfoDTO(message);
        assertNotNull(await(() -> messages.getMessageFromDB(id, to, true)));
        return message;
    }

    /** The stored row of a message for one receiver, once it satisfies the condition. */
    static MessageInfoDTO storedWhen(String id, String to, Predicate<MessageInfoDTO> condition) throws Exception {
        // Returns null while the row is missing or fails the condition, so await keeps trying.
        return await(() -> {
            MessageInfoDTO stored = messages.getMessageFromDB(id, to, true);
            return stored != null && condition.test(stored) ? stored : null;
        });
    }

    /**
     * Covers rejected input, reads from the cache and the database, cache refill after a miss, and
     * a message that exists only in the cache.
     */
    @Test
    void messagesAreSavedAndReadFromCacheAndDatabase() throws Exception {
        String ann = Servers.newUser("ann");
        String ben = Servers.newUser("ben");
        // A message without an ID is expected to be rejected, and so is one whose sender is also
        // its receiver.
        assertThrows(Exception.class, () -> messages.saveIMMessageInfoDTO(message(null, ann, ben, "", 10)));
        assertThrows(Exception.class, () -> messages.saveIMMessageInfoDTO(message("x", ann, ann, "", 10)));

        String first = Servers.unique("m");
        String second = Servers.unique("m");
        messages.saveIMMessageInfoDTO(message(first, ann, ben, "", 1000));
        // first is saved without waiting and is expected to be readable at once, so this read is
        // served before any database write is confirmed.
        assertEquals("text of " + first, messages.getMessageInfoDTO(first, ben).getMessageContent());
        // A null receiver still finds the message.
        assertEquals(ann, messages.getMessageInfoDTO(first, null).getFromUser());
        saved(second, ben, ann, "", 2000);

        MessageInfoDTO stored = messages.getMessageFromDB(first, ben, true);
        assertEquals(ann, stored.getFromUser());
        assertEquals(1000, stored.getSrcTimeStamp());
        // The session ID is expected to be messageID;sender;groupID;sourceTime;receiver. With no
        // group the middle field is empty, giving for example m1;ann;;1000;ben.
        assertEquals(first + ";" + ann + ";;1000;" + ben, stored.getSessionID());
        assertEquals(ben, messages.getMessageFromDB(first, null, false).getToUser());
        assertEquals(Set.of(first, second), messages.getMessageFromDB(Set.of(first, second)).stream()
                .map(MessageInfoDTO::getMessageID).collect(Collectors.toSet()));

        // The cache key is messageID;receiver followed by ":msgId:ter". Deleting it forces a
        // database read, and the assertion after that expects the read to put the key back.
        redis.del(first + ";" + ben + ":msgId:ter");
        assertEquals("text of " + first, await(() -> messages.getMessageInfoDTO(first, ben)).getMessageContent());
        assertNotNull(redis.get(first + ";" + ben + ":msgId:ter"));

        MessageInfoDTO onlyCached = message(Servers.unique("m"), ann, ben, "", 3000);
        // This message is only cached and never saved, yet getMessageInfoDTO returns it, which
        // shows that reads try the cache first.
        messages.cacheMessageInfoDTO(onlyCached.getMessageID(), ben, onlyCached);
        assertEquals(onlyCached, messages.getMessageInfoDTO(onlyCached.getMessageID(), ben));
    }

    /**
     * Status 1 stores the delivery time taken from the message. Status 4, applied through a list
     * of session IDs, stores the current time as the seen time.
     */
    @Test
    void deliveredAndSeenSetStatusAndTimes() throws Exception {
        String ann = Servers.newUser("ann");
        String ben = Servers.newUser("ben");
        MessageInfoDTO delivered = saved(Servers.unique("m"), ann, ben, "", 1000);
        MessageInfoDTO seen = saved(Servers.unique("m"), ann, ben, "", 2000);

        delivered.setMessageStatus(1);
        delivered.setMessageDeliveryTime(5555);
        messages.updateMessageStatus(delivered);
        assertEquals(5555, messages.getMessageInfoDTO(delivered.getMessageID(), ben).getMessageDeliveryTime());
        storedWhen(delivered.getMessageID(), ben, stored -> stored.getMessageStatus() == 1 && stored.getMessageDeliveryTime() == 5555);

        long before = System.currentTimeMillis();
        // The first session ID follows the same format but belongs to no saved message. The update
        // is still expected to reach the real one.
        messages.updateMessageStatus(List.of(Servers.unique("gone") + ";" + ann + ";;1;" + ben, seen.getSessionID()), 4);
        MessageInfoDTO stored = storedWhen(seen.getMessageID(), ben, read -> read.getMessageStatus() == 4);
        // The seen time is expected to be set by the repository at update time, so it is compared
        // with a clock reading taken just before the update.
        assertTrue(stored.getMessageSeenTime() >= before);
        assertEquals(4, messages.getMessageInfoDTO(seen.getMessageID(), ben).getMessageStatus());

        // The test expects true to select messages by their sender (ann sent seen) and false to
        // select them by their receiver (ben received delivered).
        assertEquals(List.of(seen.getMessageID()), messages.getMessageInfoDTOByUserPinAndStatus(ann, 4, true).stream()
                .map(MessageInfoDTO::getMessageID).collect(Collectors.toList()));
        assertEquals(List.of(delivered.getMessageID()), messages.getMessageInfoDTOByUserPinAndStatus(ben, 1, false).stream()
                .map(MessageInfoDTO::getMessageID).collect(Collectors.toList()));
    }

    /**
     * updateMessageInfoDTO is expected to write the database before it returns, so the first check
     * reads without waiting. The queued edit is written later, so it is polled.
     */
    @Test
    void editsReachTheDatabaseDirectlyAndThroughTheQueue() throws Exception {
        String ann = Servers.newUser("ann");
        String ben = Servers.newUser("ben");
        MessageInfoDTO message = saved(Servers.unique("m"), ann, ben, "", 1000);
        message.setMessageContent("edited");
        message.setMessageEditCount(1);
        messages.updateMessageInfoDTO(message);
        assertEquals("edited", messages.getMessageFromDB(message.getMessageID(), ben, true).getMessageContent());

        message.setMessageContent("queued");
        message.setMessageEditCount(2);
        IMUtilDBActionHandler.getInstance(messages).addToQueue(message);
        storedWhen(message.getMessageID(), ben, stored -> "queued".equals(stored.getMessageContent())
                && stored.getMessageEditCount() == 2);
    }

    /**
     * A message with status -1 and a future timestamp is listed by getPendingFutureMessages only
     * when the given time has reached it. Here the message is due at now+60s, so a query at
     * now+120s includes it and one at now+30s does not.
     */
    @Test
    void futureMessagesArePendingUntilTheirTime() throws Exception {
        String ann = Servers.newUser("ann");
        String ben = Servers.newUser("ben");
        long now = System.currentTimeMillis();
        MessageInfoDTO future = message(Servers.unique("m"), ann, ben, "", now);
        future.setMessageStatus(-1);
        future.setMessageFutureTimeStamp(now + 60_000);
        messages.saveIMMessageInfoDTO(future);
        await(() -> messages.getMessageFromDB(future.getMessageID(), ben, true));

        Predicate<List<MessageInfoDTO>> hasIt = list -> list.stream().anyMatch(m -> m.getMessageID().equals(future.getMessageID()));
        assertTrue(hasIt.test(messages.getPendingFutureMessages(now + 120_000)));
        assertTrue(hasIt.negate().test(messages.getPendingFutureMessages(now + 30_000)));
    }

    /**
     * Covers deleting one message, deleting a group message for every receiver, and deleting a
     * one-to-one thread from each side in turn.
     */
    @Test
    void deletingMessagesAndThreadsMarksEachSide() throws Exception {
        String ann = Servers.newUser("ann");
        String ben = Servers.newUser("ben");
        String cat = Servers.newUser("cat");
        MessageInfoDTO single = saved(Servers.unique("m"), ann, ben, "", 1000);
        single.setMessageEditCount(Constant.DELETE_FROM_EVERYONE.value);
        messages.deleteMessage(single);
        // DELETE_FROM_EVERYONE is expected to be stored as edit count -1.
        storedWhen(single.getMessageID(), ben, stored -> stored.getMessageEditCount() == -1);

        String group = Servers.unique("g");
        String groupMessage = saved(Servers.unique("m"), ann, ben, group, 2000).getMessageID();
        // The same message ID is saved again for a second receiver, so the group message has one
        // row for ben and one for cat.
        saved(groupMessage, ann, cat, group, 2000);
        // The receiver is null here, and both receivers' rows are expected to be marked.
        MessageInfoDTO deleted = message(groupMessage, ann, null, group, 2000);
        deleted.setMessageEditCount(Constant.DELETE_FROM_EVERYONE.value);
        messages.deleteMessage(deleted);
        storedWhen(groupMessage, ben, stored -> stored.getMessageEditCount() == -1);
        storedWhen(groupMessage, cat, stored -> stored.getMessageEditCount() == -1);

        String sent = saved(Servers.unique("m"), ann, cat, "", 3000).getMessageID();
        String received = saved(Servers.unique("m"), cat, ann, "", 4000).getMessageID();
        // When ann deletes the thread, the row she sent gets status 6 and DELETE_FROM_SRC, and the
        // row she received from cat gets DELETE_FROM_TER.
        messages.deleteChatThread(ann, cat);
        assertEquals(Constant.DELETE_FROM_SRC.value, storedWhen(sent, cat, stored -> stored.getMessageStatus() == 6).getMessageEditCount());
        assertEquals(Constant.DELETE_FROM_TER.value, storedWhen(received, ann, stored -> stored.getMessageEditCount() < 0).getMessageEditCount());
        // Once cat deletes the same thread, both rows are expected to reach DELETE_FROM_EVERYONE,
        // so the two one-sided marks combine.
        messages.deleteChatThread(cat, ann);
        storedWhen(sent, cat, stored -> stored.getMessageEditCount() == Constant.DELETE_FROM_EVERYONE.value);
        storedWhen(received, ann, stored -> stored.getMessageEditCount() == Constant.DELETE_FROM_EVERYONE.value);
    }

    /**
     * Deleting a group thread marks every row ann sent in that group as deleted by the sender and
     * keeps the group ID. For rows she received, only her own copy is marked, so cat's copy of
     * ben's message keeps edit count 0.
     */
    @Test
    void deletingAGroupThreadMarksTheSendersAndTheReceiversRows() throws Exception {
        String ann = Servers.newUser("ann");
        String ben = Servers.newUser("ben");
        String cat = Servers.newUser("cat");
        String group = Servers.unique("g");
        String fromAnn = saved(Servers.unique("m"), ann, ben, group, 1000).getMessageID();
        saved(fromAnn, ann, cat, group, 1000);
        String fromBen = saved(Servers.unique("m"), ben, ann, group, 2000).getMessageID();
        saved(fromBen, ben, cat, group, 2000);

        messages.deleteGroupChatThread(ann, group);
        for (String receiver : List.of(ben, cat)) {
            MessageInfoDTO stored = storedWhen(fromAnn, receiver, read -> read.getMessageStatus() == 6);
            assertEquals(Constant.DELETE_FROM_SRC.value, stored.getMessageEditCount());
            assertEquals(group, stored.getGroupID());
        }
        assertEquals(Constant.DELETE_FROM_TER.value, storedWhen(fromBen, ann, stored -> stored.getMessageEditCount() < 0).getMessageEditCount());
        assertEquals(0, messages.getMessageFromDB(fromBen, cat, true).getMessageEditCount());
    }

    /**
     * Builds two one-to-one threads and a group thread for ann, plus one message from a user who
     * has only a pin row. It then checks thread history and the chat list for order, limits and
     * time bounds.
     */
    @Test
    void historyListsChatsAndThreadsNewestFirst() throws Exception {
        String ann = Servers.newUser("ann");
        String ben = Servers.newUser("ben");
        String cat = Servers.newUser("cat");
        String group = Servers.unique("g");
        String first = saved(Servers.unique("m"), ann, ben, "", 1000).getMessageID();
        String second = saved(Servers.unique("m"), ben, ann, "", 2000).getMessageID();
        String third = saved(Servers.unique("m"), ann, ben, "", 3000).getMessageID();
        String toCat = saved(Servers.unique("m"), ann, cat, "", 2500).getMessageID();
        String inGroup = saved(Servers.unique("m"), ben, ann, group, 3500).getMessageID();
        String fromAnnInGroup = saved(Servers.unique("m"), ann, cat, group, 1500).getMessageID();
        String dan = Servers.unique("dan");
        // dan gets a pin row with an account ID instead of going through newUser, and the chat
        // list is expected to report that ID for his conversation.
        long danID = Servers.newAccountID();
        Servers.insertPin(dan, danID);
        String fromDan = saved(Servers.unique("m"), dan, ann, "", 500).getMessageID();

        LinkedHashSet<String> thread = new LinkedHashSet<>();
        // Threads come back newest first and are cut to the limit: 3000 and 2000, with 1000
        // dropped by the limit of 2.
        history.getSingleThreadChatHistory(ann, ben, 10_000, thread, 2);
        assertEquals(List.of(third, second), List.copyOf(thread));
        thread.clear();
        // The upper bound of 2000 is inclusive and the thread is the same from ben's side, so 2000
        // and 1000 are returned.
        history.getSingleThreadChatHistory(ben, ann, 2000, thread, 10);
        assertEquals(List.of(second, first), List.copyOf(thread));

        LinkedHashSet<String> groupThread = new LinkedHashSet<>();
        history.getGroupChatHistory(ann, group, 10_000, groupThread, 10);
        // The group thread holds messages ann received (3500) and sent (1500), newest first.
        assertEquals(List.of(inGroup, fromAnnInGroup), List.copyOf(groupThread));

        // Each conversation appears once, with its newest message, ordered by time: group 3500,
        // ben 3000, cat 2500, dan 500.
        List<MessageShortInfoDTO> chats = history.getChatListOfUser(ann, 10_000, 10);
        assertEquals(List.of(inGroup, third, toCat, fromDan), ids(chats));
        assertEquals(String.valueOf(danID), chats.get(3).getTerAccountId());
        assertEquals(List.of(inGroup, third), ids(history.getChatListOfUser(ann, 10_000, 2)));
        // With the bound at 2800, conversations whose newest message is later are left out
        // entirely rather than shown with an older message. ben's thread still has a 2000 message,
        // yet only cat and dan are expected.
        assertEquals(List.of(toCat, fromDan), ids(history.getChatListOfUser(ann, 2800, 10)));
    }

    /**
     * Keeps only the message IDs so lists can be compared in order.
     */
    static List<String> ids(List<MessageShortInfoDTO> list) {
        return list.stream().map(MessageShortInfoDTO::getMessageID).collect(Collectors.toList());
    }
}
