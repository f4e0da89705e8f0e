/*
 * Creates the Cassandra schema the application reads and writes: tables, secondary indexes and
 * materialized views for clients, PINs, groups, buddy lists, message history, conference calls,
 * push URLs and end-to-end device, session and message data. createTables is the entry point and
 * runs the per-area builders in a fixed order, passing the same session to each. Every CREATE
 * statement uses IF NOT EXISTS, so a rerun against an existing schema leaves existing objects as
 * they are, and a column added to a definition here will not reach a table that already exists.
 * Most builders send their statements through the private execute helper, which logs the query and
 * any error instead of throwing, so one failed statement does not stop the rest. Within each
 * builder, indexes and views are sent after their base table.
 */
package com.elvalio.common.cassandra;

import com.datastax.oss.driver.api.core.CqlSession;
import com.datastax.oss.driver.api.core.cql.SimpleStatement;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;


/**
 * Has only static methods and keeps no state of its own; the session is passed into every call.
 */
public class CassandraInitializeTables {

    /**
     * execute logs every query at info level through this logger, and failures at error level.
     */
    private final static Logger logger = LoggerFactory.getLogger(CassandraInitializeTables.class);

    /**
     * Every table name in the statements is unqualified, so the session must already be bound to a
     * keyspace; otherwise each statement fails and is only logged. It declares Exception, but each
     * builder it reaches catches failures around its own statements, so errors show up in the log
     * rather than here.
     */
    public static void createTables(CqlSession connector) throws Exception {

        createUserTables(connector);
    }

    /**
     * Within a builder the order matters, because a table must exist before its index or view.
     * Across builders no statement refers to another builder's table, so this sequence mainly
     * fixes the order of the log output.
     */
    private static void createUserTables(CqlSession connector) throws Exception {
        clientTableCreation(connector);
        pinTableCreation(connector);
        groupDetailsTableCreation(connector);
        groupChatPendingNotificationTableCreation(connector);
        // Besides imMessageHistory and its two indexes, this step also creates the five
        // materialized views over that table.
        imMessageHistoryTableCreation(connector);
        groupConferenceTablesCreation(connector);
        buddyInfoTableCreation(connector);
        pendingBuddyListTableCreation(connector);
        buddyListTableCreation(connector);
        imEventNotification(connector);
        imContentReport(connector);
        pushNotificationURLTablesCreation(connector);
        // The device table goes first, then sessions, then messages; each of these builders adds
        // its own views or indexes.
        createE2eUserDevicesTable(connector);
        createE2eSessionsTable(connector);
        createE2eMessagesTable(connector);
    }

    /**
     * Keys the reported-content table on rcID alone, so each report is its own partition, and
     * writing the same rcID again overwrites the earlier report. This method does not use execute,
     * so it sets its own one-minute timeout and does not log the query text.
     */
    private static void imContentReport(CqlSession connector) {
        try {
            String sql = "CREATE TABLE IF NOT EXISTS vbReportedContent ("
                    + "rcID text, "
                    + "rcReporter text, "
                    + "rcReportType tinyint, "
                    + "rcReportedUser text, "
                    + "rcGroupID text, "
                    + "rcReportedContent text, "
                    + "rcDescription text, "
                    + "rcLastModificationTime decimal, "
                    + "PRIMARY KEY (rcID)" + ");";

            // SimpleStatement is immutable, so setTimeout returns a new statement; assigning that
            // result is what makes the one-minute timeout take effect.
            SimpleStatement stmt = SimpleStatement.builder(sql).build().setTimeout(Duration.ofMinutes(1));
            connector.execute(stmt);

            logger.error("created vbReportedContent table");
            return;
        } catch (Exception ex) {
            // Any failure, such as a session with no keyspace, is logged and swallowed, so
            // createUserTables carries on with the next builder.
            logger.error("Error creating vbBuddyInfo table: ", ex);
        }
    }

    /**
     * Gives each user one partition, with one row per buddy sorted by biBuddyUserAccountID. For
     * example, user u1 adding buddies b2 and then b1 yields one partition u1 whose rows read back
     * as b1, b2. The table and the index are sent in separate try blocks, so the index is still
     * attempted if table creation throws.
     */
    public static void buddyInfoTableCreation(CqlSession connector) {

        //creating table
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbBuddyInfo").append("( ")
                .append("biUserAccountID text, ").append("biBuddyUserAccountID text, ")
                .append("biBuddyName text, ").append("biAllPrivacyBlocked int, ")
                .append("biProfilePicBlocked int, ").append("biStatusBlocked int, ")
                .append("biSeenBlocked int, ").append("biUserAccountIDWithAllBlocked text, ")
                .append("PRIMARY KEY((biUserAccountID), biBuddyUserAccountID))");
        String query = sb.toString();

        try {
            // Here the timeout is set on the builder before build, and it is 30 seconds rather
            // than the 60 that execute uses.
            connector.execute(SimpleStatement.builder(query).setTimeout(Duration.ofSeconds(30)).build());
        } catch (Exception e) {
            logger.error("Error creating vbBuddyInfo table: ", e);
        }

        //Create index if index is not available in cassandra
        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbBuddyInfo_biUserAccountIDWithAllBlocked_idx ON vbBuddyInfo (biUserAccountIDWithAllBlocked);");
        // The secondary index lets rows be found by biUserAccountIDWithAllBlocked without knowing
        // the biUserAccountID partition key.
        query = sb.toString();
        try {
            connector.execute(SimpleStatement.builder(query).setTimeout(Duration.ofSeconds(30)).build());
        } catch (Exception e) {
            logger.error("Error creating index on biUserAccountIDWithAllBlocked: ", e);
        }
    }

    /**
     * Partitions by enToUser, and orders the rows by sender and then event type, both ascending.
     * Each (receiver, sender, type) combination holds a single row, so a repeat event overwrites
     * enData. For example, writing (A, B, 1) twice leaves one row, while (A, C, 2) adds a second
     * row in A's partition, after B's.
     */
    static void imEventNotification(CqlSession session) {

        try {

            String createTableCQL = "CREATE TABLE IF NOT EXISTS vbEventNotification ("
                    + "enToUser TEXT, "
                    + "enFromUser TEXT, "
                    + "enEventType INT, "
                    + "enData TEXT, "
                    + "PRIMARY KEY (enToUser, enFromUser, enEventType)) "
                    + "WITH CLUSTERING ORDER BY (enFromUser ASC, enEventType ASC);";

            SimpleStatement stmt = SimpleStatement.builder(createTableCQL).build().setTimeout(Duration.ofMinutes(1));

            // Execute the query
            session.execute(stmt);
            System.out.println("Table vbEventNotification created successfully.");

        } catch (Exception err) {
            // The failure goes to standard error rather than the class logger, and it is not
            // rethrown.
            err.printStackTrace();
        }
    }

    /**
     * Partitions by enDeviceID and clusters by message ID and then notification type. No
     * clustering order is given, so Cassandra sorts both clustering columns ascending. A second
     * write with the same device, message and type overwrites enData.
     */
    public static void e2EMessageNotificationTable(CqlSession session) {

        try {

            String createTableCQL = "CREATE TABLE IF NOT EXISTS e2eMessageNotification (\n" +
                    "enDeviceID TEXT,\n" +
                    "enMessageID TEXT,\n" +
                    "enNotificationType TEXT,\n" +
                    "enData TEXT,\n" +
                    "PRIMARY KEY (enDeviceID, enMessageID, enNotificationType));";

            SimpleStatement stmt = SimpleStatement.builder(createTableCQL).build().setTimeout(Duration.ofMinutes(1));

            // Execute the query
            session.execute(stmt);
            System.out.println("Table e2eMessageNotification created successfully.");

        } catch (Exception err) {
            err.printStackTrace();
        }
    }


    /**
     * vbClient has one row per clAccountID. The index that follows allows lookups by clCustomerID,
     * which is not part of the key.
     */
    public static void clientTableCreation(CqlSession connector) {

        StringBuilder sb;
        String query;

        sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbClient").append("( ")
                .append("clAccountID bigint, ").append("clCustomerID varchar, ")
                .append("clCustomerType smallint, ").append("clParentAccountID bigint, ")
                .append("clRatePlanID int, ").append("clBillingPassword varchar, ")
                .append("clStatus smallint, ").append("clMaxCalls smallint, ")
                .append("clTerRatePlan int, ").append("clIVRCurrencyAndLanguage int, ")
                .append("clAuthenticationType smallint, ").append("clVideoStatus smallint, ")
                .append("clIsDeleted smallint, ").append("clDisableChildIVR smallint, ")
                .append("clTopUpRatePlan int, ").append("clLastModificationTime timestamp, ")
                .append("clProxyMedia smallint, ").append("clANIAsCallBackCallerID smallint, ")
                .append("clResPartitionID int, ").append("clResellerType smallint, ")
                .append("clPackageID int, ").append("clMTRatePlanID int, ")
                .append("clMinAndBalanceIVR int, ").append("clStatusUpdateTime timestamp, ")
                .append("PRIMARY KEY(clAccountID))");

        query = sb.toString();
        // execute swallows errors, so the index below is still sent even if the table statement
        // failed.
        CassandraInitializeTables.execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbClient_clCustomerID_idx ON vbClient (clCustomerID);");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);
    }

    /**
     * vbPin has one row per pinNO. pinGroupList is a non-frozen set, so single group entries can
     * be added or removed without rewriting the whole set. The index on pinAccountID allows
     * lookups by account.
     */
    public static void pinTableCreation(CqlSession connector) {

        StringBuilder sb;
        String query;

        sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbPin").append("( ")
                .append("pinNO varchar, ").append("pinSerialNo bigint, ")
                .append("pinBatchID bigint, ").append("pinActivationTime timestamp, ")
                .append("pinFirstUseTime timestamp, ").append("pinExpirationTime timestamp, ")
                .append("pinAccountID bigint, ").append("pinBillingPassword text, ")
                .append("pinIsDeleted smallint, ").append("pinLastModificationTime timestamp, ")
                .append("pinLastRegistrationTime timestamp, ").append("pinLastRegSwitchID int, ")
                .append("onlineStatus varchar, ").append("note varchar, ")
                .append("pinGroupList SET<text>, ").append("lastE2EDeviceLoginTime bigint, ")
                .append("PRIMARY KEY(pinNO))");

        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbPin_pinAccountID_idx ON vbPin (pinAccountID);");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);
    }

    /**
     * Keeps one row per user, with the pending buddies held in a set; adding the same buddy twice
     * leaves a single element.
     */
    public static void pendingBuddyListTableCreation(CqlSession connector) {

        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbPendingBuddyInfo").append("( ")
                .append("pbiUserAccountID text, ").append("pbiPendingBuddyList set <text>, ").append("" +
                        "PRIMARY KEY(pbiUserAccountID))");

        String query = sb.toString();

        CassandraInitializeTables.execute(connector, query);
    }

    /**
     * Has the same shape as the pending list, but it is keyed by blUserName and declares the
     * primary key inline.
     */
    public static void buddyListTableCreation(CqlSession connector) {
        CassandraInitializeTables.execute(connector,
                "CREATE TABLE IF NOT EXISTS vbBuddyList (blUserName text PRIMARY KEY, blBuddyList set<text>)");
    }

    /**
     * gdGroupId alone is the partition key, so each group is one row. The admin and member sets
     * are non-frozen, so a single member can be added or removed in place.
     */
    public static void groupDetailsTableCreation(CqlSession connector) {

        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbGroupDetails").append("( ")
                .append("gdGroupId text, ").append("gdGroupName varchar, ")
                .append("gdGroupCreator varchar, ").append("gdAdminList set <varchar>, ")
                .append("gdMemberList set <varchar>, ").append("gdGroupCreationTime bigint, ")
                .append("gdLastModificationTime bigint, ").append("gdGroupImage varchar, ")
                .append("gdVersion int, ").append("gdIsE2E smallint, ")

                .append("PRIMARY KEY((gdGroupId)))");

        String query = sb.toString();

        CassandraInitializeTables.execute(connector, query);
    }

    /**
     * Partitions by member and clusters by group and then timestamp, so a member's pending
     * notifications come back grouped by group and in time order. gcpnID is not part of the key,
     * so two notifications with the same member, group and timestamp land in one row. gcpnMembers
     * is frozen and is therefore stored and replaced as a single value.
     */
    public static void groupChatPendingNotificationTableCreation(CqlSession connector) {

        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbGroupChatPendingNotification").append("( ")

                .append("gcpnID                 uuid, ").append("gcpnGroupID            text, ")
                .append("gcpnMember             varchar, ").append("gcpnTimestamp          timestamp, ")
                .append("gcpnActionType         smallint, ").append("gcpnMembers            frozen<set <varchar>>, ")
                .append("gcpnGroupName          varchar, ").append("gcpnActionPerformedBy  varchar, ")
                .append("gcpnIsDeleted          smallint, ")

                .append("PRIMARY KEY((gcpnMember), gcpnGroupID, gcpnTimestamp))");

        String query = sb.toString();
        CassandraInitializeTables.execute(connector, query);
    }

    /**
     * Partitions by imhMessageID, with rows clustered by receiver descending, then timestamp
     * descending, then sender and group. The two indexes on the combined "WithStatus" text columns
     * let rows be found by those values without the message ID.
     */
    public static void imMessageHistoryTableCreation(CqlSession connector) {

        StringBuilder sb;
        String query;

        sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("imMessageHistory").append("( ")
                .append("imhMessageID text, ").append("imhTerAccountID text, ")
                .append("imhSrcTimestamp bigint, ").append("imhOrgAccountID text, ")
                .append("imhGroupID text, ").append("imhSessionID text, ")
                .append("imhEditCount int, ").append("imhStatus int, ")
                .append("imhMessage text, ").append("imhReceivedTimestamp bigint, ")
                .append("imhFutureTimestamp bigint, ").append("imhDeliveryTime bigint, ")
                .append("imhSeenTime bigint, ").append("imhBurnAfter int, ")
                .append("imhIsE2E int, ").append("imhLastModificationTime bigint, ")
                .append("imhOrgWithStatus text, ").append("imhTerWithStatus text, ")

                .append("PRIMARY KEY((imhMessageID),imhTerAccountID, imhSrcTimestamp,imhOrgAccountID, imhGroupID)")
                .append(") WITH CLUSTERING ORDER BY (imhTerAccountID desc,imhSrcTimestamp desc)");

        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS msgHistory_imhOrgWithStatus_idx ON imMessageHistory (imhOrgWithStatus);");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS msgHistory_imhTerWithStatus_idx ON imMessageHistory (imhTerWithStatus);");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        // The views come last because each selects from imMessageHistory and needs the table to
        // exist first.
        historyMaterializedViews(connector);
    }

    /**
     * Each view re-keys imMessageHistory for a different read path, and Cassandra keeps the views
     * in step with writes to the base table. Each view key holds all five base key columns, and
     * each key column carries an IS NOT NULL filter. The first three views also add imhEditCount,
     * the one non-key column a view key may include. The names are unquoted, so CQL folds them to
     * lower case, which is why imhgroupid matches imhGroupID.
     */
    private static void historyMaterializedViews(CqlSession connector) {
        // materialized views for both originating and terminating sides

        String query = "CREATE MATERIALIZED VIEW IF NOT EXISTS vbImOrgMessageHistoryView As\n" +
                " SELECT * from imMessageHistory\n" +
                " where imhgroupid is not null\n" +
                " and  imhorgaccountid is not null\n" +
                " and  imhsrctimestamp is not null\n" +
                " and  imhMessageID is not null\n" +
                " and  imhteraccountid is not null\n" +
                " and  imheditcount is not null\n" +
                " PRIMARY KEY ( (imhgroupid, imhorgaccountid),imhsrctimestamp, imheditcount, imhMessageID,imhteraccountid) with clustering order by (imhsrctimestamp desc, imheditcount asc, imhMessageID asc, imhteraccountid asc)";

        // Partitions by (group, sender) and returns the newest timestamps first. For example,
        // every message account X sent in group G is read from a single partition, most recent
        // first.
        CassandraInitializeTables.execute(connector, query);

        query = "CREATE MATERIALIZED VIEW IF NOT EXISTS vbImTerMessageHistoryView As\n" +
                "    SELECT * from imMessageHistory\n" +
                "    where imhgroupid is not null\n" +
                "    and  imhorgaccountid is not null\n" +
                "    and  imhsrctimestamp is not null\n" +
                "    and  imhMessageID is not null\n" +
                "    and  imhteraccountid is not null\n" +
                "    and  imheditcount is not null\n" +
                "    PRIMARY KEY ( (imhgroupid, imhteraccountid),imhsrctimestamp, imheditcount, imhMessageID,imhorgaccountid) with clustering order by (imhsrctimestamp desc, imheditcount asc, imhMessageID asc, imhorgaccountid asc)";

        // Mirrors the sender view, partitioning instead by (group, receiver).
        CassandraInitializeTables.execute(connector, query);

        query = "CREATE MATERIALIZED VIEW IF NOT EXISTS vbImOrgTerMessageHistoryView As\n" +
                "    SELECT * from imMessageHistory\n" +
                "    where imhgroupid is not null\n" +
                "    and  imhorgaccountid is not null\n" +
                "    and  imhsrctimestamp is not null\n" +
                "    and  imhMessageID is not null\n" +
                "    and  imhteraccountid is not null\n" +
                "    and  imheditcount is not null\n" +
                "    PRIMARY KEY ( (imhgroupid, imhorgaccountid, imhteraccountid),imhsrctimestamp, imheditcount, imhMessageID) with clustering order by (imhsrctimestamp desc, imheditcount asc, imhMessageID asc);";

        // Partitions by the full (group, sender, receiver) triple, so a single conversation thread
        // sits in one partition, newest first.
        CassandraInitializeTables.execute(connector, query);

        query = "CREATE MATERIALIZED VIEW IF NOT EXISTS vbImChatListOrgMessageHistoryView As\n" +
                "SELECT * from imMessageHistory\n" +
                "where imhorgaccountid is not null\n" +
                "and  imhteraccountid is not null\n" +
                "and  imhgroupid is not null\n" +
                "and  imhsrctimestamp is not null\n" +
                "and  imhMessageID is not null\n" +
                "PRIMARY KEY ( (imhorgaccountid), imhgroupid, imhteraccountid ,imhsrctimestamp, imhMessageID) with clustering order by (imhgroupid asc, imhteraccountid asc, imhsrctimestamp desc, imhMessageID asc);";

        // Gives one partition per sender, with rows grouped by group and then receiver, newest
        // first within each pair. A sender's whole chat list can therefore be built from a single
        // partition.
        CassandraInitializeTables.execute(connector, query);


        query = "CREATE MATERIALIZED VIEW IF NOT EXISTS vbImChatListTerMessageHistoryView As\n" +
                "SELECT * from imMessageHistory\n" +
                "where imhorgaccountid is not null\n" +
                "and  imhteraccountid is not null\n" +
                "and  imhgroupid is not null\n" +
                "and  imhsrctimestamp is not null\n" +
                "and  imhMessageID is not null\n" +
                "PRIMARY KEY ( (imhteraccountid), imhgroupid,imhorgaccountid ,imhsrctimestamp, imhMessageID) with clustering order by (imhgroupid asc, imhorgaccountid asc, imhsrctimestamp desc, imhMessageID asc);";

        // Mirrors the sender chat-list view, with one partition per receiver.
        CassandraInitializeTables.execute(connector, query);

    }

    /**
     * Logs the query, sends it with a 60-second timeout and catches every exception, logging it at
     * error level. Callers therefore never see a failure, and the next statement still runs. There
     * is no return value, so a caller cannot tell success from failure.
     */
    private static void execute(CqlSession connector, String query) {
        try {
            logger.info("Query: {}", query);
            connector.execute(SimpleStatement.builder(query).setTimeout(Duration.ofSeconds(60)).build());
        } catch (Exception ignore) {
            logger.error(ignore.getMessage(), ignore);
        }
    }

    /**
     * Returns true only when the DROP completes without an exception. There is no IF EXISTS, so
     * dropping a missing table throws and the method returns false. tableName is appended as
     * given, so it may be a bare name resolved in the session's keyspace or a keyspace-qualified
     * one.
     */
    public static boolean dropTable(CqlSession connector, String tableName) {

        boolean status = false;
        try {
            SimpleStatement simpleStatement = SimpleStatement.builder("DROP Table " + tableName).setTimeout(Duration.ofMinutes(1)).build();
            connector.execute(simpleStatement);
            status = true;
        } catch (Exception err) {
            logger.error(err.getMessage(), err);
        }
        return status;
    }

    /**
     * Builds two tables. vbConfCall keeps one row per ccID and has indexes on end time and group
     * ID. vbConfCallDetails has one partition per conference and one row per member, and its
     * ccdMember index lets all conferences of a member be found.
     */
    public static void groupConferenceTablesCreation(CqlSession connector) {

        StringBuilder sb;
        String query;

        sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbConfCall").append("( ")
                .append("ccID                   uuid, ").append("ccGroupID              text, ")
                .append("ccInitiatorID          varchar, ").append("ccConfSetupTime        timestamp, ")
                .append("ccCallStartTime        timestamp, ").append("ccCallEndTime          timestamp, ")
                .append("ccConfType             smallint, ")

                .append("PRIMARY KEY((ccID)))");

        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbConfCall_ccCallEndTime_idx ON vbConfCall (ccCallEndTime);");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbConfCall_ccGroupID_idx ON vbConfCall (ccGroupID);");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbConfCallDetails").append("( ")
                .append("ccdConfID              uuid, ").append("ccdMember              varchar, ")
                .append("ccdMemberStatus        smallint, ").append("ccdMemberJoinedType    smallint, ")

                .append("PRIMARY KEY((ccdConfID), ccdMember))");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbConfCallDetails_ccdMember_idx ON vbConfCallDetails (ccdMember);");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);
    }

    /**
     * Gives one partition per user and one row per device, so a new URL for the same user and
     * device overwrites the old one. The index on pnPushURL maps a URL back to its user and
     * device.
     */
    public static void pushNotificationURLTablesCreation(CqlSession connector) {
        StringBuilder sb;
        String query;

        sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append("vbPushNotificationURL").append("( ")
                .append("pnUserName             text, ").append("pnDeviceID             text, ")
                .append("pnPushURL              text, ").append("pnLastModificationTime timestamp, ")
                .append("PRIMARY KEY((pnUserName), pnDeviceID))");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS vbPushNotificationURL_pnPushURL_idx ON vbPushNotificationURL (pnPushURL);");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);
    }


    /**
     * The // text inside the string is sent to Cassandra, which treats it as a CQL line comment
     * ending at each newline. The key gives one partition per account and one row per device IMEI.
     * The device view is created only after the table, which it depends on.
     */
    public static void createE2eUserDevicesTable(CqlSession connector) {

        String query = "CREATE TABLE IF NOT EXISTS e2eUserDevices (\n" +
                "    udPinAccountID text,     // Partition Key\n" +
                "    udDeviceImei text,       // Clustering Key\n" +
                "    udID text,               // Additional column for device ID\n" +
                "    udIdentityKey text,\n" +
                "    udSignatureKey text,\n" +
                "    udSignedPreKey text,\n" +
                "    udTimeStamp bigint,      // Changed to bigint to match your usage in Java\n" +
                "    udDescription text,\n" +
                "    PRIMARY KEY (udPinAccountID, udDeviceImei)\n" +
                ");\n";

        CassandraInitializeTables.execute(connector, query);
        createDeviceMaterializedViews(connector);
    }

    /**
     * Swaps the key so a device can be found by IMEI alone: partition on udDeviceImei, cluster on
     * the account. Both key columns carry the IS NOT NULL filter that a view key needs.
     */
    private static void createDeviceMaterializedViews(CqlSession connector) {

        StringBuilder sb = new StringBuilder("CREATE MATERIALIZED VIEW IF NOT EXISTS e2eUserDevicesViewIMEIAndAccID AS ")
                .append("SELECT * FROM e2eUserDevices ")
                .append("WHERE udPinAccountID IS NOT NULL ")
                .append("AND udDeviceImei IS NOT NULL ")
                .append("PRIMARY KEY (udDeviceImei, udPinAccountID);");

        String query = sb.toString();
        CassandraInitializeTables.execute(connector, query);
    }


    /**
     * Partitions on the (source IMEI, destination IMEI) pair and clusters sessions by
     * e2eSessionID, so reading the base table needs both IMEIs. The trailing // notes are Java
     * comments and are not part of the CQL.
     */
    public static void createE2eSessionsTable(CqlSession connector) {

        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS e2eSessions ( ")
                .append("e2eSrcDeviceID text, ")
                .append("e2eSrcDeviceImei text, ")               // Partition Key Part 1
                .append("e2eDestDeviceImei text, ")              // Partition Key Part 2
                .append("e2eDestDeviceID text, ")
                .append("e2eSessionID text, ")                   // Clustering Key
                .append("e2eDestDesc text, ")
                .append("e2eDestIDK text, ")
                .append("e2eDestSPK text, ")
                .append("e2eDestSPKSig text, ")
                .append("e2eDestOTPK text, ")
                .append("PRIMARY KEY ((e2eSrcDeviceImei, e2eDestDeviceImei), e2eSessionID) ")
                .append(");");

        String query = sb.toString();
        CassandraInitializeTables.execute(connector, query);
        // Create materialized views to support different query patterns
        createSessionMaterializedViews(connector);
    }

    /**
     * Lets sessions be read by one IMEI only. e2eSessions_bySrc partitions by source IMEI and
     * clusters by session and then destination; e2eSessions_byDest is its mirror. Each view key
     * holds all three base key columns, as views require.
     */
    private static void createSessionMaterializedViews(CqlSession connector) {

        // Materialized View for querying by SessionID and SrcDeviceIMEI
        StringBuilder sb = new StringBuilder("CREATE MATERIALIZED VIEW IF NOT EXISTS e2eSessions_bySrc AS ")
                .append("SELECT * FROM e2eSessions ")
                .append("WHERE e2eSrcDeviceImei IS NOT NULL ")
                .append("AND e2eSessionID IS NOT NULL ")
                .append("AND e2eDestDeviceImei IS NOT NULL ")
                .append("PRIMARY KEY (e2eSrcDeviceImei, e2eSessionID,e2eDestDeviceImei);");

        String query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        // Materialized View for querying by SessionID and DestDeviceIMEI
        sb = new StringBuilder("CREATE MATERIALIZED VIEW IF NOT EXISTS e2eSessions_byDest AS ")
                .append("SELECT * FROM e2eSessions ")
                .append("WHERE e2eDestDeviceImei IS NOT NULL ")
                .append("AND e2eSessionID IS NOT NULL ")
                .append("AND e2eSrcDeviceImei IS NOT NULL ")
                .append("PRIMARY KEY (e2eDestDeviceImei, e2eSessionID,e2eSrcDeviceImei);");

        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);
    }


    /**
     * Gives one partition per destination device and one row per message ID, so writing the same
     * ID for that device overwrites the message. The two indexes that follow allow lookups by the
     * combined device-and-status text columns.
     */
    public static void createE2eMessagesTable(CqlSession connector) {

        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS e2eMessageHistory ( ")
                .append("emMsgID text, ")
                .append("emSessionID text, ")
                .append("emGroupID text, ")
                .append("emFromUser text, ")
                .append("emSrcAccountID text, ")
                .append("emSrcDeviceImei text, ")
                .append("emSrcDeviceID text, ")
                .append("emDestAccountID text, ")
                .append("emDestDeviceImei text, ")
                .append("emDestDeviceID text, ")               // Partition Key
                .append("emMessage text, ")
                .append("emStatus int, ")
                .append("emTimeStamp bigint, ")
                .append("emEditCount int, ")
                .append("emBurnAfter bigint, ")
                .append("emReceiveTime bigint, ")
                .append("emDeliveryTime bigint, ")
                .append("emSeenTime bigint, ")
                .append("emFutureTime bigint, ")
                .append("emLastModificationTime bigint, ")
                .append("emSrcDeviceIDAndStatus text, ")
                .append("emDestDeviceIDAndStatus text, ")
                .append("PRIMARY KEY (emDestDeviceID, emMsgID) ")
                .append(");");

        String query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS emSrcDeviceIDAndStatus_idx ON e2eMessageHistory (emSrcDeviceIDAndStatus);");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);

        sb = new StringBuilder("CREATE INDEX IF NOT EXISTS emDestDeviceIDAndStatus_idx ON e2eMessageHistory (emDestDeviceIDAndStatus);");
        query = sb.toString();
        CassandraInitializeTables.execute(connector, query);
    }


}
