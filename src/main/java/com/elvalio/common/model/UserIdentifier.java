package com.elvalio.common.model;

import lombok.Data;

/**
 * A user's device: the user name and the device's imei.
 */
@Data
public class UserIdentifier {

    /** The user. */
    private final String user;

    /** User's device. */
    private final String imei;
}
