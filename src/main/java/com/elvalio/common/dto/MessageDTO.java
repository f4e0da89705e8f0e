/*
 * Declares MessageDTO with no fields, constructors or methods of its own.
 */
package com.elvalio.common.dto;

public class MessageDTO {
}
