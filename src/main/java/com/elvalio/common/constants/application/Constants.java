/*
 * Holds the application name as an interface field, implicitly public static final.
 */
package com.elvalio.common.constants.application;

/**
 * @noinspection ALL
 *
 */
public interface Constants
{
    String APP_NAME = "iTelIM";
}
