/*
 * Holds one end-to-end message record and builds it from JSON: session, group and sender IDs,
 * source and destination account and device IDs, the message text, a status and several
 * timestamps. Instances come from one static pool that is shared across the class. Both fromJson
 * and getInstance take an instance from that pool. returnInstance resets an instance and puts it
 * back, so a caller must stop using an instance once it has returned it. The defaults that
 * fromJson writes for absent keys are the same values that reset writes: null for strings, -1000
 * for the status and 0 for the other numbers.
 */
package com.elvalio.common.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.elvalio.common.constants.websocket.MessageConstants;
import com.elvalio.common.util.ObjectPool;
import com.elvalio.common.util.SerializerAndDeserializer;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Lombok generates equals and hashCode over every field, so two DTOs are equal when all their
 * values match. A pooled instance's hash therefore changes whenever a setter or reset changes its
 * fields.
 */
@EqualsAndHashCode
public class E2EMessageDTO {
  /**
   * One pool serves every caller of getInstance, fromJson and returnInstance, and its size is set
   * by MessageConstants.OBJECT_POOL_SIZE.
   */
  private static final ObjectPool<E2EMessageDTO> OBJECT_POOL = new ObjectPool<>(E2EMessageDTO.class, MessageConstants.OBJECT_POOL_SIZE);

  @Getter
  private String emMsgID;
  @Getter
  private String emSessionID;
  @Getter
  private String emGroupID;
  @Getter
  private String emFromUser;
  @Getter
  private String emSrcAccountID;
  @Getter
  private String emSrcDeviceImei;
  @Getter
  private String emSrcDeviceID;
  @Getter
  private String emDestAccountID;
  @Getter
  private String emDestDeviceImei;
  @Getter
  private String emDestDeviceID;
  @Getter
  private String emMessage;
  /**
   * When no status has been given, it holds -1000 rather than 0, both after reset and after
   * fromJson sees no emStatus key.
   */
  @Getter
  private int emStatus;
  @Getter
  private long emTimeStamp;
  @Getter
  private int emEditCount;
  @Getter
  private long emBurnAfter;
  @Getter
  private long emReceiveTime;
  @Getter
  private long emDeliveryTime;
  @Getter
  private long emSeenTime;
  @Getter
  private long emFutureTime;
  @Getter
  private long emLastModificationTime;
  @Getter
  private String emSrcDeviceIDAndStatus;
  @Getter
  private String emDestDeviceIDAndStatus;

  /**
   * Hands out whatever instance the pool supplies without resetting it first. Callers that do not
   * go through fromJson should set every field they rely on.
   */
  public static E2EMessageDTO getInstance() {
    return OBJECT_POOL.getInstance();
  }

  /**
   * A null argument is ignored. Resetting before the instance goes back to the pool means the next
   * borrower sees no data from the previous message.
   */
  public static void returnInstance(E2EMessageDTO instance) {
    if (instance != null) {
      instance.reset();
      OBJECT_POOL.returnInstance(instance);
    }
  }

  /**
   * Reports the pool's own count, as ObjectPool defines it.
   */
  public static int getCurrentPoolSize() {
    return OBJECT_POOL.getCurrentPoolSize();
  }

  /**
   * Parsing runs before an instance is taken, so malformed JSON throws JsonProcessingException
   * without drawing from the pool. On success every one of the 22 fields is assigned, so nothing
   * survives from the instance's earlier use. For example, {"emMsgID":"a","emStatus":3} gives
   * emMsgID "a" and status 3, with every other string null and every other number 0.
   */
  public static E2EMessageDTO fromJson(String data) throws JsonProcessingException {

    JsonNode jsonNode = SerializerAndDeserializer.JacksonInstance.getInstance().readTree(data);

    final E2EMessageDTO dto = getInstance();
    // String fields use hasNonNull, so a missing key and an explicit JSON null both become Java
    // null. asText turns a JSON number into its text, so 42 becomes "42".
    dto.setEmMsgID(jsonNode.hasNonNull("emMsgID") ? jsonNode.get("emMsgID").asText() : null);
    dto.setEmSessionID(jsonNode.hasNonNull("emSessionID") ? jsonNode.get("emSessionID").asText() : null);
    dto.setEmGroupID(jsonNode.hasNonNull("emGroupID") ? jsonNode.get("emGroupID").asText() : null);
    dto.setEmFromUser(jsonNode.hasNonNull("emFromUser") ? jsonNode.get("emFromUser").asText() : null);
    dto.setEmSrcAccountID(jsonNode.hasNonNull("emSrcAccountID") ? jsonNode.get("emSrcAccountID").asText() : null);
    dto.setEmSrcDeviceImei(jsonNode.hasNonNull("emSrcDeviceImei") ? jsonNode.get("emSrcDeviceImei").asText() : null);
    dto.setEmSrcDeviceID(jsonNode.hasNonNull("emSrcDeviceID") ? jsonNode.get("emSrcDeviceID").asText() : null);
    dto.setEmDestAccountID(jsonNode.hasNonNull("emDestAccountID") ? jsonNode.get("emDestAccountID").asText() : null);
    dto.setEmDestDeviceImei(jsonNode.hasNonNull("emDestDeviceImei") ? jsonNode.get("emDestDeviceImei").asText() : null);
    dto.setEmDestDeviceID(jsonNode.hasNonNull("emDestDeviceID") ? jsonNode.get("emDestDeviceID").asText() : null);
    dto.setEmMessage(jsonNode.hasNonNull("emMessage") ? jsonNode.get("emMessage").asText() : null);
    // Numeric fields test only has, so a key that is present with a JSON null value passes through
    // asInt and yields 0, not -1000. A numeric string such as "7" is converted to 7, and a
    // non-numeric string gives 0.
    dto.setEmStatus(jsonNode.has("emStatus") ? jsonNode.get("emStatus").asInt() : -1000);
    // asLong follows the same rules as asInt here: a missing key gives 0L, and a present null or
    // non-numeric value also ends as 0L.
    dto.setEmTimeStamp(jsonNode.has("emTimeStamp") ? jsonNode.get("emTimeStamp").asLong() : 0L);
    dto.setEmEditCount(jsonNode.has("emEditCount") ? jsonNode.get("emEditCount").asInt() : 0);
    dto.setEmBurnAfter(jsonNode.has("emBurnAfter") ? jsonNode.get("emBurnAfter").asLong() : 0L);
    dto.setEmReceiveTime(jsonNode.has("emReceiveTime") ? jsonNode.get("emReceiveTime").asLong() : 0L);
    dto.setEmDeliveryTime(jsonNode.has("emDeliveryTime") ? jsonNode.get("emDeliveryTime").asLong() : 0L);
    dto.setEmSeenTime(jsonNode.has("emSeenTime") ? jsonNode.get("emSeenTime").asLong() : 0L);
    dto.setEmFutureTime(jsonNode.has("emFutureTime") ? jsonNode.get("emFutureTime").asLong() : 0L);
    dto.setEmLastModificationTime(jsonNode.has("emLastModificationTime") ? jsonNode.get("emLastModificationTime").asLong() : 0L);
    dto.setEmSrcDeviceIDAndStatus(jsonNode.hasNonNull("emSrcDeviceIDAndStatus") ? jsonNode.get("emSrcDeviceIDAndStatus").asText() : null);
    dto.setEmDestDeviceIDAndStatus(jsonNode.hasNonNull("emDestDeviceIDAndStatus") ? jsonNode.get("emDestDeviceIDAndStatus").asText() : null);
    return dto;
  }

  /**
   * The text includes the message body. It leaves out the two account IDs and the source and
   * destination device IDs, and it labels the record "E2EMessagesDTO".
   */
  @Override
  public String toString() {
    return "E2EMessagesDTO{" +
        "emMsgID='" + emMsgID + '\'' +
        ", emSessionID='" + emSessionID + '\'' +
        ", emGroupID='" + emGroupID + '\'' +
        ", emFromUser='" + emFromUser + '\'' +
        ", emSrcDeviceImei='" + emSrcDeviceImei + '\'' +
        ", emDestDeviceImei='" + emDestDeviceImei + '\'' +
        ", emMessage='" + emMessage + '\'' +
        ", emTimeStamp=" + emTimeStamp +
        ", emEditCount=" + emEditCount +
        ", emBurnAfter=" + emBurnAfter +
        ", emStatus=" + emStatus +
        ", emReceiveTime=" + emReceiveTime +
        ", emDeliveryTime=" + emDeliveryTime +
        ", emSeenTime=" + emSeenTime +
        ", emFutureTime=" + emFutureTime +
        ", emSrcDeviceIDAndStatus=" + emSrcDeviceIDAndStatus +
        ", emDestDeviceIDAndStatus=" + emDestDeviceIDAndStatus +
        ", emLastModificationTime=" + emLastModificationTime +
        '}';
  }

  /**
   * Restores every field to the defaults that fromJson uses for absent keys, so a reset DTO and
   * one parsed from "{}" are equal under the generated equals. returnInstance calls this before
   * pooling.
   */
  public void reset() {
    this.emMsgID = null;
    this.emSessionID = null;
    this.emGroupID = null;
    this.emFromUser = null;
    this.emSrcDeviceImei = null;
    this.emSrcDeviceID = null;
    this.emDestDeviceImei = null;
    this.emDestDeviceID = null;
    this.emMessage = null;
    // This is the same -1000 default that fromJson applies when the JSON has no emStatus key.
    this.emStatus = -1000;
    this.emTimeStamp = 0L;
    this.emEditCount = 0;
    this.emBurnAfter = 0L;
    this.emReceiveTime = 0L;
    this.emDeliveryTime = 0L;
    this.emSeenTime = 0L;
    this.emFutureTime = 0L;
    this.emLastModificationTime = 0L;
    this.emSrcDeviceIDAndStatus = null;
    this.emDestDeviceIDAndStatus = null;
    this.emSrcAccountID = null;
    this.emDestAccountID = null;
  }

  /**
   * Each setter only assigns, with no validation or copying. fromJson calls every one of them to
   * fill a pooled instance.
   */
  public void setEmMsgID(String emMsgID) {
    this.emMsgID = emMsgID;
  }

  public void setEmSessionID(String emSessionID) {
    this.emSessionID = emSessionID;
  }

  public void setEmGroupID(String emGroupID) {
    this.emGroupID = emGroupID;
  }

  public void setEmFromUser(String emFromUser) {
    this.emFromUser = emFromUser;
  }

  public void setEmSrcAccountID(String emSrcAccountID) {
    this.emSrcAccountID = emSrcAccountID;
  }

  public void setEmSrcDeviceImei(String emSrcDeviceImei) {
    this.emSrcDeviceImei = emSrcDeviceImei;
  }

  public void setEmSrcDeviceID(String emSrcDeviceID) {
    this.emSrcDeviceID = emSrcDeviceID;
  }

  public void setEmDestAccountID(String emDestAccountID) {
    this.emDestAccountID = emDestAccountID;
  }

  public void setEmDestDeviceImei(String emDestDeviceImei) {
    this.emDestDeviceImei = emDestDeviceImei;
  }

  public void setEmDestDeviceID(String emDestDeviceID) {
    this.emDestDeviceID = emDestDeviceID;
  }

  public void setEmMessage(String emMessage) {
    this.emMessage = emMessage;
  }

  public void setEmStatus(int emStatus) {
    this.emStatus = emStatus;
  }

  public void setEmTimeStamp(long emTimeStamp) {
    this.emTimeStamp = emTimeStamp;
  }

  public void setEmEditCount(int emEditCount) {
    this.emEditCount = emEditCount;
  }

  public void setEmBurnAfter(long emBurnAfter) {
    this.emBurnAfter = emBurnAfter;
  }

  public void setEmReceiveTime(long emReceiveTime) {
    this.emReceiveTime = emReceiveTime;
  }

  public void setEmDeliveryTime(long emDeliveryTime) {
    this.emDeliveryTime = emDeliveryTime;
  }

  public void setEmSeenTime(long emSeenTime) {
    this.emSeenTime = emSeenTime;
  }

  public void setEmFutureTime(long emFutureTime) {
    this.emFutureTime = emFutureTime;
  }

  public void setEmLastModificationTime(long emLastModificationTime) {
    this.emLastModificationTime = emLastModificationTime;
  }

  public void setEmSrcDeviceIDAndStatus(String emSrcDeviceIDAndStatus) {
    this.emSrcDeviceIDAndStatus = emSrcDeviceIDAndStatus;
  }

  public void setEmDestDeviceIDAndStatus(String emDestDeviceIDAndStatus) {
    this.emDestDeviceIDAndStatus = emDestDeviceIDAndStatus;
  }
}
