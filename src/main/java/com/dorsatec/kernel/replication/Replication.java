/*
 * Declares an empty class with no fields or behaviour.
 */
package com.dorsatec.kernel.replication;

public class Replication {
}
