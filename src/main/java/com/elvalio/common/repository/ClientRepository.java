/*
 * Declares an empty client repository class with no members.
 */
package com.elvalio.common.repository;

public class ClientRepository {
}
