/*
 * A pooled holder for one device's identity, signing and one-time keys, with accessors generated
 * by Lombok @Data. getInstance borrows an object from a pool sized by OBJECT_POOL_SIZE, and
 * returnInstance wipes it before handing it back.
 */
package com.elvalio.common.dto;

import com.elvalio.common.constants.websocket.MessageConstants;
import com.elvalio.common.util.ObjectPool;

import java.util.List;

import lombok.Data;

@Data
public class E2EDeviceDTO {

	private static final ObjectPool<E2EDeviceDTO> e2eDeviceDTOPool = new ObjectPool<>(E2EDeviceDTO.class, MessageConstants.OBJECT_POOL_SIZE);

	private String deviceID;
	private String accountID;
	private String deviceIMEI;
	private String identityKey;
	private String signatureKey;
	private String signPreKey;
	private long timeStamp;
	private String description;
	private List<String> otpKeys;

	public static E2EDeviceDTO getInstance() {
		return e2eDeviceDTOPool.getInstance();
	}

	/**
	 * A null argument is ignored. After returning an object, the caller must stop using it, since
	 * the pool can hand it to someone else.
	 */
	public static void returnInstance(E2EDeviceDTO instance) {
		if (instance != null) {
			instance.reset();
			e2eDeviceDTOPool.returnInstance(instance);
		}
	}

	/**
	 * Clears all nine fields so that a reused object carries no keys from an earlier device. The
	 * otpKeys reference is dropped rather than emptied, so any list a caller still holds stays
	 * unchanged.
	 */
	private void reset() {
		this.deviceID = null;
		this.accountID = null;
		this.deviceIMEI = null;
		this.identityKey = null;
		this.signatureKey = null;
		this.signPreKey = null;
		this.timeStamp = 0L;
		this.description = null;
		this.otpKeys = null;
	}

	public static int getCurrentPoolSize(){
		return  e2eDeviceDTOPool.getCurrentPoolSize();
	}
}
