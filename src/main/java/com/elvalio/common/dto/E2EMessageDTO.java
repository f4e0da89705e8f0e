package com.elvalio.common.dto;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.elvalio.common.util.ObjectPool;
import com.elvalio.common.util.SerializerAndDeserializer;
import lombok.Getter;

public class E2EMessageDTO {
  private static final ObjectPool<E2EMessageDTO> OBJECT_POOL = new ObjectPool<>(E2EMessageDTO.class, 1_000);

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

  public static E2EMessageDTO getInstance() {
    return OBJECT_POOL.getInstance();
  }

  public static void returnInstance(E2EMessageDTO instance) {
    if (instance != null) {
      instance.reset();
      OBJECT_POOL.returnInstance(instance);
    }
  }

  public static int getCurrentPoolSize() {
    return OBJECT_POOL.getCurrentPoolSize();
  }

  public static E2EMessageDTO fromJson(String data) throws JsonProcessingException {

    JsonNode jsonNode = SerializerAndDeserializer.JacksonInstance.getInstance().readTree(data);

    final E2EMessageDTO dto = getInstance();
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
    dto.setEmStatus(jsonNode.has("emStatus") ? jsonNode.get("emStatus").asInt() : -1000);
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

  @Override
  public boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof E2EMessageDTO)) return false;
    final E2EMessageDTO other = (E2EMessageDTO) o;
    if (!other.canEqual((Object) this)) return false;
    if (this.getEmStatus() != other.getEmStatus()) return false;
    if (this.getEmTimeStamp() != other.getEmTimeStamp()) return false;
    if (this.getEmEditCount() != other.getEmEditCount()) return false;
    if (this.getEmBurnAfter() != other.getEmBurnAfter()) return false;
    if (this.getEmReceiveTime() != other.getEmReceiveTime()) return false;
    if (this.getEmDeliveryTime() != other.getEmDeliveryTime()) return false;
    if (this.getEmSeenTime() != other.getEmSeenTime()) return false;
    if (this.getEmFutureTime() != other.getEmFutureTime()) return false;
    if (this.getEmLastModificationTime() != other.getEmLastModificationTime()) return false;
    final Object this$emMsgID = this.getEmMsgID();
    final Object other$emMsgID = other.getEmMsgID();
    if (this$emMsgID == null ? other$emMsgID != null : !this$emMsgID.equals(other$emMsgID)) return false;
    final Object this$emSessionID = this.getEmSessionID();
    final Object other$emSessionID = other.getEmSessionID();
    if (this$emSessionID == null ? other$emSessionID != null : !this$emSessionID.equals(other$emSessionID))
      return false;
    final Object this$emGroupID = this.getEmGroupID();
    final Object other$emGroupID = other.getEmGroupID();
    if (this$emGroupID == null ? other$emGroupID != null : !this$emGroupID.equals(other$emGroupID)) return false;
    final Object this$emFromUser = this.getEmFromUser();
    final Object other$emFromUser = other.getEmFromUser();
    if (this$emFromUser == null ? other$emFromUser != null : !this$emFromUser.equals(other$emFromUser)) return false;
    final Object this$emSrcAccountID = this.getEmSrcAccountID();
    final Object other$emSrcAccountID = other.getEmSrcAccountID();
    if (this$emSrcAccountID == null ? other$emSrcAccountID != null : !this$emSrcAccountID.equals(other$emSrcAccountID))
      return false;
    final Object this$emSrcDeviceImei = this.getEmSrcDeviceImei();
    final Object other$emSrcDeviceImei = other.getEmSrcDeviceImei();
    if (this$emSrcDeviceImei == null ? other$emSrcDeviceImei != null : !this$emSrcDeviceImei.equals(other$emSrcDeviceImei))
      return false;
    final Object this$emSrcDeviceID = this.getEmSrcDeviceID();
    final Object other$emSrcDeviceID = other.getEmSrcDeviceID();
    if (this$emSrcDeviceID == null ? other$emSrcDeviceID != null : !this$emSrcDeviceID.equals(other$emSrcDeviceID))
      return false;
    final Object this$emDestAccountID = this.getEmDestAccountID();
    final Object other$emDestAccountID = other.getEmDestAccountID();
    if (this$emDestAccountID == null ? other$emDestAccountID != null : !this$emDestAccountID.equals(other$emDestAccountID))
      return false;
    final Object this$emDestDeviceImei = this.getEmDestDeviceImei();
    final Object other$emDestDeviceImei = other.getEmDestDeviceImei();
    if (this$emDestDeviceImei == null ? other$emDestDeviceImei != null : !this$emDestDeviceImei.equals(other$emDestDeviceImei))
      return false;
    final Object this$emDestDeviceID = this.getEmDestDeviceID();
    final Object other$emDestDeviceID = other.getEmDestDeviceID();
    if (this$emDestDeviceID == null ? other$emDestDeviceID != null : !this$emDestDeviceID.equals(other$emDestDeviceID))
      return false;
    final Object this$emMessage = this.getEmMessage();
    final Object other$emMessage = other.getEmMessage();
    if (this$emMessage == null ? other$emMessage != null : !this$emMessage.equals(other$emMessage)) return false;
    final Object this$emSrcDeviceIDAndStatus = this.getEmSrcDeviceIDAndStatus();
    final Object other$emSrcDeviceIDAndStatus = other.getEmSrcDeviceIDAndStatus();
    if (this$emSrcDeviceIDAndStatus == null ? other$emSrcDeviceIDAndStatus != null : !this$emSrcDeviceIDAndStatus.equals(other$emSrcDeviceIDAndStatus))
      return false;
    final Object this$emDestDeviceIDAndStatus = this.getEmDestDeviceIDAndStatus();
    final Object other$emDestDeviceIDAndStatus = other.getEmDestDeviceIDAndStatus();
    if (this$emDestDeviceIDAndStatus == null ? other$emDestDeviceIDAndStatus != null : !this$emDestDeviceIDAndStatus.equals(other$emDestDeviceIDAndStatus))
      return false;
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof E2EMessageDTO;
  }

  @Override
  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    result = result * PRIME + this.getEmStatus();
    final long $emTimeStamp = this.getEmTimeStamp();
    result = result * PRIME + (int) ($emTimeStamp >>> 32 ^ $emTimeStamp);
    result = result * PRIME + this.getEmEditCount();
    final long $emBurnAfter = this.getEmBurnAfter();
    result = result * PRIME + (int) ($emBurnAfter >>> 32 ^ $emBurnAfter);
    final long $emReceiveTime = this.getEmReceiveTime();
    result = result * PRIME + (int) ($emReceiveTime >>> 32 ^ $emReceiveTime);
    final long $emDeliveryTime = this.getEmDeliveryTime();
    result = result * PRIME + (int) ($emDeliveryTime >>> 32 ^ $emDeliveryTime);
    final long $emSeenTime = this.getEmSeenTime();
    result = result * PRIME + (int) ($emSeenTime >>> 32 ^ $emSeenTime);
    final long $emFutureTime = this.getEmFutureTime();
    result = result * PRIME + (int) ($emFutureTime >>> 32 ^ $emFutureTime);
    final long $emLastModificationTime = this.getEmLastModificationTime();
    result = result * PRIME + (int) ($emLastModificationTime >>> 32 ^ $emLastModificationTime);
    final Object $emMsgID = this.getEmMsgID();
    result = result * PRIME + ($emMsgID == null ? 43 : $emMsgID.hashCode());
    final Object $emSessionID = this.getEmSessionID();
    result = result * PRIME + ($emSessionID == null ? 43 : $emSessionID.hashCode());
    final Object $emGroupID = this.getEmGroupID();
    result = result * PRIME + ($emGroupID == null ? 43 : $emGroupID.hashCode());
    final Object $emFromUser = this.getEmFromUser();
    result = result * PRIME + ($emFromUser == null ? 43 : $emFromUser.hashCode());
    final Object $emSrcAccountID = this.getEmSrcAccountID();
    result = result * PRIME + ($emSrcAccountID == null ? 43 : $emSrcAccountID.hashCode());
    final Object $emSrcDeviceImei = this.getEmSrcDeviceImei();
    result = result * PRIME + ($emSrcDeviceImei == null ? 43 : $emSrcDeviceImei.hashCode());
    final Object $emSrcDeviceID = this.getEmSrcDeviceID();
    result = result * PRIME + ($emSrcDeviceID == null ? 43 : $emSrcDeviceID.hashCode());
    final Object $emDestAccountID = this.getEmDestAccountID();
    result = result * PRIME + ($emDestAccountID == null ? 43 : $emDestAccountID.hashCode());
    final Object $emDestDeviceImei = this.getEmDestDeviceImei();
    result = result * PRIME + ($emDestDeviceImei == null ? 43 : $emDestDeviceImei.hashCode());
    final Object $emDestDeviceID = this.getEmDestDeviceID();
    result = result * PRIME + ($emDestDeviceID == null ? 43 : $emDestDeviceID.hashCode());
    final Object $emMessage = this.getEmMessage();
    result = result * PRIME + ($emMessage == null ? 43 : $emMessage.hashCode());
    final Object $emSrcDeviceIDAndStatus = this.getEmSrcDeviceIDAndStatus();
    result = result * PRIME + ($emSrcDeviceIDAndStatus == null ? 43 : $emSrcDeviceIDAndStatus.hashCode());
    final Object $emDestDeviceIDAndStatus = this.getEmDestDeviceIDAndStatus();
    result = result * PRIME + ($emDestDeviceIDAndStatus == null ? 43 : $emDestDeviceIDAndStatus.hashCode());
    return result;
  }
}
