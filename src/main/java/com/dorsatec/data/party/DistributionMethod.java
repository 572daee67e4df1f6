/*
 * Declares two distribution methods as plain enum constants, without fields or behaviour.
 */
package com.dorsatec.data.party;

public enum DistributionMethod {
    ALL, ROTATIONAL
}
