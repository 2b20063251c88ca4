/*
 * Declares an empty abstract class with no members or behavior.
 */
package com.meltavex.rmob;

public abstract class RmobBase {
}
